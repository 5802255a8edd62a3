/*
 * Gives access to the MailDao that stores mails and users.
 */
package net.galnenia.mail;

public interface MailDaoFactory
{
    MailDao getDao() throws Exception;
}
