// Stand-in for the RevMob ad SDK: a banner, shown as a plain solid placeholder of a banner's size
// with a word on it. It reports onRevMobAdDisplayed when it is made visible, and its clicks.
package com.revmob.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.revmob.RevMobAdsListener;

public class RevMobBanner extends TextView {
	private final RevMobAdsListener listener;

	public RevMobBanner(Activity activity, final RevMobAdsListener listener) {
		super(activity);
		this.listener = listener;
		float dp = activity.getResources().getDisplayMetrics().density;
		setMinWidth((int) (320 * dp));
		setMinHeight((int) (50 * dp));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0, 90, 160));
		setTextColor(Color.WHITE);
		setText("Ad");
		setOnClickListener(v -> listener.onRevMobAdClicked());
	}

	@Override
	public void setVisibility(int visibility) {
		boolean shown = visibility == VISIBLE && getVisibility() != VISIBLE;
		super.setVisibility(visibility);
		if (shown) {
			new Handler(Looper.getMainLooper()).post(listener::onRevMobAdDisplayed);
		}
	}

	public void hide(boolean animated) {
		setVisibility(GONE);
	}
}
