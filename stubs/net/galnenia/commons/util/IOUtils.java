/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util;

import java.io.Closeable;
import java.util.Set;

public final class IOUtils
{
    private static final Set<String> IMAGES = Set.of("jpg", "jpeg", "gif", "png", "bmp", "webp", "tif", "tiff", "ico");
    
    /**
     * Bytes kept in memory before a CacheData moves to a temporary file.
     */
    public static int cacheSize = 64 * 1024;
    
    private IOUtils()
    {
    }
    
    /**
     * The extension after the last dot of a file name, or null when it has none.
     */
    public static String getExtName(String fileName)
    {
        int index = fileName == null ? -1 : fileName.lastIndexOf('.');
        return index < 0 ? null : fileName.substring(index + 1);
    }
    
    public static boolean isImage(String ext)
    {
        return ext != null && IMAGES.contains(ext.toLowerCase());
    }
    
    public static void close(Closeable closeable)
    {
        if(closeable != null)
            try
            {
                closeable.close();
            }
            catch(Exception ignore)
            {
            }
    }
}
