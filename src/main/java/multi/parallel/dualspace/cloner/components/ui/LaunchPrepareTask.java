/*
 * Runs on the worker thread to prepare one start attempt of a clone. It stops the clone if it is
 * already running and asks whether the next start is cold. It posts both answers to the activity's
 * main handler as a LaunchPrepareResult, and the carried launchSeq lets the result be discarded if
 * a newer attempt began meanwhile.
 */
package multi.parallel.dualspace.cloner.components.ui;

import android.os.RemoteException;

import com.telmeno.clone.client.ipc.VActivityManager;

import io.CloneManager;
import io.ErrorReporter;

class LaunchPrepareTask implements Runnable {
    public final AppLoadingActivity activity;
    public final String packageName;
    public final int userId;
    public final int launchSeq;

    public LaunchPrepareTask(
            AppLoadingActivity activity, String packageName,
            int userId, int launchSeq) {
        this.activity = activity;
        this.packageName = packageName;
        this.userId = userId;
        this.launchSeq = launchSeq;
    }

    @Override
    public final void run() {
        // Any failure is reported and leaves both answers false, so the flow treats it as a warm
        // start.
        boolean coldStart = false;
        boolean running = false;
        try {
            running = CloneManager.isAppRunning(packageName);
            if (running) {
                VActivityManager manager = VActivityManager.e;
                try {
                    manager.f().killAppByPkg(packageName, -1);
                } catch (RemoteException e) {
                }
            }
            coldStart = CloneManager.isColdStart(userId, packageName);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        activity.mainHandler.post(new LaunchPrepareResult(this, running, coldStart));
    }
}
