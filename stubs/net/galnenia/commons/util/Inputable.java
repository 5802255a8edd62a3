/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data that can be read again and again.
 */
public interface Inputable
{
    InputStream getInputStream() throws IOException;
    
    long size();
    
    default byte[] getBytes() throws IOException
    {
        try(InputStream in = getInputStream())
        {
            return in.readAllBytes();
        }
    }
    
    default void writeTo(OutputStream out) throws IOException
    {
        try(InputStream in = getInputStream())
        {
            in.transferTo(out);
        }
    }
    
    default void saveAs(String pathname) throws IOException
    {
        try(OutputStream out = new FileOutputStream(pathname))
        {
            writeTo(out);
        }
    }
    
    class ByteInput implements Inputable
    {
        private final byte[] bytes;
        
        public ByteInput(byte[] bytes)
        {
            this.bytes = bytes;
        }
        
        @Override
        public InputStream getInputStream()
        {
            return new ByteArrayInputStream(bytes);
        }
        
        @Override
        public long size()
        {
            return bytes.length;
        }
    }
}
