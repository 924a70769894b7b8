/*
 * Singleton that holds the current License in one field; setLicense replaces it and getLicense
 * returns it.
 */
package com.cm55.gs.lic;

import com.cm55.gs.License;
import com.google.inject.Singleton;

@Singleton
public class LicenseHolderImpl implements LicenseKeeper {
	
	public synchronized void setLicense(License lic) {
	  this.license = lic;
	}
	
	public License getLicense() {
	  return license;
	}
	
	private License license;
}
