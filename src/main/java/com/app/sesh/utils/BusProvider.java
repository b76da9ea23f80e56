package com.app.sesh.utils;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's one Otto bus. Screens register on it in onStart and unregister in onStop; the
 * call screens post chat messages and online counts on it, and FirebaseListeners posts group
 * events. Every post is made on the main thread (the call code hops there with runOnUiThread and
 * database callbacks arrive there), so the bus enforces the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.MAIN);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
