/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util.io;

public final class Mime
{
    private Mime()
    {
    }
    
    /**
     * True when the base type of contentType is mimeType; case and parameters are ignored.
     */
    public static boolean isMimeType(String contentType, String mimeType)
    {
        return contentType != null && contentType.split(";")[0].trim().equalsIgnoreCase(mimeType);
    }
}
