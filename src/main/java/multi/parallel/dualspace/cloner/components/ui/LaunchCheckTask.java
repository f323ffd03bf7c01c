/*
 * Checks whether the cloned package needs a restart and, if so, kills it through the virtual
 * activity manager. It then asks whether this launch is a cold start and always posts both flags
 * to the activity's main handler as a LaunchUiUpdater. If either check throws, it logs the error
 * and leaves the remaining flags false.
 */
package multi.parallel.dualspace.cloner.components.ui;

import android.os.RemoteException;

import com.telmeno.clone.client.ipc.VActivityManager;

import io.CloneManager;
import io.LogUtils;

class LaunchCheckTask implements Runnable {

    public final AppLoadingActivity activity;
    public final String pkg;
    public final int userId;
    /**
     * Compared later with the activity's launchSeq, so the result of an older attempt is dropped.
     */
    public final int attemptId;

    public LaunchCheckTask(AppLoadingActivity activity, String pkg, int userId, int seq) {
        this.activity = activity;
        this.pkg = pkg;
        this.userId = userId;
        this.attemptId = seq;
    }

    @Override
    public void run() {
        boolean coldStart = false;
        boolean restartNeeded = false;
        try {
            restartNeeded = CloneManager.needsRestart(pkg);
            if (restartNeeded) {
                try {
                    VActivityManager.d.f().killAppByPkg(pkg, -1);
                } catch (RemoteException e) {
                }
            }
            coldStart = CloneManager.isColdStart(userId, pkg);
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
        activity.mainHandler.post(new LaunchUiUpdater(this, restartNeeded, coldStart));
    }
}
