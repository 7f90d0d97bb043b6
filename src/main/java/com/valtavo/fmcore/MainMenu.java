package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonAct;
import com.valtavo.fmcore.plantillas.CommonFragment;
import com.valtavo.fmcore.plantillas.Config;
import com.valtavo.fmcore.plantillas.Lang;

import org.json.JSONObject;

/**
 * The game. A tab bar holds the root fragments, and every screen opened from them goes on top in
 * realtabcontent, with its popups in layer_generic. Tabs: "0" desk, "1" competition, "2" ranking,
 * "3" club, "4" shop.
 */
public class MainMenu extends CommonAct {

	private TabHost tabHost;
	/**
	 * The fragment that asked, with setConsumirAlVolver, to take the Back button.
	 */
	private Fragment consumirAlVolver = null;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.main_menu);

		FlurryAgent.onPageView ();
		FlurryAgent.logEvent ("Activity: " + getLocalClassName (), true);

		// Entering the game ends the shop's sign-up mode.
		TiendaComprarFrg.login = false;

		tabHost = (TabHost) findViewById (android.R.id.tabhost);
		tabHost.setup ();
		addTab ("0", Lang.get ("comun", "inicio"));
		addTab ("1", Lang.get ("comun", "competicion"));
		addTab ("2", Lang.get ("comun", "ranking"));
		addTab ("3", Lang.get ("comun", "cab_club"));
		addTab ("4", Lang.get ("comun", "tienda"));
		tabHost.setOnTabChangedListener (new TabHost.OnTabChangeListener () {
			@Override
			public void onTabChanged (String tab) {
				mostrarRaiz (tab);
			}
		});
		mostrarRaiz ("0");
	} // FIN de onCreate

	@Override
	public void onStart () {
		FlurryAgent.setVersionName (Compatibility.getAppVersionName (getApplicationContext ()));
		FlurryAgent.setContinueSessionMillis (30000);
		FlurryAgent.setCaptureUncaughtExceptions (true);
		try {
			FlurryAgent.onStartSession (getApplicationContext (), Config.FLURRY_API_KEY);
		} catch (Exception ex) {
			ex.printStackTrace ();
		}
		super.onStart ();
	}

	@Override
	public void onStop () {
		FlurryAgent.endTimedEvent ("Activity: " + getLocalClassName ());
		FlurryAgent.onEndSession (getApplicationContext ());
		super.onStop ();
	}

	/**
	 * The tab's content is an empty view: the screens live in realtabcontent.
	 */
	private void addTab (String tab, String titulo) {
		tabHost.addTab (tabHost.newTabSpec (tab).setIndicator (titulo).setContent (new TabHost.TabContentFactory () {
			@Override
			public View createTabContent (String tag) {
				return new View (MainMenu.this);
			}
		}));
	} // FIN de addTab

	/**
	 * Closes every screen opened over the current root and puts the root of the tab in its place.
	 */
	private void mostrarRaiz (String tab) {

		Fragment raiz;
		if (tab.equals ("1")) {
			raiz = new CompeticionFrg ();}
		else if (tab.equals ("2")) {
			raiz = new RankingFrg ();}
		else if (tab.equals ("3")) {
			raiz = new ClubFrg ();}
		else if (tab.equals ("4")) {
			raiz = new TiendaFrg ();}
		else {
			raiz = new Escritorio ();}

		FragmentManager fragmentManager = getSupportFragmentManager ();
		fragmentManager.popBackStack (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction ().replace (R.id.realtabcontent, raiz).commit ();
	} // FIN de mostrarRaiz

	/**
	 * Selecting another tab shows its root through the tab listener; the current tab goes back to
	 * its root.
	 */
	@Override
	public void setTab (String tab) {

		if (tab.equals (tabHost.getCurrentTabTag ())) {
			mostrarRaiz (tab);}
		else {
			tabHost.setCurrentTabByTag (tab);}
	} // FIN de setTab

	/**
	 * Back to the login screen, which reads "logout" to show its buttons again.
	 */
	@Override
	public void reiniciar () {

		Intent intent = new Intent (this, Login_New.class);
		intent.putExtra ("logout", true);
		startActivity (intent);
		finish ();
	} // FIN de reiniciar

	/**
	 * Hands the header data to the fragment on show.
	 */
	@Override
	public void refreshCabecera (JSONObject datos) {

		Fragment frg = getSupportFragmentManager ().findFragmentById (R.id.realtabcontent);
		if (frg instanceof CommonFragment) {
			((CommonFragment) frg).refreshCabeceraTodos (datos);}
	} // FIN de refreshCabecera

	@Override
	public void refreshTorneos (JSONObject rD) {

		Fragment frg = getSupportFragmentManager ().findFragmentById (R.id.realtabcontent);
		if (frg instanceof TorneoFrg) {
			((TorneoFrg) frg).refreshTorneos (rD);}
	} // FIN de refreshTorneos

	/**
	 * Closes the layers open before the one that follows, one by one as removeLastLayer does, so
	 * that each is freed on its own and the layer set next is left alone.
	 */
	@Override
	public void setCloseLayer () {
		while (removeLastLayer () != null) {}
	}

	@Override
	public void setConsumirAlVolver () {
		consumirAlVolver = getSupportFragmentManager ().findFragmentById (R.id.realtabcontent);
	}

	/**
	 * An open layer keeps the Back button until its own buttons close it. The fragment that took
	 * Back with setConsumirAlVolver leaves with its layers.
	 */
	@Override
	public void onBackPressed () {

		Fragment actual = getSupportFragmentManager ().findFragmentById (R.id.realtabcontent);
		if (getLastLayer () == null || (actual != null && actual == consumirAlVolver)) {
			super.onBackPressed ();}
	} // FIN de onBackPressed
} // FIN MainMenu
