/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls. The encodings are handed on to java.util.Base64
 * and commons-codec.
 */
package net.galnenia.commons.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public final class CommonUtils
{
    private CommonUtils()
    {
    }
    
    public static byte[] base64ToByteArray(String base64)
    {
        return Base64.getMimeDecoder().decode(base64);
    }
    
    public static String byteArrayToBase64(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }
    
    /**
     * Decodes one line; a '=' that ends it is a soft line break and is dropped.
     */
    public static byte[] quotedPrintableToByteArray(String source)
    {
        if(source.endsWith("="))
            source = source.substring(0, source.length() - 1);
        try
        {
            return QuotedPrintableCodec.decodeQuotedPrintable(source.getBytes(StandardCharsets.US_ASCII));
        }
        catch(DecoderException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
    
    public static String byteArrayToQuotedPrintable(byte[] bytes)
    {
        return new String(QuotedPrintableCodec.encodeQuotedPrintable(null, bytes), StandardCharsets.US_ASCII);
    }
}
