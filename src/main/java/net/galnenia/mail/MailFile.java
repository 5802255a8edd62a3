/*
 * Represents a file attachment as a mail part whose bytes come from an Inputable source, with a
 * name, an optional MIME type and a size measured on demand. Subclasses supply the concrete
 * content. saveToPath writes the content under a directory after checking that the resolved path
 * stays inside it. getContentHeaders turns the name and type into Base64 part headers, guessing
 * the type from the extension when none is set.
 */
package net.galnenia.mail;

import java.io.File;
import java.io.IOException;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;

public abstract class MailFile implements MailPart
{
    protected String fileName;
    protected String contentType;
    protected Inputable content;
    /**
     * -1 marks the size as unknown; getSize then asks the content once and caches the result.
     */
    protected long size = -1;
    
    public String getFileName()
    {
        return fileName;
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
    
    public Inputable getContent()
    {
        return content;
    }
    
    public void setContent(Inputable content)
    {
        this.content = content;
    }
    
    public void saveAs(String pathname) throws Exception
    {
        content.saveAs(pathname);
    }
    
    public void saveToPath(String path) throws Exception
    {
        if(path.endsWith("/") == false)
        {
            path += "/";
        }
        String pathname = path + fileName;
        String base = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling such as /tmp/mailbox from passing as inside
        // /tmp/mail.
        if(base.endsWith(File.separator) == false)
        {
            base += File.separator;
        }
        // Canonical paths resolve any '..' in fileName: path /tmp/mail with fileName ../etc/x
        // resolves to /tmp/etc/x, which does not start with /tmp/mail/, so it is rejected.
        if(new File(pathname).getCanonicalPath().startsWith(base) == false)
        {
            throw new IOException("invalid file name " + fileName);
        }
        saveAs(pathname);
    }
    
    @Override
    public long getSize() throws Exception
    {
        if(size == -1)
            size = content.size();
        return size;
    }
    
    public void setSize(long size)
    {
        this.size = size;
    }
    
    @Override
    public ContentHeaders getContentHeaders(final MailFormat mailFormat)
    {
        ContentHeaders headers = new ContentHeaders();
        // An explicit contentType wins; otherwise the extension decides the type, and MailFormat
        // encodes the name for the header.
        headers.setMimeType(contentType == null ? getContentType(IOUtils.getExtName(fileName)) : contentType);
        headers.setEncoding(Encoding.BASE64);
        headers.setName(MailFormat.encodeString(fileName));
        return headers;
    }
    
    public static String getContentType(String ext)
    {
        if(ext == null)
            return "application/octet-stream";
        // Example: ' JPG ' becomes jpg, which maps to image/jpeg; a null or unrecognised extension
        // gets application/octet-stream.
        ext = ext.trim().toLowerCase();
        if(IOUtils.isImage(ext))
        {
            if("jpg".equals(ext))
                ext = "jpeg";
            return "image/" + ext;
        }
        else if("doc".equals(ext) || "docx".equals(ext))
        {
            return "application/msword";
        }
        return "application/octet-stream";
    }
}
