/*
 * Holds one helper that points an interstitial at an ad unit and starts an ad load for it with a
 * default request.
 */
package com.alvelix.solidalarmcore.util;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsUtils {

	/**
	 * Gives the interstitial its ad unit and asks it to load an ad; it shows only once loaded.
	 */
	public void loadInterstitial(InterstitialAd interstitial, String adUnitId) {
		interstitial.setAdUnitId(adUnitId);
		interstitial.loadAd(new AdRequest.Builder().build());
	}
}
