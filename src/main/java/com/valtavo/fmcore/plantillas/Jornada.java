/*
 * Holds one fixture between two sides, each given by an id, a name and the res and juego numbers,
 * with a getter and setter for every field.
 */
package com.valtavo.fmcore.plantillas;

public class Jornada {

    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors.
     */
    int id_equipo1;
    String nombre_equipo1;
    int res_equipo1;
    int juego1;

    /**
     * Side two mirrors the four side-one fields.
     */
    int id_equipo2;
    String nombre_equipo2;
    int res_equipo2;
    int juego2;

    /**
     * Leaves every int at 0 and both names null until the setters run.
     */
    public Jornada() {
    }

    public int getId_equipo1() {
        return id_equipo1;
    }

    public void setId_equipo1(int id_equipo1) {
        this.id_equipo1 = id_equipo1;
    }

    public String getNombre_equipo1() {
        return nombre_equipo1;
    }

    public void setNombre_equipo1(String nombre_equipo1) {
        this.nombre_equipo1 = nombre_equipo1;
    }

    public int getRes_equipo1() {
        return res_equipo1;
    }

    public void setRes_equipo1(int res_equipo1) {
        this.res_equipo1 = res_equipo1;
    }

    public int getJuego1() {
        return juego1;
    }

    public void setJuego1(int juego1) {
        this.juego1 = juego1;
    }

    public int getId_equipo2() {
        return id_equipo2;
    }

    public void setId_equipo2(int id_equipo2) {
        this.id_equipo2 = id_equipo2;
    }

    public String getNombre_equipo2() {
        return nombre_equipo2;
    }

    public void setNombre_equipo2(String nombre_equipo2) {
        this.nombre_equipo2 = nombre_equipo2;
    }

    public int getRes_equipo2() {
        return res_equipo2;
    }

    public void setRes_equipo2(int res_equipo2) {
        this.res_equipo2 = res_equipo2;
    }

    public int getJuego2() {
        return juego2;
    }

    public void setJuego2(int juego2) {
        this.juego2 = juego2;
    }

    /**
     * Fills all eight fields in one call: side one's id, name, res and juego, then the same four
     * for side two.
     */
    public Jornada(int id_equipo1, String nombre_equipo1, int res_equipo1, int juego1, int id_equipo2, String nombre_equipo2, int res_equipo2, int juego2) {

        this.id_equipo1 = id_equipo1;
        this.nombre_equipo1 = nombre_equipo1;
        this.res_equipo1 = res_equipo1;
        this.juego1 = juego1;
        this.id_equipo2 = id_equipo2;
        this.nombre_equipo2 = nombre_equipo2;
        this.res_equipo2 = res_equipo2;
        this.juego2 = juego2;
    }
}
