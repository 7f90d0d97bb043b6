/*
 * HTTP helpers on java.net and the Apache client. doConnect sends a GET, or a form POST when a
 * body is given, to an absolute URL or to one relative to Config.gameURL. It retries up to
 * MAX_INTENTOS times when the status line can't be read, and returns the body, gunzipped when
 * possible. sendFile posts a file; OpenHttpConnection hands back a raw stream on 200. Failures
 * come back as null rather than as exceptions, except where OpenHttpConnection declares
 * IOException.
 */
package com.valtavo.utils;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetUtils
{
	private static final String TAG = "#NETUTILS#";
	
	public static byte[] doConnect( String aurl, String post )
	{
		return doConnect( aurl, post, 0 );
	}
	
	/**
	 * intentos counts attempts already made; with MAX_INTENTOS at 3, the calls with 0, 1 and 2
	 * run, so there are at most three requests.
	 */
	public static byte[] doConnect( String aurl, String post, int intentos )
	{
		if( intentos >= MAX_INTENTOS ) return null;
		
		// A process-wide system property, so connection reuse is off for every HttpURLConnection
		// in the app, not only this one.
		System.setProperty("http.keepAlive", "false");
		
		URLConnection urlConn = null;
		DataInputStream dis = null;
		byte[] fileBin = null;
		byte[] buff = new byte[ 16384 ];

		try
		{
			URL url;
			// Any URL not starting with "http", which also covers "https", is taken as relative to
			// Config.gameURL.
			if( !aurl.startsWith( "http" ) ) url = new URL( Config.gameURL + aurl );
			else url = new URL( aurl );
			urlConn = url.openConnection();
			urlConn.setRequestProperty( "User-Agent", "FromTheBench Client" );
			urlConn.setRequestProperty( "Connection", "close" );
			urlConn.setConnectTimeout( 10000 );
			urlConn.setReadTimeout( 15000 );
			
			if( post != null )
			{
				// setDoOutput(true) is what makes HttpURLConnection send POST; the METHOD entry
				// goes out as an ordinary header. The body is written before connect, so the
				// request is sent as the output stream is used.
				urlConn.setDoOutput( true );
				urlConn.setRequestProperty( "METHOD", "POST" );
				urlConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				OutputStreamWriter wr = new OutputStreamWriter( urlConn.getOutputStream() );
				wr.write( post );
				wr.flush();
				wr.close();
			}
			
			urlConn.connect();
			
			urlConn.getContentLength();
			
			if( Compatibility.debuggable ) Functions.myLog( TAG, "responseCode: "+( (HttpURLConnection)urlConn ).getResponseCode() );

			int responseCode = ((HttpURLConnection)urlConn).getResponseCode();
			
			// HttpURLConnection gives -1 when the answer is not valid HTTP; only that case
			// retries, and any other status except 200 returns null.
			if( responseCode == -1 )
			{
				// Llamada directa recursiva
				return doConnect( aurl, post, intentos+1 );
			}
			else if( responseCode == HttpURLConnection.HTTP_OK )
			{
				// Reads the whole body into memory in 16 KB chunks before the gzip check.
				ByteArrayOutputStream baos = new ByteArrayOutputStream( 8192 );
				
				dis = new DataInputStream( urlConn.getInputStream() );
				int count = 0;
				while( (count = dis.read( buff, 0, buff.length )) > 0 ) baos.write( buff, 0, count );
				
				fileBin = baos.toByteArray();
				dis.close();
				baos.close();
				
				// The body may be gzip-compressed; if not, the raw bytes are kept
				try
				{
					// GZIPInputStream throws at construction when the bytes lack the gzip header.
					// The catch then leaves fileBin as the raw body; fileBin is replaced only
					// after the full inflate succeeds.
					dis = new DataInputStream( new GZIPInputStream( new ByteArrayInputStream( baos.toByteArray() ) ) );
					baos = new ByteArrayOutputStream( 0 );
					
					while( (count = dis.read( buff, 0, buff.length )) > 0 ) baos.write( buff, 0, count );
					
					fileBin = baos.toByteArray();
				}
				catch( Exception e ){}
				
				dis.close();
				baos.close();
				
				if( Compatibility.debuggable ) Functions.myLog( TAG, fileBin.toString() );
			}
		}
		catch( Exception e )
		{
			if( Compatibility.debuggable ) e.printStackTrace();
			try
			{
				// Closes the body stream and drains the error stream after a failure. If urlConn
				// is null or has no error stream, the inner catch swallows it. The method then
				// returns null unless the body was already read.
				if( dis != null ) dis.close();
				InputStream es = ((HttpURLConnection)urlConn).getErrorStream();
				
				while( es.read( buff ) > 0 );
				
				es.close();
				
				if( Compatibility.debuggable ) Functions.myLog( TAG, "Error: "+buff.toString() );
			}
			catch( Exception e1 ){}	
		}
		
		buff = null;
		
		return fileBin;
	}
	
	/**
	 * Posts the raw file as the request body, with mime defaulting to application/octet-stream and
	 * each map entry sent as a header. Any failure is swallowed, and the result is null unless the
	 * whole answer was read.
	 */
	public static byte[] sendFile( String aurl, File file, String mime, HashMap<String, String> map )
	{
        // Create a new HttpClient and Post Header
	    HttpClient httpclient = new DefaultHttpClient();
	    // Forces HTTP/1.1 for this client.
	    httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	    byte[] ret = null;
	    
	    try 
	    {
	    	// Preparamos el POST
	        HttpPost httppost = new HttpPost( aurl );
	        
	        // Preparamos el cuerpo
            if( file != null )
            {
	            // FileEntity streams the file from disk as the body, so the file must still exist
	            // when execute runs.
	            httppost.setEntity( new FileEntity( file, mime == null ? "application/octet-stream" : mime ) );
            }
            
            // Preparamos las cabeceras
            if( map != null )
            {
                Iterator<Map.Entry<String,String>> iter = map.entrySet().iterator();
                while( iter.hasNext() )
                {
                	Map.Entry<String, String> entry = iter.next();
                    httppost.addHeader( entry.getKey(), entry.getValue() );
                }
            }

            // Ejecutamos el POST
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity resEntity = response.getEntity();

            if( resEntity != null ) 
            {
            	InputStream is = resEntity.getContent();
            	// Reads until the stream ends, so a streamed answer with no declared length comes whole.
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	byte[] buff = new byte[ 16384 ];
            	int read = 0;
            	while( ( read = is.read( buff, 0, buff.length ) ) > 0 )
            	{
            		baos.write( buff, 0, read );
            	}
            	ret = baos.toByteArray();
	            is.close();
	            resEntity.consumeContent();
            }
	    } 
	    catch( Exception e ) {  } 
	    
	    // Runs on success and failure alike, since the catch above swallows errors, and releases
	    // the client's connections.
	    if( httpclient != null ) httpclient.getConnectionManager().shutdown();
	    
	    return ret;
	}
	
	/**
	 * An instance method, so it needs a NetUtils object. It fills a count-byte buffer until the
	 * stream ends or the buffer is full: at pos == count the read asks for 0 bytes, gets 0 and
	 * stops. A short stream leaves trailing zeros, and a negative count is caught and returns
	 * null.
	 */
	public byte[] readUncompressAll( InputStream is, int count )
	{
		byte[] fileBin = null;
		int pos = 0, read = 0;
		
		try
		{
			fileBin = new byte[ count ];
			
			while( ( read = is.read( fileBin, pos, fileBin.length-pos ) ) > 0 )
			{
				pos += read;
			}
		}
		catch( Exception e ){}
				
		return fileBin;
	}
	
	/**
	 * A bad URL or a failed openConnection throws IOException. Errors after that are swallowed,
	 * and any status other than 200 gives null. The caller owns the returned stream and must close
	 * it.
	 */
	public static InputStream OpenHttpConnection( String strURL ) throws IOException
	{
		InputStream inputStream = null;
		URL url = new URL( strURL );
		URLConnection conn = url.openConnection();
	
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection)conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();
	
			if( httpConn.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
				inputStream = httpConn.getInputStream();
			}
		}
		catch( Exception ex ) { }
	    
		return inputStream;
	}

	/**
	 * Upper bound on attempts in doConnect.
	 */
	private static final int MAX_INTENTOS = 3;
}
