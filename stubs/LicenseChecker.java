// Stand-in for the licence service, which can't be reached here: it always refuses.
package com.mivorio.dev672710.app688686;

public final class LicenseChecker {

	public static boolean isRestricted() {
		return true;
	}
}
