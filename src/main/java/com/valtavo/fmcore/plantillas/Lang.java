package com.valtavo.fmcore.plantillas;

import com.valtavo.utils.Functions;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @class Lang
 * @file Lang.java
 * @brief Clase para el multilenguaje
 * @details
 */
public class Lang
{
	/** En esta variable se almacenará el fichero de idioma */
	private static JSONObject jLang = null;
	
	/**
	 * @brief Método constructor de la clase Lang
	 * @param jRaw Fichero de multilenguaje
	 */
	public Lang(JSONObject jRaw)
	{
		// jLang is static, so each new Lang replaces the table for every caller. Null or empty
		// input leaves an empty table, so get() logs and returns "".
		if( jRaw != null && jRaw.length() > 0 )
		{
			jLang = jRaw;
		}
		else
		{
			jLang = new JSONObject();
		}
	}
	
	/**
	 * @brief Método para obtener el texto en el idioma correspondiente
	 * @param seccion Nombre de la sección del fichero de multilenguaje
	 * @param referencia Nombre de la referencia dentro de la sección
	 * @return El String en el idioma correspondiente o vacío en caso de error
	 */
	public static String get(String seccion, String referencia)
	{
		String cadena = "";
		
		if( jLang != null && jLang.length() != 0 )
		{
		
			try
			{
				// A missing section or reference throws JSONException, which is caught below, so
				// the result stays "".
				cadena = jLang.getJSONObject(seccion).getString(referencia).intern();
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			
		}
		else
		{
			Functions.myLog("Error", "jLang es null o vacío");
		}
		
		return cadena;
	}
}
