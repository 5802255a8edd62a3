/*
 * Sends one message in a single SMTP conversation with port 25 of the configured host. The setters
 * fill in the envelope, optional login and content. send then connects, reads the greeting and
 * issues EHLO, optionally AUTH LOGIN, then MAIL FROM, one RCPT TO per receiver, DATA and QUIT. The
 * reader and writer fields are set at the start of send and used by reply and command, so those
 * helpers only work within a send call. A refused greeting or required step raises MailException,
 * receivers refused one by one are collected instead, and I/O failures are wrapped in
 * MailException.
 */
package net.galnenia.mail;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.Inputable;

/**
 * Sends one mail to one SMTP server on port 25.
 */
public class SmtpClient
{
    /**
     * Milliseconds, used as both the connect timeout and the read timeout: 60 seconds each.
     */
    private static final int TIMEOUT = 60000;
    private String server;
    /**
     * Appears only in error messages.
     */
    private String serverName;
    private String userName;
    private String password;
    private String sendFrom;
    private String sendTo;
    private Inputable content;
    /**
     * The host name announced with EHLO.
     */
    private String exchanger;
    /**
     * Assigned afresh by each send, on that call's socket.
     */
    private BufferedReader reader;
    private Writer writer;
    
    public void setServer(String server)
    {
        this.server = server;
    }
    
    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public void setSendFrom(String sendFrom)
    {
        this.sendFrom = sendFrom;
    }
    
    /**
     * The receivers' addresses, joined by ','.
     */
    public void setSendTo(String sendTo)
    {
        this.sendTo = sendTo;
    }
    
    public void setContent(Inputable content)
    {
        this.content = content;
    }
    
    public void setExchanger(String exchanger)
    {
        this.exchanger = exchanger;
    }
    
    /**
     * Reads a reply, all its lines, and returns its last line.
     */
    private String reply() throws IOException
    {
        String line;
        do
        {
            line = reader.readLine();
            if(line == null)
                throw new EOFException("connection closed by " + serverName);
        }
        while(line.length() > 3 && line.charAt(3) == '-');
        return line;
    }
    
    private String command(String command) throws IOException
    {
        writer.write(command + "\r\n");
        writer.flush();
        return reply();
    }
    
    private void command(String command, String code) throws IOException
    {
        String reply = command(command);
        // Matches by prefix, so a code of "250" accepts "250 OK"; the whole last reply line goes
        // into the exception.
        if(!reply.startsWith(code))
            throw new MailException("{0} refused: {1}", serverName, reply);
    }
    
    /**
     * Writes the lines of the content ended by CRLF, with a dot before each line that starts with
     * one; SMTP DATA and POP3 RETR both send mail so.
     */
    static void writeData(Inputable content, Writer writer) throws IOException
    {
        // Reads the content as UTF-8 lines. readLine strips LF or CRLF endings, so every line is
        // written back ending in CRLF. The content stream is closed afterwards, but the
        // terminating dot is left to the caller.
        try(BufferedReader in = new BufferedReader(new InputStreamReader(content.getInputStream(), StandardCharsets.UTF_8)))
        {
            // ".hidden" is sent as "..hidden" and a lone "." as "..", so no content line can end
            // the data early.
            for(String line; (line = in.readLine()) != null;)
                writer.write((line.startsWith(".") ? "." : "") + line + "\r\n");
        }
    }
    
    /**
     * Returns the receivers that the server refused, or null.
     */
    public List<MailFail> send() throws MailException
    {
        try(Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(server, 25), TIMEOUT);
            // Without a read timeout, a silent server would block reply forever; with it, the wait
            // fails as an IOException and is wrapped below.
            socket.setSoTimeout(TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // The greeting must be read before the first command is sent.
            String greeting = reply();
            if(!greeting.startsWith("220"))
                throw new MailException("{0} refused the connection: {1}", serverName, greeting);
            command("EHLO " + exchanger, "250");
            // Login is attempted only when a user name is set; the password must then be set too.
            if(userName != null)
            {
                command("AUTH LOGIN", "334");
                // Each credential is sent as Base64 of its UTF-8 bytes. The server must prompt
                // with 334 after the user name and accept with 235 after the password.
                command(CommonUtils.byteArrayToBase64(userName.getBytes(StandardCharsets.UTF_8)), "334");
                command(CommonUtils.byteArrayToBase64(password.getBytes(StandardCharsets.UTF_8)), "235");
            }
            command("MAIL FROM:<" + sendFrom + ">", "250");
            List<MailFail> fails = new ArrayList<MailFail>();
            String[] receivers = sendTo.split(",");
            for(String receiver : receivers)
            {
                String reply = command("RCPT TO:<" + receiver + ">");
                // Any 25x code, such as 250 or 251, accepts the receiver; any other reply is
                // recorded in full with that receiver.
                if(!reply.startsWith("25"))
                    fails.add(new MailFail(receiver, reply));
            }
            // DATA is sent only if at least one receiver was accepted; if all were refused, the
            // session goes straight to QUIT.
            if(fails.size() < receivers.length)
            {
                command("DATA", "354");
                writeData(content, writer);
                command(".", "250");
            }
            // The QUIT reply is read but its code is not checked.
            command("QUIT");
            // An empty list is returned as null, matching the contract that null means every
            // receiver was accepted.
            return fails.isEmpty() ? null : fails;
        }
        catch(MailException ex)
        {
            // Passes MailException on as it is, rather than letting the handler below wrap it.
            throw ex;
        }
        catch(IOException ex)
        {
            // Keeps the cause and adds the server name and the exception text to the message.
            throw new MailException("send mail to {0} fail: {1}", ex, serverName, ex.toString());
        }
    }
}
