/*
 * Links a stored mail to one user's mailbox. Many items can share one mail, as when a sender and a
 * local receiver hold the same message.
 */
package net.galnenia.mail;

import java.util.Date;

/**
 * One mail in one user's mailbox; pop3 and uidl tell where a fetched mail came from.
 */
public class MailItem
{
    private String mailId;
    private Date time;
    /**
     * Stored by its enum name; getMailInfos lists only the received and receipt types.
     */
    private MailItemType type;
    private String userId;
    /**
     * Together with uidl and the user, this lets isReceived skip a mail that was already fetched.
     */
    private String pop3;
    private String uidl;
    
    public String getMailId()
    {
        return mailId;
    }
    
    public void setMailId(String mailId)
    {
        this.mailId = mailId;
    }
    
    public Date getTime()
    {
        return time;
    }
    
    public void setTime(Date time)
    {
        this.time = time;
    }
    
    public MailItemType getType()
    {
        return type;
    }
    
    public void setType(MailItemType type)
    {
        this.type = type;
    }
    
    public String getUserId()
    {
        return userId;
    }
    
    public void setUserId(String userId)
    {
        this.userId = userId;
    }
    
    public String getPop3()
    {
        return pop3;
    }
    
    public void setPop3(String pop3)
    {
        this.pop3 = pop3;
    }
    
    public String getUidl()
    {
        return uidl;
    }
    
    public void setUidl(String uidl)
    {
        this.uidl = uidl;
    }
}
