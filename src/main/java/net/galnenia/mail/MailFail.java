/*
 * Pairs one receiver that did not get a mail with the reason why.
 */
package net.galnenia.mail;

public class MailFail
{
    private final String receiver;
    private final String error;
    
    public MailFail(String receiver, String error)
    {
        this.receiver = receiver;
        this.error = error;
    }
    
    public MailFail(String receiver, Throwable ex)
    {
        // Uses toString when the message is null, so the error is at least the exception's class
        // name.
        this(receiver, ex.getMessage() == null ? ex.toString() : ex.getMessage());
    }
    
    public String getReceiver()
    {
        return receiver;
    }
    
    public String getError()
    {
        return error;
    }
}
