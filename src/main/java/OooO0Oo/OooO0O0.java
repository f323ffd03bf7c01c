package OooO0Oo;

import java.util.HashSet;

/**
 * The ad remover: class names of the activities it closes.
 */
public final class OooO0O0 {
    public static volatile OooO0O0 OooO0O0;

    public final HashSet<String> OooO00o = new HashSet<>();
}
