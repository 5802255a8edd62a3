/*
 * Tests delivery by MailSender to mailboxes on the server's own domain, and storage of mail that
 * the server receives from another POP3 account. Each test first resets the users, then checks
 * rows and items through the DAO and through direct counts. The tests check three things: one
 * stored mail shared by all receivers, receivers failing one by one without blocking the rest, and
 * the account and UIDL recorded for fetched mail.
 */
package net.galnenia.mail;

import static net.galnenia.mail.MailTestSupport.items;
import static net.galnenia.mail.MailTestSupport.newMail;
import static net.galnenia.mail.MailTestSupport.newServer;
import static net.galnenia.mail.MailTestSupport.queryLong;
import static net.galnenia.mail.MailTestSupport.reset;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LocalDeliveryTest
{
    @Test
    void sendStoresTheMailOnceWithAnItemForEachUser() throws Exception
    {
        reset("alice", "bob", "carol");
        MailServer server = newServer("example.test");
        MailContent content = newMail("dave@example.test", "alice@example.test, bob@example.test", "Hi all");
        // The Cc receiver, given with a display name, must also get an item although it is not in
        // To.
        content.setCc("Carol <carol@example.test>");
        MailSender sender = new MailSender();
        sender.setSendFrom("dave@example.test");
        sender.setContent(content);
        
        // Null means no receiver failed.
        assertNull(sender.send(server));
        
        // One mail row is shared by the items of all three receivers.
        assertEquals(1, queryLong("SELECT COUNT(*) FROM mail"));
        for(String user : List.of("alice", "bob", "carol"))
            assertEquals(1, items(user, MailItemType.received));
        MailDao dao = server.getDao();
        List<MailInfo> infos = dao.getMailInfos(dao.getUserId("bob"));
        byte[] stored = dao.getMailContent(infos.get(0).getMailId()).getBytes();
        assertArrayEquals(content.getMailContent().getBytes(), stored);
        // The size recorded for the item equals the stored byte length.
        assertEquals(stored.length, infos.get(0).getSize());
        // Reads through the id that send wrote back onto the content.
        assertEquals("Hi all", ((MailText)MailFormat.parse(dao.getMailContent(content.getMailId()), null, 1024).getEntity()).getContent());
    }
    
    @Test
    void fullMailboxesAndBadAddressesFailAlone() throws Exception
    {
        reset("alice");
        // A capacity of 100 is far too small for the mail, so this mailbox must refuse it.
        MailTestSupport.addUser("bob", 100);
        MailServer server = newServer("example.test");
        MailSender sender = new MailSender();
        // Receivers here are separated by semicolons, and the last one has no domain.
        sender.setContent(newMail("dave@example.test", "alice@example.test;bob@example.test;nobody", "Hi"));
        
        List<MailFail> fails = sender.send(server);
        
        // The failure for the address without a domain comes first, although that receiver is last
        // in To.
        assertEquals(2, fails.size());
        assertEquals("nobody", fails.get(0).getReceiver());
        assertEquals("bad mail format", fails.get(0).getError());
        assertEquals("bob@example.test", fails.get(1).getReceiver());
        assertEquals("exceeds mail box capacity", fails.get(1).getError());
        assertEquals(1, items("alice", MailItemType.received));
        assertEquals(0, items("bob", MailItemType.received));
    }
    
    @Test
    void receivedMailIsRememberedByPop3AndUidl() throws Exception
    {
        reset("alice");
        MailServer server = newServer("example.test");
        String userId = server.getDao().getUserId("alice");
        
        // Passes the POP3 account and UIDL the mail was fetched under.
        server.receiveMail(newMail("bob@other.test", "alice@example.test", "Hi"), userId, "bob@other.test", "uidl-1");
        
        assertTrue(server.getDao().isReceived("uidl-1", "bob@other.test", userId));
        // The same UIDL under another account does not count as received.
        assertFalse(server.getDao().isReceived("uidl-1", "carol@other.test", userId));
        assertEquals(1, queryLong("SELECT COUNT(*) FROM mail_item WHERE pop3 = ? AND uidl = ?", "bob@other.test", "uidl-1"));
    }
}
