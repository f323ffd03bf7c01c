package io;

/**
 * One cloned app: a package installed in the engine under a virtual user.
 */
public final class CloneInfo {
    public final String packageName;
    public final String name;
    private final int userId;
    private final int startCount;
    private final int locker;

    public CloneInfo(String packageName, String name, int userId, int startCount, int locker) {
        this.packageName = packageName;
        this.name = name;
        this.userId = userId;
        this.startCount = startCount;
        this.locker = locker;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Prefix of this clone's preference keys.
     */
    public String getPrefKey() {
        return packageName + "_" + userId;
    }

    public Integer getStartCount() {
        return startCount;
    }

    public Integer getLocker() {
        return locker;
    }
}
