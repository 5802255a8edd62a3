/*
 * Sends one MailContent to its recipients. Addresses are parsed and grouped by destination domain.
 * Domains hosted by the given MailServer are delivered into local mailboxes, and the rest go over
 * SMTP. Remote delivery either targets each domain's mail exchanger or relays everything through a
 * configured smtpServer with credentials. Failures from parsing, local delivery and SMTP are
 * collected rather than thrown, and the message is formatted at most once and shared by every
 * remote send.
 */
package net.galnenia.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.CacheData;

public class MailSender
{
    private MailContent content;
    private String sendFrom;
    /**
     * When set, every non-local recipient is grouped under this host and sent through it with
     * userName and password.
     */
    private String smtpServer;
    private String userName;
    private String password;
    /**
     * When set, replaces the To, Cc and Sc lists of the content as the recipient list.
     */
    private String mailTo;
    
    public String getSendFrom()
    {
        return sendFrom;
    }
    
    public void setSendFrom(final String sendFrom)
    {
        this.sendFrom = sendFrom;
    }
    
    public MailContent getContent()
    {
        return content;
    }
    
    public void setContent(final MailContent content)
    {
        this.content = content;
    }
    
    public String getSmtpServer()
    {
        return smtpServer;
    }
    
    public void setSmtpServer(final String smtpServer)
    {
        this.smtpServer = smtpServer;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(final String userName)
    {
        this.userName = userName;
    }
    
    public String getPassword()
    {
        return password;
    }
    
    public void setPassword(final String password)
    {
        this.password = password;
    }
    
    public String getMailTo()
    {
        return mailTo;
    }
    
    public void setMailTo(final String mailTo)
    {
        this.mailTo = mailTo;
    }
    
    public List<MailFail> send(final MailServer mailServer) throws MailException
    {
        // Builds an id from the current time in hexadecimal followed by the sender, so 255 ms
        // gives ff plus sendFrom.
        if(content.getMessageId() == null)
            content.setMessageId(Long.toString(System.currentTimeMillis(), 16) + sendFrom);
        List<MailFail> fails = new ArrayList<MailFail>();
        // Keys are destination domains (or smtpServer); values are the comma-joined addresses for
        // that key.
        final Map<String, String> receiverMap = new HashMap<>();
        if(mailTo == null)
        {
            String sendTo = content.getTo();
            if(sendTo != null)
                putReceiver(sendTo, receiverMap, fails, mailServer);
            sendTo = content.getCc();
            if(sendTo != null)
                putReceiver(sendTo, receiverMap, fails, mailServer);
            sendTo = content.getSc();
            if(sendTo != null)
                putReceiver(sendTo, receiverMap, fails, mailServer);
        }
        else
            putReceiver(mailTo, receiverMap, fails, mailServer);
        
        Inputable formatContent = null;
        try
        {
            for(Map.Entry<String, String> entry : receiverMap.entrySet())
            {
                String server = entry.getKey();
                String to = entry.getValue();
                if(mailServer.containsDomain(server))
                {
                    List<MailFail> result = mailServer.sendLocalMail(content, to);
                    if(result != null)
                        fails.addAll(result);
                }
                else
                {
                    // Formatted lazily, so mail with only local recipients is never formatted, and
                    // the result is reused across remote domains.
                    if(formatContent == null)
                        formatContent = getFormatContent(mailServer.getCacheSize());
                    try
                    {
                    
                        SmtpClient sender = new SmtpClient();
                        // Without a relay, the host comes from the domain's MX servers, picked
                        // round-robin by Mxs.getServer.
                        sender.setServer(smtpServer == null ? Mxs.getServer(server) : smtpServer);
                        sender.setServerName(smtpServer == null ? server : smtpServer);
                        if(smtpServer != null)
                        {
                            sender.setUserName(userName);
                            sender.setPassword(password);
                        }
                        sender.setSendFrom(sendFrom);
                        sender.setSendTo(to);
                        sender.setContent(formatContent);
                        if(mailServer != null)
                            sender.setExchanger(mailServer.getExchanger());
                        List<MailFail> fails2 = sender.send();
                        if(fails2 != null)
                            fails.addAll(fails2);
                    }
                    catch(MailException ex)
                    {
                        // An SMTP error for one domain is recorded against its addresses, and the
                        // loop goes on with the other domains.
                        fails.add(new MailFail(to, ex));
                    }
                }
            }
        }
        finally
        {
            // Cached formatted data is cleared even when a send throws.
            if(formatContent instanceof CacheData)
                ((CacheData)formatContent).clear();
        }
        // Callers get null rather than an empty list when no failure occurred.
        if(fails.size() == 0)
            fails = null;
        return fails;
    }
    
    private void putReceiver(String receiver, Map<String, String> receiverMap, List<MailFail> fails, MailServer mailServer)
    {
        String[] receivers = receiver.split("[,|;]");
        for(String mailAddress : receivers)
        {
            mailAddress = mailAddress.trim();
            int index = mailAddress.indexOf("<");
            if(index >= 0)
            {
                mailAddress = mailAddress.substring(index + 1);
                index = mailAddress.indexOf(">");
                if(index >= 0)
                    mailAddress = mailAddress.substring(0, index);
            }
            index = mailAddress.indexOf("@");
            // Requires at least one character before '@'; anything else, including an empty entry
            // between two separators, is reported as a bad format.
            if(index > 0)
            {
                String server = mailAddress.substring(index + 1);
                // Local domains keep their own key even when a relay is set, so send delivers them
                // through the MailServer.
                if(smtpServer != null && mailServer.containsDomain(server) == false)
                    server = smtpServer;
                String addresses = receiverMap.get(server);
                if(addresses == null)
                    addresses = mailAddress;
                else
                    addresses = addresses + "," + mailAddress;
                receiverMap.put(server, addresses);
            }
            else
                fails.add(new MailFail(mailAddress, "bad mail format"));
        }
    }
    
    /**
     * Returns the raw content already attached to the mail when there is one; otherwise formats
     * the MailContent with the given cache size.
     */
    public Inputable getFormatContent(int cacheSize) throws MailException
    {
        if(content.getMailContent() != null)
            return content.getMailContent();
        MailFormat format = new MailFormat();
        format.setMailContent(content);
        return format.format(cacheSize);
    }
}
