package jeus.util.collections;

import java.util.Hashtable;

/**
 * Stand-in for the host server's lazily allocated hashtable: a synchronized Hashtable that starts
 * with the smallest table and grows on demand.
 */
public class LazyAllocHashtable<K, V> extends Hashtable<K, V> {
    private static final long serialVersionUID = 1L;

    public LazyAllocHashtable() {
        super(1);
    }
}
