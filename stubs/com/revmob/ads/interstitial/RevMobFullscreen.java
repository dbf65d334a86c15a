// Stand-in for the RevMob ad SDK: a full-screen ad (interstitial, video or rewarded video) whose
// show() plays it through at once, posting its callbacks to the main looper.
package com.revmob.ads.interstitial;

import android.os.Handler;
import android.os.Looper;

public class RevMobFullscreen {
	private final Runnable playback;

	public RevMobFullscreen(Runnable playback) {
		this.playback = playback;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(playback);
	}
}
