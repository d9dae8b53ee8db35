/*
 * Groups static Android helpers into nested holder classes for dialogs, fonts, camera lookup and
 * fade animations. The dialogs share post, which turns a Handler and a Runnable into a button
 * listener, so a button can schedule work on a chosen thread without the caller writing a
 * listener. The fades set the starting alpha before they animate. A fade-in makes the view visible
 * first, while a fade-out applies GONE or INVISIBLE only when the animation ends.
 */
package co.pellevik.protest.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

public final class Utils {

	private Utils() {
	}

	public static final class Dialogs {

		private Dialogs() {
		}

		/**
		 * Shows an error with one button. When both are given, the runnable is posted to the handler once the
		 * button is pressed.
		 */
		public static void showError(Context context, String title, String message, String button,
				final Handler handler, final Runnable runnable) {
			// setCancelable(false) means the dialog closes only through the button, so the
			// runnable cannot be skipped by a back press.
			new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(button, post(handler, runnable)).setCancelable(false).show();
		}

		public static void showInformation(Context context, String title, String message, String button) {
			// A null handler and runnable make post's listener do nothing, so the button only
			// closes the dialog.
			showError(context, title, message, button, null, null);
		}

		/**
		 * Shows a connection error whose configure button opens the wireless settings.
		 */
		public static void showConnectionError(final Context context, String title, String message, String configure,
				String close) {
			// This dialog can be cancelled, unlike the error dialogs. The close button has a null
			// listener and only dismisses it.
			new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(configure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton(close, null).show();
		}

		/**
		 * Shows an error after which the screen cannot go on: closing it finishes the activity.
		 */
		public static void showCriticalError(final Activity activity, String title, String message, String close) {
			// Cannot be cancelled, so the only way out is the close button, which finishes the
			// activity.
			new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).setCancelable(false).show();
		}

		public static void showYesNoQuestion(Context context, String title, String message, String yes, String no,
				Handler handler, Runnable yesRunnable, Runnable noRunnable) {
			// Each answer gets its own post listener. The dialog can be cancelled, so a back press
			// closes it without running either runnable.
			new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(yes, post(handler, yesRunnable)).setNegativeButton(no, post(handler, noRunnable))
				.show();
		}

		private static DialogInterface.OnClickListener post(final Handler handler, final Runnable runnable) {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both must be non-null; otherwise the press only closes the dialog.
					if (handler != null && runnable != null)
						handler.post(runnable);
				}
			};
		}
	}

	public static final class Fonts {

		private Fonts() {
		}

		/**
		 * Sets a font from the application's assets, e.g. "fonts/name.ttf".
		 */
		public static void setFontCustom(Context context, TextView view, String assetPath) {
			// The path is relative to the application's assets folder.
			view.setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath));
		}

		/**
		 * Sets the system Roboto font in a style such as "thin", "light", "regular", "medium" or "bold", each
		 * optionally followed by "italic".
		 */
		public static void setFontRoboto(Context context, TextView view, boolean condensed, String style) {
			// For example, condensed false with "light italic" gives family "sans-serif-light"
			// with ITALIC. "bold" gives "sans-serif" with BOLD, and "regular" matches no weight
			// and gives plain "sans-serif" with style 0.
			String family = condensed ? "sans-serif-condensed" : "sans-serif";
			for (String weight : new String[] { "thin", "light", "medium" })
				if (style.contains(weight))
					family += "-" + weight;
			int typefaceStyle = (style.contains("bold") ? Typeface.BOLD : 0)
					| (style.contains("italic") ? Typeface.ITALIC : 0);
			view.setTypeface(Typeface.create(family, typefaceStyle));
		}
	}

	public static final class Hardware {

		private Hardware() {
		}

		public static boolean checkCameraHardware(Context context) {
			// Asks the package manager whether the device declares a camera; no camera is opened.
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}

		/**
		 * @return the id of the first back camera, or -1 when there is none
		 */
		public static int checkBackCameraHardware() {
			return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		}

		/**
		 * @return the id of the first front camera, or -1 when there is none
		 */
		public static int checkFrontCameraHardware() {
			return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		}

		private static int findCamera(int facing) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Ids run from 0 to getNumberOfCameras() - 1, and the same info object is overwritten
			// on each pass. A device with back camera 0 and front camera 1 gives 0 for back and 1
			// for front; with no front camera it gives -1.
			for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
				Camera.getCameraInfo(id, info);
				if (info.facing == facing)
					return id;
			}
			return -1;
		}
	}

	public static final class Animations {

		private Animations() {
		}

		/**
		 * Both fade-ins share fadeIn, which sets VISIBLE itself, so the same code serves a view
		 * that was GONE or one that was INVISIBLE.
		 */
		public static void fadeViewFromGone(View view, float from, float to, long duration) {
			fadeIn(view, from, to, duration);
		}

		public static void fadeViewFromInvisible(View view, float from, float to, long duration) {
			fadeIn(view, from, to, duration);
		}

		public static void fadeViewToGone(View view, float from, float to, long duration) {
			fadeOut(view, from, to, duration, View.GONE);
		}

		public static void fadeViewToInvisible(View view, float from, float to, long duration) {
			fadeOut(view, from, to, duration, View.INVISIBLE);
		}

		private static void fadeIn(View view, float from, float to, long duration) {
			// The start alpha is set before the view is made visible, so the view does not show at
			// its old opacity.
			view.setAlpha(from);
			view.setVisibility(View.VISIBLE);
			// clears the end action of a fade out that has not started yet
			view.animate().alpha(to).setDuration(duration).withEndAction(null);
		}

		private static void fadeOut(final View view, float from, float to, long duration, final int visibility) {
			view.setAlpha(from);
			// The visibility changes only in the end action, so the view stays visible and laid
			// out while it fades.
			view.animate().alpha(to).setDuration(duration).withEndAction(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(visibility);
				}
			});
		}
	}
}
