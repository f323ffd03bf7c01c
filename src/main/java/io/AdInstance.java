package io;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * One loaded ad of an ad network, ready in a slot until it is shown.
 */
public abstract class AdInstance {
    /**
     * Name of the slot whose ready ad this is.
     */
    public String slot;
    protected AdListener listener;

    public abstract String getAdType();

    /**
     * Full-screen ads: shows it over activity.
     */
    public abstract void show(Activity activity);

    /**
     * Native and banner ads: places it into container at size.
     */
    public abstract void showIn(ViewGroup container, AdSize size);

    public abstract void destroy();

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Moves this ready ad to another slot.
     */
    public void reassign(String toSlot) {
        taken();
        slot = toSlot;
        AdSlotLoader.loaders.get(toSlot).ready = this;
    }

    /**
     * Takes this ad out of its slot once it is used.
     */
    protected void taken() {
        AdSlotLoader loader = AdSlotLoader.loaders.get(slot);
        if (loader != null && loader.ready == this) {
            loader.ready = null;
        }
    }
}
