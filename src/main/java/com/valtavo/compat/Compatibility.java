package com.valtavo.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Device and app facts that the client sends to the server or uses to fit the screen.
 */
public class Compatibility
{
	/** Gates logs and stack traces, and picks the PayPal sandbox. Follows the app's debuggable flag. */
	public static boolean debuggable = false;
	
	/**
	 * The app's versionName, or "" when the package can't be read. Also sets debuggable from the
	 * app's flags, as every screen calls this in onStart.
	 */
	public static String getAppVersionName( Context cxt )
	{
		debuggable = ( cxt.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;
		try
		{
			String v = cxt.getPackageManager().getPackageInfo( cxt.getPackageName(), 0 ).versionName;
			return v == null ? "" : v;
		}
		catch( Exception e )
		{
			return "";
		}
	}
	
	/**
	 * The id the server knows the player by: ANDROID_ID, or else an id made once and kept in the
	 * app's preferences, so it stays the same from run to run.
	 */
	public static synchronized String getUniqueUserID( Context cxt )
	{
		String id = getDeviceAndroID( cxt );
		if( id != null && id.length() > 0 ) return id;
		
		SharedPreferences prefs = cxt.getSharedPreferences( "compat", Context.MODE_PRIVATE );
		id = prefs.getString( "uid", null );
		if( id == null )
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString( "uid", id ).commit();
		}
		return id;
	}
	
	/**
	 * The SIM subscriber id, or "" when there is none or the app may not read it.
	 */
	public static String getUserIMSI( Context cxt )
	{
		try
		{
			String imsi = ( (TelephonyManager)cxt.getSystemService( Context.TELEPHONY_SERVICE ) ).getSubscriberId();
			return imsi == null ? "" : imsi;
		}
		catch( Exception e )
		{
			return "";
		}
	}
	
	public static String getDeviceAndroID( Context cxt )
	{
		return Settings.Secure.getString( cxt.getContentResolver(), Settings.Secure.ANDROID_ID );
	}
	
	public static String getDeviceManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	public static String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	/** The OS version, not the app's (that is getAppVersionName). */
	public static String versionName()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * { width, height, dpi } in pixels; dpi falls back to 160 so that it can divide.
	 */
	public static int[] getScreenSize( Context cxt )
	{
		DisplayMetrics dm = cxt.getResources().getDisplayMetrics();
		int dpi = dm.densityDpi > 0 ? dm.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
		return new int[] { dm.widthPixels, dm.heightPixels, dpi };
	}
	
	/** For example "480x800". */
	public static String getScreenSizeString( Context cxt )
	{
		int[] s = getScreenSize( cxt );
		return s[0] + "x" + s[1];
	}
	
	public static float getScreenScale( Context cxt )
	{
		return cxt.getResources().getDisplayMetrics().density;
	}
}
