/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;

/**
 * Keeps what is written in memory up to cacheSize bytes, then in a temporary file that clear
 * deletes.
 */
public class CacheData extends OutputStream implements Inputable
{
    private final int cacheSize;
    private ByteArrayOutputStream memory = new ByteArrayOutputStream();
    private File file;
    private OutputStream fileOut;
    private long size;
    
    public CacheData(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }
    
    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte)b}, 0, 1);
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if(file == null && memory.size() + len > cacheSize)
        {
            file = File.createTempFile("cache", ".data");
            file.deleteOnExit();
            fileOut = new BufferedOutputStream(new FileOutputStream(file));
            memory.writeTo(fileOut);
            memory.reset();
        }
        if(file == null)
            memory.write(b, off, len);
        else
            fileOut.write(b, off, len);
        size += len;
    }
    
    @Override
    public void flush() throws IOException
    {
        if(fileOut != null)
            fileOut.flush();
    }
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        if(file == null)
            return new ByteArrayInputStream(memory.toByteArray());
        fileOut.flush();
        return new FileInputStream(file);
    }
    
    @Override
    public long size()
    {
        return size;
    }
    
    public void clear()
    {
        IOUtils.close(fileOut);
        if(file != null)
            file.delete();
        file = null;
        fileOut = null;
        memory.reset();
        size = 0;
    }
}
