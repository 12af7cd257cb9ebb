/*
 * Contract for the handlers PluginLoader instantiates; the loader calls initialize right after
 * construction.
 */
package com.velronia.sradef.plugin;

public interface Lifecycle {
	void initialize();
	void start();
}
