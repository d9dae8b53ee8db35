/*
 * Decodes an image file into a Bitmap on a background thread, then on the UI thread shows it in
 * the given ImageView if that view still exists.
 */
package co.pellevik.protest.at;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import co.pellevik.protest.CustomLog;

import java.io.File;
import java.lang.ref.WeakReference;

public class DecodeImageAT extends AsyncTask<Void, Void, Bitmap> {

	private static final String LOGTAG = "DecodeImageAT";
	
	/**
	 * Held weakly so that a pending decode does not keep the view and its screen alive;
	 * onPostExecute skips the update once the view is gone.
	 */
	private WeakReference<ImageView> imageViewRef;
	private File file;

	public DecodeImageAT(ImageView imageView, File file) {
		CustomLog.debug(LOGTAG, ".DecodeImageAT()");
		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.file = file;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		CustomLog.debug(LOGTAG, ".doInBackground()");
		
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		CustomLog.debug(LOGTAG, ".onPostExecute()");
		
		if(imageViewRef != null) {
			ImageView iv = imageViewRef.get();
			if(iv != null) {
				iv.setImageBitmap(bmp);
			}
		}
	}
}
