package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds one child that may be larger than itself and scrolls it both ways by dragging or with
 * smoothScrollTo. The scroll offset never leaves the child's bounds.
 */
public class TwoDScrollView extends FrameLayout {

	private final Scroller scroller;
	private final int touchSlop;
	private float xUltima = 0;
	private float yUltima = 0;
	private boolean arrastrando = false;

	public TwoDScrollView (Context context, AttributeSet attrs) {
		super (context, attrs);
		scroller = new Scroller (context);
		touchSlop = ViewConfiguration.get (context).getScaledTouchSlop ();
	}

	/**
	 * The child is measured at its own size in both directions, not cut to this view.
	 */
	@Override
	protected void measureChildWithMargins (View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams ();
		child.measure (MeasureSpec.makeMeasureSpec (lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec (lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Keeps the offset between 0 and the part of the child that does not fit.
	 */
	@Override
	public void scrollTo (int x, int y) {
		if (getChildCount () > 0) {
			View hijo = getChildAt (0);
			x = Math.max (0, Math.min (x, hijo.getWidth () - getWidth ()));
			y = Math.max (0, Math.min (y, hijo.getHeight () - getHeight ()));
		}
		super.scrollTo (x, y);
	}

	public void smoothScrollTo (int x, int y) {
		scroller.abortAnimation ();
		scroller.startScroll (getScrollX (), getScrollY (), x - getScrollX (), y - getScrollY ());
		invalidate ();
	}

	@Override
	public void computeScroll () {
		if (scroller.computeScrollOffset ()) {
			scrollTo (scroller.getCurrX (), scroller.getCurrY ());
			postInvalidate ();}
	}

	/**
	 * Takes the gesture from the child once it moves further than the touch slop, so taps on the
	 * scene still reach it.
	 */
	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {

		switch (ev.getAction () & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			xUltima = ev.getX ();
			yUltima = ev.getY ();
			arrastrando = !scroller.isFinished ();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs (ev.getX () - xUltima) > touchSlop || Math.abs (ev.getY () - yUltima) > touchSlop) {
				arrastrando = true;}
			break;
		default:
			arrastrando = false;
			break;
		}
		return arrastrando;
	} // FIN de onInterceptTouchEvent

	@Override
	public boolean onTouchEvent (MotionEvent ev) {

		switch (ev.getAction () & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation ();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy ((int) (xUltima - ev.getX ()), (int) (yUltima - ev.getY ()));
			break;
		}
		xUltima = ev.getX ();
		yUltima = ev.getY ();
		return true;
	} // FIN de onTouchEvent
} // FIN TwoDScrollView
