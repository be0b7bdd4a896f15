/*
 * Uses Robolectric to run AsyncTasks inline and drain the main looper, so fragment transactions
 * and task results land before anything is read. It then prints the checked labels of the bottom
 * bar and the news tabs, each web view's state, the latest toast and the installed config. Finally
 * it draws the decor view into a PNG under target.
 */
package com.galbenex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galbenex.finance.R;
import com.galbenex.frame.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not part of the test suite (run by name): it launches MainActivity as the
 * device would, lets its tasks finish, prints what the screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		// Background work runs immediately on the calling thread instead of on another thread, and
		// the idle call below delivers the results the tasks post.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("bottom bar: " + checked(activity, R.id.main_navigate));
		System.out.println("news tab: " + checked(activity, R.id.navi_switcher));
		View root = activity.getWindow().getDecorView();
		printWebViews(root);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		File installed = new File(activity.getFilesDir(), "jrwd/static/config.json");
		// Whitespace runs are collapsed so the JSON prints on one line.
		System.out.println("installed web files: " + FileUtils.readFileToString(installed, "UTF-8").replaceAll("\\s+", " "));

		// Uses the decor view's laid-out size; native graphics mode makes draw render real pixels
		// rather than a stub.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}

	private static String checked(MainActivity activity, int groupId) {
		RadioGroup group = (RadioGroup) activity.findViewById(groupId);
		return ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
	}

	private static void printWebViews(View view) {
		if (view instanceof CordovaWebView) {
			// The panel is looked up in the web view's own parent, so each page reports its own
			// retry panel rather than the first one in the window.
			View panel = ((View) view.getParent()).findViewById(R.id.ll_shopping_loading);
			System.out.println("web view: " + (panel.getVisibility() == View.VISIBLE ? "retry panel shown"
					: "loaded " + shadowOf((CordovaWebView) view).getLastLoadedUrl()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printWebViews(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
