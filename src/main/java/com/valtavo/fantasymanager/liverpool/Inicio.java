package com.valtavo.fantasymanager.liverpool;

import android.app.Application;

import com.valtavo.fmcore.plantillas.Config;

/** Arranque: apunta el cliente al servidor de juego que da el ajuste game_url. */
public class Inicio extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Config.gameURL = getString(com.valtavo.fmcore.R.string.game_url);
	}
}
