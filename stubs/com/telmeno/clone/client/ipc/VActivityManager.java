/*
 * Stand-in for the app-virtualisation engine, which is not rebuilt here: it runs nothing inside.
 * A clone "starts" by starting the host package manager's launch intent for its package.
 */
package com.telmeno.clone.client.ipc;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.telmeno.clone.client.core.VirtualCore;

import io.LaunchChecker;

import java.util.HashSet;
import java.util.Set;

public final class VActivityManager {
    public static final VActivityManager e = new VActivityManager();

    /**
     * Running clones as "userId:package".
     */
    private final Set<String> running = new HashSet<>();

    /**
     * The engine's service.
     */
    public VActivityManager f() {
        return this;
    }

    /**
     * Stops pkg under userId, or under every user when userId is -1.
     */
    public synchronized void killAppByPkg(String pkg, int userId) throws RemoteException {
        running.removeIf(key -> key.endsWith(":" + pkg)
                && (userId == -1 || key.equals(userId + ":" + pkg)));
    }

    public synchronized boolean isAppRunning(String pkg) {
        for (String key : running) {
            if (key.endsWith(":" + pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the clone for attemptId; false when its package has no launch intent. A started
     * clone reports itself the way its process would.
     */
    public boolean launchApp(int userId, String pkg, String attemptId) {
        Context context = VirtualCore.p.e;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        synchronized (this) {
            running.add(userId + ":" + pkg);
        }
        LaunchChecker.reportLaunched(context, pkg, userId, attemptId);
        return true;
    }
}
