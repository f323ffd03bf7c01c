/*
 * Main-thread half of preparation. It checks that the result still belongs to the current attempt
 * and clone of a live activity, then stores the cold-start answer. It logs an "app_start"
 * analytics event with package, user, locker flag, source and cold flag, then builds the views and
 * opens the launch flow through proceedLaunch.
 */
package multi.parallel.dualspace.cloner.components.ui;

import android.os.Bundle;

import io.Analytics;
import io.BundleUtil;

class LaunchPrepareResult implements Runnable {
    public final LaunchPrepareTask task;
    public final boolean coldStart;

    public LaunchPrepareResult(
            LaunchPrepareTask task,
            boolean running, boolean coldStart) {
        this.task = task;
        this.coldStart = coldStart;
    }

    @Override
    public final void run() {
        // Results from an earlier attempt, or for a clone that has since been swapped out, are
        // dropped without effect.
        if (task.launchSeq != task.activity.launchSeq) {
            return;
        }
        if (task.activity.isFinishing()
                || task.activity.isDestroyed()) {
            return;
        }
        if (task.activity.cloneInfo == null
                || !task.packageName.equals(task.activity.cloneInfo.packageName)
                || task.userId != task.activity.cloneInfo.getUserId()) {
            return;
        }
        boolean cold = task.activity.coldStart = coldStart;
        boolean locker = task.activity.cloneInfo.getLocker().intValue() != 0;
        String fromSource = task.activity.fromSource;
        String clonePkg = task.activity.cloneInfo.packageName;
        int clonedUserId = task.activity.cloneInfo.getUserId();
        Bundle params = BundleUtil.of("package", clonePkg);
        params.putString("coldStart", cold + "");
        params.putString("locker", locker + "");
        params.putString("from", fromSource);
        params.putString("userId", clonedUserId + "");
        Analytics.tracker.log(params, "app_start");
        task.activity.setupViews();
        task.activity.readyToLaunch = true;
        task.activity.proceedLaunch();
    }
}
