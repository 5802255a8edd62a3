package net.galnenia.mail;

public enum MultipartType
{
    /**
     * multiple independent parts
     */
    MIXED,
    /**
     * multiple alternatively formatted parts
     */
    ALTERNATIVE,
    /**
     * a multipart that contains related subparts (e.g. an HTML mail that contains the HTML mail body as well as inline objects)
     */
    RELATED,
    /**
     * a report, such as a delivery status notification
     */
    REPORT;
    
    /**
     * Takes "mixed" or "multipart/mixed", ignoring case, but a leading '/' is not stripped. Null
     * gives null; other names throw IllegalArgumentException.
     */
    public static MultipartType getType(String typeName)
    {
        if(typeName == null)
            return null;
        int index = typeName.indexOf('/');
        if(index > 0)
            typeName = typeName.substring(index + 1);
        if("mixed".equalsIgnoreCase(typeName))
            return MIXED;
        else if("alternative".equalsIgnoreCase(typeName))
            return ALTERNATIVE;
        else if("related".equalsIgnoreCase(typeName))
            return RELATED;
        else if("report".equalsIgnoreCase(typeName))
            return REPORT;
        throw new IllegalArgumentException("unsupported multipart type " + typeName);
    }
    
    /**
     * Lower case, as MIME headers write it.
     */
    @Override
    public String toString()
    {
        return name().toLowerCase();
    }
}
