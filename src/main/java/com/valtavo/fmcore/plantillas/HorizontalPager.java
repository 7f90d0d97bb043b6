package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Shows its children side by side, each as wide as the pager, one screen at a time. A swipe of a
 * quarter of the width moves to the next or previous screen. The optional separador strip gets
 * one mark per screen, and the mark of the current screen is lit.
 */
public class HorizontalPager extends ViewGroup {

	private final Scroller scroller;
	private final int touchSlop;
	private int pantallaActual = 0;
	private LinearLayout separador = null;
	private float xInicial = 0;
	private float xUltima = 0;
	private boolean arrastrando = false;

	public HorizontalPager (Context context, AttributeSet attrs) {
		super (context, attrs);
		scroller = new Scroller (context);
		touchSlop = ViewConfiguration.get (context).getScaledTouchSlop ();
	}

	/**
	 * The screen is kept within the children present. With animar the pager slides there,
	 * otherwise it jumps.
	 */
	public void setCurrentScreen (int pantalla, boolean animar) {

		pantallaActual = Math.max (0, Math.min (pantalla, getChildCount () - 1));
		int destino = pantallaActual * getWidth ();
		scroller.abortAnimation ();
		if (animar) {
			scroller.startScroll (getScrollX (), 0, destino - getScrollX (), 0);
			invalidate ();}
		else {
			scrollTo (destino, 0);}
		marcarSeparador ();
	} // FIN de setCurrentScreen

	public void setSeparadorView (LinearLayout separador) {
		this.separador = separador;
		marcarSeparador ();
	}

	/**
	 * Rebuilds the marks: one small square per screen, white for the current one and grey for
	 * the others.
	 */
	private void marcarSeparador () {

		if (separador == null) return;
		separador.removeAllViews ();
		int lado = (int) (8 * getResources ().getDisplayMetrics ().density);
		for (int i = 0; i < getChildCount (); i++) {
			View marca = new View (getContext ());
			marca.setBackgroundColor (i == pantallaActual ? Color.WHITE : Color.GRAY);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (lado, lado);
			lp.setMargins (lado / 2, 0, lado / 2, 0);
			separador.addView (marca, lp);
		}
	} // FIN de marcarSeparador

	@Override
	public void addView (View child, int index, ViewGroup.LayoutParams params) {
		super.addView (child, index, params);
		marcarSeparador ();
	}

	/**
	 * An empty pager goes back to screen 0.
	 */
	@Override
	public void removeAllViews () {
		super.removeAllViews ();
		scroller.abortAnimation ();
		pantallaActual = 0;
		scrollTo (0, 0);
		marcarSeparador ();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

		int ancho = MeasureSpec.getSize (widthMeasureSpec);
		int alto = 0;
		for (int i = 0; i < getChildCount (); i++) {
			View hijo = getChildAt (i);
			hijo.measure (MeasureSpec.makeMeasureSpec (ancho, MeasureSpec.EXACTLY), getChildMeasureSpec (heightMeasureSpec, 0, hijo.getLayoutParams ().height));
			alto = Math.max (alto, hijo.getMeasuredHeight ());
		}
		setMeasuredDimension (ancho, resolveSize (alto, heightMeasureSpec));
	} // FIN de onMeasure

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {

		int ancho = r - l;
		for (int i = 0; i < getChildCount (); i++) {
			getChildAt (i).layout (i * ancho, 0, (i + 1) * ancho, getChildAt (i).getMeasuredHeight ());
		}
		// A new width moves the current screen to its new place.
		if (scroller.isFinished ()) {
			scrollTo (pantallaActual * ancho, 0);}
	} // FIN de onLayout

	@Override
	public void computeScroll () {
		if (scroller.computeScrollOffset ()) {
			scrollTo (scroller.getCurrX (), 0);
			postInvalidate ();}
	}

	/**
	 * Takes the gesture from the children once it moves sideways further than the touch slop, so
	 * taps still reach them.
	 */
	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {

		switch (ev.getAction () & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			xInicial = xUltima = ev.getX ();
			arrastrando = !scroller.isFinished ();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs (ev.getX () - xInicial) > touchSlop) {
				arrastrando = true;
				getParent ().requestDisallowInterceptTouchEvent (true);}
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
			xInicial = xUltima = ev.getX ();
			break;
		case MotionEvent.ACTION_MOVE:
			int maximo = Math.max (0, (getChildCount () - 1) * getWidth ());
			scrollTo (Math.max (0, Math.min (maximo, getScrollX () + (int) (xUltima - ev.getX ()))), 0);
			xUltima = ev.getX ();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Snaps to the next or previous screen after a swipe of a quarter of the width,
			// otherwise back to the current one.
			int desplazado = (int) (xInicial - ev.getX ());
			int destino = pantallaActual;
			if (desplazado > getWidth () / 4) {
				destino++;}
			else if (desplazado < -getWidth () / 4) {
				destino--;}
			setCurrentScreen (destino, true);
			break;
		}
		return true;
	} // FIN de onTouchEvent
} // FIN HorizontalPager
