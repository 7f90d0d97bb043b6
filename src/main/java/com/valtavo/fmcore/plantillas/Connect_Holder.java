/*
 * Bundles one server request: the URL, the POST body, a mode packed together with option flags in
 * a single int, and optionally the fragment involved plus callbacks to run after it or for its
 * dialog. The constructors chain, each adding one more field on top of the shorter one.
 */
package com.valtavo.fmcore.plantillas;

import android.support.v4.app.Fragment;

public class Connect_Holder {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_ACTIVITY = 1;
	public static final int MODE_NO_UPDATE_DATA = 2;
	String url = null;
	String post = null;
	int mode = MODE_NORMAL;
	int flags = 0;
	/**
	 * Each flag is a single bit above 255, so flags never overlap the mode values kept in the low
	 * byte.
	 */
	public static final int FLAG_ANIMATIONBACK = 1024;
	public static final int FLAG_FB_LOGOUT = 4096;
	public static final int FLAG_DONTSHOWDIALOG = 2048;
	public static final int FLAG_DONTUPDATESESSION = 512;
	public static final int FLAG_NOSHADOW = 256;
	public static final int FLAG_MASK = 255;
	
	Runnable runAfter = null;
	Runnable runDialog = null;
	boolean dontShowDlg = false;
	
	
	
	Fragment fragment;

	public Connect_Holder(String url, String post, int mode) {
		this.url = url;
		this.post = post;
		// the low byte holds the mode, the higher bits hold the flags
		this.mode = mode & FLAG_MASK;
		// For example MODE_ACTIVITY | FLAG_NOSHADOW is 257, which splits into mode 1 and flags
		// 256.
		this.flags = mode & ~FLAG_MASK;
	}

	public Connect_Holder(String url, String post, int mode, Fragment frg) {
		this(url, post, mode);
		fragment = frg;
	}
	
	public Connect_Holder(String url, String post, int mode, Fragment frg, Runnable run) {
		this(url, post, mode,frg);
		this.runAfter = run;
	}
	
	public Connect_Holder(String url, String post,int mode, Fragment frg, Runnable run, Runnable rundlg) {
		this(url, post, mode, frg, run);
		this.runDialog = rundlg;
	}
	
	
	public Connect_Holder(String url, String post, int mode, Fragment frg, boolean dontShowDlg, Runnable run) {
		this(url,post,mode,frg,run);
		this.dontShowDlg = dontShowDlg;
	}

	/**
	 * True when any bit of the argument is set, so passing several flags OR-ed together tests
	 * whether at least one is on.
	 */
	public boolean flag(int flag) {
		return (flags & flag) != 0;
	}
	
	
}
