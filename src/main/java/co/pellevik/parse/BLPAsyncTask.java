package co.pellevik.parse;

import android.os.AsyncTask;
import android.util.Log;

/**
 * {@link BLPAsyncTask} extends {@link AsyncTask} with failure handling.
 * 
 */
public abstract class BLPAsyncTask extends AsyncTask<Void, Void, Integer> {
	protected final BLPCallback callback;

	public BLPAsyncTask(BLPCallback callback) {
		this.callback = callback;
	}

	/**
	 * Tries to perform a job. If the job fails then returns an error code as a {@link Integer}.
	 * 
	 * @return an error a code as an {@link Integer} otherwise returns 0
	 */
	@Override
	protected final Integer doInBackground(Void... params) {
		// Only BLPException is caught here. Its code is passed on so that onPostExecute can report
		// it on the UI thread; any other exception ends the task without calling the callback.
		try {
			perform();
		} catch (BLPException e) {
			Log.e("BLPAsyncTask", "Parse response: " + e.getCode() + " " + e.getMessage());
			e.printStackTrace();
			return e.getCode();
		}
		return 0;
	}

	/**
	 * Performs the background job
	 * 
	 * @throws BLPException
	 */
	public abstract void perform() throws BLPException;

	/**
	 * After {@link #doInBackground(Void...)} finishes its task, information about the task's success or failure is
	 * transmitted to {@link #callback}.
	 */
	@Override
	public void onPostExecute(Integer errorCode) {
		if (callback != null) {
			// Zero means success, so a BLPException carrying code 0 is reported through onSuccess.
			// The callback may be null, and then the result is dropped.
			if (errorCode == 0) {
				callback.onSuccess();
			} else {
				callback.onFailure(errorCode);
			}
		}
	}
}
