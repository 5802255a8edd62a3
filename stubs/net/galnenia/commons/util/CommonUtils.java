/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls. The encodings are handed on to java.util.Base64
 * and commons-codec.
 */
package net.galnenia.commons.util;

import java.io.ByteArrayOutputStream;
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
     * Decodes quoted-printable text. A '=' that ends a line is a soft line break and is dropped
     * with that line break; every other line break is kept as "\n".
     */
    public static byte[] quotedPrintableToByteArray(String source)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(source.length());
        String[] lines = source.split("\r?\n", -1);
        try
        {
            for(int i = 0; i < lines.length; i++)
            {
                String line = lines[i];
                boolean soft = line.endsWith("=");
                if(soft)
                    line = line.substring(0, line.length() - 1);
                out.writeBytes(QuotedPrintableCodec.decodeQuotedPrintable(line.getBytes(StandardCharsets.US_ASCII)));
                if(!soft && i < lines.length - 1)
                    out.write('\n');
            }
        }
        catch(DecoderException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        return out.toByteArray();
    }
    
    public static String byteArrayToQuotedPrintable(byte[] bytes)
    {
        return new String(QuotedPrintableCodec.encodeQuotedPrintable(null, bytes), StandardCharsets.US_ASCII);
    }
}
