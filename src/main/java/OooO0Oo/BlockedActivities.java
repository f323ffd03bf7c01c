package OooO0Oo;

import java.util.HashSet;

/**
 * The ad remover: class names of the activities it closes.
 */
public final class BlockedActivities {
    public static volatile BlockedActivities instance;

    public final HashSet<String> classNames = new HashSet<>();
}
