/*
 * Tests the launcher FlydouduwuActivity. It covers what the screen shows at start, the "more"
 * entries that reload a grid, how the search button builds the search intent, the menu toasts, and
 * the exit question on back or menu. Each test builds a fresh activity through start(). Loads that
 * refill a grid run on activity.thread and are joined with await.
 */
package com.valnorix.flydouduwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends SiteTest {
	private FlydouduwuActivity start() {
		return Robolectric.buildActivity(FlydouduwuActivity.class).setup().get();
	}

	@Test
	public void startShowsTitleBarTabsAndNoNetworkToast() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the start-up check toast its warning, yet the screen is
		// still fully built.
		shadowOf(cm).setActiveNetworkInfo(null);
		FlydouduwuActivity activity = start();
		assertEquals("网络未打开，如果进行下面操作程序将会自动终止！", ShadowToast.getTextOfLatestToast());
		Spinner kinds = activity.findViewById(R.id.spinner1);
		// The items are joined with no separator, so their own leading spaces give " 专辑 演员 名称".
		assertEquals(" 专辑 演员 名称", kinds.getItemAtPosition(0) + "" + kinds.getItemAtPosition(1) + kinds.getItemAtPosition(2));
		assertTrue(activity.findViewById(R.id.edittext1) instanceof EditText);
		assertTrue(activity.findViewById(R.id.btnsearch).isShown());
		assertEquals(3, activity.getTabHost().getTabWidget().getTabCount());
		assertEquals(14, ((GridView) activity.findViewById(R.id.gridps)).getCount());
		assertEquals(14, ((GridView) activity.findViewById(R.id.gridxs)).getCount());
		assertEquals(12, ((GridView) activity.findViewById(R.id.gridnovel)).getCount());
	}

	@Test
	public void moreActorsRefillsTheGridAndOpensAnActor() throws Exception {
		FlydouduwuActivity activity = start();
		GridView grid = activity.findViewById(R.id.gridps);
		// Position 13 is the grid's last entry at start. Clicking it loads more actors, after
		// which the grid holds 15, and the new 15th entry opens like any actor.
		grid.performItemClick(null, 13, 13);
		await(activity.thread);
		assertEquals(15, grid.getCount());
		assertEquals("关永超", grid.getItemAtPosition(14));
		grid.performItemClick(null, 14, 14);
		Intent intent = started(activity, firstclass.class);
		assertEquals("关永超", intent.getStringExtra("title"));
		assertEquals(SITE + "/Special/Msp_41.Htm", intent.getStringExtra("href"));

		GridView xs = activity.findViewById(R.id.gridxs);
		// The second tab's own last entry also loads, but the grid keeps 14 entries, with a new
		// name at position 13.
		xs.performItemClick(null, 13, 13);
		await(activity.thread);
		assertEquals(14, xs.getCount());
		assertEquals("姜昆", xs.getItemAtPosition(13));
	}

	@Test
	public void searchSendsTheKindAndGbkKeywordAndNeedsAKeyword() throws Exception {
		FlydouduwuActivity activity = start();
		Spinner kinds = activity.findViewById(R.id.spinner1);
		Button search = activity.findViewById(R.id.btnsearch);
		search.performClick();
		assertEquals("请输入内容后再查询！", ShadowToast.getTextOfLatestToast());
		// No screen is started when the keyword is empty.
		assertNull(shadowOf((Activity) activity).getNextStartedActivity());

		// Kind 1 sends SingerSearch.asp instead of SpecialSearch.asp. Idling delivers the
		// Spinner's posted selection before the click.
		kinds.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.edittext1)).setText("单田芳");
		search.performClick();
		Intent intent = started(activity, searchclass.class);
		assertEquals("单田芳", intent.getStringExtra("searchtitle"));
		assertEquals(SITE + "/bzmtv_inc/SingerSearch.asp?keyword=" + URLEncoder.encode("单田芳", "GBK"),
				intent.getStringExtra("searchhref"));
	}

	@Test
	public void menusToastAndExitAsksFirst() {
		FlydouduwuActivity activity = start();
		shadowOf((Activity) activity).clickMenuItem(0);
		assertEquals("可选择类别后，输入内容查询您要查找内容，也可直接点击页面显示的信息，听对应的内容！", ShadowToast.getTextOfLatestToast());
		shadowOf((Activity) activity).clickMenuItem(1);
		assertEquals("该应用在完善中，希望大家提出宝贵建议！QQ：123456789", ShadowToast.getTextOfLatestToast());

		// Back is sent as a full down and up pair, and brings up the exit question instead of
		// finishing the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出", shadowOf(ask).getMessage());
		// The negative button dismisses the question and leaves both the activity and the process
		// alive.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Menu item 2 asks the same question. The positive button kills the app's own process,
		// which ShadowProcess only records.
		shadowOf((Activity) activity).clickMenuItem(2);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
