/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util;

public class KeyValue<T>
{
    private final String key;
    private final T value;
    
    public KeyValue(String key, T value)
    {
        this.key = key;
        this.value = value;
    }
    
    public String getKey()
    {
        return key;
    }
    
    public T getValue()
    {
        return value;
    }
}
