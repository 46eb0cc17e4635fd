/*
 * Builds the launcher activity once with StandInSite running and prints a text picture of its
 * first screen. The picture covers the kind spinner's items, the keyword field, the button label,
 * each tab grid's count and entries, and the latest toast if any. It asserts nothing, so it passes
 * whenever the activity can be created.
 */
package com.valnorix.flydouduwu;

import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: with the stand-in site up, creates and resumes the launcher
 * activity under Robolectric, as the host starts it, and prints what its screen shows. Surefire
 * runs it only when named (mvn -B -q test -Dtest=StartApp).
 */
public class StartApp extends SiteTest {
	@Test
	public void start() {
		FlydouduwuActivity activity = Robolectric.buildActivity(FlydouduwuActivity.class).setup().get();
		Spinner kinds = activity.findViewById(R.id.spinner1);
		StringBuilder screen = new StringBuilder("FlydouduwuActivity created and resumed\ntitle bar: spinner [");
		for (int i = 0; i < kinds.getCount(); i++) {
			// A comma goes before every item but the first; the items' own leading spaces give the
			// gap after it.
			screen.append(i == 0 ? "" : ",").append(kinds.getItemAtPosition(i));
		}
		screen.append(" ] | keyword field \"").append(((EditText) activity.findViewById(R.id.edittext1)).getText())
				.append("\" | button ").append(((Button) activity.findViewById(R.id.btnsearch)).getText());
		int[] grids = { R.id.gridps, R.id.gridxs, R.id.gridnovel };
		for (int tab = 0; tab < grids.length; tab++) {
			GridView grid = activity.findViewById(grids[tab]);
			screen.append("\ntab ").append(tab + 1).append(" (").append(grid.getCount()).append(" entries):");
			for (int i = 0; i < grid.getCount(); i++) {
				screen.append(' ').append(grid.getItemAtPosition(i));
			}
		}
		// The toast line appears only when start-up toasted, for example with no network.
		if (ShadowToast.getTextOfLatestToast() != null) {
			screen.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
		}
		System.out.println(screen);
	}
}
