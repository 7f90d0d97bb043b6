package com.valtavo.utils;

/**
 * URL-safe Base64 ("-" and "_"), on one line, handing on to android.util.Base64.
 */
public class Base64
{
	/** doPadding false leaves out the trailing "=". */
	public static String encodeWebSafe( byte[] source, boolean doPadding )
	{
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if( !doPadding ) flags |= android.util.Base64.NO_PADDING;
		return android.util.Base64.encodeToString( source, flags );
	}
	
	/** Takes padded or unpadded text; bad input throws IllegalArgumentException. */
	public static byte[] decodeWebSafe( String s )
	{
		return android.util.Base64.decode( s, android.util.Base64.URL_SAFE );
	}
}
