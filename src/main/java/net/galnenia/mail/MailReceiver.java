package net.galnenia.mail;

import net.galnenia.commons.util.Inputable;

/**
 * Callbacks that filter fetched mail by size and unique id, then take accepted content.
 */
public interface MailReceiver
{
    boolean accept(long size) throws MailException;
    
    boolean accept(String uidl) throws MailException;
    
    boolean receive(final Inputable mailContent, final String uidl) throws MailException;
}
