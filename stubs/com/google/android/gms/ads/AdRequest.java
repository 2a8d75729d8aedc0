/*
 * Stand-in for Google's ads SDK ad request: what InterstitialAd.loadAd takes. It carries nothing,
 * as the InterstitialAd stand-in loads no ad.
 */
package com.google.android.gms.ads;

/**
 * Builder offers only build(), unlike the SDK's.
 */
public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
