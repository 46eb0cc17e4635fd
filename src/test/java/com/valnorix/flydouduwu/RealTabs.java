/*
 * Empty shadow classes bound by @Implements to TabActivity, TabHost and TabSpec. None overrides a
 * method, so calls on those classes run the real framework code.
 */
package com.valnorix.flydouduwu;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through shadows: Robolectric's own for TabActivity, TabHost and its TabSpec fake the tabs, so these
 * let the real classes run.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
