package com.valrorio.rrtxt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.rrtxt.login.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric, lets the
 * splash hand over, and prints the activity that shows with its visible texts. Run with
 * `mvn test -Dtest=AppStart`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Starts the activity the intent names and lets its handlers run for the given time. */
	public static Activity start(Intent intent, long millis) throws Exception {
		// the phone has its SD card in, where the app keeps books, covers and logs
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return activity;
	}

	/** The launcher activity, then each activity it hands over to, until none follows. */
	public static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = start(intent, 1500);
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing()) {
			activity = start(next, 1500);
		}
		return activity;
	}

	/** Runs the main looper until cond holds (the app's server calls run on AsyncTask threads), at most 10 s. */
	public static void waitFor(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}

	public static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void print(Activity activity) {
		StringBuilder out = new StringBuilder("Showing: " + activity.getClass().getName() + "\n");
		texts(activity.getWindow().getDecorView(), out);
		System.out.println(out);
	}

	/** Prints the screen that shows; on a first run that is the guide, whose "start" leads on. */
	@Test
	public void run() throws Exception {
		Activity activity = launch();
		print(activity);
		if (activity instanceof GuideActivity) {
			((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
			activity.findViewById(R.id.start_tiyan_linear).performClick();
			print(start(shadowOf(activity).getNextStartedActivity(), 3000));
		}
	}
}
