/*
 * Fetches a URL with a plain GET on a new DefaultHttpClient, without the Parse request classes,
 * and streams the body into the given file. On success the file is handed on as "result". HTTP
 * status, I/O and URL failures each end as a BLPException with their own code.
 */
package co.pellevik.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a URL into a file in the background and hands the file to the callback as "result". A status other
 * than 200 fails with that status as the code, a network or write error with 100.
 */
public class DownloadFileAT extends BLPAsyncTask {
	private final String url;
	private final File file;

	public DownloadFileAT(String url, File file, BLPCallback callback) {
		super(callback);
		this.url = url;
		this.file = file;
	}

	@Override
	public void perform() throws BLPException {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			// The status itself becomes the error code, so a 404 fails with code 404 and the
			// status line in the message.
			if (status != 200)
				throw new BLPException(status, "download failed: " + response.getStatusLine());
			OutputStream out = new FileOutputStream(file);
			// finally closes the stream even when writing the body fails.
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Deletes a partly written file, so a failed download leaves nothing behind. This also
			// runs when the request failed before the file was opened.
			file.delete();
			throw new BLPException(100, e);
		} catch (IllegalArgumentException e) {
			// HttpGet rejects a malformed URL with IllegalArgumentException, which is mapped to
			// the bad-URI code 903.
			throw new BLPException(903, e);
		}
		if (callback != null)
			callback.addParam("result", file);
	}
}
