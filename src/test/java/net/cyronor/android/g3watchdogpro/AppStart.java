/*
 * Opens the launcher activity under Robolectric, runs its main looper, then prints the texts of
 * the window and of any dialog still showing, and renders each to a PNG. print recurses through
 * ViewGroups and stops at any view that is not VISIBLE, so a hidden group hides all its children.
 * save measures and lays out the view itself before drawing, and falls back to a fixed size when
 * the view has none.
 */
package net.cyronor.android.g3watchdogpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric (the host): opens the launcher activity, runs its looper, prints what the
 * screen shows and saves a PNG of it under target/. Run it with the README's start command; the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs what setup posted to the main looper, so a dialog shown that way is on
		// screen before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Title: " + activity.getTitle());
		View window = activity.getWindow().getDecorView();
		print(window);
		// The latest dialog may already be dismissed, which is why isShowing is checked before it
		// is printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
					if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
						System.out.println("  button: " + alert.getButton(which).getText());
					}
				}
			}
			// window now points at the dialog's decor view; the reference comparison before the
			// second save relies on this to know a dialog was found.
			window = dialog.getWindow().getDecorView();
			print(window);
		}
		save(activity.getWindow().getDecorView(), new File("target/start.png"));
		if (window != activity.getWindow().getDecorView()) {
			save(window, new File("target/start-dialog.png"));
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void save(View view, File file) throws Exception {
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		// Width is fixed with EXACTLY while height is only capped with AT_MOST, so the image is as
		// tall as the content: content 300 px tall under a cap of 800 gives a 300 px image.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, width, view.getMeasuredHeight());
		// Math.max(1, ...) keeps createBitmap from being asked for a zero height, which it
		// rejects, when the view measures empty.
		Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file);
	}
}
