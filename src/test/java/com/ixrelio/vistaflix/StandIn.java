package com.ixrelio.vistaflix;

import standin.StandInServer;

/** Starts the stand-in server once per JVM and points the app's base URLs at it. */
final class StandIn {
    private StandIn() {}

    /**
     * Call from a test class's static initializer, before any app class loads: the base URL
     * constants read vistaflix.server when their class loads.
     */
    static String start() {
        synchronized (System.class) {
            String url = System.getProperty("vistaflix.server");
            if (url == null) {
                url = StandInServer.start(0).url();
                System.setProperty("vistaflix.server", url);
            }
            return url;
        }
    }
}
