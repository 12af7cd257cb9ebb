/*
 * Holds one process-wide ClassLoader, reached through a lazily created single instance; the loader
 * stays null until setClassLoader is called.
 */
package com.velronia.server;

public class ClassLoaderHolder {
    private ClassLoader classLoader = null;
    private static ClassLoaderHolder instance = null;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    private ClassLoaderHolder(){}
    
    public static ClassLoaderHolder getInstance(){
        if (instance == null){
            instance = new ClassLoaderHolder();
        }
        return instance;
    }
}
