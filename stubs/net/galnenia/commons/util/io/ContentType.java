/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util.io;

public final class ContentType
{
    private ContentType()
    {
    }
    
    /**
     * The charset parameter of a content type, unquoted, or null.
     */
    public static String getCharsetFromContentType(String contentType)
    {
        if(contentType == null)
            return null;
        String[] tokens = contentType.split(";");
        for(int i = 1; i < tokens.length; i++)
        {
            String token = tokens[i].trim();
            int index = token.indexOf('=');
            if(index > 0 && token.substring(0, index).trim().equalsIgnoreCase("charset"))
                return token.substring(index + 1).trim().replaceAll("^[\"']|[\"']$", "");
        }
        return null;
    }
}
