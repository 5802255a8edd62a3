/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings: the file that the system property mail.config names, else mail.properties on the
 * class path.
 */
public final class SystemConfig
{
    private static SystemConfig instance;
    private final Properties properties = new Properties();
    
    private SystemConfig() throws IOException
    {
        String file = System.getProperty("mail.config");
        try(InputStream in = file == null ? SystemConfig.class.getResourceAsStream("/mail.properties") : new FileInputStream(file))
        {
            if(in == null)
                throw new IOException("mail.properties is not on the class path");
            properties.load(in);
        }
    }
    
    public static synchronized SystemConfig getInstance()
    {
        if(instance == null)
            try
            {
                instance = new SystemConfig();
            }
            catch(IOException ex)
            {
                throw new UncheckedIOException("read settings fail", ex);
            }
        return instance;
    }
    
    public String get(String key)
    {
        return properties.getProperty(key);
    }
    
    /**
     * A new instance of the class that the settings name for the type.
     */
    public <T> T get(Class<T> type) throws ReflectiveOperationException
    {
        String className = get(type.getName());
        if(className == null)
            throw new ClassNotFoundException("no class is set for " + type.getName());
        return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
    }
}
