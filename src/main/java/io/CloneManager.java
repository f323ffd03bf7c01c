/*
 * Stores cloned apps as rows of one SQLite table keyed by package name and virtual user id,
 * through one cached helper per application context. getClone reads a row into a CloneInfo, and
 * countStart bumps its start counter. isColdStart combines the two to tell whether a stored clone
 * has never been started.
 */
package io;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmeno.clone.client.ipc.VActivityManager;

import multi.parallel.dualspace.cloner.DualApp;

/**
 * The clones the user made, kept in the "clones" table of clones.db.
 */
public final class CloneManager extends SQLiteOpenHelper {
    private static CloneManager instance;

    private final Context context;

    private CloneManager(Context context) {
        super(context, "clones.db", null, 1);
        this.context = context;
    }

    public static synchronized CloneManager get(Context context) {
        Context app = context.getApplicationContext();
        // The cache is keyed to the application context. Passing a different application context
        // replaces the cached helper with a new one.
        if (instance == null || instance.context != app) {
            instance = new CloneManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE clones (package_name TEXT, user_id INTEGER, name TEXT,"
                + " start_count INTEGER, locker INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The clone of pkg under userId, or null when there is none.
     */
    public CloneInfo getClone(int userId, String pkg) {
        if (pkg == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query("clones",
                new String[]{"name", "start_count", "locker"},
                "package_name = ? AND user_id = ?",
                new String[]{pkg, String.valueOf(userId)}, null, null, null)) {
            // No matching row gives null. When several rows match, only the first is read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new CloneInfo(pkg, cursor.getString(0), userId, cursor.getInt(1),
                    cursor.getInt(2));
        }
    }

    /**
     * Counts one start of the clone.
     */
    public void countStart(int userId, String pkg) {
        // When the clone has no row, nothing matches and nothing changes.
        getWritableDatabase().execSQL("UPDATE clones SET start_count = start_count + 1"
                        + " WHERE package_name = ? AND user_id = ?",
                new Object[]{pkg, userId});
    }

    public static boolean isAppRunning(String pkg) {
        return VActivityManager.e.isAppRunning(pkg);
    }

    /**
     * True when the clone has never been started.
     */
    public static boolean isColdStart(int userId, String pkg) {
        CloneInfo info = get(DualApp.instance).getClone(userId, pkg);
        // A clone missing from the table does not count as cold. Only a stored row with a start
        // count of 0 returns true.
        return info != null && info.getStartCount() == 0;
    }
}
