/*
 * Gives every grid cell the same margin on all four sides, converted once from dp to pixels.
 */
package com.mivorio.dev672710.app688686;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int space;

	public SpacingItemDecoration(Context context, float dp) {
		// The cast truncates: 2.5 dp at density 1.5 is 3.75, giving 3 px.
		space = (int)(dp * context.getResources().getDisplayMetrics().density);
	}

	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(space, space, space, space);
	}
}
