package com.mivorio.dev672710.app688686;

import android.content.Context;

public class ActivityHelper {

	// whether ads of the given network are on; "none" means off
	public boolean isEnabled(Context context, String network) {
		return !"none".equals(network);
	}
}
