/*
 * Delivers one mail that the SMTP server took in. The data is parsed once into a MailContent,
 * which then goes to the local recipients, is filed in the sender's mailbox when the sender is a
 * local user, and is sent on to the remote recipients, in that order. Failures from local and
 * remote delivery are gathered into one list. The setters must be called before dispense; null
 * recipient lists and a null fromUser skip their steps.
 */
package net.galnenia.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.io.CacheData;

/**
 * Hands a mail that the SMTP server received to its local and remote receivers, and keeps a copy
 * for a local sender.
 */
public class MailDispenser
{
    private String mailFrom;
    private List<String> localRcpts;
    private List<String> remoteRcpts;
    private CacheData data;
    private String ip;
    /**
     * The local user name of the sender; when set, a sent copy is filed in that user's mailbox.
     */
    private String fromUser;
    
    public void setMailFrom(String mailFrom)
    {
        this.mailFrom = mailFrom;
    }
    
    public void setLocalRcpts(List<String> localRcpts)
    {
        this.localRcpts = localRcpts;
    }
    
    public void setRemoteRcpts(List<String> remoteRcpts)
    {
        this.remoteRcpts = remoteRcpts;
    }
    
    public void setData(CacheData data)
    {
        this.data = data;
    }
    
    public String getIp()
    {
        return ip;
    }
    
    public void setIp(String ip)
    {
        this.ip = ip;
    }
    
    public void setFromUser(String fromUser)
    {
        this.fromUser = fromUser;
    }
    
    /**
     * Returns the receivers that did not get the mail, or null. The mail is stored before it is
     * sent on, since MailSender clears the data after it.
     */
    public List<MailFail> dispense(MailServer server) throws Exception
    {
        try
        {
            MailContent content = MailFormat.parse(data, mailFrom, server.getCacheSize()).getMailContent();
            List<MailFail> fails = new ArrayList<MailFail>();
            if(localRcpts != null)
            {
                List<MailFail> result = server.sendLocalMail(content, localRcpts);
                if(result != null)
                    fails.addAll(result);
            }
            if(fromUser != null)
            {
                // The mail is stored only when no earlier step set its mailId, so local delivery
                // and the sent copy share one stored mail.
                if(content.getMailId() == null)
                    server.saveMail(content);
                MailDao dao = server.getDao();
                MailItem item = new MailItem();
                item.setMailId(content.getMailId());
                item.setTime(new Date());
                item.setType(MailItemType.sended);
                // Throws MailException when the name matches no user, which aborts the remote send
                // after it.
                item.setUserId(dao.getUserId(fromUser));
                dao.saveItem(item, content);
            }
            if(remoteRcpts != null)
            {
                MailSender sender = new MailSender();
                sender.setContent(content);
                sender.setSendFrom(mailFrom);
                // All remote recipients are handed to one MailSender as a single comma-separated
                // list.
                sender.setMailTo(String.join(",", remoteRcpts));
                List<MailFail> result = sender.send(server);
                if(result != null)
                    fails.addAll(result);
            }
            // Null, not an empty list, tells the caller every recipient got the mail.
            return fails.isEmpty() ? null : fails;
        }
        finally
        {
            // The data is cleared on every exit, including when an exception is thrown.
            data.clear();
        }
    }
}
