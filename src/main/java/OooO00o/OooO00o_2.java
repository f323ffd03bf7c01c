package OooO00o;

/**
 * The ad remover's string hiding. Its strings stay hidden: no decoder is written, so s comes back
 * as it is.
 */
public final class OooO00o_2 {
    public static String OooO0O0(String s, String key) {
        return s;
    }
}
