/*
 * Base class for the Robolectric tests. Each test class brings up StandInSite before its first
 * test and stops it after the last. The static helpers open screens, join their loading threads,
 * and read which screen an activity asked to start. Every screen fetches on its own thread and
 * hands results to the main looper, which runs here only when idled, so await both joins and
 * idles.
 */
package com.valnorix.flydouduwu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valnorix.standin.StandInSite;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs the tests against the stand-in site and waits for the screens' loading threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
	static final String SITE = "http://www.pingshu8.com";
	/**
	 * Static and shared by all tests of one class; BrowseTest stops and restarts it through these
	 * same methods.
	 */
	private static StandInSite site;

	@BeforeClass
	public static void startSite() throws IOException {
		site = StandInSite.start();
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	/** Lets the loading thread finish, then runs what it handed to the main thread. */
	static void await(Thread thread) throws InterruptedException {
		// The join gives up after 20 s even if the thread still runs, so the assertions that
		// follow fail instead of hanging.
		thread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Opens the album page's page, taps its chapter and opens the episode it asks for; the host's
	 * player takes every episode as ten seconds long.
	 */
	static thirdclass episode(int album, int page, int chapter) throws InterruptedException {
		// Every new media source reports a 10000 ms duration and no preparation delay, which
		// PlayerTest's eleven-second idles rely on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		secondclass second = open(secondclass.class,
				new Intent().putExtra("title", "").putExtra("href", SITE + "/Book/" + album + "_" + page + ".Htm"));
		await(second.thread);
		((ListView) second.findViewById(R.id.listzy)).performItemClick(null, chapter, chapter);
		thirdclass third = open(thirdclass.class, started(second, thirdclass.class));
		await(third.thread);
		return third;
	}

	/** The screen that activity asked to start, checked to be the expected one. */
	static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
