/*
 * Drives the SMTP listener over loopback with raw command lines through MailTestSupport.Session.
 * The tests cover mail from an outside sender to local users, including unknown and over-capacity
 * recipients. They also cover mail sent after AUTH LOGIN to a local and a remote recipient, and
 * the refusal of a sender whose domain's mail server is not the connecting address.
 */
package net.galnenia.mail;

import static net.galnenia.mail.MailTestSupport.freePort;
import static net.galnenia.mail.MailTestSupport.items;
import static net.galnenia.mail.MailTestSupport.newServer;
import static net.galnenia.mail.MailTestSupport.reset;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnenia.mail.MailTestSupport.Session;

class SmtpServerTest
{
    private static String base64(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Sends one fixed message with the given From and To headers; the body and its closing lone
     * "." go out in one send, so the returned line is the reply to the end of DATA.
     */
    private static String data(Session session, String from, String to) throws Exception
    {
        assertEquals("354 OK", session.send("DATA"));
        // "..leading dot" is the dot-stuffed form of the line ".leading dot";
        // loggedInUserSendsToLocalAndRemoteReceivers checks that the delivered copy holds the
        // unstuffed line.
        return session.send("From: " + from + "\r\nTo: " + to + "\r\nSubject: Hi\r\n\r\nHello\r\n..leading dot\r\n.");
    }
    
    private static int start(MailServer server) throws Exception
    {
        int port = freePort();
        server.startSmtpServer(port);
        return port;
    }
    
    @Test
    void incomingMailIsStoredForTheLocalUser() throws Exception
    {
        reset("bob");
        int port = start(newServer("example.test"));
        try(Session session = new Session(port))
        {
            assertTrue(session.send("MAIL FROM:<someone@other.test>").startsWith("503"));
            // The lines that follow show an outside sender delivering to a local user without
            // logging in.
            assertEquals("250 AUTH=LOGIN", session.send("EHLO other.test"));
            assertEquals("250 OK", session.send("MAIL FROM:<someone@other.test>"));
            assertEquals("550 account is not exists", session.send("RCPT TO:<nobody@example.test>"));
            assertEquals("250 OK", session.send("RCPT TO:<bob@example.test>"));
            // The From header may carry a display name, since its address still matches MAIL FROM.
            // A new MAIL FROM after the DATA reply starts a second transaction in the same
            // session.
            assertEquals("250 OK", data(session, "Someone <someone@other.test>", "bob@example.test"));
            assertEquals("250 OK", session.send("MAIL FROM:<someone@other.test>"));
            assertEquals("250 OK", session.send("RCPT TO:<bob@example.test>"));
            assertEquals("250 OK", data(session, "someone@other.test", "bob@example.test"));
        }
        assertEquals(2, items("bob", MailItemType.received));
        try(Session session = new Session(port))
        {
            session.send("EHLO other.test");
            session.send("MAIL FROM:<someone@other.test>");
            session.send("RCPT TO:<bob@example.test>");
            // A From address that differs from MAIL FROM gets 550 at the end of DATA, and the next
            // count shows that nothing was stored.
            assertEquals("550 sned mail error:bad mail format,mail from is not identical.Mail From is someone@other.test and From is eve@other.test",
                data(session, "eve@other.test", "bob@example.test"));
        }
        assertEquals(2, items("bob", MailItemType.received));
        MailTestSupport.addUser("tiny", 10);
        MailTestSupport.addUser("tiny2", 10);
        try(Session session = new Session(port))
        {
            session.send("EHLO other.test");
            session.send("MAIL FROM:<someone@other.test>");
            session.send("RCPT TO:<bob@example.test>");
            session.send("RCPT TO:<tiny@example.test>");
            session.send("RCPT TO:<tiny2@example.test>");
            // Each failing recipient gets its own sentence in one 550 reply, in RCPT order, yet
            // bob still receives the mail, as the count of 3 below shows.
            assertEquals("550 send mail to tiny@example.test fail:exceeds mail box capacity. send mail to tiny2@example.test fail:exceeds mail box capacity.",
                data(session, "someone@other.test", "bob@example.test"));
            assertEquals("221 closed", session.send("QUIT"));
        }
        assertEquals(3, items("bob", MailItemType.received));
    }
    
    @Test
    void loggedInUserSendsToLocalAndRemoteReceivers() throws Exception
    {
        reset("alice", "bob", "carol");
        // Called before the local server starts; carol's copy is later read from this remote
        // server's dao.
        MailTestSupport.remoteServer();
        int port = start(newServer("example.test"));
        try(Session session = new Session(port))
        {
            session.send("EHLO client");
            assertEquals("334 VXNlcm5hbWU6", session.send("AUTH LOGIN"));
            assertEquals("334 UGFzc3dvcmQ6", session.send(base64("alice")));
            // After the two 334 prompts, the username and then the password are sent
            // Base64-encoded; both are "alice" here.
            assertEquals("235 OK", session.send(base64("alice")));
            assertEquals("250 OK", session.send("MAIL FROM:<alice@example.test>"));
            assertEquals("250 OK", session.send("RCPT TO:<bob@example.test>"));
            assertEquals("250 OK", session.send("RCPT TO:<carol@remote.test>"));
            assertEquals("250 OK", data(session, "alice@example.test", "bob@example.test, carol@remote.test"));
        }
        assertEquals(1, items("bob", MailItemType.received));
        assertEquals(1, items("carol", MailItemType.received));
        assertEquals(1, items("alice", MailItemType.sended));
        MailDao dao = MailTestSupport.remoteServer().getDao();
        String mail = new String(dao.getMailContent(dao.getMailInfos(dao.getUserId("carol")).get(0).getMailId()).getBytes(), StandardCharsets.UTF_8);
        // The remote copy holds the line without its stuffing dot, with "\n" line ends.
        assertTrue(mail.contains("\n.leading dot\n"));
        
        try(Session session = new Session(port))
        {
            session.send("EHLO client");
            // Unlike the outside sender of the first test, a sender at the local domain must log
            // in; the server then closes the connection, so read returns null.
            assertEquals("550:please login first", session.send("MAIL FROM:<alice@example.test>"));
            assertNull(session.read());
        }
        try(Session session = new Session(port))
        {
            session.send("EHLO client");
            session.send("AUTH LOGIN");
            session.send(base64("alice"));
            assertEquals("535 password error", session.send(base64("wrong")));
        }
    }
    
    @Test
    void senderWhoseMxIsNotThePeerIsRefused() throws Exception
    {
        reset("bob");
        MailServer server = newServer("example.test");
        server.setVerifySender(true);
        Mxs.setServers("other.test", List.of("::1"));
        Mxs.setServers("near.test", List.of("127.0.0.1"));
        int port = start(server);
        try(Session session = new Session(port))
        {
            session.send("EHLO other.test");
            assertTrue(session.send("MAIL FROM:<someone@other.test>").startsWith("553:you ip 127.0.0.1 are not the smtp server"));
        }
        try(Session session = new Session(port))
        {
            session.send("EHLO near.test");
            assertEquals("250 OK", session.send("MAIL FROM:<someone@near.test>"));
        }
    }
}
