package io;

import java.util.HashSet;

/**
 * One ad request: the ad types it accepts (null: all of the slot's) and its tries, each bounded
 * in ms (0: unbounded).
 */
public final class AdRequestConfig {
    public HashSet<String> adTypes;
    public int retryCount;
    public long firstTimeoutMs;
    public long timeoutMs;
}
