/*
 * Keeps two static team lists built from a JSON array: every team, and only those whose
 * "coorporativo" is "1". The id lookups search the second list only.
 */
package com.valtavo.fmcore.plantillas;

import java.util.ArrayList;

import org.json.JSONArray;

public class Coorporativos {
public static ArrayList<EquipoC> lCoorporativos = new ArrayList<EquipoC>();
public static ArrayList<EquipoC> lTodos = new ArrayList<EquipoC>();

/**
 * Entries are appended and the lists are never cleared, so loading the same array twice duplicates
 * every team.
 */
public static void cargarPaisesC(JSONArray jsonArray) {
	EquipoC equipo;
	
	
	if(jsonArray!=null){
    for (int i = 0; i < jsonArray.length(); i++) {
		equipo = new EquipoC();
		equipo.coorporativo = jsonArray.optJSONObject(i).optString("coorporativo").equals("1");
		equipo.id_equipo =  jsonArray.optJSONObject(i).optInt("id_equipo");
		equipo.nombre =   jsonArray.optJSONObject(i).optString("nombre");
		equipo.pais = jsonArray.optJSONObject(i).optInt("pais");
		lTodos.add(equipo);
		if(equipo.coorporativo){
			lCoorporativos.add(equipo);
		}
	}
	}
}

/**
 * Linear scan that stops at the first team with a matching id.
 */
public static boolean isCoorporativo (int idEquipoReal) {
	
	
	boolean esCoorporativo = false;
	
	
	for(int i = 0; i < lCoorporativos.size() && !esCoorporativo; i++) {
		if (lCoorporativos.get(i).id_equipo == idEquipoReal) {
			esCoorporativo = true;
		} 
	}
	return esCoorporativo;
}	

/**
 * Returns "" when the id is absent, including teams that are only in lTodos.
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
