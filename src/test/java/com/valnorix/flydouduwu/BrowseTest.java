/*
 * Covers the listing screens and how they link: the main grid opens firstclass, firstclass opens
 * an album in secondclass, and searchclass rows open an album or an actor. It also checks the
 * menus, an empty search result, and what every screen does when the site is down. Searches are
 * built as the main screen builds them, with the keyword GBK-encoded into the SpecialSearch.asp
 * query. Each screen loads on its thread field, and await joins it and runs what it posted to the
 * main looper before the views are read.
 */
package com.valnorix.flydouduwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends SiteTest {
	private static final String ALBUMS = SITE + "/bzmtv_inc/SpecialSearch.asp?keyword=";

	private static searchclass search(String keyword) throws Exception {
		Intent intent = new Intent().putExtra("searchtitle", keyword)
				.putExtra("searchhref", ALBUMS + URLEncoder.encode(keyword, "GBK"));
		searchclass screen = open(searchclass.class, intent);
		await(screen.thread);
		return screen;
	}

	private static TextView cell(ListView list, int row, int id) {
		// Asks the adapter for a fresh row view instead of a laid-out child. A click on that view
		// fires whatever listener the adapter attached to it.
		return list.getAdapter().getView(row, null, list).findViewById(id);
	}

	@Test
	public void entryOpensFirstclassWithThatPagesAlbums() throws Exception {
		FlydouduwuActivity main = Robolectric.buildActivity(FlydouduwuActivity.class).setup().get();
		((GridView) main.findViewById(R.id.gridnovel)).performItemClick(null, 0, 0);
		// The intent the main screen asked to start is opened as the next screen, so firstclass
		// gets exactly those extras.
		firstclass first = open(firstclass.class, started(main, firstclass.class));
		await(first.thread);
		GridView albums = first.findViewById(R.id.gridtitle);
		assertEquals(2, albums.getCount());
		assertEquals("重案组", albums.getItemAtPosition(0));
		assertEquals("红色通缉令", albums.getItemAtPosition(1));
	}

	@Test
	public void albumInFirstclassOpensSecondclass() throws Exception {
		firstclass first = open(firstclass.class,
				new Intent().putExtra("title", "袁阔成").putExtra("href", SITE + "/Special/Msp_33.Htm"));
		await(first.thread);
		((GridView) first.findViewById(R.id.gridtitle)).performItemClick(null, 1, 1);
		Intent album = started(first, secondclass.class);
		assertEquals("西楚霸王", album.getStringExtra("title"));
		assertEquals(SITE + "/Book/1_1.Htm", album.getStringExtra("href"));
	}

	@Test
	public void searchRowsOpenTheAlbumAndTheActor() throws Exception {
		searchclass screen = search("三国");
		ListView rows = screen.findViewById(R.id.listsearch);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("三国演义评书", cell(rows, 1, R.id.txtsearchfill1).getText().toString());
		cell(rows, 1, R.id.txtsearchfill1).performClick();
		Intent album = started(screen, secondclass.class);
		assertEquals("三国演义评书", album.getStringExtra("title"));
		assertEquals(SITE + "/Book/17_1.Htm", album.getStringExtra("href"));
		// The same row's second cell opens the actor instead, so one row carries two targets.
		cell(rows, 1, R.id.txtsearchfill2).performClick();
		Intent actor = started(screen, firstclass.class);
		assertEquals("连丽如", actor.getStringExtra("title"));
		assertEquals(SITE + "/Special/Msp_13.Htm", actor.getStringExtra("href"));
	}

	@Test
	public void noMatchShowsSorryAndTheTitleBarSearchesAgain() throws Exception {
		searchclass screen = search("无此书");
		ListView rows = screen.findViewById(R.id.listsearch);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("sorry,无此内容！", cell(rows, 0, R.id.txtsearchfill1).getText().toString());

		View button = screen.findViewById(R.id.btnsearch);
		// With an empty keyword the search only toasts and starts no load.
		button.performClick();
		assertEquals("请输入内容后再查询！", ShadowToast.getTextOfLatestToast());
		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(2);
		// Idling lets the Spinner's posted selection reach the screen, so kind 2 is in effect
		// before the click.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.edittext1)).setText("西楚霸王第2集");
		button.performClick();
		// The click clears the list at once; the new results appear only after the load thread is
		// joined.
		assertEquals(0, rows.getCount());
		await(screen.thread);
		// The title bar takes the searched keyword once the results are in.
		assertEquals("西楚霸王第2集", ((TextView) screen.findViewById(R.id.txtsearchtitle)).getText().toString());
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("西楚霸王第2集", cell(rows, 0, R.id.txtsearchfill1).getText().toString());
		assertEquals("袁阔成", cell(rows, 0, R.id.txtsearchfill2).getText().toString());
	}

	@Test
	public void menusToastAndBackCloses() throws Exception {
		firstclass first = open(firstclass.class,
				new Intent().putExtra("title", "袁阔成").putExtra("href", SITE + "/Special/Msp_33.Htm"));
		await(first.thread);
		searchclass search = search("三国");
		// Items 1 and 2 behave the same on both screens, with item 2 finishing the screen. Item 0
		// shows a different hint on each, so it is checked afterwards.
		for (Activity screen : new Activity[] { first, search }) {
			shadowOf(screen).clickMenuItem(1);
			assertEquals("该应用在完善中，希望大家提出宝贵建议！QQ：123456789", ShadowToast.getTextOfLatestToast());
			shadowOf(screen).clickMenuItem(2);
			assertTrue(screen.isFinishing());
		}
		shadowOf(first).clickMenuItem(0);
		assertEquals("点击资源名称，进入在线听书界面！", ShadowToast.getTextOfLatestToast());
		shadowOf(search).clickMenuItem(0);
		assertEquals("可选择类别后，输入内容查询您要查找内容，也可直接点击页面显示的信息，听对应的内容！", ShadowToast.getTextOfLatestToast());
	}

	/** The loading dialog is closed and the failure told once the screen's load is done. */
	private static void assertLoadFailed(Thread load) throws InterruptedException {
		await(load);
		assertEquals("加载失败，请检查网络后重试！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutTheSiteEachLoadClosesItsDialogAndSaysSo() throws Exception {
		// The site stays stopped for the whole test and is restarted in finally, so later tests in
		// the class see it again.
		stopSite();
		try {
			FlydouduwuActivity main = Robolectric.buildActivity(FlydouduwuActivity.class).setup().get();
			((GridView) main.findViewById(R.id.gridps)).performItemClick(null, 13, 13);
			assertLoadFailed(main.thread);
			// One intent carries the extras of every screen, so each of the four screens below can
			// be opened from it.
			Intent intent = new Intent().putExtra("title", "三国演义").putExtra("href", SITE + "/Book/0_1.Htm")
					.putExtra("searchtitle", "三国").putExtra("searchhref", ALBUMS + "%C8%FD%B9%FA");
			// Resetting the toasts before each screen ensures the failure toast seen is that
			// screen's own.
			ShadowToast.reset();
			assertLoadFailed(open(firstclass.class, intent).thread);
			ShadowToast.reset();
			assertLoadFailed(open(secondclass.class, intent).thread);
			ShadowToast.reset();
			assertLoadFailed(open(searchclass.class, intent).thread);
			ShadowToast.reset();
			assertLoadFailed(open(thirdclass.class, intent).thread);
		} finally {
			startSite();
		}
	}
}
