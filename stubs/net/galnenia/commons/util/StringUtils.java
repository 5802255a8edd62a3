/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util;

public final class StringUtils
{
    private StringUtils()
    {
    }
    
    public static String leftPad(String s, int length, char c)
    {
        StringBuilder buffer = new StringBuilder(length);
        for(int i = s.length(); i < length; i++)
            buffer.append(c);
        return buffer.append(s).toString();
    }
    
    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
