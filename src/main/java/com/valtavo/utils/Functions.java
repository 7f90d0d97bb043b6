/*
 * Static helpers shared by the app's screens: debug logging, number and countdown formatting,
 * bitmap sample-size maths, and lookups by id or name over the lists in Config and in a JSONArray
 * squad. Other helpers paint views: star ratings, position icons, requirement checks and a small
 * player card that reuses the star and position painters. Most lookups do a linear scan, and they
 * return null, "" or 0 when the list is null or holds no match. Text labels come from Lang.get
 * with "comun" keys.
 */
package com.valtavo.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.R;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.ImageDownloader;
import com.valtavo.fmcore.plantillas.Jugador;
import com.valtavo.fmcore.plantillas.Lang;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONArray;

public class Functions 
{
	private static final String TAG = "#FTB_DEBUG#";
	
	public static void myLog( String txt )
	{
		myLog( TAG,txt );
	}
	/**
	 * Writes to Logcat only when Compatibility.debuggable is set, so release builds log nothing.
	 */
	public static void myLog( String TAG, String txt )
	{
		if( Compatibility.debuggable ) Log.d( TAG, txt );
	}
	
	/**
	 * Display density factor, e.g. 1.0 on a 160 dpi baseline screen and 2.0 on a screen twice as
	 * dense.
	 */
	public static float getScale( Context cxt )
	{
		return cxt.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Uses the default locale's grouping separator, e.g. 1234567 gives "1,234,567" in a US locale;
	 * an int never shows the fractional part.
	 */
	public static String formatearNumero( int num )
	{
		DecimalFormat myFormatter = new DecimalFormat("###,###.###");
		return myFormatter.format(num);
	}
	
	/**
	 * options must already hold outWidth and outHeight, e.g. from a bounds-only decode; the result
	 * is meant for inSampleSize.
	 */
	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight )
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Requested size scaled to the screen density
        float reqW = reqWidth * Config.scale;
        float reqH = reqHeight * Config.scale;
        int inSampleSize = 1;

        if( height > reqH || width > reqW )
        {
            // The divisor uses the smaller side: a 2000x1000 image against 200x200 takes height
            // 1000/200 and gives 5. The truncating cast can give 0 when only one side is over the
            // limit.
            if( width > height ) inSampleSize = (int)( height / reqH );
            else  inSampleSize = (int)( width / reqW );
        }
        
        myLog( "SIZE", "reqSize: "+reqW+"x"+reqH );
        myLog( "SIZE", "ImageSize: "+width+"x"+height );
        myLog( "SIZE", "inSampleSize: "+inSampleSize );
        return inSampleSize;
    }
	
	public static Jugador getJugadorById( JSONArray plantilla, int id )
	{
	    return getJugadorById( plantilla, id, true );
	}
	/**
	 * Builds a Jugador from each element in turn and returns the first match, or null if none
	 * matches or the array is null; userJugadores picks which id is compared.
	 */
	public static Jugador getJugadorById( JSONArray plantilla, int id, boolean userJugadores )
	{
		Jugador j = null;
		if( plantilla == null ) return null;
		boolean encontrado = false;
		for( int i=0; i<plantilla.length() && !encontrado; i++ )
		{
		    Jugador tmp = new Jugador( plantilla.optJSONObject(i) );
		    if( ( userJugadores ? tmp.getIdUserJugadores() : tmp.getId() ) == id )
		    {
		        encontrado = true;
		        j = tmp;
		    }
		}
		return j;
	}
	
	/**
	 * Fills the first five ImageView children of ll. Each star below the rating is on; a star
	 * equal to the rating is on and turns off the half star; only the first star above the rating
	 * is half. Example 3.5 gives on, on, on, half, off; 3 gives on, on, on, off, off.
	 */
	public static void pintarEstrellas( boolean vertical, float estrellas, LinearLayout ll )
	{
    	// Pintamos las estrellas
		boolean flagEstrella50 = true;
		int numPosEstrellas = 0;
		for( int i=1; i<=5; i++ )
        {
        	// Vertical layouts paint in reverse, so star 1 goes to child 4 and star 5 to child 0.
        	if( vertical )
        	{
        		switch( i )
        		{
        			case 1: 
        				numPosEstrellas = 5;
        				break;
        					
        			case 2: 
        				numPosEstrellas = 4;
        				break;
        				
        			case 3: 
        				numPosEstrellas = 3;
        				break;
        				
        			case 4: 
        				numPosEstrellas = 2;
        				break;
        				
        			case 5: 
        				numPosEstrellas = 1;
        				break;
        		}
        	}
        	else
        	{
        		numPosEstrellas = i;
        		
        	}
    		
    		// Changes the 1-based position into the 0-based child index.
    		numPosEstrellas--;
    		
			if( i < estrellas ) 
			{
				((ImageView)ll.getChildAt(numPosEstrellas)).setImageResource( vertical ? R.drawable.star_on_lineup : R.drawable.star_on );
			}
			else if( i == estrellas )
			{
				// Clearing the flag here stops the next star from showing half when the rating is
				// a whole number.
				flagEstrella50 = false;
				((ImageView)ll.getChildAt(numPosEstrellas)).setImageResource( vertical ? R.drawable.star_on_lineup : R.drawable.star_on );
			}
			else 
			{	
				if( flagEstrella50 )
				{
					flagEstrella50 = false;
					((ImageView)ll.getChildAt(numPosEstrellas)).setImageResource( vertical ? R.drawable.star_50_lineup : R.drawable.star_50 );
				}
				else
				{
					((ImageView)ll.getChildAt(numPosEstrellas)).setImageResource( vertical ? R.drawable.star_off_lineup : R.drawable.star_off );
				}
			}
        }
	}	
		
	/**
	 * Maps 1 to 4 onto the gk, df, md and fw icons; any other value leaves the image unchanged.
	 */
	public static void pintarPosicion( int posicion, ImageView iv )
	{
		switch( posicion )
		{
			case 1: 
				iv.setImageResource( R.drawable.position_gk ); 
				break;
					
			case 2: 
				iv.setImageResource( R.drawable.position_df ); 
				break;
				
			case 3: 
				iv.setImageResource( R.drawable.position_md ); 
				break;
				
			case 4: 
				iv.setImageResource( R.drawable.position_fw ); 
				break;
		}
	}
		
	/**
	 * The loop does not stop at a match, so a repeated team id yields the country of its last
	 * entry; 0 means no match.
	 */
	public static int getPaisDeEquipo( int idEquipo )
	{
		int pais = 0;
		
		for( int i=0; i<Config.lista_config_todos_equipos.size(); i++ )
		{
			if( idEquipo == Config.lista_config_todos_equipos.get(i).getIdEquipo() )
			{
				pais = Config.lista_config_todos_equipos.get(i).getIdPais();
			}
		}
		
		return pais;
	}
	
	public static String formatearDinero( int euros )
	{
		DecimalFormat myFormatter = new DecimalFormat("###,###.###");
		return myFormatter.format(euros);
	}
	
	
	/**
	 * numFichados is used as given, with no copy, and needs at least four counts; imgs needs at
	 * least five views. The minimums per index are 2, 5, 5 and 3, and the session value
	 * "disponible", read with a default of 0, must not be negative. Every failing check is painted
	 * and also clears the result, so all five icons always update.
	 */
	public static boolean checkPlantilla( ImageView[] imgs, int[] numFichados )
    {
    	int disp = Database.db.getVarSessionInt( "disponible", 0 );
    	boolean correcto = true;
    	
    	// Vemos si cada posicion cumple reqs
    	int[] recuento = numFichados;
    	// The total only feeds the debug log.
    	int totalJug = 0;
    	for( int i=0; i<recuento.length; i++ )
    	{
    		totalJug += recuento[i];
    		myLog( "CHECK", "Recuento["+i+"]: "+recuento[i] );
    	}
    	
    	
    	myLog( "CHECK", "Disponible: "+disp );
    	myLog( "CHECK", "Total Jugadores: "+totalJug );
    	
    	if( recuento[ 0 ] < 2 ) { imgs[ 0 ].setImageResource( R.drawable.requirements_no ); correcto = false; }
		else imgs[ 0 ].setImageResource( R.drawable.requirements_ok );
    	
    	if( recuento[ 1 ] < 5 ) { imgs[ 1 ].setImageResource( R.drawable.requirements_no ); correcto = false; }
		else imgs[ 1 ].setImageResource( R.drawable.requirements_ok );
    	
    	if( recuento[ 2 ] < 5 ) { imgs[ 2 ].setImageResource( R.drawable.requirements_no ); correcto = false; }
		else imgs[ 2 ].setImageResource( R.drawable.requirements_ok );
    	
    	if( recuento[ 3 ] < 3 ) { imgs[ 3 ].setImageResource( R.drawable.requirements_no ); correcto = false; }
		else imgs[ 3 ].setImageResource( R.drawable.requirements_ok );
    	
    	if( disp < 0 ) { imgs[ 4 ].setImageResource( R.drawable.requirements_no ); correcto = false; }
		else imgs[ 4 ].setImageResource( R.drawable.requirements_ok );
    	
    	return correcto;
    }
	
	public static void cargarCartaFx( Context cxt, RelativeLayout rlCarta, Jugador j )
	{
	    Functions.cargarCartaFx( cxt, rlCarta, j, false );
	}
	
    /**
     * Fills the small card layout from j. The shirt key gets a "pt_" prefix for position 1, the
     * same code pintarPosicion shows as the goalkeeper icon. It uses the player's real team id
     * when buscarFuera is set, and otherwise Config.config_id_equipo_master.
     */
    public static void cargarCartaFx( Context cxt, RelativeLayout rlCarta, Jugador j, boolean buscarFuera )
    {
    	((TextView)rlCarta.findViewById( R.id.item_carta_peq_nombre_jug )).setText( j.getNombre() );
    	((TextView)rlCarta.findViewById( R.id.item_carta_peq_equipo )).setText( j.getEquipoReal() );
    	
    	Functions.pintarEstrellas(	false, 
    								j.getEstrellas(), 
    								(LinearLayout)rlCarta.findViewById( R.id.item_carta_peq_ll_estrellas ) );
    	
		Functions.pintarPosicion( j.getPosicion(), (ImageView)rlCarta.findViewById( R.id.item_carta_peq ) );
		((TextView)rlCarta.findViewById( R.id.item_carta_peq_ataque )).setText( j.getAtaque()+"" );
		((TextView)rlCarta.findViewById( R.id.item_carta_peq_defensa )).setText( j.getDefensa()+"" );
		((TextView)rlCarta.findViewById( R.id.item_carta_peq_musculacion )).setText( j.getEf()+"" );

		// Pintamos cara y camiseta
		ImageDownloader.setCaraCamiseta((ImageView)rlCarta.findViewById( R.id.item_carta_peq_cara ),
										(ImageView)rlCarta.findViewById( R.id.item_carta_peq_camiseta ),
										j.getIdJugador()+"",
										(j.getPosicion() == 1 ? "pt_" : "") + ( buscarFuera ? j.getIdEquipoReal() : Config.config_id_equipo_master ),
										j.getIdEquipoReal(),
										AnimationUtils.loadAnimation( cxt, R.anim.fade_in ) );
    }
	
	/**
	 * Once a unit is written, every smaller unit is written too, even at zero, and seconds always
	 * appear. Example 3605 gives " 1h 0m 5s" with the Lang suffixes and a leading space.
	 */
	public static String getFormattedTextFromSecs( long secs )
	{
		String cad = "";
		
		int d = (int)( secs / 86400 );
		long l = secs % 86400;
		if( (d != 0) || !cad.equals("") ) cad += " "+d+Lang.get( "comun", "p_dia" );
		
		int h = (int)( l / 3600 );
		l = l % 3600;
		if( (h != 0) || !cad.equals("") ) cad += " "+h+Lang.get( "comun", "p_hora" );
		
		int m = (int)( l/60 );
		if( (m != 0) || !cad.equals("") ) cad += " "+m+Lang.get( "comun", "p_min" );
		
		int s = (int)( l % 60 );
		cad += " "+s+Lang.get( "comun", "p_seg" );
		
		return cad;
	}
	
	/**
	 * Each unit fills its own TextView and is blanked when zero, except seconds, which always
	 * show.
	 */
	public static void getFormattedTextFromSecsT( View vista, long secs )
	{
		int d = (int)( secs / 86400 );
		long l = secs % 86400;
		if( d != 0 ) ((TextView)vista.findViewById( R.id.item_torneo_main_cuenta_dias )).setText( d+Lang.get( "comun", "p_dia" ) );
		else ((TextView)vista.findViewById( R.id.item_torneo_main_cuenta_dias )).setText( "" );
		
		int h = (int)( l / 3600 );
		l = l % 3600;
		if( h != 0 ) ((TextView)vista.findViewById( R.id.item_torneo_main_cuenta_horas )).setText( h+Lang.get( "comun", "p_hora" ) );
		else ((TextView)vista.findViewById( R.id.item_torneo_main_cuenta_horas )).setText( "" );
		
		int m = (int)( l/60 );
		if( m != 0 ) ((TextView)vista.findViewById( R.id.item_torneo_main_cuenta_minutos )).setText( m+Lang.get( "comun", "p_min" ) );
		else ((TextView)vista.findViewById( R.id.item_torneo_main_cuenta_minutos )).setText( "" );
		
		int s = (int)( l % 60 );
		((TextView)vista.findViewById( R.id.item_torneo_main_cuenta_segundos )).setText( s+Lang.get( "comun", "p_seg" ) );
	}
	
	/**
	 * tipo 0, 1 and 2 pick days, hours or minutes, which come back as "" when zero; any other tipo
	 * gives seconds, including "0". Example 90061 gives "1" for every tipo.
	 */
	public static String getFormattedTextFromSecsT( int tipo, long secs )
	{
		String cadena = "";
		int d = (int)( secs / 86400 );
		long l = secs % 86400;
		int h = (int)( l / 3600 );
		l = l % 3600;
		int m = (int)( l/60 );
		int s = (int)( l % 60 );
		
		switch( tipo )
		{
			case 0:
				if( d != 0 ) cadena = d+"";
				break;
				
			case 1:
				if( h != 0 ) cadena = h+"";
				break;
			
			case 2:
				if( m != 0 ) cadena = m+"";
				break;

			default:
				cadena = s+"";
				break;				
		}
		
		return cadena;
	}
	
	public static String getNombreCompletoPais( String ab )
	{
		if( Config.config_paises != null )
		{
			for( int i=0; i<Config.config_paises.length(); i++ )
			{
				// Exact, case-sensitive match on "abreviatura"; the first match wins.
				if( Config.config_paises.optJSONObject(i).optString( "abreviatura" ).equals( ab ) )
				{
					return Config.config_paises.optJSONObject(i).optString( "nombre" );
				}
			}
			
			return "";
		}
		else return "";
	}
	
	public static String getAbrevPais( String nombre )
	{
		if( Config.config_paises != null )
		{
			for( int i=0; i<Config.config_paises.length(); i++ )
			{
				// The reverse of getNombreCompletoPais, with an exact match on "nombre".
				if( Config.config_paises.optJSONObject(i).optString( "nombre" ).equals( nombre ) )
				{
					return Config.config_paises.optJSONObject(i).optString( "abreviatura" );
				}
			}
			
			return "";
		}
		else return "";
	}
	
	/**
	 * Checks each language code's label from Lang.get("mi_cuenta", code) against the input and
	 * returns the first code whose label matches.
	 */
	public static String getNombreCompletoIdioma( String idioma )
	{
		if( Config.idiomas != null )
		{
			for( int i=0; i<Config.idiomas.length(); i++ )
			{
				if( Lang.get( "mi_cuenta", Config.idiomas.optString(i) ).equals( idioma ) )
				{
					return Config.idiomas.optString(i);
				}
			}
			
			return "";
		}
		else return "";
	}
	
	/**
	 * Returns the drawable id for concepts 1 to 5, or 0 for any other value.
	 */
	public static int getImgRegalo( int concepto )
	{
		int imagen = 0;
		
		switch( concepto )
		{
			case 1: imagen = R.drawable.alert_shield; break;
			case 2: imagen = R.drawable.alert_partner; break;
			case 3: imagen = R.drawable.alert_budget; break;
			case 4: imagen = R.drawable.alert_exp; break;
			case 5: imagen = R.drawable.alert_bottles; break;
		}
		
		return imagen;
	}
	
	public static String getNombreEquipo( int id )
	{
		if( Config.lista_config_todos_equipos != null )
		{
			for( int i=0; i<Config.lista_config_todos_equipos.size(); i++ )
			{
				if( Config.lista_config_todos_equipos.get(i).getIdEquipo() == id )
				{
					return Config.lista_config_todos_equipos.get(i).getNombre();
				}
			}
			
			return "";
		}
		else return "";
	}
	
	public static String getNombreLiga( int id_pais )
	{
		if( Config.lista_config_ligas != null )
		{
			for( int i=0; i<Config.lista_config_ligas.size(); i++ )
			{
				// The argument is compared with the league's own id.
				if( Config.lista_config_ligas.get(i).getId() == id_pais )
				{
					return Config.lista_config_ligas.get(i).getNombre();
				}
			}
			
			return "";
		}
		else return "";
	}
	
	/**
	 * The value URL-encoded in UTF-8, for a form field that the user typed.
	 */
	public static String codificarUrl( String valor )
	{
		try
		{
			// Form encoding, so a space becomes '+'. UTF-8 support is required of every Java
			// platform, so the catch is not expected to run.
			return URLEncoder.encode( valor, "UTF-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
	}
	
}
