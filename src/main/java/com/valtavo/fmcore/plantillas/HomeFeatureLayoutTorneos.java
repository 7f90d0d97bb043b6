/*
 * Horizontal scroll view that pages through its children one whole width at a time. addView puts
 * every child inside a single horizontal LinearLayout and, on the first call, installs a touch
 * listener and a gesture detector. A fling moves exactly one page, and any other release snaps to
 * the nearest page. mActiveFeature (the page index) and featureWidth are shared by the listener,
 * the fling handler and runScroll. The page width is the view's own measured width, so children
 * are expected to be that wide.
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HomeFeatureLayoutTorneos extends HorizontalScrollView { 
LinearLayout internalWrapper = null;

private static final int FADING_EDGE = 30;
/**
 * Swipe distance is measured in pixels between the fling's down and up events; the velocity
 * threshold is in pixels per second, as GestureDetector reports it.
 */
private static final int SWIPE_MIN_DISTANCE = 250;
private static final int SWIPE_THRESHOLD_VELOCITY = 500;

private GestureDetector mGestureDetector;
private int mActiveFeature = 0;
private int featureWidth =0;



Handler handler = new Handler();
/**
 * Scrolls back to the current page using the last stored width.
 */
Runnable runScroll = new Runnable(){
public void run() {
	smoothScrollTo(mActiveFeature * featureWidth, 0);
}	
};

public HomeFeatureLayoutTorneos(Context context) {
super(context);
setFadingEdgeLength(FADING_EDGE);
}

public HomeFeatureLayoutTorneos(Context context, AttributeSet attrs) {
super(context, attrs);
setFadingEdgeLength(FADING_EDGE);
}

public HomeFeatureLayoutTorneos(Context context, AttributeSet attrs, int defStyle) {
super(context, attrs, defStyle);
setFadingEdgeLength(FADING_EDGE);
}

@Override
public void removeAllViews() {
	
// Clears the pages, resets to page 0 and lets super detach the wrapper itself; the old reference
// stays, but the next addView finds no child and builds a fresh wrapper.
if(internalWrapper!=null) {
	internalWrapper.removeAllViews();
}
mActiveFeature=0;
scrollTo(0, 0);
super.removeAllViews();
}

@Override
	   public void addView(View featureLayout) {
		// The listener and detector are set up only once, while no wrapper has ever existed.
		if(internalWrapper==null) {
		   setOnTouchListener(new OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			
			// The detector sees every event first; a fling it handles consumes the event, so the
			// snap below is skipped.
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			}
			//When the touch ends, snap to the nearest feature
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
		    	int scrollX = getScrollX();
		    	featureWidth = v.getMeasuredWidth();
		    	// Rounds to the nearest page: with width 400 and scrollX 650, (650 + 200) / 400 =
		    	// 2, so it scrolls to 800.
		    	mActiveFeature = ((scrollX + (featureWidth/2))/featureWidth); 
		        int scrollTo = mActiveFeature*featureWidth;
		        smoothScrollTo(scrollTo, 0);
		        return true;
			}else{
			    return false;
			}
		
		}
		});
		   mGestureDetector =  new GestureDetector( new MyGestureDetector());
		
		}
		
		// A first child that already exists, for example one declared in a layout, is reused as
		// the wrapper and must be a LinearLayout.
		if(getChildCount()>0) {
			internalWrapper =(LinearLayout) getChildAt(0);
		} else {
			internalWrapper =new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			super.addView(internalWrapper);
		}
		
		internalWrapper.addView(featureLayout);
		
			  }
		

		 

class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
try {                
//right to left swipe
if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	featureWidth = getMeasuredWidth();
	// Clamped at the last page: with 3 children, a fling from page 2 stays on page 2.
	mActiveFeature =( mActiveFeature < (internalWrapper.getChildCount() - 1))? mActiveFeature + 1:internalWrapper.getChildCount() -1;
	smoothScrollTo(mActiveFeature*featureWidth, 0);
    return true;
}                        
//left to right swipe
else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	featureWidth = getMeasuredWidth();
	mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
	smoothScrollTo(mActiveFeature*featureWidth, 0);
	return true;
}                        
} catch (Exception e) {
    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
}
return false;
}
}
}
