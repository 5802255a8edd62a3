/*
 * Tests outbound delivery from a server for one domain to the shared server for another, reached
 * through loopback. Before each test the users are reset and the shared remote server is fetched
 * or started. MailSender then delivers either directly through the remote domain's MX or by
 * relaying through an SMTP server after login. The tests check both the stored result on the
 * remote side and the MailFail entries for refused receivers.
 */
package net.galnenia.mail;

import static net.galnenia.mail.MailTestSupport.items;
import static net.galnenia.mail.MailTestSupport.newMail;
import static net.galnenia.mail.MailTestSupport.newServer;
import static net.galnenia.mail.MailTestSupport.reset;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Mail from the server of example.test to the one of remote.test on port 25.
 */
class OutboundTest
{
    /**
     * Always the same instance, since the helper starts it only once.
     */
    private MailServer remoteServer;
    
    @BeforeEach
    void startRemoteServer() throws Exception
    {
        // Both servers use one database, so the reset users exist on each side.
        reset("alice", "bob", "carol");
        remoteServer = MailTestSupport.remoteServer();
    }
    
    private static MailSender sender(String from, String to)
    {
        MailSender sender = new MailSender();
        sender.setSendFrom(from);
        sender.setContent(newMail(from, to, "Hi Carol"));
        return sender;
    }
    
    @Test
    void sendDeliversToTheRemoteServer() throws Exception
    {
        // With no SMTP server set, the mail goes directly to the remote domain's MX, which is
        // loopback.
        assertNull(sender("alice@example.test", "carol@remote.test").send(newServer("example.test")));
        
        MailDao dao = remoteServer.getDao();
        MailInfo info = dao.getMailInfos(dao.getUserId("carol")).get(0);
        // Parsing with the expected sender also checks that the From header matches it.
        MailFormat mail = MailFormat.parse(dao.getMailContent(info.getMailId()), "alice@example.test", 1024);
        assertEquals("Hello", mail.getSubject());
        assertEquals("Hi Carol", ((MailText)mail.getEntity()).getContent());
    }
    
    @Test
    void sendRelaysThroughTheSmtpServerAfterLogin() throws Exception
    {
        MailSender sender = sender("alice@example.test", "carol@remote.test");
        sender.setSmtpServer("127.0.0.1");
        sender.setUserName("alice");
        sender.setPassword("wrong");
        List<MailFail> fails = sender.send(newServer("example.test"));
        // A failed login fails the whole send, reported as one entry naming the relay host and the
        // 535 reply.
        assertEquals("127.0.0.1 refused: 535 password error", fails.get(0).getError());
        
        sender.setPassword("alice");
        // reset made each password equal to the user name.
        assertNull(sender.send(newServer("example.test")));
        assertEquals(1, items("carol", MailItemType.received));
    }
    
    @Test
    void refusedReceiversFailAlone() throws Exception
    {
        // One receiver is local and two are remote; only the unknown remote account is refused.
        List<MailFail> fails = sender("alice@example.test", "bob@example.test, carol@remote.test, nobody@remote.test").send(newServer("example.test"));
        assertEquals(1, fails.size());
        assertEquals("nobody@remote.test", fails.get(0).getReceiver());
        assertEquals("550 account is not exists", fails.get(0).getError());
        // The accepted remote receiver still gets the mail, since DATA is sent when any receiver
        // is accepted.
        assertEquals(1, items("carol", MailItemType.received));
        
        // remote.test refuses a sender of its own domain who has not logged in
        fails = sender("mallory@remote.test", "bob@example.test, carol@remote.test").send(newServer("example.test"));
        assertEquals(1, fails.size());
        assertEquals("carol@remote.test", fails.get(0).getReceiver());
        assertTrue(fails.get(0).getError().startsWith("remote.test refused: 550:please login first"));
        // The local receiver now has its second item, while the refused remote one still has only
        // the first.
        assertEquals(2, items("bob", MailItemType.received));
        assertEquals(1, items("carol", MailItemType.received));
    }
}
