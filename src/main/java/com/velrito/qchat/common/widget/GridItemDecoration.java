/*
 * Item decoration for a grid RecyclerView that separates columns by a fixed gap while giving every
 * item the same total horizontal inset, so all cells end up equally wide. Rows after the first get
 * the gap above them, and the bottom is never inset.
 */
package com.velrito.qchat.common.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

	private int mGridColumn;
	private int mGridSpacing;

	public GridItemDecoration(int gridColumn, int gridSpacing) {
		this.mGridColumn = gridColumn;
		this.mGridSpacing = gridSpacing;
	}

	/**
	 * @param outRect
	 *            需要设置offset的参数
	 * @param view
	 *            itemView
	 * @param parent
	 *            RecyclerView
	 * @param state
	 *            RecyclerView.State
	 */
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// The column count must be at least one. Example: width 1000, 3 columns, gap 30 gives
		// frameWidth 313 and padding 333 - 313 = 20, the inset each cell loses.
		int frameWidth = (int) ((parent.getWidth() - (float) mGridSpacing * (mGridColumn - 1)) / mGridColumn);
		int padding = parent.getWidth() / mGridColumn - frameWidth;
		int itemPosition = parent.getChildAdapterPosition(view); // 得到item位置
		int whichColumn = itemPosition % mGridColumn; // 得到item在第几列
		if (itemPosition < mGridColumn) {
			outRect.top = 0;
		} else {
			outRect.top = mGridSpacing;
		}
		// For that example column 0 gets left 0 and right 20, column 1 gets 10 and 10, the last
		// column 20 and 0, so each adjacent pair sums to the 30 px gap. This check runs first, so
		// a one-column grid always takes it.
		if (whichColumn == 0) {
			outRect.left = 0;
			outRect.right = padding;
		} else if ((itemPosition + 1) % mGridColumn == 0) {
			outRect.right = 0;
			outRect.left = padding;
		} else if (whichColumn == 1) {
			outRect.left = mGridSpacing - padding;
			if ((itemPosition + 2) % mGridColumn == 0) {
				outRect.right = mGridSpacing - padding;
			} else {
				outRect.right = padding - outRect.left;
			}
		} else {
			if ((itemPosition + 2) % mGridColumn == 0) {
				outRect.left = whichColumn * (mGridSpacing - padding);
				outRect.right = mGridSpacing - padding;
			} else {
				outRect.left = whichColumn * (mGridSpacing - padding);
				outRect.right = padding - outRect.left;
			}
		}
		outRect.bottom = 0; // item底部设置
	}
}
