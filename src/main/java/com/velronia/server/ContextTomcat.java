/*
 * Tomcat subclass that builds web application contexts and attaches them to a host. createContext
 * applies the configured default web.xml when that file exists, and otherwise falls back to
 * Tomcat's built-in default servlets while disabling the default web.xml lookup.
 */
package com.velronia.server;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

public class ContextTomcat extends Tomcat {

    private String defaultWebXml;
    
    public Context createContext (Host parent, String contextPath, String name, String baseDir) {

        Context ctx = new StandardContext();
        ctx.setName(name);
        ctx.setPath(contextPath);
        ctx.setDocBase(baseDir);
        

        // defaultWebXml must be set first, since new File(null) throws NullPointerException.
        boolean doDefaultWebAppConfig = new File(this.defaultWebXml).exists();
        
        if (!doDefaultWebAppConfig) {
            // Without the file, DefaultWebXmlListener adds Tomcat's built-in default and JSP
            // servlets instead.
            ctx.addLifecycleListener(new Tomcat.DefaultWebXmlListener());
        }

        // Points the context at a per-application context.xml derived from baseDir and
        // contextPath.
        ctx.setConfigFile(getWebappConfigFile(baseDir, contextPath));

        ContextConfig ctxCfg = new ContextConfig();
        ctx.addLifecycleListener(ctxCfg);

        if (doDefaultWebAppConfig) {
            ctxCfg.setDefaultWebXml(this.defaultWebXml);
        } else {
            // Hook to allow Default web.xml to be disabled
            ctxCfg.setDefaultWebXml(noDefaultWebXmlPath());
        }

        // A null parent attaches the context to this server's default host.
        if (parent == null) {
            getHost().addChild(ctx);
        } else {
            parent.addChild(ctx);
        }

        return ctx;
    }

	public void setDefaultWebXml(String defaultWebXml) {
		this.defaultWebXml = defaultWebXml;
	}

	public String getDefaultWebXml() {
		return defaultWebXml;
	}
}
