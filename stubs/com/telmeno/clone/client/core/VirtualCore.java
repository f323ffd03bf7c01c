/*
 * Stand-in for the app-virtualisation engine, which is not rebuilt here: it runs nothing inside.
 * A clone "starts" by starting the host package manager's launch intent for its package.
 */
package com.telmeno.clone.client.core;

import android.content.Context;

public final class VirtualCore {
    public static final VirtualCore p = new VirtualCore();

    /**
     * The host application.
     */
    public Context e;

    /**
     * Engine start-up in the host application.
     */
    public void startup(Context context) {
        e = context;
    }

    /**
     * Whether pkg is one of the engine's own packages; the stand-in has none.
     */
    public static boolean p(String pkg) {
        return false;
    }
}
