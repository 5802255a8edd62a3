/*
 * Common contract for mail body parts: their MIME headers and their size.
 */
package net.galnenia.mail;

public interface MailPart
{
    ContentHeaders getContentHeaders(final MailFormat mailFormat);
    
    long getSize() throws Exception;
}
