/*
 * A MIME multipart part holding an ordered list of child parts and a subtype. Its headers carry a
 * boundary taken from the MailFormat, and its size is computed from its children.
 */
package net.galnenia.mail;

import java.util.ArrayList;
import java.util.List;

public class MailMultipart implements MailPart
{
    private MultipartType type;
    private List<MailPart> parts;
    
    public MailMultipart()
    {
    }
    
    /**
     * Accepts either a bare subtype or a full MIME type such as multipart/related, through
     * MultipartType.getType, which throws on unknown names.
     */
    public MailMultipart(String type)
    {
        this.type = MultipartType.getType(type);
    }
    
    public MailMultipart(MultipartType type)
    {
        this.type = type;
    }
    
    public MultipartType getType()
    {
        return type;
    }
    
    public void setType(MultipartType type)
    {
        this.type = type;
    }
    
    public List<MailPart> getParts()
    {
        return parts;
    }
    
    public void setParts(List<MailPart> parts)
    {
        this.parts = parts;
    }
    
    /**
     * The list is created on the first add, so getParts returns null until a part is added or set.
     */
    public void addPart(MailPart part)
    {
        if(parts == null)
            parts = new ArrayList<MailPart>();
        parts.add(part);
    }
    
    @Override
    public ContentHeaders getContentHeaders(final MailFormat mailFormat)
    {
        ContentHeaders headers = new ContentHeaders();
        headers.setMimeType("multipart/" + type);
        headers.setBoundary(mailFormat.getBoundary());
        return headers;
    }
    
    @Override
    public long getSize() throws Exception
    {
        long size = 0;
        // Alternative parts are versions of the same content, so only the largest counts: children
        // of 10 and 30 bytes give 30, while any other type gives 40.
        if(parts != null)
            if(type == MultipartType.ALTERNATIVE)
            {
                for(MailPart part : parts)
                {
                    final long partSize = part.getSize();
                    if(partSize > size)
                        size = partSize;
                }
            }
            else
            {
                for(MailPart part : parts)
                    size += part.getSize();
            }
        return size;
    }
}
