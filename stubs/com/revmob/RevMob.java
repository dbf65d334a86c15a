// Stand-in for the RevMob ad SDK, which can't be had here: no ad server is asked. A session starts
// for any appId but an empty one, every ad loads unless the testing mode is WITHOUT_ADS, and each
// answer is posted to the main looper, never given from inside the call that asked.
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.interstitial.RevMobFullscreen;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RevMob {
	private RevMobTestingMode testingMode = RevMobTestingMode.DISABLED;
	/** What the game set of its user, by detail. */
	private final Map<String, Object> userDetails = new HashMap<String, Object>();

	public static RevMob startWithListener(Activity activity, final RevMobAdsListener listener, String appId) {
		if (appId.isEmpty()) {
			post(() -> listener.onRevMobSessionNotStarted("RevMob session not started: empty appId"));
		} else {
			post(listener::onRevMobSessionIsStarted);
		}
		return new RevMob();
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	public void setTestingMode(RevMobTestingMode mode) {
		testingMode = mode;
	}

	private void setUserDetail(String name, Object value) {
		userDetails.put(name, value);
		Log.i("RevMob", name + "=" + value);
	}

	public void setUserGender(RevMobUserGender gender) {
		setUserDetail("userGender", gender);
	}

	public void setUserPage(String page) {
		setUserDetail("userPage", page);
	}

	public void setUserAgeRangeMin(int min) {
		setUserDetail("userAgeRangeMin", min);
	}

	public void setUserAgeRangeMax(int max) {
		setUserDetail("userAgeRangeMax", max);
	}

	public void setUserBirthday(GregorianCalendar birthday) {
		setUserDetail("userBirthday", String.format("%tF", birthday));
	}

	public void setUserInterests(List<String> interests) {
		setUserDetail("userInterests", interests);
	}

	/** Posts the ad's load: loaded answers, or under WITHOUT_ADS onRevMobAdNotReceived. */
	private <T> T load(T ad, final RevMobAdsListener listener, Runnable loaded) {
		if (testingMode == RevMobTestingMode.WITHOUT_ADS) {
			post(() -> listener.onRevMobAdNotReceived("No ad: testing mode is WITHOUT_ADS"));
		} else {
			post(loaded);
		}
		return ad;
	}

	/**
	 * Here, as in the three methods below, placementId is ignored, while the SDK asks for an ad of
	 * that placement.
	 */
	public RevMobBanner createBanner(Activity activity, String placementId, RevMobAdsListener listener) {
		return load(new RevMobBanner(activity, listener), listener, listener::onRevMobAdReceived);
	}

	public RevMobFullscreen createFullscreen(Activity activity, String placementId, final RevMobAdsListener l) {
		return load(new RevMobFullscreen(() -> {
			l.onRevMobAdDisplayed();
			l.onRevMobAdDismissed();
		}), l, l::onRevMobAdReceived);
	}

	public RevMobFullscreen createVideo(Activity activity, String placementId, final RevMobAdsListener l) {
		return load(new RevMobFullscreen(() -> {
			l.onRevMobAdDisplayed();
			l.onRevMobVideoStarted();
			l.onRevMobVideoFinished();
			l.onRevMobAdDismissed();
		}), l, l::onRevMobVideoLoaded);
	}

	public RevMobFullscreen createRewardedVideo(Activity activity, String placementId, final RevMobAdsListener l) {
		return load(new RevMobFullscreen(() -> {
			l.onRevMobAdDisplayed();
			l.onRevMobRewardedPreRollDisplayed();
			l.onRevMobRewardedVideoStarted();
			l.onRevMobRewardedVideoCompleted();
			l.onRevMobRewardedVideoFinished();
		}), l, l::onRevMobRewardedVideoLoaded);
	}
}
