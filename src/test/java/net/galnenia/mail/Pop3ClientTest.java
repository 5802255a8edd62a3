/*
 * Tests MailServer.receiveMail, which logs in to a POP3 server and copies its mails into a local
 * user's account. Here the POP3 server is this same server's listener on loopback. Setup delivers
 * two mails to bob and starts the listener. Each test then fetches bob's mailbox into alice's
 * account and counts the rows stored for it.
 */
package net.galnenia.mail;

import static net.galnenia.mail.MailTestSupport.freePort;
import static net.galnenia.mail.MailTestSupport.items;
import static net.galnenia.mail.MailTestSupport.newMail;
import static net.galnenia.mail.MailTestSupport.newServer;
import static net.galnenia.mail.MailTestSupport.queryLong;
import static net.galnenia.mail.MailTestSupport.reset;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * alice fetches bob's mailbox from this project's POP3 server on loopback.
 */
class Pop3ClientTest
{
    private MailServer server;
    private int port;
    private String alice;
    private long largeSize;
    
    @BeforeEach
    void deliverTwoMailsToBob() throws Exception
    {
        reset("alice", "bob");
        server = newServer("example.test");
        for(String text : new String[] {"short", "long ".repeat(200)})
        {
            MailSender sender = new MailSender();
            sender.setContent(newMail("carol@example.test", "bob@example.test", text));
            sender.send(server);
            // Overwritten on each pass, so after the loop it holds the size of the second mail;
            // its 1000-character body makes it the larger of the two.
            largeSize = sender.getContent().getSize();
        }
        port = freePort();
        server.startPop3Server(port);
        alice = server.getDao().getUserId("alice");
    }
    
    private long fetched() throws Exception
    {
        // Counts alice's rows that came from bob's POP3 account, matched by the UIDL prefix that
        // the server gives bob's mails.
        return queryLong("SELECT COUNT(*) FROM mail_item WHERE user_id = ? AND pop3 = ? AND uidl LIKE 'bob.example.test.%'", alice, "bob@example.test");
    }
    
    @Test
    void receiveMailStoresEachRemoteMailOnce() throws Exception
    {
        server.receiveMail(alice, "127.0.0.1", port, "bob", "bob", "bob@example.test", false);
        assertEquals(2, fetched());
        assertEquals(2, items("alice", MailItemType.received));
        
        // A second fetch of the same UIDLs stores nothing new, and with the last argument false
        // bob's mailbox still holds both mails.
        server.receiveMail(alice, "127.0.0.1", port, "bob", "bob", "bob@example.test", false);
        assertEquals(2, fetched());
        assertEquals(2, items("bob", MailItemType.received));
    }
    
    @Test
    void receiveMailSkipsLargeMailsDeletesAndNeedsThePassword() throws Exception
    {
        // One byte under the large mail's size, so only the short mail is fetched; with the last
        // argument true, bob is left with 1 of his 2 mails.
        server.setSizeLimit(largeSize - 1);
        server.receiveMail(alice, "127.0.0.1", port, "bob", "bob", "bob@example.test", true);
        assertEquals(1, fetched());
        assertEquals(1, items("bob", MailItemType.received));
        
        assertThrows(MailException.class, () -> server.receiveMail(alice, "127.0.0.1", port, "bob", "wrong", "bob@example.test", true));
    }
}
