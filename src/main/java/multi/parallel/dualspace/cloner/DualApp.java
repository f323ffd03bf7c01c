/*
 * Application subclass that stores itself in a static field, then starts the clone engine when the
 * process's application is created, so the field is already set during that call.
 */
package multi.parallel.dualspace.cloner;

import android.app.Application;

import com.telmeno.clone.client.core.VirtualCore;

/**
 * The host application: starts the clone engine.
 */
public class DualApp extends Application {
    public static DualApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VirtualCore.p.startup(this);
    }
}
