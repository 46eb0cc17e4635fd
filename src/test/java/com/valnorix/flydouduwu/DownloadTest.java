/*
 * Checks the episode screen's download button end to end, and FileDownloader on its own. A
 * finished download must match the bytes the site serves. Unmounted storage or a failing link must
 * toast the matching message. exit() before download() must fetch nothing. The download runs off
 * the main thread and reports back through it, so until() alternates sleeping with idling the main
 * looper.
 */
package com.valnorix.flydouduwu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnorix.download.FileDownloader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends SiteTest {
	private static final String AUDIO = SITE + "/audio/0/";

	/** Runs the main thread until done holds, for at most 20 seconds. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms give the 20 s bound. It returns quietly on timeout, so each caller
		// asserts the condition again afterwards.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean toasted(thirdclass screen, int text) {
		return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadSavesTheEpisodesAudio() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		thirdclass screen = episode(0, 1, 0);
		screen.findViewById(R.id.downloadbutton).performClick();
		assertTrue(screen.findViewById(R.id.stopbutton).isEnabled());
		until(() -> toasted(screen, R.string.success));
		assertTrue(toasted(screen, R.string.success));
		ProgressBar progress = screen.findViewById(R.id.progressBar);
		assertEquals(progress.getMax(), progress.getProgress());
		assertEquals("100%", ((TextView) screen.findViewById(R.id.resultView)).getText().toString());
		byte[] served;
		// The expected bytes are fetched straight from the site with the UTF-8 encoded title.
		try (InputStream in = new URL(AUDIO + URLEncoder.encode("三国演义第1集", "UTF-8") + ".mp3").openStream()) {
			served = in.readAllBytes();
		}
		// The saved file sits in external storage, named after the episode title with .mp3.
		File saved = new File(Environment.getExternalStorageDirectory(), "三国演义第1集.mp3");
		assertArrayEquals(served, Files.readAllBytes(saved.toPath()));

		screen.findViewById(R.id.stopbutton).performClick();
		assertTrue(screen.findViewById(R.id.downloadbutton).isEnabled());
		assertFalse(screen.findViewById(R.id.stopbutton).isEnabled());
	}

	@Test
	public void noStorageOrAFailingSiteToasts() throws Exception {
		thirdclass screen = episode(0, 1, 1);
		// Storage is set to removed only after the screen opens, so only the download check sees
		// it missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.downloadbutton).performClick();
		assertTrue(toasted(screen, R.string.sdcarderror));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// mp3address is pointed at a link expected to fail, which must reach the error toast.
		screen.mp3address = AUDIO + "missing.mp3";
		screen.findViewById(R.id.downloadbutton).performClick();
		until(() -> toasted(screen, R.string.error));
		assertTrue(toasted(screen, R.string.error));
	}

	@Test
	public void exitStopsTheParts() throws Exception {
		FileDownloader loader = new FileDownloader(null, AUDIO + URLEncoder.encode("三国演义第2集", "UTF-8") + ".mp3",
				Environment.getExternalStorageDirectory(), 3);
		// 32000 is the size the site reports for this episode; with 3 threads it splits into
		// 10667-byte ranges.
		assertEquals(32000, loader.getFileSize());
		loader.exit();
		// exit() before download() stops every part before its first read, so the listener only
		// sees 0 and 0 is returned, though the file is still created and sized.
		assertEquals(0, loader.download(size -> assertEquals(0, size)));
	}
}
