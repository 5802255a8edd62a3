/*
 * Holds one mail in two forms: its fields and part tree, for building or reading, and the raw MIME
 * text in mailContent, for storing and sending. Storage fills mailId and, when the raw text is
 * missing, the raw text as well.
 */
package net.galnenia.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.KeyValue;

/**
 * A mail: its fields, its tree of parts, and the raw MIME text once it is formatted or received.
 * sc holds the blind copy receivers.
 */
public class MailContent
{
    /**
     * Null until the mail is stored; MailDispenser checks it to avoid storing the same mail twice.
     */
    private String mailId;
    private String messageId;
    private String from;
    private String to;
    private String cc;
    private String sc;
    private String subject;
    private Date sendTime;
    private List<KeyValue<String>> headers;
    private String references;
    private String inReplyTo;
    private String notificationTo;
    private MailPart entity;
    private boolean receipt;
    private Inputable mailContent;
    
    public String getMailId()
    {
        return mailId;
    }
    
    public void setMailId(String mailId)
    {
        this.mailId = mailId;
    }
    
    public String getMessageId()
    {
        return messageId;
    }
    
    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }
    
    public String getFrom()
    {
        return from;
    }
    
    public void setFrom(String from)
    {
        this.from = from;
    }
    
    public String getTo()
    {
        return to;
    }
    
    public void setTo(String to)
    {
        this.to = to;
    }
    
    public String getCc()
    {
        return cc;
    }
    
    public void setCc(String cc)
    {
        this.cc = cc;
    }
    
    public String getSc()
    {
        return sc;
    }
    
    public void setSc(String sc)
    {
        this.sc = sc;
    }
    
    public String getSubject()
    {
        return subject;
    }
    
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    public Date getSendTime()
    {
        return sendTime;
    }
    
    public void setSendTime(Date sendTime)
    {
        this.sendTime = sendTime;
    }
    
    public List<KeyValue<String>> getHeaders()
    {
        return headers;
    }
    
    public void setHeaders(List<KeyValue<String>> headers)
    {
        this.headers = headers;
    }
    
    public String getReferences()
    {
        return references;
    }
    
    public void setReferences(String references)
    {
        this.references = references;
    }
    
    public String getInReplyTo()
    {
        return inReplyTo;
    }
    
    public void setInReplyTo(String inReplyTo)
    {
        this.inReplyTo = inReplyTo;
    }
    
    public String getNotificationTo()
    {
        return notificationTo;
    }
    
    public void setNotificationTo(String notificationTo)
    {
        this.notificationTo = notificationTo;
    }
    
    public MailPart getEntity()
    {
        return entity;
    }
    
    public void setEntity(MailPart entity)
    {
        this.entity = entity;
    }
    
    public boolean isReceipt()
    {
        return receipt;
    }
    
    public void setReceipt(boolean receipt)
    {
        this.receipt = receipt;
    }
    
    public Inputable getMailContent()
    {
        return mailContent;
    }
    
    public void setMailContent(Inputable mailContent)
    {
        this.mailContent = mailContent;
    }
    
    /**
     * The size of the raw MIME text, or of the parts while there is none.
     */
    public long getSize() throws Exception
    {
        // Needs a part tree when there is no raw text.
        return mailContent == null ? entity.getSize() : mailContent.size();
    }
    
    /**
     * The message ids in references, without angle brackets.
     */
    public List<String> getReferenceList()
    {
        // Null, not an empty list, when there is no References value.
        if(references == null)
            return null;
        List<String> list = new ArrayList<String>();
        // Splits on whitespace and commas and strips one bracket at each end. "<a@x>, <b@y>" gives
        // "a@x" and "b@y"; empty tokens, such as one made by leading space, are dropped.
        for(String reference : references.split("[\\s,]+"))
        {
            reference = reference.replaceAll("^<|>$", "");
            if(!reference.isEmpty())
                list.add(reference);
        }
        return list;
    }
}
