package com.altavel.adsdk;

import adserver.AdServer;

/**
 * Not a test: starts the ad-server stand-in (stubs/adserver) once and points the SDK at it.
 */
public final class TestServer {

    private static AdServer server;

    private TestServer() {
    }

    /** The running stand-in, started on first use. Each call sets X_HOST, V_HOST and HQ_URL to it. */
    public static synchronized AdServer get() {
        if (server == null) {
            server = AdServer.start(0);
        }
        Constants.X_HOST = server.base();
        Constants.V_HOST = server.base();
        Constants.HQ_URL = server.base() + "/q/hq.php?";
        return server;
    }
}
