/*
 * A file embedded in the mail body and found through its content id.
 */
package net.galnenia.mail;

/**
 * A file shown inside the mail body, referred to by its content id.
 */
public class MailEmbed extends MailFile
{
    private String contentId;
    
    public MailEmbed()
    {
    }
    
    public MailEmbed(ContentHeaders contentHeaders)
    {
        fileName = contentHeaders.getFileName();
        contentType = contentHeaders.getMimeType();
        // The id is stored as ContentHeaders keeps it, already without angle brackets.
        contentId = contentHeaders.getContentId();
    }
    
    public String getContentId()
    {
        return contentId;
    }
    
    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }
    
    @Override
    public ContentHeaders getContentHeaders(final MailFormat mailFormat)
    {
        ContentHeaders headers = super.getContentHeaders(mailFormat);
        // The id is added on top of the superclass's headers, and toHeaders writes it inside angle
        // brackets.
        headers.setContentId(contentId);
        return headers;
    }
}
