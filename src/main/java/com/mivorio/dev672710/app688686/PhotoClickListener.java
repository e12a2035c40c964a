/*
 * Callback that receives the adapter position of a photo to open.
 */
package com.mivorio.dev672710.app688686;

public interface PhotoClickListener {
	void openPhoto(int position);
}
