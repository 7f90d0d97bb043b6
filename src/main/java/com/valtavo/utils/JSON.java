package com.valtavo.utils;

import com.valtavo.compat.Compatibility;

import java.net.URLDecoder;

import org.json.JSONObject;

public class JSON 
{
	private static final String TAG = "#JSON#";
	
	/**
	 * Returns null for null input or malformed JSON; an empty string yields an empty object.
	 */
	public static JSONObject parse( String text )
	{
		if( text != null )
		{
			// Local to the call, so a parse on another thread cannot clear or replace it.
			JSONObject retParse = null;
			
			try
			{
				if( text.equals("") ) text = "{}";
				retParse = new JSONObject( text );
			} 
			catch( Exception e )
			{
				if( Compatibility.debuggable ) e.printStackTrace();
			}
			
			return retParse;		
		}
		else return null;
	}
	
	public static JSONObject connect( String url )
	{
	    return connect( url, null );
	}
	/**
	 * Returns null on any network, parse or out-of-memory failure. The body bytes are decoded with
	 * the platform default charset.
	 */
	public static JSONObject connect( String url, String post )
	{
		Functions.myLog( TAG, "URL:"+url+" POST:"+( post != null ? URLDecoder.decode( post ) : null ));
		Functions.myLog( "POST", post );
		// Local to the call, so a request on another thread cannot clear or replace the answer.
		JSONObject retConnect = null;
    	
    	byte[] bufConnect = null;
    	
    	try
		{
    		bufConnect = NetUtils.doConnect( url, post );
        	
        	if( bufConnect != null )
        	{
        		String data = new String( bufConnect );
        		data = data.intern();
        		bufConnect = null;
        		
        		// Asignamos y retornamos
	        	retConnect = JSON.parse( data );
	        	
	        	// If parse returned null this throws and is caught below, and null is still
	        	// returned.
	        	Functions.myLog( TAG, retConnect.toString(4) );
        	}
		} 
    	catch( Exception e )
		{
			if( Compatibility.debuggable ) e.printStackTrace();
		}
    	catch( OutOfMemoryError ofm )
		{
			// Drops the result so the caller sees null, then asks the VM for a collection.
			if( Compatibility.debuggable ) ofm.printStackTrace();
			
			// Ponemos a nulo
			retConnect = null;
			
			// Pedimos el GC
			System.gc();
		}
    	
		return retConnect;
	}
}
