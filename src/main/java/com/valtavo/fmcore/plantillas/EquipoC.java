/*
 * Team record whose fields are filled in directly by the parsers in this package and read through
 * public getters.
 */
package com.valtavo.fmcore.plantillas;

public class EquipoC {
	int id_equipo;
	String nombre;
	boolean coorporativo;
	int pais;
	
	public String getNombre(){
		return nombre;
	}
	
	public boolean isCoorperativo(){
		return coorporativo;
	}
	 public int getIdEquipo(){
		 return id_equipo;
	 }
	 
	 public int getIdPais(){
		 return pais;
	 }
}
