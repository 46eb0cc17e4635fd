/*
 * Tests the episode player thirdclass through Robolectric's ShadowMediaPlayer. It covers play and
 * pause, the seek bar, pausing for calls, previous and next with toasts at either end, automatic
 * advance when an episode ends, the menus, and what stops once the screen is destroyed. episode()
 * gives every source ten seconds, so idling the main looper for eleven seconds runs one episode to
 * its end. The shadow of the most recently created MediaPlayer is kept in player, so checks read
 * the player made last.
 */
package com.valnorix.flydouduwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends SiteTest {
	private static final String AT_FIRST = "已没有可播放的内容，请点下一集或返回重新选择！";
	private static final String AT_LAST = "已没有可播放的内容，请点上一集或返回重新选择！";
	private ShadowMediaPlayer player;

	@Before
	public void keepThePlayer() {
		// Set before each test; every new MediaPlayer replaces player, so after a change of
		// episode it refers to whichever was created last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}

	/** The episode that the player holds, checked against its title and audio link. */
	private void assertEpisode(thirdclass screen, String album, String title) throws Exception {
		assertEquals(title, ((TextView) screen.findViewById(R.id.txttoptitle)).getText().toString());
		// URLEncoder leaves '.' as it is, so the expected link is the encoded title followed by
		// .mp3?, under /audio/ and the album number.
		assertEquals(DataSource.toDataSource(SITE + "/audio/" + album + "/" + URLEncoder.encode(title + ".", "UTF-8") + "mp3?"),
				player.getDataSource());
	}

	private static int icon(thirdclass screen) {
		// Reads the resource id the play button's drawable was made from, which is R.drawable.play
		// or R.drawable.pause.
		return shadowOf(((ImageView) screen.findViewById(R.id.imgplay)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playPausesSeeksAndFollowsCalls() throws Exception {
		thirdclass screen = episode(0, 1, 0);
		assertEpisode(screen, "0", "三国演义第1集");
		assertEquals(State.PREPARED, player.getState());
		screen.findViewById(R.id.imgplay).performClick();
		assertEquals(State.STARTED, player.getState());
		assertEquals(R.drawable.pause, icon(screen));
		screen.findViewById(R.id.imgplay).performClick();
		assertEquals(State.PAUSED, player.getState());
		assertEquals(R.drawable.play, icon(screen));
		screen.findViewById(R.id.imgstop).performClick();
		assertEquals("请点击暂停，或拖动进度条，选择进度！", ShadowToast.getTextOfLatestToast());

		SeekBar seekbar = screen.findViewById(R.id.seekbar);
		// With the 10000 ms length set in episode(), a progress value maps to the same number of
		// milliseconds, as the 4000 check below shows.
		assertEquals(10000, seekbar.getMax());
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekbar).getOnSeekBarChangeListener();
		// The seek goes through the listener's start and stop tracking calls; the looper is idled
		// before the position is read so anything posted by the drop runs.
		drag.onStartTrackingTouch(seekbar);
		seekbar.setProgress(4000);
		drag.onStopTrackingTouch(seekbar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, player.getCurrentPositionRaw());

		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		// While ringing the player is paused and on idle it is playing again; the third change
		// shows the pause happens again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(State.PAUSED, player.getState());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(State.STARTED, player.getState());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(State.PAUSED, player.getState());

		screen.findViewById(R.id.txtback).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previousAndNextPlayTheNeighbourAndStayAtTheEnds() throws Exception {
		thirdclass screen = episode(1, 1, 0);
		// On the first episode each press of previous must toast anew, since the toasts are reset,
		// and episode 1 stays loaded.
		for (int press = 0; press < 2; press++) {
			ShadowToast.reset();
			screen.findViewById(R.id.imgplayup).performClick();
			assertEquals(AT_FIRST, ShadowToast.getTextOfLatestToast());
		}
		assertEpisode(screen, "1", "西楚霸王第1集");
		// Next loads the neighbouring episode on screen.thread and starts it playing.
		for (int next = 2; next <= 3; next++) {
			screen.findViewById(R.id.imgplaydown).performClick();
			await(screen.thread);
			assertEpisode(screen, "1", "西楚霸王第" + next + "集");
			assertEquals(State.STARTED, player.getState());
		}
		// Episode 3 is the album's last, so next only toasts and changes nothing.
		for (int press = 0; press < 2; press++) {
			ShadowToast.reset();
			screen.findViewById(R.id.imgplaydown).performClick();
			assertEquals(AT_LAST, ShadowToast.getTextOfLatestToast());
		}
		screen.findViewById(R.id.imgplayup).performClick();
		await(screen.thread);
		assertEpisode(screen, "1", "西楚霸王第2集");
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void anEpisodesEndPlaysTheNextAndTheLastEndToasts() throws Exception {
		thirdclass screen = episode(1, 1, 1);
		screen.findViewById(R.id.imgplay).performClick();
		// Episode 2 is started and runs its ten seconds within eleven, which starts the load of
		// episode 3 that await then joins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		await(screen.thread);
		assertEpisode(screen, "1", "西楚霸王第3集");
		assertEquals(State.STARTED, player.getState());
		// Another eleven seconds end episode 3, the last, which only toasts and keeps it loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(AT_LAST, ShadowToast.getTextOfLatestToast());
		assertEpisode(screen, "1", "西楚霸王第3集");
	}

	@Test
	public void menusToastAndBackCloses() throws Exception {
		thirdclass screen = episode(1, 1, 0);
		shadowOf(screen).clickMenuItem(0);
		assertEquals("此页面为播放、下载页面！", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(1);
		assertEquals("该应用在完善中，希望大家提出宝贵建议！QQ：123456789", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(2);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingTheScreenEndsItsPlaybackAndSeekBarUpdates() throws Exception {
		// Built through a controller so it can be paused, stopped and destroyed; the intent is the
		// one that episode() opened its screen with.
		ActivityController<thirdclass> controller = Robolectric.buildActivity(thirdclass.class, episode(1, 1, 0).getIntent()).setup();
		thirdclass screen = controller.get();
		await(screen.thread);
		screen.findViewById(R.id.imgplaydown).performClick();
		await(screen.thread);
		assertEquals(State.STARTED, player.getState());
		screen.findViewById(R.id.txtback).performClick();
		// After destroy the player is paused, and a later idle call state no longer starts
		// playback.
		controller.pause().stop().destroy();
		assertEquals(State.PAUSED, player.getState());
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(State.PAUSED, player.getState());
		SeekBar seekbar = screen.findViewById(R.id.seekbar);
		// A progress set by hand survives 100 ms, showing nothing overwrites the seek bar from the
		// player once the screen is gone.
		seekbar.setProgress(7777);
		Thread.sleep(100);
		assertEquals(7777, seekbar.getProgress());
	}
}
