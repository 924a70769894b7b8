/*
 * Exposes a single name accessor, getName2, for person-like views.
 */
package com.cm55.gs.db.br;

public interface PersonView {

	public String getName2();

}
