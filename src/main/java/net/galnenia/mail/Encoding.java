package net.galnenia.mail;

public enum Encoding
{
    BASE64("base64"), BIT_7("7bit"), QUOTED_PRINTABLE("quoted-printable");
    
    private final String value;
    
    private Encoding(String value)
    {
        this.value = value;
    }
    
    /**
     * The encoding that a Content-Transfer-Encoding value names, or null for any other value.
     */
    public static Encoding getEncoding(String value)
    {
        for(Encoding encoding : values())
        {
            // Trims and ignores case, so " Base64 " matches BASE64. A null value matches nothing.
            if(encoding.value.equalsIgnoreCase(value == null ? null : value.trim()))
                return encoding;
        }
        return null;
    }
    
    @Override
    public String toString()
    {
        return value;
    }
}
