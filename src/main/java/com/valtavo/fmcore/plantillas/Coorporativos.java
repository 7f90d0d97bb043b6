package com.valtavo.fmcore.plantillas;

import java.util.ArrayList;

import org.json.JSONArray;

public class Coorporativos {
public static ArrayList<EquipoC> lCoorporativos = new ArrayList<EquipoC>();
public static ArrayList<EquipoC> lTodos = new ArrayList<EquipoC>();

/**
 * Appends to both lists without clearing them, so a second call duplicates entries. Every team
 * goes into lTodos; only those with coorporativo "1" also go into lCoorporativos.
 */
public static void cargarPaisesC(JSONArray jsonArray) {
	EquipoC t;
	
	
	if(jsonArray!=null){
    for (int i = 0; i < jsonArray.length(); i++) {
		t = new EquipoC();
		t.coorporativo = jsonArray.optJSONObject(i).optString("coorporativo").equals("1");
		t.id_equipo =  jsonArray.optJSONObject(i).optInt("id_equipo");
		t.nombre =   jsonArray.optJSONObject(i).optString("nombre");
		t.pais = jsonArray.optJSONObject(i).optInt("pais");
		lTodos.add(t);
		if(t.coorporativo){
			lCoorporativos.add(t);
		}
	}
	}
}

public static boolean isCoorporativo (int idEquipoReal) {
	
	
	boolean esCoorporativo = false;
	
	
	// The loop stops at the first match.
	for(int i = 0; i < lCoorporativos.size() && !esCoorporativo; i++) {
		if (lCoorporativos.get(i).id_equipo == idEquipoReal) {
			esCoorporativo = true;
		} 
	}
	return esCoorporativo;
}	

/**
 * Searches only corporate teams. Returns "" rather than null when the id is not found.
 */
public static String getNombreEquipo(int id) {
	for(int i = 0; i < lCoorporativos.size(); i++) {
		if (lCoorporativos.get(i).id_equipo == id) {
			return lCoorporativos.get(i).nombre;
			}
	}
	
	return "";

}
}
