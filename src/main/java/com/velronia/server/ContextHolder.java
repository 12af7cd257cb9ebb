/*
 * Shares one Tomcat Context and the EmbeddedServer linked to it through a single lazily created
 * instance; both references stay null until their setters run.
 */
package com.velronia.server;

import org.apache.catalina.Context;

public class ContextHolder {
    private Context context;
    private EmbeddedServer handler;

    private static ContextHolder instance = null;
    
    public EmbeddedServer getHandler() {
        return handler;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    
    private ContextHolder(){}
    
    public void setHandler(EmbeddedServer handler) {
        this.handler = handler;
    }

    public Context getContext() {
        return context;
    }
    
    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ContextHolder getInstance(){
        if (instance == null){
            instance = new ContextHolder();
        }
        return instance;
    }
}
