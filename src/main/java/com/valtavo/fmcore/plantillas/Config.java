/*
 * Holds app-wide settings as static fields that the rest of the code reads directly. add fills
 * most of them from one server JSON object, setCacheDir picks the image cache folder, and
 * getCabecera rebuilds a JSON object from the stored header string. The list fields stay null
 * until add has run, and each call to add replaces them with fresh lists. Flags arrive as strings
 * and count as true only when they are exactly "1".
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
public static String ruta_images_cache;
public static String config_cdn_base_url;
public final static String paypalURL="https://www.paypal.com/cgi-bin/webscr";
public final static String paypalSandboxURL="https://www.sandbox.paypal.com/cgi-bin/webscr";

public final static String paypalQuery="?cmd=_xclick&business=payments@shop.example&lc=ES&item_name=$$$&item_number=###&amount=@@@&currency_code=EUR&button_subtype=services&no_note=1&bn=SampleStudio";
public final static String paypalQuerySandBox="?cmd=_xclick&business=sandbox-seller@shop.example&lc=ES&item_name=$$$&item_number=###&amount=@@@&currency_code=EUR&button_subtype=services&no_note=1&bn=SampleStudio";

	public static String config_img_jug = "mobile.android.";
	public static String config_idioma_por_defecto;
	public static int config_id_equipo_master;
	public static boolean config_version_obsoleta;
	public static boolean config_juego_abierto;
	public static boolean config_android_inappbilling;
	public static boolean config_paypal_abierto;
	public static float scale = 1f;
	public static boolean config_tapjoy_abierto;
	public static boolean facebook_login = false;
	
	public static String PAYPAL_PREFIX = "";
	public static String ticket = "";
	public static String gameURL = "";
	public static String config_listado_imagenes = "";
	public static String config_fecha_listado_imagenes = "";
	
	public static String FB_APP_KEY = "";
	public static String ADMOB_API_KEY = "";
	public static String FLURRY_API_KEY = "";
	public static String TAPJOY_API_KEY = "";
	public static String TAPJOY_API_ID = "";
	public static String ADWHIRL_KEY = "";
	
	public static String toJSONCabecera = null;
	public static String config_php_base_url;
	public static ArrayList<EquipoC> lista_config_todos_equipos;
	public static ArrayList<Pais> lista_config_ligas;
	public static JSONArray config_paises;
	public static ArrayList<String> lista_config_paises;
	public static JSONArray idiomas;

/**
 * Missing keys never throw here: optString gives "" and optInt gives 0, so an absent flag reads as
 * false and an absent id as 0.
 */
public static void add(JSONObject datos) {
	if(datos == null) {
		throw new RuntimeException("Config deber\u00eda de recibir datos no nulos.");
	}
	config_version_obsoleta=datos.optString("config_version_obsoleta").equals("1");
	config_juego_abierto=datos.optString("config_juego_abierto").equals("1");
	
	
	config_tapjoy_abierto=datos.optString("config_tapjoy_abierto_android").equals("1");
	
	
	config_idioma_por_defecto=datos.optString("config_idioma_por_defecto");
	config_php_base_url = datos.optString("config_php_base_url");
	config_cdn_base_url = datos.optString("config_cdn_base_url");
	config_id_equipo_master = datos.optInt("config_id_equipo_master");
	config_android_inappbilling = datos.optString("config_android_inappbilling").equals("1");
	config_paypal_abierto = datos.optString("config_paypal_abierto").equals("1");
	
	
	// A missing or non-array "config_todos_equipos" leaves this list empty rather than null; every
	// entry present must be a JSON object, since tmp is used without a check.
	lista_config_todos_equipos = new ArrayList<EquipoC>();    	
	JSONArray tmpArray = datos.optJSONArray("config_todos_equipos");
	if(tmpArray!=null){
    for (int i = 0; i < tmpArray.length(); i++) {
		EquipoC eq = new EquipoC();
		JSONObject tmp= tmpArray.optJSONObject(i);
		eq.coorporativo = tmp.optString("coorporativo").equals("1");
		eq.id_equipo =  tmp.optInt("id_equipo");
		eq.nombre =   tmp.optString("nombre");
		eq.pais = tmp.optInt("pais");
		lista_config_todos_equipos.add(eq);
	}
	}
	   
	lista_config_ligas = new ArrayList<Pais>();    	
	
	tmpArray = datos.optJSONArray("config_ligas");
	if(tmpArray!=null){
    for (int i = 0; i < tmpArray.length(); i++) {
    	Pais p = new Pais();
		JSONObject tmp= tmpArray.optJSONObject(i);
		p.id  = tmp.optInt("id");
		p.nombre = tmp.optString("nombre");
		
		lista_config_ligas.add(p);
	}
	}
	
	// The raw array is kept as is (null when absent), while the loop below builds only the names,
	// skipping any country whose "abreviatura" is "-".
	config_paises=datos.optJSONArray("config_paises");   
	lista_config_paises = new ArrayList<String>();
	   
	tmpArray =datos.optJSONArray("config_paises");   
	if(tmpArray!=null){
    for (int i = 0; i < tmpArray.length(); i++) {
		JSONObject tmp= tmpArray.optJSONObject(i);
		if(!"-".equals(tmp.optString("abreviatura")))
			lista_config_paises.add(tmp.optString("nombre"));	
	}
	}
	
    idiomas=datos.optJSONArray("idiomas");
    
    config_listado_imagenes = datos.optString("config_listado_imagenes");
    // A JSON null comes back from optString as the text "null", so it is turned into a real null
    // here; a missing key stays "".
    if(config_listado_imagenes.equals("null")) config_listado_imagenes=null;
    
    config_fecha_listado_imagenes = datos.optString("config_fecha_listado_imagenes");
    if(config_fecha_listado_imagenes.equals("null")) config_fecha_listado_imagenes = null;
    
    
}

/**
 * When external storage is mounted the path is built under it, otherwise under the data directory;
 * for package "a.b" both end in "/data/a.b/files/", so a file name can be appended directly.
 */
public static void setCacheDir(Context cxt){
String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			ruta_images_cache =Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/"+cxt.getPackageName()+"/files/";
		}
		else{
			ruta_images_cache =Environment.getDataDirectory().getAbsolutePath() + "/data/"+cxt.getPackageName()+"/files/";
		}
}

/**
 * Parses toJSONCabecera afresh on every call; if it is null or not valid JSON the exception is
 * printed and null is returned.
 */
public final static JSONObject getCabecera(){
	JSONObject object = null;
	 try {
		 object = new JSONObject(toJSONCabecera);
	} catch (Exception e) {
	 e.printStackTrace();
	}
	return object;
	}




}
