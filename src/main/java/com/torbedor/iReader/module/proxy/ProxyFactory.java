package com.torbedor.iReader.module.proxy;

import java.util.HashMap;

/**
 * Hands out the module proxies. A module that is a plug-in registers its implementation when it
 * is installed; a proxy that is a plain class of the app is made on first use. One instance each.
 */
public class ProxyFactory {

    private static final HashMap<Class<?>, Object> sProxies = new HashMap<>();

    /**
     * A later register for the same type replaces the earlier one.
     */
    public static synchronized <T> void register(Class<T> type, T impl) {
        sProxies.put(type, impl);
    }

    /** The proxy of type, or null when its module is not installed. */
    public static synchronized <T> T createProxy(Class<T> type) {
        Object proxy = sProxies.get(type);
        // Interfaces can't be instantiated, so an interface with no registered plug-in yields
        // null.
        if (proxy == null && !type.isInterface()) {
            try {
                // Needs an accessible no-argument constructor; on failure null is returned and the
                // next call tries again.
                proxy = type.newInstance();
                sProxies.put(type, proxy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return type.cast(proxy);
    }
}
