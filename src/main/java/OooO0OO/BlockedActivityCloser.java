/*
 * Closes each activity right after it is created when its class name is in the shared
 * BlockedActivities set. Only onActivityCreated acts; every other lifecycle callback is empty.
 */
package OooO0OO;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import OooO0Oo.BlockedActivities;

/**
 * Finishes each activity, as it is created, whose class the ad remover lists.
 */
public final class BlockedActivityCloser implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Reading the volatile field once into a local means the null check and the lookup see the
        // same object. While it is null, nothing is closed.
        BlockedActivities remover = BlockedActivities.instance;
        if (remover != null && remover.classNames.contains(activity.getClass().getName())) {
            activity.finish();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
