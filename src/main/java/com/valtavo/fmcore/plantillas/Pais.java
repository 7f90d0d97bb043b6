package com.valtavo.fmcore.plantillas;

/**
 * A league of config_ligas. Its fields are package-private and are filled in by Config.
 */
public class Pais {
	int id;
	String nombre;
	
	public int getId(){
		return id;
	}
	
	public String getNombre(){
		return nombre;
	}
}
