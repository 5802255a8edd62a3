/*
 * Talks to the POP3 listener through MailTestSupport.Session, whose send writes a command and
 * returns the reply line and whose read returns the next line. Setup delivers two mails to bob in
 * order, so mails.get(0) and mails.get(1) are messages 1 and 2 in the server's numbering; the
 * second body begins with a dot. The tests cover commands refused before login, listing and
 * retrieval, and deletion marks that take effect only on QUIT.
 */
package net.galnenia.mail;

import static net.galnenia.mail.MailTestSupport.freePort;
import static net.galnenia.mail.MailTestSupport.newMail;
import static net.galnenia.mail.MailTestSupport.newServer;
import static net.galnenia.mail.MailTestSupport.reset;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.galnenia.mail.MailTestSupport.Session;

class Pop3ServerTest
{
    private MailServer server;
    private int port;
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty before each
     * setup fills it.
     */
    private List<MailContent> mails = new ArrayList<MailContent>();
    
    @BeforeEach
    void deliverTwoMails() throws Exception
    {
        reset("bob");
        server = newServer("example.test");
        for(String text : List.of("first", ".second"))
        {
            MailSender sender = new MailSender();
            sender.setContent(newMail("alice@example.test", "bob@example.test", text));
            sender.send(server);
            mails.add(sender.getContent());
        }
        port = freePort();
        server.startPop3Server(port);
    }
    
    private static List<String> readList(Session session) throws Exception
    {
        List<String> lines = new ArrayList<String>();
        // Reads a multi-line reply up to its lone "." terminator, which is left out of the result.
        for(String line; !(line = session.read()).equals(".");)
            lines.add(line);
        return lines;
    }
    
    private static Session login(int port) throws Exception
    {
        Session session = new Session(port);
        session.send("USER bob");
        // The reply to PASS counts the mailbox, so this helper only fits while both mails are
        // undeleted; the last session of markedMailsAreDeletedOnQuit logs in by hand for that
        // reason.
        assertEquals("+OK 2 messages", session.send("PASS bob"));
        return session;
    }
    
    @Test
    void userListsAndReadsTheMailbox() throws Exception
    {
        long size0 = mails.get(0).getSize(), size1 = mails.get(1).getSize();
        String[] ids = {mails.get(0).getMailId(), mails.get(1).getMailId()};
        try(Session session = new Session(port))
        {
            assertTrue(session.send("STAT").startsWith("-ERR"));
            session.send("USER bob");
            // A failed PASS leaves the session unauthenticated, so the following LIST is still
            // refused.
            assertTrue(session.send("PASS wrong").startsWith("-ERR"));
            assertTrue(session.send("LIST").startsWith("-ERR"));
        }
        try(Session session = login(port))
        {
            // STAT gives the count and the summed octets; for example, sizes 300 and 310 would
            // give "+OK 2 610".
            assertEquals("+OK 2 " + (size0 + size1), session.send("STAT"));
            assertEquals("+OK", session.send("LIST"));
            assertEquals(List.of("1 " + size0, "2 " + size1), readList(session));
            assertEquals("+OK", session.send("UIDL"));
            List<String> uidls = readList(session);
            assertEquals(2, uidls.size());
            // UIDLs take the form "n bob.example.test.…", the prefix that Pop3ClientTest matches
            // with LIKE.
            assertTrue(uidls.get(1).startsWith("2 bob.example.test."));
            assertEquals("+OK 2 " + size1, session.send("LIST 2"));
            assertTrue(session.send("RETR 3").startsWith("-ERR"));
            assertEquals("+OK " + size1 + " octets", session.send("RETR 2"));
            String expected = new String(server.getDao().getMailContent(ids[1]).getBytes(), StandardCharsets.UTF_8);
            List<String> lines = readList(session);
            // The RETR lines, joined with "\n" plus a final newline, must equal the stored bytes,
            // so the stored mail uses "\n" line ends and ends with one.
            assertEquals(expected, String.join("\n", lines) + "\n");
            assertEquals("+OK bye", session.send("QUIT"));
        }
    }
    
    @Test
    void markedMailsAreDeletedOnQuit() throws Exception
    {
        try(Session session = login(port))
        {
            assertEquals("+OK", session.send("DELE 1"));
            assertTrue(session.send("RETR 1").startsWith("-ERR"));
            // RSET drops the mark on message 1, so after DELE 2, STAT counts one message.
            assertEquals("+OK", session.send("RSET"));
            assertEquals("+OK", session.send("DELE 2"));
            assertTrue(session.send("STAT").startsWith("+OK 1 "));
        }
        // The first session closed without QUIT and login still expects 2 messages, so its marks
        // were dropped.
        try(Session session = login(port))
        {
            assertEquals("+OK", session.send("DELE 2"));
            assertEquals("+OK bye", session.send("QUIT"));
        }
        try(Session session = new Session(port))
        {
            session.send("USER bob");
            assertEquals("+OK 1 messages", session.send("PASS bob"));
            assertEquals("+OK 1 " + mails.get(0).getSize(), session.send("STAT"));
        }
    }
}
