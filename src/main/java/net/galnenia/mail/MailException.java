/*
 * An IOException whose message is built with java.text.MessageFormat.
 */
package net.galnenia.mail;

import java.io.IOException;
import java.text.MessageFormat;

public class MailException extends IOException
{
    private static final long serialVersionUID = 1L;
    
    public MailException(String pattern, Object... args)
    {
        // The pattern uses MessageFormat syntax, so {0} takes the first argument and a single
        // quote must be doubled to appear.
        super(MessageFormat.format(pattern, args));
    }
    
    /**
     * The cause comes before the arguments, since varargs must be last.
     */
    public MailException(String pattern, Throwable cause, Object... args)
    {
        super(MessageFormat.format(pattern, args), cause);
    }
}
