package com.valtavo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's SQLite store: session variables, persistent variables and the texts the server sends.
 * All methods are synchronized, as some calls come from background threads.
 */
public class Database extends SQLiteOpenHelper
{
	public static Database db;
	
	private static final String NOMBRE_BD = "fmcore.db";
	/** The session key that session_ClearExceptUserID keeps: the server's usu_id. */
	private static final String USER_ID = "user_rm";
	
	private final Context cxt;
	
	private Database( Context cxt )
	{
		super( cxt, NOMBRE_BD, null, 1 );
		this.cxt = cxt;
	}
	
	/** Opens the store for the application of this context; a later call for the same one keeps it. */
	public static synchronized void initialize( Context c )
	{
		Context app = c.getApplicationContext();
		if( db == null || db.cxt != app ) db = new Database( app );
	}
	
	@Override
	public void onCreate( SQLiteDatabase sql )
	{
		sql.execSQL( "CREATE TABLE sesion (clave TEXT PRIMARY KEY, valor TEXT)" );
		sql.execSQL( "CREATE TABLE variables (clave TEXT PRIMARY KEY, valor TEXT)" );
		sql.execSQL( "CREATE TABLE textos (seccion TEXT, referencia TEXT, texto TEXT, PRIMARY KEY (seccion, referencia))" );
	}
	
	@Override
	public void onUpgrade( SQLiteDatabase sql, int oldVersion, int newVersion ) {}
	
	private void guardar( String tabla, String key, String value )
	{
		ContentValues cv = new ContentValues();
		cv.put( "clave", key );
		cv.put( "valor", value );
		getWritableDatabase().insertWithOnConflict( tabla, null, cv, SQLiteDatabase.CONFLICT_REPLACE );
	}
	
	public synchronized void setVarSession( String key, String value )
	{
		guardar( "sesion", key, value );
	}
	
	/** The stored value, or null when the key is absent. */
	public synchronized String getVarSession( String key )
	{
		Cursor c = getReadableDatabase().rawQuery( "SELECT valor FROM sesion WHERE clave = ?", new String[] { key } );
		try
		{
			return c.moveToFirst() ? c.getString( 0 ) : null;
		}
		finally
		{
			c.close();
		}
	}
	
	public synchronized String getVarSession( String key, String def )
	{
		String v = getVarSession( key );
		return v == null ? def : v;
	}
	
	/** def when the key is absent or its value is not a whole number. */
	public synchronized int getVarSessionInt( String key, int def )
	{
		try
		{
			return Integer.parseInt( getVarSession( key ) );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}
	
	/** Stores each key of the server's session object as a session variable; null does nothing. */
	public synchronized void session_Update( JSONObject session )
	{
		if( session == null ) return;
		SQLiteDatabase sql = getWritableDatabase();
		sql.beginTransaction();
		try
		{
			Iterator<String> it = session.keys();
			while( it.hasNext() )
			{
				String key = it.next();
				guardar( "sesion", key, session.optString( key ) );
			}
			sql.setTransactionSuccessful();
		}
		finally
		{
			sql.endTransaction();
		}
	}
	
	/** Wipes the session but the user id (user_rm). */
	public synchronized void session_ClearExceptUserID()
	{
		getWritableDatabase().delete( "sesion", "clave <> ?", new String[] { USER_ID } );
	}
	
	public synchronized void session_ClearAll()
	{
		getWritableDatabase().delete( "sesion", null, null );
	}
	
	/** A variable kept apart from the session, which no session clear removes. */
	public synchronized void setVariable( String key, String value )
	{
		guardar( "variables", key, value );
	}
	
	/**
	 * Adds the texts {seccion:{referencia:texto}}, replacing those already stored under the same
	 * section and reference. Text that isn't such JSON is logged and ignored.
	 */
	public synchronized void saveLanguage( String json )
	{
		SQLiteDatabase sql = getWritableDatabase();
		sql.beginTransaction();
		try
		{
			JSONObject textos = new JSONObject( json );
			Iterator<String> secciones = textos.keys();
			while( secciones.hasNext() )
			{
				String seccion = secciones.next();
				JSONObject refs = textos.optJSONObject( seccion );
				if( refs == null ) continue;
				Iterator<String> it = refs.keys();
				while( it.hasNext() )
				{
					String ref = it.next();
					ContentValues cv = new ContentValues();
					cv.put( "seccion", seccion );
					cv.put( "referencia", ref );
					cv.put( "texto", refs.optString( ref ) );
					sql.insertWithOnConflict( "textos", null, cv, SQLiteDatabase.CONFLICT_REPLACE );
				}
			}
			sql.setTransactionSuccessful();
		}
		catch( JSONException e )
		{
			Functions.myLog( "Database", "saveLanguage: " + e );
		}
		finally
		{
			sql.endTransaction();
		}
	}
	
	public synchronized void deleteLang()
	{
		getWritableDatabase().delete( "textos", null, null );
	}
	
	/** The stored text, or "" when there is none (as Lang.get gives). */
	public synchronized String getTextoDB( String seccion, String referencia )
	{
		Cursor c = getReadableDatabase().rawQuery( "SELECT texto FROM textos WHERE seccion = ? AND referencia = ?", new String[] { seccion, referencia } );
		try
		{
			return c.moveToFirst() ? c.getString( 0 ) : "";
		}
		finally
		{
			c.close();
		}
	}
}
