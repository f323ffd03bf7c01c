package OooO00o;

/**
 * The ad remover's string hiding. Its strings stay hidden: no decoder is written, so s comes back
 * as it is.
 */
public final class HiddenString {
    public static String reveal(String s, String key) {
        return s;
    }
}
