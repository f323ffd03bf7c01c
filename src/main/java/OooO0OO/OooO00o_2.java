package OooO0OO;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import OooO0Oo.OooO0O0;

/**
 * Finishes each activity, as it is created, whose class the ad remover lists.
 */
public final class OooO00o_2 implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        OooO0O0 remover = OooO0O0.OooO0O0;
        if (remover != null && remover.OooO00o.contains(activity.getClass().getName())) {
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
