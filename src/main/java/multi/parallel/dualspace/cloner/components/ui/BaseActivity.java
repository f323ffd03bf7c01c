package multi.parallel.dualspace.cloner.components.ui;

import android.app.Activity;

/**
 * Hands one object of a screen's choosing across a configuration change.
 */
public class BaseActivity extends Activity {
    /**
     * The object to keep; none by default.
     */
    public Object getRetainedObject() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return getRetainedObject();
    }

    public Object getLastRetainedObject() {
        return getLastNonConfigurationInstance();
    }
}
