/*
 * Fetches mail from a POP3 server, giving each message that the receiver accepts to it, and
 * deletes each accepted message when delete is set. receive opens one connection and keeps its
 * reader and writer in fields for the helpers. It logs in, reads the UIDL and LIST maps, then
 * retrieves each message by number. The fields are reset on every call, so one instance serves one
 * receive at a time.
 */
package net.galnenia.mail;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.commons.util.io.CacheData;

/**
 * Fetches the mails of a POP3 mailbox and hands each one that the receiver accepts to it.
 */
public class Pop3Client
{
    private String server;
    private int port = 110;
    private String userName;
    private String password;
    private boolean delete;
    private MailReceiver receiver;
    private BufferedReader reader;
    private Writer writer;
    
    public void setServer(String server)
    {
        this.server = server;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public void setDelete(boolean delete)
    {
        this.delete = delete;
    }
    
    public void setReceiver(MailReceiver receiver)
    {
        this.receiver = receiver;
    }
    
    private String readLine() throws IOException
    {
        String line = reader.readLine();
        // A closed stream becomes an EOFException, so every loop that reads lines ends at a
        // dropped connection.
        if(line == null)
            throw new EOFException("connection closed by " + server);
        return line;
    }
    
    private void command(String command) throws IOException
    {
        writer.write(command + "\r\n");
        writer.flush();
        String reply = readLine();
        if(!reply.startsWith("+OK"))
            throw new MailException("{0} refused {1}: {2}", server, command.split(" ")[0], reply);
    }
    
    /**
     * The lines of a multi-line reply, as message number to value.
     */
    private Map<String, String> list(String command) throws IOException
    {
        command(command);
        Map<String, String> values = new LinkedHashMap<String, String>();
        // A multi-line reply ends with a line holding only ".". Each line "1 120" maps message
        // number "1" to "120", its size for LIST or its unique id for UIDL.
        for(String line; !(line = readLine()).equals(".");)
        {
            String[] ss = line.trim().split("\\s+");
            values.put(ss[0], ss[1]);
        }
        return values;
    }
    
    public void receive(int cacheSize) throws MailException
    {
        try(Socket socket = new Socket(server, port))
        {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String greeting = readLine();
            if(!greeting.startsWith("+OK"))
                throw new MailException("{0} refused the connection: {1}", server, greeting);
            command("USER " + userName);
            command("PASS " + password);
            Map<String, String> uidls = list("UIDL");
            for(Map.Entry<String, String> entry : list("LIST").entrySet())
            {
                // Null when UIDL did not list this message number.
                String uidl = uidls.get(entry.getKey());
                // The size is checked first, and the uidl is checked only when the size is
                // accepted.
                if(!receiver.accept(Long.parseLong(entry.getValue())) || !receiver.accept(uidl))
                    continue;
                CacheData data = new CacheData(cacheSize);
                try
                {
                    command("RETR " + entry.getKey());
                    PrintWriter out = new PrintWriter(data, true);
                    // Removes the leading dot of dot-stuffed lines, so "..x" becomes ".x". Lines
                    // are rewritten with println's own line separator.
                    for(String line; !(line = readLine()).equals(".");)
                        out.println(line.startsWith(".") ? line.substring(1) : line);
                    // DELE is sent only when the receiver reports it kept the mail.
                    if(receiver.receive(data, uidl) && delete)
                        command("DELE " + entry.getKey());
                }
                finally
                {
                    // The data is cleared whether or not retrieval or receipt succeeds.
                    data.clear();
                }
            }
            command("QUIT");
        }
        catch(MailException ex)
        {
            // MailException is an IOException, so this catch must come first to keep the message
            // from being wrapped again.
            throw ex;
        }
        catch(IOException ex)
        {
            throw new MailException("receive mail from {0} fail: {1}", ex, server, ex.toString());
        }
    }
}
