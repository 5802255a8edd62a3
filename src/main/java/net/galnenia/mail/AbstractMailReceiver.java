/*
 * Parses raw mail text into a MailFormat, using the cache size fixed at construction, and hands it
 * with its uidl to the subclass's overload of receive, whose result it returns.
 */
package net.galnenia.mail;

import net.galnenia.commons.util.Inputable;

/**
 * A MailReceiver that parses each mail before it takes it.
 */
public abstract class AbstractMailReceiver implements MailReceiver
{
    private final int cacheSize;
    
    public AbstractMailReceiver(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }
    
    @Override
    public boolean receive(final Inputable mailContent, final String uidl) throws MailException
    {
        return receive(MailFormat.parse(mailContent, null, cacheSize), uidl);
    }
    
    public abstract boolean receive(MailFormat mailFormat, String uidl) throws MailException;
}
