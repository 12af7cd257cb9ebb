/*
 * Servlet base type whose subclasses supply an integer weight through getWeight.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.auth.BaseServlet;

public abstract class WeightedTask extends BaseServlet  {
	public abstract int getWeight();
}
