/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.log;

import java.time.LocalDateTime;

/**
 * Writes to the console.
 */
public class Log
{
    private void write(String level, String message)
    {
        System.out.println(LocalDateTime.now() + " " + level + " " + message);
    }
    
    public void debug(String message)
    {
        write("DEBUG", message);
    }
    
    public void info(String message)
    {
        write("INFO", message);
    }
    
    public void error(String message, Throwable th)
    {
        write("ERROR", message);
        th.printStackTrace(System.out);
    }
    
    public void error(Throwable th)
    {
        error(String.valueOf(th), th);
    }
}
