/*
 * Screens built on this class share one interstitial and a switch for state saving.
 * setInterstitialUnitId must run before any ad call, since without it the manager stays null and
 * both showInterstitial and onDestroy skip ads. setInterstitialShowing(false) arms the flag, and
 * the next showInterstitial spends it by setting it back to true, so repeated calls ask for one ad
 * until the flag is armed again.
 */
package com.fenraro.jigzle.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the program's screens: the banner, an interstitial shown once after a game returns, and
 * a switch that keeps the instance state from being saved.
 */
public class BaseActivity extends AppCompatActivity {
	protected Banner bannerView;
	private InterstitialAdManager interstitialAdManager;
	// true until a game is started, so nothing shows before one has been played
	private boolean interstitialShowing = true;
	/**
	 * When false, onSaveInstanceState skips the superclass, so nothing is written to the bundle.
	 */
	private boolean saveEnabled = true;

	protected void setInterstitialUnitId(String unitId) {
		interstitialAdManager = new InterstitialAdManager(this, unitId);
	}

	public void setInterstitialShowing(boolean showing) {
		interstitialShowing = showing;
	}

	/**
	 * Asks for one interstitial, shown as soon as it loads, unless one was already asked for since
	 * the last game started.
	 */
	protected void showInterstitial() {
		if (!interstitialShowing && interstitialAdManager != null) {
			interstitialShowing = true;
			interstitialAdManager.setAutoShow(true);
		}
	}

	public void setSaveEnabled(boolean enabled) {
		saveEnabled = enabled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (saveEnabled) {
			super.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (interstitialAdManager != null) {
			interstitialAdManager.destroyAd();
		}
	}
}
