package com.mivorio.dev453956.app993467;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The host's part that Robolectric leaves out, shared by the tests and the start command.
 */
public final class Host
{
	private Host() {
	}

	/** Starts the launcher activity that the manifest names. */
	public static Activity startLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return start(main);
	}

	/** Creates, starts and resumes the activity the intent names. */
	public static Activity start(Intent intent) {
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		controller.setup();
		idle();
		return controller.get();
	}

	/** Starts the activity that the given one asked for last. */
	public static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("no activity was started");
		}
		return start(next);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
