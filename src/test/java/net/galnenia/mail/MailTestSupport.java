/*
 * Shared static helpers for the mail tests. They give JDBC access to the database whose URL
 * SystemConfig holds, for counting rows and seeding users. They also build servers and plain-text
 * mails, start one shared server for the remote domain, and provide a CRLF line client over
 * loopback. Tests call reset first so each starts from empty tables.
 */
package net.galnenia.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import net.galnenia.commons.util.SystemConfig;

/**
 * Test helpers: the in-memory database that the test settings name, servers on loopback and a
 * line client.
 */
final class MailTestSupport
{
    /**
     * Created once, on first request, and then reused by every test in the JVM.
     */
    private static MailServer remoteServer;
    
    private MailTestSupport()
    {
    }
    
    static Connection connect() throws SQLException
    {
        // Opens a new connection on every call; callers must close it.
        return DriverManager.getConnection(SystemConfig.getInstance().get("jdbc.url"), "sa", "");
    }
    
    static long queryLong(String sql, Object... params) throws SQLException
    {
        try(Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql))
        {
            // JDBC parameters are one-based, so params[0] binds to index 1.
            for(int i = 0; i < params.length; i++)
                statement.setObject(i + 1, params[i]);
            try(ResultSet rs = statement.executeQuery())
            {
                // Reads only the first column of the first row, as a COUNT(*) query returns.
                rs.next();
                return rs.getLong(1);
            }
        }
    }
    
    /**
     * Empties the mailboxes and adds the users, each with its name as password.
     */
    static void reset(String... users) throws SQLException
    {
        try(Connection connection = connect())
        {
            // Items are deleted first because they point at mails and users.
            connection.createStatement().execute("DELETE FROM mail_item; DELETE FROM mail; DELETE FROM mail_user");
            for(String user : users)
                addUser(connection, user, 0);
        }
    }
    
    static void addUser(String name, long capacity) throws SQLException
    {
        try(Connection connection = connect())
        {
            addUser(connection, name, capacity);
        }
    }
    
    private static void addUser(Connection connection, String name, long capacity) throws SQLException
    {
        try(PreparedStatement statement = connection.prepareStatement("INSERT INTO mail_user(name, password, capacity) VALUES(?, ?, ?)"))
        {
            statement.setString(1, name);
            // The password is the user name itself, which tests rely on when logging in.
            statement.setString(2, name);
            statement.setLong(3, capacity);
            statement.executeUpdate();
        }
    }
    
    static long items(String user, MailItemType type) throws SQLException
    {
        // Item types are stored by their enum name.
        return queryLong("SELECT COUNT(*) FROM mail_item i JOIN mail_user u ON u.id = i.user_id WHERE u.name = ? AND i.item_type = ?", user, type.name());
    }
    
    static MailServer newServer(String... domains)
    {
        MailServer server = new MailServer();
        server.setDomains(Arrays.asList(domains));
        server.setExchanger("localhost");
        return server;
    }
    
    static int freePort() throws IOException
    {
        // Port 0 asks the system for any free port; the socket is closed at once so a server can
        // bind that port.
        try(ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
    
    /**
     * The server of remote.test on port 25 of this machine, which remote.test's MX points at.
     */
    static synchronized MailServer remoteServer() throws Exception
    {
        // Synchronized lazy start, so only one server binds port 25 however many tests ask for it.
        if(remoteServer == null)
        {
            remoteServer = newServer("remote.test");
            remoteServer.startSmtpServer();
            // Registers loopback as the server list for the remote domain, so mail for it reaches
            // the server started above.
            Mxs.setServers("remote.test", List.of("127.0.0.1"));
        }
        return remoteServer;
    }
    
    static MailContent newMail(String from, String to, String text)
    {
        MailContent content = new MailContent();
        content.setFrom(from);
        content.setTo(to);
        content.setSubject("Hello");
        // The subject is always "Hello", which the outbound tests check.
        content.setEntity(new MailText(text, "text/plain; charset=UTF-8"));
        return content;
    }
    
    /**
     * A line client for SMTP and POP3.
     */
    static class Session implements AutoCloseable
    {
        private final Socket socket;
        private final BufferedReader reader;
        private final PrintWriter writer;
        
        Session(int port) throws IOException
        {
            socket = new Socket("127.0.0.1", port);
            // A read timeout of 20 seconds makes a silent server fail the test instead of hanging
            // it.
            socket.setSoTimeout(20000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            // Consumes the greeting, so the first send returns the reply to its own command.
            read();
        }
        
        String read() throws IOException
        {
            // Returns a single line; a multi-line reply needs more calls.
            return reader.readLine();
        }
        
        void write(String line)
        {
            // The protocols need CRLF. Autoflush only acts on println, so print is followed by an
            // explicit flush.
            writer.print(line + "\r\n");
            writer.flush();
        }
        
        String send(String line) throws IOException
        {
            write(line);
            return read();
        }
        
        @Override
        public void close() throws IOException
        {
            // Closing the socket also closes its streams.
            socket.close();
        }
    }
}
