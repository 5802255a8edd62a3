/*
 * Stores mails, mailbox items and users in H2 through JDBC. Every method runs through query,
 * update or exists, and each of these borrows a pooled connection and returns it when the
 * statement ends. Mails and items are separate rows: saveMail writes the raw text once and sets
 * its generated id on the content, and saveItem then links that id to a user's mailbox. The pool
 * is static and made on first use, so all instances share one database.
 */
package net.galnenia.mail;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.SystemConfig;

/**
 * MailDao over the H2 database that the setting jdbc.url names; mail.sql is its schema.
 */
public class JdbcMailDao implements MailDao
{
    /**
     * Made lazily by getPool and shared by every instance.
     */
    private static JdbcConnectionPool pool;
    
    /**
     * Maps an open result set to a value; it runs before the set and its connection close, so it
     * must read everything it needs.
     */
    private interface Reader<T>
    {
        T read(ResultSet rs) throws SQLException;
    }
    
    /**
     * Synchronized so concurrent first calls create only one pool.
     */
    private static synchronized JdbcConnectionPool getPool()
    {
        if(pool == null)
            pool = JdbcConnectionPool.create(SystemConfig.getInstance().get("jdbc.url"), "sa", "");
        return pool;
    }
    
    private static void setParameters(PreparedStatement statement, Object... params) throws SQLException
    {
        // JDBC parameters are numbered from 1. Streams go in as binary, and any Date becomes a
        // Timestamp holding its milliseconds.
        for(int i = 0; i < params.length; i++)
        {
            if(params[i] instanceof InputStream)
                statement.setBinaryStream(i + 1, (InputStream)params[i]);
            else if(params[i] instanceof Date)
                statement.setTimestamp(i + 1, new Timestamp(((Date)params[i]).getTime()));
            else
                statement.setObject(i + 1, params[i]);
        }
    }
    
    private <T> T query(String sql, Reader<T> reader, Object... params) throws SQLException
    {
        // Closing the connection hands it back to the pool.
        try(Connection connection = getPool().getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
        {
            setParameters(statement, params);
            try(ResultSet rs = statement.executeQuery())
            {
                return reader.read(rs);
            }
        }
    }
    
    /**
     * Runs an insert, update or delete and returns the generated id, if any.
     */
    private String update(String sql, Object... params) throws SQLException
    {
        try(Connection connection = getPool().getConnection(); PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
            setParameters(statement, params);
            statement.executeUpdate();
            try(ResultSet rs = statement.getGeneratedKeys())
            {
                // Returns the first generated key as text, or null when the statement made none,
                // as for a delete.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
    
    private boolean exists(String sql, Object... params) throws SQLException
    {
        // True when the query yields at least one row.
        return query(sql, rs -> rs.next(), params);
    }
    
    @Override
    public void saveMail(MailContent content) throws Exception
    {
        // A mail built in code has no raw text yet, so it is formatted first, and the stored
        // content is always MIME text.
        if(content.getMailContent() == null)
        {
            MailFormat format = new MailFormat();
            format.setMailContent(content);
            content.setMailContent(format.format(IOUtils.cacheSize));
        }
        Inputable data = content.getMailContent();
        // The stream is read by the insert itself and closed once the insert is done.
        try(InputStream in = data.getInputStream())
        {
            content.setMailId(update("INSERT INTO mail(message_id, mail_from, subject, send_time, mail_size, content) VALUES(?, ?, ?, ?, ?, ?)",
                content.getMessageId(), content.getFrom(), content.getSubject(), content.getSendTime(), data.size(), in));
        }
    }
    
    @Override
    public void saveItem(MailItem item, MailContent content) throws Exception
    {
        // The item type is stored by its enum name, which getMailInfos matches against.
        update("INSERT INTO mail_item(mail_id, user_id, item_type, item_time, pop3, uidl) VALUES(?, ?, ?, ?, ?, ?)",
            item.getMailId(), item.getUserId(), item.getType().name(), item.getTime(), item.getPop3(), item.getUidl());
    }
    
    @Override
    public String getUserId(String userName) throws Exception
    {
        String userId = query("SELECT id FROM mail_user WHERE name = ?", rs -> rs.next() ? rs.getString(1) : null, userName);
        // The user name fills {0} of the message pattern.
        if(userId == null)
            throw new MailException("user {0} is not exists", userName);
        return userId;
    }
    
    @Override
    public boolean isUserExists(String userName) throws Exception
    {
        return exists("SELECT id FROM mail_user WHERE name = ?", userName);
    }
    
    @Override
    public boolean checkPassword(String userName, String password) throws Exception
    {
        return exists("SELECT id FROM mail_user WHERE name = ? AND password = ?", userName, password);
    }
    
    @Override
    public boolean accpet(String userId, long size) throws Exception
    {
        // A capacity of 0 means no limit. Otherwise the sum of the sizes of all mails in the
        // user's items, of every type, plus size must not pass capacity. With capacity 1000 and
        // 700 stored, a size of 300 is accepted and 301 is refused.
        return exists("SELECT u.id FROM mail_user u WHERE u.id = ? AND (u.capacity = 0 OR u.capacity >= ? + "
            + "(SELECT COALESCE(SUM(m.mail_size), 0) FROM mail_item i JOIN mail m ON m.id = i.mail_id WHERE i.user_id = u.id))", userId, size);
    }
    
    @Override
    public boolean isReceived(String uidl, String mailAddress, String userId) throws Exception
    {
        // A fetched mail counts as received when this user already holds the same uidl from the
        // same POP3 mailbox.
        return exists("SELECT id FROM mail_item WHERE uidl = ? AND pop3 = ? AND user_id = ?", uidl, mailAddress, userId);
    }
    
    @Override
    public List<MailInfo> getMailInfos(String userId) throws Exception
    {
        // Ordering by item id gives the oldest first, as ids grow with inserts.
        return query("SELECT i.id, i.mail_id, m.mail_size FROM mail_item i JOIN mail m ON m.id = i.mail_id "
            + "WHERE i.user_id = ? AND i.item_type IN (?, ?) ORDER BY i.id", rs -> {
                List<MailInfo> infos = new ArrayList<MailInfo>();
                while(rs.next())
                    infos.add(new MailInfo(rs.getString(1), rs.getString(2), rs.getLong(3)));
                return infos;
            }, userId, MailItemType.received.name(), MailItemType.receipt.name());
    }
    
    @Override
    public Inputable getMailContent(String mailId) throws Exception
    {
        // The whole content is read into memory as bytes; null when no mail has this id.
        return query("SELECT content FROM mail WHERE id = ?", rs -> rs.next() ? new Inputable.ByteInput(rs.getBytes(1)) : null, mailId);
    }
    
    @Override
    public void deleteItem(String itemId) throws Exception
    {
        update("DELETE FROM mail_item WHERE id = ?", itemId);
    }
}
