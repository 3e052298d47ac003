// Stand-in for the mobile ads SDK's AdView (ad service, not served by any registry here):
// a plain banner that shows a fixed "Ad" label with the request's keywords at the chosen size.
// It loads nothing from any network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize = AdSize.BANNER;
	private boolean paused;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {this.adUnitId = adUnitId;}

	public void setAdSize(AdSize adSize) {this.adSize = adSize;}

	/**
	 * Unlike the SDK, no IllegalStateException when the ad unit id is unset.
	 */
	public void loadAd(AdRequest request) {
		removeAllViews();
		TextView banner = new TextView(getContext());
		banner.setText("Ad: " + String.join(", ", request.getKeywords()));
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(255, 221, 87));
		banner.setGravity(Gravity.CENTER);
		float density = getResources().getDisplayMetrics().density;
		addView(banner, new LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density), Gravity.CENTER));
	}

	public void pause() {paused = true;}
	public void resume() {paused = false;}
	public void destroy() {removeAllViews();}
}
