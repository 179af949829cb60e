/*
 * Robolectric tests of the launcher splash: the launch intent must name SplashActivity, which
 * shows the splash drawable and, after two seconds of main-looper time, starts HeadlineActivity
 * and finishes, while a back press before then finishes it with nothing started. The first test
 * also builds the front page from the started intent and prints its masthead, headline and picture
 * URL.
 */
package com.ralderen.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	/** Also the README's run command: it prints the front page that the launcher leads to. */
	@Test
	public void launcherShowsSplashThenFrontPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// The drawable is read from the first child of the content view, so the splash's view is
		// expected to be that ImageView.
		ImageView shown = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splash, shadowOf(shown.getDrawable()).getCreatedFromResId());

		// 1900 ms and then 100 ms bracket the delay: nothing is started at 1.9 seconds, the front
		// page at 2 seconds.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HeadlineActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// No search server is started in this test, so the printed picture depends on one already
		// listening on the configured port, and is "no photo" otherwise.
		HeadlineActivity front = Robolectric.buildActivity(HeadlineActivity.class, next).setup().get();
		HeadlineActivityTest.awaitFetches();
		Object picture = HeadlineActivityTest.image(front).getTag();
		System.out.println(HeadlineActivityTest.text(front, R.id.masthead) + "\n" + HeadlineActivityTest.text(front, R.id.headline)
				+ "\npicture: " + (picture != null ? picture : "no photo"));
	}

	@Test
	public void backWithinTwoSecondsOpensNothing() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());

		// These two seconds run past the splash delay, so a start still scheduled would show up
		// here.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
