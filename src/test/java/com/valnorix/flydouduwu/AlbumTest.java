/*
 * Drives the album screen secondclass through its flow. After its load thread ends, the test
 * checks the title, summary, cover, description and first chapter page. It then switches to the
 * second page, opens an episode, and exercises the buttons and options menu. Each load runs on
 * album.thread, so every click that starts a load is followed by await before the lists are read.
 */
package com.valnorix.flydouduwu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlbumTest extends SiteTest {
	private static String text(secondclass album, int id) {
		return ((TextView) album.findViewById(id)).getText().toString();
	}

	@Test
	public void albumPageShowsItsPartsAndOpensPagesAndChapters() throws Exception {
		secondclass album = open(secondclass.class,
				new Intent().putExtra("title", "三国演义").putExtra("href", SITE + "/Book/0_1.Htm"));
		await(album.thread);
		assertEquals("三国演义", text(album, R.id.txtmain));
		assertEquals("三国演义 袁阔成 共12集", text(album, R.id.txtview));
		// Only the cover bitmap's height is checked, which shows the image was fetched and
		// decoded.
		assertEquals(80, ((BitmapDrawable) ((ImageView) album.findViewById(R.id.imgview)).getDrawable()).getBitmap().getHeight());
		assertEquals("    《三国演义》，袁阔成。", ((ListView) album.findViewById(R.id.listjj)).getItemAtPosition(0));
		ListView chapters = album.findViewById(R.id.listzy);
		assertEquals(10, chapters.getCount());
		assertEquals("三国演义第1集", chapters.getItemAtPosition(0));
		GridView pages = album.findViewById(R.id.gridpage);
		assertEquals(2, pages.getCount());

		pages.performItemClick(null, 1, 1);
		// Picking a page empties the chapter list at once, before that page's load thread has
		// finished.
		assertEquals(0, chapters.getCount());
		await(album.thread);
		assertEquals(2, chapters.getCount());
		chapters.performItemClick(null, 1, 1);
		Intent episode = started(album, thirdclass.class);
		assertEquals("三国演义第12集", episode.getStringExtra("title"));
		assertEquals(SITE + "/Play/0_12.Htm", episode.getStringExtra("href"));
		// copyOf to length 2 compares just the first two links of listsrc, whatever follows them.
		assertArrayEquals(new String[] { SITE + "/Play/0_11.Htm", SITE + "/Play/0_12.Htm" },
				Arrays.copyOf(episode.getStringArrayExtra("listsrc"), 2));
		assertEquals(1, episode.getIntExtra("count", -1));
		assertEquals(2, episode.getIntExtra("row", -1));

		album.findViewById(R.id.btnnext).performClick();
		assertEquals("请直接选择下面的页码！", ShadowToast.getTextOfLatestToast());
		shadowOf(album).clickMenuItem(0);
		assertEquals("点击章节，进入对应试听或下载界面！", ShadowToast.getTextOfLatestToast());
		shadowOf(album).clickMenuItem(1);
		assertEquals("该应用在完善中，希望大家提出宝贵建议！QQ：10000001", ShadowToast.getTextOfLatestToast());
		album.findViewById(R.id.btnback).performClick();
		assertTrue(album.isFinishing());
		// A new instance is opened with the same intent because the first one is finishing; menu
		// item 2 is checked on it.
		secondclass again = open(secondclass.class, album.getIntent());
		await(again.thread);
		shadowOf(again).clickMenuItem(2);
		assertTrue(again.isFinishing());
	}
}
