/*
 * Returns the current configuration's orientation constant, read from the context's resources.
 */
package com.mivorio.dev672710.app688686;

import android.content.Context;

public final class DisplayModeResolver {

	// the screen's current orientation
	public static int resolve(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
}
