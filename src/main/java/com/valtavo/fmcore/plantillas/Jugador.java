package com.valtavo.fmcore.plantillas;

import org.json.JSONObject;

/** 
 * @class Jugador
 * @file Jugador.java
 * @brief Clase que contiene todos los datos de un jugador
 * @details
 */
public class Jugador
{
	// Datos de bbdd
	private String categoria;
	/**
	 * These fields are filled once by the constructor; only convocado and the separate selected
	 * flag can change afterwards.
	 */
	private int id;
	private int id_jugador;
	private int id_usuario;
	private int id_user_jugadores;
	private int ef;
	private int sueldo;
	private int puntos;
	private int clausula;
	private int posicion;
	private String nombre;
	private int id_equipo_real;
	private int id_pos_campo;
	private int defensa;
	private int ataque;
	private int ptos_partido;
	private int escudos;
	private float estrellas;
	private String estrellas_string;
	private int calidad;
	private int escudos_valor;
	private String equipo_real;
	/**
	 * Call-up state: 0 not called up, 1 starter, 2 substitute. isTitular, isSuplente and
	 * isNoConvocado test these exact values.
	 */
	private int convocado;
	private int precio;
	private boolean limited;
	private int escudos_sin;
	/**
	 * Exposed through getUnidadesRestantes, not through a getter named after the field.
	 */
	private int unidades;
	
	/**
	 * Constructor que recibe un JSONObject con los datos de un jugador y los almacena en los anteriores campos
	 */
	public Jugador(JSONObject jug)
	{
		// Every value is read with opt*, so a missing or mistyped key never throws. Absent strings
		// become "" and absent numbers 0, so a missing field cannot be told apart from a real
		// zero.
		this.categoria = jug.optString("categoria");
		this.id = jug.optInt("id");
		this.id_jugador = jug.optInt("id_jugador");
		this.id_usuario = jug.optInt("id_usuario");
		this.id_user_jugadores = jug.optInt("id_user_jugadores"); 
		this.ef = jug.optInt("ef");
		this.sueldo = jug.optInt("sueldo");
		this.puntos = jug.optInt("puntos");
		this.clausula = jug.optInt("clausula");
		this.posicion = jug.optInt("posicion");
		this.nombre = jug.optString("nombre");
		this.id_equipo_real = jug.optInt("id_equipo_real");
		this.id_pos_campo = jug.optInt("id_pos_campo");
		this.defensa = jug.optInt("defensa");
		this.ataque = jug.optInt("ataque");
		// The JSON key is "ptos_partidos", plural, unlike the field name; renaming the field must
		// keep this key string unchanged.
		this.ptos_partido = jug.optInt("ptos_partidos");
		this.escudos = jug.optInt("escudos");
		
		// The empty check keeps Float.parseFloat from throwing NumberFormatException when the key
		// is missing, and estrellas then stays 0.0f. Any other non-numeric text still throws out
		// of the constructor.
		if(!jug.optString("estrellas").equals(""))
			this.estrellas = Float.parseFloat(jug.optString("estrellas"));
		
		// The raw text is kept alongside the float: for "3.5", getEstrellasString returns "3.5"
		// and getEstrellas returns 3.5f. When the key is absent it is "".
		this.estrellas_string = jug.optString("estrellas");
		this.calidad = jug.optInt("calidad");
		this.escudos_valor = jug.optInt("escudos_valor");
		this.equipo_real = jug.optString("equipo_real");
		this.convocado = jug.optInt("convocado");
		this.precio = jug.optInt("precio");
		// Only an exact 1 means limited; 0, a missing key or any other number gives false.
		this.limited = (jug.optInt("limited") == 1);
		this.escudos_sin = jug.optInt("escudos_sin");
		this.unidades = jug.optInt("unidades");
	}
	
	/**
	 * @brief Método que devuelve la categoría del jugador
	 * @return la categoría del jugador
	 */
	public String getCategoria() { return this.categoria; }
	
	/**
	 * @brief Método que devuelve el ID
	 * @return ID
	 */
	public int getId() { return this.id; }
	
	/**
	 * @brief Método que devuelve el ID del jugador
	 * @return ID del jugador
	 */
	public int getIdJugador() { return this.id_jugador; }
	
	/**
	 * @brief Método que devuelve el ID de usuario
	 * @return ID de usuario
	 */
	public int getIdUsuario() { return this.id_usuario; }
	
	/**
	 * @brief Método que devuelve el ID del jugador del usuario
	 * @return ID del jugador del usuario
	 */
	public int getIdUserJugadores() { return this.id_user_jugadores; }
	
	/**
	 * @brief Método que devuelve el valor EF del jugador
	 * @return el valor EF del jugador
	 */
	public int getEf() { return this.ef; }
	
	/**
	 * @brief Método que devuelve el sueldo del jugador
	 * @return el sueldo del jugador
	 */
	public int getSueldo() { return this.sueldo; }
	
	/**
	 * @brief Método que devuelve los puntos del jugador
	 * @return los puntos del jugador
	 */
	public int getPuntos() { return this.puntos; }
	
	/**
	 * @brief Método que devuelve la cláusula del jugador
	 * @return la cláusula del jugador
	 */
	public int getClausula() { return this.clausula; }
	
	/**
	 * @brief Método que devuelve la posición del jugador
	 * @return la posición del jugador
	 */
	public int getPosicion() { return this.posicion; }
	
	/**
	 * @brief Método que devuelve el nombre del jugador
	 * @return el nombre del jugador
	 */
	public String getNombre() { return this.nombre; }
	
	/**
	 * @brief Método que devuelve el identificador del equipo al que pertenece un jugador
	 * @return el identificador del equipo al que pertenece un jugador
	 */
	public int getIdEquipoReal() { return this.id_equipo_real; }
	
	/**
	 * @brief Método que devuelve el identificador de la posición del jugador en el campo
	 * @return el identificador de la posición del jugador en el campo
	 */
	public int getIdPosCampo() { return this.id_pos_campo; }
	
	/**
	 * @brief Método que devuelve la defensa del jugador
	 * @return la defensa del jugador
	 */
	public int getDefensa() { return this.defensa; }
	
	/**
	 * @brief Método que devuelve el ataque del jugador
	 * @return el ataque del jugador
	 */
	public int getAtaque() { return this.ataque; }
	
	/**
	 * @brief Método que devuelve los puntos partido del jugador
	 * @return los puntos partido del jugador
	 */
	public int getPuntosPartido() { return this.ptos_partido; }
	
	/**
	 * @brief Método que devuelve el valor en escudos del jugador
	 * @return el valor en escudos del jugador
	 */
	public int getEscudos() { return this.escudos; }
	
	/**
	 * @brief Método que devuelve las estrellas del jugador
	 * @return las estrellas del jugador
	 */
	public float getEstrellas() { return this.estrellas; }
	
	/**
	 * @brief Método que devuelve un string con el número de estrellas
	 * @return un string con el número de estrellas
	 */
	public String getEstrellasString() { return this.estrellas_string; }
	
	/**
	 * @brief Método que devuelve la calidad del jugador
	 * @return la calidad del jugador
	 */
	public int getCalidad() { return this.calidad; }
	
	/**
	 * @brief Método que devuelve el valor del jugador en escudos
	 * @return el valor del jugador en escudos
	 */
	public int getEscudosValor() { return this.escudos_valor; }
	
	/**
	 * @brief Método que devuelve el nombre del equipo al que pertenece el jugador
	 * @return el nombre del equipo al que pertenece el jugador
	 */
	public String getEquipoReal() { return this.equipo_real; }
	
	/**
	 * @brief Método que devuelve un entero indicando si el jugador ha sido convocado o no
	 * @return 0 -> Jugador no convocado; 1 -> Jugador titular; 2 -> Jugador suplente;
	 */
	public int getConvocado() { return this.convocado; }
	
	/**
	 * @brief Método que devuelve si el jugador es o no titular 
	 * @return true -> Jugador titular; false -> Jugador no titular;
	 */
	public boolean isTitular() { return (convocado == 1); }
	
	/**
	 * @brief Método que devuelve si el jugador es o no suplente 
	 * @return true -> Jugador suplente; false -> Jugador no suplente;
	 */
	public boolean isSuplente() { return (convocado == 2); }
	
	/**
	 * @brief Método que devuelve si el jugador está o no convocado 
	 * @return true -> Jugador no convocado; false -> Jugador convocado;
	 */
	public boolean isNoConvocado() { return (convocado == 0); }
	
	/** Determina si el jugador está seleccionado o no */
	private boolean selected = false;
	
	/**
	 * @brief Método que se utiliza para marcar el jugador como seleccionado
	 * @param selected true -> El jugador está seleccionado; false -> El jugador no está seleccionado;
	 */
	public void setSelected(boolean selected) { this.selected = selected; }
	
	/**
	 * There is no range check: a value other than 0, 1 or 2 makes isTitular, isSuplente and
	 * isNoConvocado all return false.
	 */
	public void setConvocado(int convocado) { this.convocado = convocado; }

	/**
	 * @brief Método que devuelve si el jugador está seleccionado o no
	 * @return true -> Jugador seleccionado; false -> Jugador no seleccionado;
	 */
	public boolean isSelected() { return this.selected; }
	
	/**
	 * @brief Método que devuelve el precio del jugador
	 * @return el precio del jugador
	 */
	public int getPrecio() { return this.precio; }
	
	/**
	 * @brief Método que devuelve si el jugador es o no limited 
	 * @return true -> Jugador limited; false -> Jugador no limited;
	 */
	public boolean isLimited() { return this.limited; }
	
	/**
	 * @brief Método que devuelve el valor escudos_sin del jugador
	 * @return el valor escudos_sin del jugador
	 */
	public int getEscudosSin() { return this.escudos_sin; }
	
	/**
	 * @brief Método que devuelve el número de unidades restantes del jugador
	 * @return el número de unidades restantes del jugador
	 */
	public int getUnidadesRestantes() { return this.unidades; }
	
}
