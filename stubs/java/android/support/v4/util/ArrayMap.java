package android.support.v4.util;

import java.util.HashMap;

/**
 * Stand-in for the support library's ArrayMap, which the grid library creates; the served
 * support-v4 is older and lacks it. A plain HashMap does the same work.
 */
public class ArrayMap<K, V> extends HashMap<K, V> {
}
