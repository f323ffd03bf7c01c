/*
 * Stand-in for the app-virtualisation engine, which is not rebuilt here: it runs nothing inside.
 * A clone "starts" by starting the host package manager's launch intent for its package.
 */
package com.telmeno.clone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.telmeno.clone.client.core.VirtualCore;

/**
 * How the user customised a clone's icon and label; the stand-in keeps no customisation, so the
 * icon is the package's own and g (custom label) is false.
 */
public final class CustomizeAppData {
    public boolean g;
    public String e;
    private final Drawable icon;

    private CustomizeAppData(Drawable icon) {
        this.icon = icon;
    }

    public static CustomizeAppData b(int userId, String pkg) {
        PackageManager pm = VirtualCore.p.e.getPackageManager();
        Drawable icon;
        try {
            icon = pm.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException ex) {
            icon = pm.getDefaultActivityIcon();
        }
        return new CustomizeAppData(icon);
    }

    public Bitmap a() {
        Context context = VirtualCore.p.e;
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return bitmap;
    }
}
