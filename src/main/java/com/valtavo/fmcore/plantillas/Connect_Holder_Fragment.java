/*
 * Pairs a fragment to load with a flag telling whether it should replace the current one.
 */
package com.valtavo.fmcore.plantillas;

import android.support.v4.app.Fragment;

public class Connect_Holder_Fragment { 
public Fragment fragmentACargar;
public boolean replace = false;

public Connect_Holder_Fragment(Fragment fragmentACargar, boolean replace) {
	this.fragmentACargar = fragmentACargar;
	this.replace = replace;
}

}
