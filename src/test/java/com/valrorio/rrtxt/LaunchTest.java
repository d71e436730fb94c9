/*
 * Follows the launch path screen by screen. Each step starts an activity with AppStart.start and
 * then reads the intent it started, without running that screen. The first test's two splash
 * launches share state, so the second goes straight to the main screen. The second test presses
 * back on the splash, tears it down and then idles past the 1500 ms delay, to show that no delayed
 * start still fires.
 */
package com.valrorio.rrtxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.login.GuideActivity;
import com.valrorio.rrtxt.login.GuideSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** The start: splash, the guide on a first launch, "start" to the main screen; later launches skip it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchShowsGuideThenMainScreenLaterLaunchesSkipIt() throws Exception {
		Intent launcher = new Intent(RuntimeEnvironment.getApplication(), GuideSplashActivity.class);
		Activity splash = AppStart.start(launcher, 1500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		Activity guide = AppStart.start(next, 0);
		((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(3);
		guide.findViewById(R.id.start_tiyan_linear).performClick();
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(BookIndexActivity.class.getName(), next.getComponent().getClassName());
		// The main screen is told it was reached from the splash.
		assertEquals("fromsplash", next.getStringExtra("coming"));

		// A later launch in the same test finds the guide already seen.
		splash = AppStart.start(launcher, 1500);
		next = shadowOf(splash).getNextStartedActivity();
		assertEquals(BookIndexActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void backOnTheSplashBeforeItsDelayOpensNoOtherScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<GuideSplashActivity> splash = Robolectric.buildActivity(GuideSplashActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// The idle covers the splash delay, so any start still pending would have been recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
