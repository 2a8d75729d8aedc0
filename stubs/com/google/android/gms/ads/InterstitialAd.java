/*
 * Stand-in for Google's ads SDK interstitial: an ad service that can't be had here. It never
 * loads an ad, so isLoaded() stays false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Constructor and setAdUnitId ignore their arguments here.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		// No ad service: nothing is loaded.
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
