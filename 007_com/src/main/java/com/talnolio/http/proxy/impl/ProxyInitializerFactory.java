/*
 * Loads the ProxyInitializer implementation by class name through reflection once, during class
 * initialization, and hands out that single instance.
 */
package com.talnolio.http.proxy.impl;

import com.talnolio.http.proxy.ProxyInitializer;

import java.lang.reflect.Constructor;

public class ProxyInitializerFactory {

    private static final ProxyInitializer INSTANCE;

    static {
        try {
            final Class<?> clazz = Class.forName("com.talnolio.http.proxy.ProxyInitializerImpl");
            final Constructor<?> declaredConstructor = clazz.getDeclaredConstructor();
            INSTANCE = (ProxyInitializer) declaredConstructor.newInstance();
        } catch (final Exception e) {
            throw new IllegalStateException("ProxyInitializerImpl not found", e);
        }
    }

    public static ProxyInitializer getInstance() {
        return INSTANCE;
    }

}
