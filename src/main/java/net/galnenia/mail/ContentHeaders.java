/*
 * Keeps the content headers of one MIME part, both ways. The Headers constructor reads them from a
 * parsed header list, and toHeaders writes them back in a fixed order. Parameters are split on
 * semicolons, and their names are lowercased, so matching them ignores case. Only charset,
 * boundary and name are kept from Content-Type, and only filename from Content-Disposition.
 */
package net.galnenia.mail;

import net.galnenia.commons.util.KeyValue;

/**
 * The Content-Type, Content-Transfer-Encoding, Content-Disposition and Content-ID of a part.
 * Boundary, name and filename are written quoted and read unquoted.
 */
public class ContentHeaders
{
    private String mimeType;
    private String charset;
    private String boundary;
    private String name;
    private Encoding encoding;
    private String disposition;
    private String fileName;
    private String contentId;
    
    public ContentHeaders()
    {
    }
    
    /**
     * Unrecognised headers are ignored; a header that comes again overwrites the earlier value of
     * the same field.
     */
    public ContentHeaders(Headers headers)
    {
        if(headers.getHeaders() != null)
            for(KeyValue<String> header : headers.getHeaders())
            {
                String key = header.getKey();
                if(key.equalsIgnoreCase("Content-Type"))
                    parse(header.getValue());
                else if(key.equalsIgnoreCase("Content-Transfer-Encoding"))
                    setEncoding(header.getValue());
                else if(key.equalsIgnoreCase("Content-Disposition"))
                    parseDisposition(header.getValue());
                else if(key.equalsIgnoreCase("Content-ID"))
                    contentId = header.getValue().replaceAll("^<|>$", "");
            }
    }
    
    /**
     * Splits at the first "=", so a value may itself contain "=": ' boundary="x=1"' gives key
     * "boundary" and value "x=1". A token without "=" gives a null value.
     */
    private static KeyValue<String> parameter(String token)
    {
        int index = token.indexOf('=');
        if(index < 0)
            return new KeyValue<String>(token.trim().toLowerCase(), null);
        // Removes one quote at each end; a single or double quote counts, and the two ends need
        // not match.
        String value = token.substring(index + 1).trim().replaceAll("^[\"']|[\"']$", "");
        return new KeyValue<String>(token.substring(0, index).trim().toLowerCase(), value);
    }
    
    public void parse(String contentType)
    {
        if(contentType == null)
            return;
        // The first token is the MIME type; an empty string yields an empty MIME type and no
        // parameters.
        String[] tokens = contentType.split(";");
        mimeType = tokens[0].trim();
        for(int i = 1; i < tokens.length; i++)
        {
            KeyValue<String> parameter = parameter(tokens[i]);
            if(parameter.getKey().equals("charset"))
                charset = parameter.getValue();
            else if(parameter.getKey().equals("boundary"))
                boundary = parameter.getValue();
            else if(parameter.getKey().equals("name"))
                name = parameter.getValue();
        }
    }
    
    /**
     * Only the disposition word and the filename parameter are kept; other parameters such as size
     * are dropped.
     */
    public void parseDisposition(String value)
    {
        String[] tokens = value.split(";");
        disposition = tokens[0].trim();
        for(int i = 1; i < tokens.length; i++)
        {
            KeyValue<String> parameter = parameter(tokens[i]);
            if(parameter.getKey().equals("filename"))
                fileName = parameter.getValue();
        }
    }
    
    public Encoding getEncoding()
    {
        return encoding;
    }
    
    public void setEncoding(Encoding encoding)
    {
        this.encoding = encoding;
    }
    
    public void setEncoding(String encoding)
    {
        this.encoding = Encoding.getEncoding(encoding);
    }
    
    public String getMimeType()
    {
        return mimeType;
    }
    
    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    
    /**
     * The mime type with its parameters, as Content-Type writes it.
     */
    public String getContentType()
    {
        // A null MIME type starts the value empty, so only the parameters are written. Example:
        // "text/plain" with charset "utf-8" gives "text/plain; charset=utf-8".
        StringBuilder buffer = new StringBuilder(mimeType == null ? "" : mimeType);
        // Charset is written unquoted, while boundary and name are quoted, matching how parameter
        // strips quotes on reading.
        if(charset != null)
            buffer.append("; charset=").append(charset);
        if(boundary != null)
            buffer.append("; boundary=\"").append(boundary).append('"');
        if(name != null)
            buffer.append("; name=\"").append(name).append('"');
        return buffer.toString();
    }
    
    public String getCharset()
    {
        return charset;
    }
    
    public String getBoundary()
    {
        return boundary;
    }
    
    public void setBoundary(String boundary)
    {
        this.boundary = boundary;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * The filename of the disposition, else the name of the content type, with encoded words
     * decoded.
     */
    public String getFileName()
    {
        // A filename from the disposition wins over the name from the content type.
        String value = fileName == null ? name : fileName;
        // Values without "=?" hold no encoded word and are returned as they are. When decoding
        // fails, the raw value is returned instead of an error.
        if(value != null && value.contains("=?"))
            try
            {
                return MailFormat.decodeString(value);
            }
            catch(MailException ignore)
            {
            }
        return value;
    }
    
    public String getContentId()
    {
        return contentId;
    }
    
    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }
    
    public boolean isMultipart()
    {
        // Compares in lower case, so "Multipart/Mixed" counts too.
        return mimeType != null && mimeType.toLowerCase().startsWith("multipart/");
    }
    
    public boolean isAttachment()
    {
        return "attachment".equalsIgnoreCase(disposition);
    }
    
    public Headers toHeaders()
    {
        return toHeaders(new Headers());
    }
    
    public Headers toHeaders(Headers headers)
    {
        // Content-Type is always added, even when it is empty; the other three are added only when
        // set.
        headers.addHeader("Content-Type", getContentType());
        if(encoding != null)
            headers.addHeader("Content-Transfer-Encoding", encoding.toString());
        if(disposition != null)
            headers.addHeader("Content-Disposition", fileName == null ? disposition : disposition + "; filename=\"" + fileName + "\"");
        if(contentId != null)
            headers.addHeader("Content-ID", "<" + contentId + ">");
        return headers;
    }
}
