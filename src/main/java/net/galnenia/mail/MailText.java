/*
 * A text body part whose MIME type carries the charset. The charset drives the byte size, and the
 * stored type plus an encoding that defaults to Base64 become its headers.
 */
package net.galnenia.mail;

import net.galnenia.commons.util.io.ContentType;
import net.galnenia.commons.util.io.Mime;

public class MailText implements MailPart
{
    private String content;
    private String contentType;
    private Encoding encoding;
    
    public MailText()
    {
    }
    
    public MailText(String content, String contentType)
    {
        this.content = content;
        this.contentType = contentType;
    }
    
    public MailText(String content, String contentType, Encoding encoding)
    {
        this.content = content;
        this.contentType = contentType;
        this.encoding = encoding;
    }
    
    /**
     * Copies only the type and encoding from parsed headers; the text itself is set later with
     * setContent.
     */
    public MailText(ContentHeaders contentHeaders)
    {
        this.contentType = contentHeaders.getContentType();
        this.encoding = contentHeaders.getEncoding();
    }
    
    public Encoding getEncoding()
    {
        return encoding;
    }
    
    public void setEncoding(Encoding encoding)
    {
        this.encoding = encoding;
    }
    
    public String getContent()
    {
        return content;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
    
    public String getCharset()
    {
        return ContentType.getCharsetFromContentType(contentType);
    }
    
    public boolean isDispositionNotification()
    {
        // True for message/disposition-notification, the body type of a read receipt.
        return Mime.isMimeType(contentType, "message/disposition-notification");
    }
    
    @Override
    public ContentHeaders getContentHeaders(final MailFormat mailFormat)
    {
        ContentHeaders headers = new ContentHeaders();
        headers.parse(contentType);
        // Without an explicit encoding, the text is sent as Base64.
        headers.setEncoding(encoding == null ? Encoding.BASE64 : encoding);
        return headers;
    }
    
    @Override
    public long getSize() throws Exception
    {
        String charset = getCharset();
        // Size counts encoded bytes, not characters: with no charset UTF-8 is used, so 'é' counts
        // as 2.
        if(charset == null)
            charset = "UTF-8";
        return content.getBytes(charset).length;
    }
}
