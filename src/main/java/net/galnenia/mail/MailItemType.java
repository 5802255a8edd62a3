/*
 * Kinds of mailbox item; MailServer stores incoming mail as received or receipt.
 */
package net.galnenia.mail;

public enum MailItemType
{
    draft, sended, received, receipt
}
