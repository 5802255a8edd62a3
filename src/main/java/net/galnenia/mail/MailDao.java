package net.galnenia.mail;

import java.util.List;

import net.galnenia.commons.util.Inputable;

/**
 * The storage of mails, mailbox items and users. The settings name the implementation.
 */
public interface MailDao
{
    /**
     * Stores the raw MIME text of the content, formatting it first when it has none, and sets its
     * mailId.
     */
    void saveMail(MailContent content) throws Exception;
    
    /**
     * The item's mailId must name a mail already stored with saveMail.
     */
    void saveItem(MailItem item, MailContent content) throws Exception;
    
    String getUserId(String userName) throws Exception;
    
    boolean isUserExists(String userName) throws Exception;
    
    boolean checkPassword(String userName, String password) throws Exception;
    
    /**
     * True when the user's mailbox has room for size more bytes.
     */
    boolean accpet(String userId, long size) throws Exception;
    
    /**
     * True when this user already has the mail with this uidl from this POP3 mailbox.
     */
    boolean isReceived(String uidl, String mailAddress, String userId) throws Exception;
    
    /**
     * The user's received mails and receipts, oldest first.
     */
    List<MailInfo> getMailInfos(String userId) throws Exception;
    
    Inputable getMailContent(String mailId) throws Exception;
    
    void deleteItem(String itemId) throws Exception;
}
