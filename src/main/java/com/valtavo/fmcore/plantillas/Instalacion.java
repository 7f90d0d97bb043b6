/*
 * Holds one installation record built from a JSON object, read through getters; only imagen and
 * the group id can change after construction.
 */
package com.valtavo.fmcore.plantillas;

import org.json.JSONObject;

public class Instalacion {
    private int estado;
    private String nombre;
    private int tiempo_beneficio;
    private boolean mantenimiento;
    private int beneficio;
    private int diferencia_tiempo;
    private int bonus;
    private int bonus_max;
    private int socios_user;
    private int beneficio_origen;
    private int coste;
    private int coste_escudos;
    private int coste_reparacion;
    private String imagen;
    private boolean nuevo;
    private boolean limited;
    private int id;
    private boolean personalizable;

    private int min_socios;
    private int min_nivel;
    private boolean recoger_beneficios;
    /**
     * Not read from the JSON; stays 0 until setIdGrupo is called.
     */
    private int id_grupo;

    /**
     * Missing or non-numeric integer keys read as 0 and missing strings as "", so a sparse JSON
     * gives defaults rather than an exception. Flags are true only for the value 1, so 2 or "true"
     * give false.
     */
    public Instalacion(JSONObject json) {
        estado = json.optInt("estado");
        nombre = json.optString("nombre");
        tiempo_beneficio = json.optInt("tiempo_beneficio");
        mantenimiento = json.optInt("mantenimiento") == 1;
        beneficio = json.optInt("beneficio");
        diferencia_tiempo = json.optInt("diferencia_tiempo");
        bonus = json.optInt("bonus");
        bonus_max = json.optInt("bonus_max");
        socios_user = json.optInt("socios_user");
        beneficio_origen = json.optInt("beneficio_origen");
        coste = json.optInt("coste");
        // The shield cost is read from the key "escudos", not "coste_escudos".
        coste_escudos = json.optInt("escudos");
        coste_reparacion = json.optInt("coste_reparacion");
        imagen = json.optString("imagen");
        nuevo = json.optInt("nuevo") == 1;
        limited = json.optInt("limited") == 1;
        id = json.optInt("id");
        personalizable = json.optInt("personalizable") == 1;
        min_nivel = json.optInt("min_nivel");
        min_socios = json.optInt("min_socios");
        // Uses 1 as the default here, so a missing diferencia_tiempo gives false even though the
        // field above stores 0 for it. A value of 0 or below gives true; 5 gives false.
        recoger_beneficios = json.optInt("diferencia_tiempo", 1) <= 0;
    }

    public int getEstado() {
        return estado;
    }

    public String getNombre() {
        return nombre;
    }

    public int getTiempoBeneficio() {
        return tiempo_beneficio;
    }

    public boolean isMantenimiento() {
        return mantenimiento;
    }

    public int getBeneficio() {
        return beneficio;
    }

    public int getDiferenciaTiempo() {
        return diferencia_tiempo;
    }

    public int getBonus() {
        return bonus;
    }

    public int getBonusMax() {
        return bonus_max;
    }

    public int getSociosUser() {
        return socios_user;
    }

    public int getBeneficioOrigen() {
        return beneficio_origen;
    }

    public int getCoste() {
        return coste;
    }

    public int getCosteEscudos() {
        return coste_escudos;
    }

    public int getCosteReparacion() {
        return coste_reparacion;
    }

    public String getImagen() {
        return imagen;
    }


    /**
     * Replaces the image name read from the JSON.
     */
    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public boolean isNuevo() {
        return nuevo;
    }

    public boolean isLimited() {
        return limited;
    }

    public int getId() {
        return id;
    }

    public boolean isPersonalizable() {
        return personalizable;
    }

    public int getMinSocios() {
        return min_socios;
    }

    public int getMinNivel() {
        return min_nivel;
    }

    public boolean isRecogerBeneficios() {
        return recoger_beneficios;
    }

    public void setIdGrupo(int id) {
        id_grupo = id;
    }

    public int getIdGrupo() {
        return id_grupo;
    }
}
