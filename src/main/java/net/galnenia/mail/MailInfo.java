/*
 * Plain holder for a mail item's id, the stored mail's id and its size, with a helper that builds
 * a per-user unique id.
 */
package net.galnenia.mail;

public class MailInfo
{
    private String itemId;
    private String mailId;
    private long size;
    
    public MailInfo(String itemId, String mailId, long size)
    {
        this.itemId = itemId;
        this.mailId = mailId;
        this.size = size;
    }
    
    public MailInfo()
    {
    }
    
    public String getItemId()
    {
        return itemId;
    }
    
    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }
    
    public void setMailId(String mailId)
    {
        this.mailId = mailId;
    }
    
    public String getMailId()
    {
        return mailId;
    }
    
    public long getSize()
    {
        return size;
    }
    
    public void setSize(long size)
    {
        this.size = size;
    }
    
    /**
     * Joins user, domain and item id with dots, so bob, x.org and 42 give bob.x.org.42.
     */
    public String getUidl(String domain, String user)
    {
        return user + "." + domain + "." + itemId;
    }
}
