/*
 * Stand-in for the app-virtualisation engine, which is not rebuilt here: it runs nothing inside.
 * A clone "starts" by starting the host package manager's launch intent for its package.
 */
package com.telmeno.clone.os;

public final class VUserHandle {
    /**
     * The first virtual user.
     */
    public static int b() {
        return 0;
    }
}
