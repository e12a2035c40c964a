// Stand-in for the ad service, which can't be reached here: it hides the ad area of a screen
// that uses no ads, and shows a plain placeholder banner in the others.
package com.mivorio.dev672710.app688686;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdManager {

	public static void loadAd(MivorioActivity activity, LinearLayout adLayout) {
		if(adLayout == null) return;
		adLayout.removeAllViews();
		if(!activity.usesAds()) {
			adLayout.setVisibility(View.GONE);
			return;
		}
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		adLayout.addView(banner);
		adLayout.setVisibility(View.VISIBLE);
	}
}
