/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one lock object for each key, the same for equal keys.
 */
public class SynchronizedObjects<T>
{
    private final ConcurrentMap<T, Object> objects = new ConcurrentHashMap<T, Object>();
    
    public Object get(T key)
    {
        return objects.computeIfAbsent(key, k -> new Object());
    }
}
