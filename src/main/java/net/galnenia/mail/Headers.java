/*
 * Holds a message's header lines in order as name and value pairs, allowing repeated names. The
 * list stays null until the first header is added, so readers of getHeaders must allow for null.
 */
package net.galnenia.mail;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.KeyValue;

public class Headers
{
    private List<KeyValue<String>> headers;
    
    public List<KeyValue<String>> getHeaders()
    {
        return headers;
    }
    
    public void setHeaders(List<KeyValue<String>> headers)
    {
        this.headers = headers;
    }
    
    public void addHeader(String name, String value)
    {
        if(headers == null)
            headers = new ArrayList<KeyValue<String>>();
        headers.add(new KeyValue<String>(name, value));
    }
    
    /**
     * Adds a "Name: value" line; a line with no name is dropped.
     */
    public void addHeader(String line)
    {
        int index = line.indexOf(':');
        // The name must not be empty, so a line with no colon, or one that starts with ":", is
        // dropped. Only the first colon splits, so "Date: 10:00" gives "Date" and "10:00".
        if(index > 0)
            addHeader(line.substring(0, index).trim(), line.substring(index + 1).trim());
    }
}
