/*
 * An attachment file that always writes itself with an attachment disposition.
 */
package net.galnenia.mail;

public class MailAttachment extends MailFile
{
    public MailAttachment()
    {
    }
    
    public MailAttachment(ContentHeaders contentHeaders)
    {
        fileName = contentHeaders.getFileName();
        contentType = contentHeaders.getMimeType();
    }
    
    @Override
    public ContentHeaders getContentHeaders(final MailFormat mailFormat)
    {
        ContentHeaders headers = super.getContentHeaders(mailFormat);
        // The file name is passed through MailFormat.encodeString and set as the filename,
        // replacing the disposition the superclass gave.
        headers.parseDisposition("attachment; filename=\"" + MailFormat.encodeString(fileName) + "\"");
        return headers;
    }
}
