/*
 * Looks up the clone package's requested permissions and hands the outcome back through the
 * activity's main handler. It posts the PromptCallback when POST_NOTIFICATIONS is listed, and
 * otherwise the PromptRunnable. In both cases, the done runnable follows.
 */
package io;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

/**
 * Runs on its own thread: asks whether the clone's package requests POST_NOTIFICATIONS, then posts
 * the prompt (yes) or the go-on runnable (no), and last the done runnable.
 */
public final class NotificationPromptCheck implements Runnable {
    private final Context context;
    private final String pkg;
    private final PromptRunnable noPrompt;
    private final AppLoadingActivity activity;
    private final PromptCallback prompt;
    private final ActivityRunnable done;

    public NotificationPromptCheck(Context context, String pkg, int userId,
            PromptRunnable noPrompt, AppLoadingActivity activity, PromptCallback prompt,
            ActivityRunnable done) {
        this.context = context;
        this.pkg = pkg;
        this.noPrompt = noPrompt;
        this.activity = activity;
        this.prompt = prompt;
        this.done = done;
    }

    @Override
    public void run() {
        boolean wants = false;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null for a package that requests none, which counts as not
            // wanting notifications.
            wants = info.requestedPermissions != null && Arrays.asList(info.requestedPermissions)
                    .contains(Manifest.permission.POST_NOTIFICATIONS);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        // Both posts go to the same main handler, so done runs after the chosen runnable.
        activity.mainHandler.post(wants ? prompt : noPrompt);
        activity.mainHandler.post(done);
    }
}
