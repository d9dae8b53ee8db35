package co.pellevik.parse;

import co.pellevik.parse.at.SaveFileAT;
import co.pellevik.parse.request.BLPFileRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLPFile class handles file operations on parse.com server.
 * 
 */
public class BLPFile {
	public static final String FIELD_NAME = "name";
	public static final String FIELD_URL = "url";
	private String url;
	private String name;
	private File file;
	private byte[] bytes;
	private String mimeType;

	/**
	 * Creates a {@link BLPFile} object with a given {@link File}, a filename that will be on a server and a MIME type.
	 * 
	 * @param file
	 * 		a {@link File} to save
	 * @param name
	 * 		a filename as {@link String} that will be on a server
	 * @param mimeType
	 * 		a file's MIME type as {@link String}
	 */
	public BLPFile(File file, String name, String mimeType) {
		this.file = file;
		this.name = name;
		this.mimeType = mimeType;
	}
	
	/**
	 * Creates a {@link BLPFile} object with a given {@link File} and a filename that will be on a server. It compares a file extension (within
	 * a filename) with known {@link MimeType}s. If there is one, it uses it. Otherwise it uses {@link MimeType#APPLICATION_OCTET_STREAM}.
	 * 
	 * @param file
	 * 		a {@link File} to save
	 * @param name
	 * 		a filename as {@link String} that will be on a server
	 */
	public BLPFile(File file, String name) {
		this(file, name, guessMimeType(name));
	}
	
	/**
	 * Creates a {@link BLPFile} object with a given {@link Byte} array, a filename that will be on a server and a MIME type.
	 * 
	 * @param bytes
	 * 		a {@link Byte} array to save
	 * @param name
	 * 		a filename as {@link String} that will be on a server
	 * @param mimeType
	 * 		a file's MIME type as {@link String}
	 */
	public BLPFile(byte[] bytes, String name, String mimeType) {
		this.bytes = bytes;
		this.name = name;
		this.mimeType = mimeType;
	}
	
	/**
	 * Creates a {@link BLPFile} object with a given {@link Byte} array and a filename that will be on a server. It compares a file extension
	 * (within a filename) with known {@link MimeType}s. If there is one, it uses it. Otherwise it uses {@link MimeType#APPLICATION_OCTET_STREAM}.
	 * 
	 * @param bytes
	 * 		a {@link Byte} array to save
	 * @param name
	 * 		a filename as {@link String} that will be on a server
	 */
	public BLPFile(byte[] bytes, String name) {
		this(bytes, name, guessMimeType(name));
	}

	/**
	 * Creates a {@link BLPFile} object from jSON data.
	 * 
	 * @param json
	 * 		an jSON object
	 * @throws JSONException
	 */
	public BLPFile(JSONObject json) throws JSONException {
		// Only JSON tagged "__type":"File" is accepted, and a missing name or url also throws.
		// Such an instance has neither file nor bytes, so save() on it fails with code 905.
		if (!"File".equals(json.getString("__type")))
			throw new JSONException("Wrong __type parameter");
		this.name = json.getString(FIELD_NAME);
		this.url = json.getString(FIELD_URL);
	}

	private static String guessMimeType(String filename) {
		// The extension is the text after the last dot, and only if that dot comes after the last
		// '/' or '\'. "dir.v2/photo" gives i=3 and p=6, so ext is "" and the type is octet-stream.
		// "a/b.PNG" gives "PNG", which matches case-insensitively. A null name throws
		// NullPointerException.
		int i = filename.lastIndexOf('.'), p = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		String ext = (i > p ? filename.substring(i + 1) : "");
		MimeType mime;
		if ("png".equalsIgnoreCase(ext))
			mime = MimeType.IMAGE_PNG;
		else if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext))
			mime = MimeType.IMAGE_JPEG;
		else if ("json".equalsIgnoreCase(ext))
			mime = MimeType.APPLICATION_JSON;
		else if ("3gp".equalsIgnoreCase(ext))
			mime = MimeType.VIDEO_3GPP;
		else
			mime = MimeType.APPLICATION_OCTET_STREAM;
		return mime.toString();
	}

	/**
	 * Returns a current filename as {@link String}.
	 * 
	 * @return a current filename as {@link String}
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns a URL of a file on a parse.com server as {@link String}.
	 * 
	 * @return a URL of a file on a parse.com server as {@link String}
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Creates a {@link BLPFileRequest} and sends data to a parse.com server. It extracts the newest filename and an URL of a saved file. It
	 * saves a file synchronously, so you cannot put it in a main thread.
	 * 
	 * @return the same {@link BLPFile} object
	 * @throws BLPException
	 */
	public BLPFile save() throws BLPException {
		try {
			BLPFileRequest request = new BLPFileRequest(this.name);
			// The constructors set only one source. A file takes precedence if both are present,
			// and code 905 is raised when neither is.
			if (file != null)
				request.setData(file, mimeType);
			else if (bytes != null)
				request.setData(bytes, mimeType);
			else
				throw new BLPException(905);
			JSONObject json = request.execute();
			// The name from the response replaces the requested one. BLPObject.put(String,
			// BLPFile) uses this name, so save before attaching.
			this.name = json.getString(FIELD_NAME);
			this.url = json.getString(FIELD_URL);
			return this;
		} catch (JSONException e) {
			// A malformed response or a missing name or url is reported as code 107.
			throw new BLPException(107, e);
		}
	}

	/**
	 * Saves a file asynchronously and calls {@link BLPCallback#onSuccess()} or {@link BLPCallback#onFailure(int)} method.
	 * 
	 * @param callback
	 * 		an implementation of an abstract class {@link BLPCallback}
	 * @return the same {@link BLPFile} object
	 * @see BLPCallback
	 */
	public BLPFile saveInBackground(BLPCallback callback) {
		// Runs save() on an AsyncTask, so it must be started from the UI thread. The callback may
		// be null.
		new SaveFileAT(this, callback).execute();
		return this;
	}
	
	/**
	 * Saves a file asynchronously.
	 * 
	 * @return the same {@link BLPFile} object
	 */
	public BLPFile saveInBackground() {
		return saveInBackground(null);
	}
}
