/*
 * Project-level subclass of the platform Pair that adds only a constructor.
 */
package kd.data.idi.util;

/**
 * 二元组，即平台的 kd.bos.util.Pair
 */
public class Pair<K, V> extends kd.bos.util.Pair<K, V> {

    public Pair(K key, V value) {
        super(key, value);
    }
}
