/*
 * One shared instance; init ignores its context.
 */
package com.yeahyoo.psj;

import android.content.Context;

/**
 * Stand-in for the ad SDK's SuggestManager, which this project cannot get. It shows no ads and
 * holds only what the app calls: getManager() and init(Context).
 */
public class SuggestManager {
	private static final SuggestManager manager = new SuggestManager();

	public static SuggestManager getManager() {
		return manager;
	}

	public void init(Context context) {
	}
}
