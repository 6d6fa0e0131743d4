/*
 * Swipe-to-reveal for RecyclerView rows: a horizontal drag slides a row's R.id.item view left to
 * uncover its R.id.delete view, whose width bounds the slide. onInterceptTouchEvent decides when a
 * drag becomes a swipe and claims the gesture; onTouchEvent then moves the view and on release
 * settles it open or closed. mSwipeView keeps the last swiped row, so a later touch outside its
 * delete view closes it, and mReverting suppresses new swipes for the rest of that gesture.
 */
package com.velrito.qchat.component;

import android.content.Context;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.velrito.qchat.R;

public class SwipeItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {

	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;

	private float mInitialMotionX;
	private float mInitialMotionY;
	private float mLastMotionX;

	private VelocityTracker mVelocityTracker;

	private boolean mSwiping;
	private float mTranslationX;
	private View mSwipeView;

	private View mFixedView;

	public interface Listener {
		boolean canSwipe(int position);
	}

	private Listener mListener;

	public SwipeItemTouchListener(Context context) {
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Scaled by 16 so only a quick flick counts as a fling; slower releases settle by position
		// instead.
		mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
	}

	public SwipeItemTouchListener(Context context,Listener listener){
		this(context);
		mListener = listener;
	}

	private boolean mReverting;

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionX = e.getX();
			mInitialMotionY = e.getY();

			if (mSwipeView != null) {
				if (mSwipeView.getTranslationX() != 0) {
					// Raw coordinates are screen-based, matching calculateLocation; returning true
					// claims the gesture, and since mSwiping is false onTouchEvent moves nothing.
					if (!calculateLocation(mFixedView).contains(e.getRawX(), e.getRawY())) {
						mSwipeView.animate().translationX(0).setDuration(150).start();
						mReverting = true;
						return true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mReverting) break;
			float x = e.getX();
			float y = e.getY();
			float dx = Math.abs(x - mInitialMotionX);
			float dy = Math.abs(y - mInitialMotionY);
			// Needs a mostly horizontal drag: with slop 16 and dx 40, dy 15 starts a swipe but dy
			// 25 does not.
			if (dx > mSlop && dy < dx / 2) {
				// The row is found at the down point, not the current one, and is cast to
				// ViewGroup, so row roots must be ViewGroups.
				ViewGroup downView = (ViewGroup) view.findChildViewUnder(mInitialMotionX, mInitialMotionY);
				if (downView == null) {
					return false;
				}
				int position = view.getChildAdapterPosition(downView);
                if (mListener == null || mListener.canSwipe(position)) {
                    mFixedView = downView.findViewById(R.id.delete);
                    mSwipeView = downView.findViewById(R.id.item);
                    // Starting from the current translation lets an already open row continue from
                    // its open position.
                    mTranslationX = mSwipeView.getTranslationX();
                    mLastMotionX = x;
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(e);
                    mSwiping = true;

                    view.requestDisallowInterceptTouchEvent(true);
                } else {
                    return false;
                }
            }
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mReverting = false;
			break;
		}
		return mSwiping || super.onInterceptTouchEvent(view, e);
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mSwiping) {
				float x = e.getX();
				float dx = x - mLastMotionX;
				mTranslationX += dx;
				// Clamps the slide to between minus the delete width and 0: with width 200, -150
				// plus dx -80 gives -230, clamped to -200.
				if (mTranslationX < -mFixedView.getWidth()) {
					mTranslationX = -mFixedView.getWidth();
				}
				if (mTranslationX > 0) {
					mTranslationX = 0;
				}
				mSwipeView.setTranslationX(mTranslationX);
				mLastMotionX = x;

				mVelocityTracker.addMovement(e);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mSwiping) {
				mVelocityTracker.addMovement(e);
				// Velocity in pixels per second, the unit of the fling limits.
				mVelocityTracker.computeCurrentVelocity(1000);
				float xV = mVelocityTracker.getXVelocity();
				float xAbs = Math.abs(xV);
				float yAbs = Math.abs(mVelocityTracker.getYVelocity());

				if ((xAbs >= mMinFlingVelocity && xAbs <= mMaxFlingVelocity) && (yAbs < xAbs)) {
					if (xV < 0) {
						mSwipeView.animate().translationX(-mFixedView.getWidth()).setDuration(150).start();
					} else {
						mSwipeView.animate().translationX(0).setDuration(150).start();
					}
				} else {
					// Without a fling the row snaps to the nearer end: with width 200, -120 opens
					// and -80 closes; at either end nothing animates.
					if (mTranslationX != 0 && mTranslationX != -mFixedView.getWidth()) {
						if (mTranslationX < -mFixedView.getWidth() / 2) {
							mSwipeView.animate().translationX(-mFixedView.getWidth()).setDuration(150).start();
						} else {
							mSwipeView.animate().translationX(0).setDuration(150).start();
						}
					}
				}

				// A tracker is obtained per swipe and released here, so none outlives its gesture.
				mVelocityTracker.recycle();
				mVelocityTracker = null;

				mSwiping = false;
			}
			mReverting = false;
			break;
		}
		super.onTouchEvent(view, e);
	}

	/**
	 * Screen-space bounds of the view, for comparison with getRawX and getRawY.
	 */
	private RectF calculateLocation(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	/**
	 * Closes the last swiped row; mReverting stays set until an up or cancel reaches this
	 * listener, so no swipe starts before then.
	 */
	public void revert() {
		if (mSwipeView != null) {
			if (mSwipeView.getTranslationX() != 0) {
				mSwipeView.animate().translationX(0).setDuration(150).start();
				mReverting = true;
			}
		}
	}
}
