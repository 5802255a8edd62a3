/*
 * Serves POP3 over a pooled socket: dispose runs one session per connection, reading command
 * lines, logging each through the mail server's debug output and answering with +OK or -ERR lines.
 * Before a successful USER and PASS, only QUIT, NOOP, USER and PASS are accepted. After PASS, the
 * mailbox listing is loaded once into infos and stays fixed for the rest of the session. DELE only
 * marks a zero-based index in a per-session set, which STAT, LIST, UIDL and RETR skip and RSET
 * clears; the items leave the store only on QUIT. The DAO is released in finally however the
 * session ends.
 */
package net.galnenia.mail;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.pool.socket.SocketContext;
import net.galnenia.commons.pool.socket.SocketServlet;

/**
 * Lets a user read the received mails and receipts of the mailbox.
 */
public class Pop3Server extends SocketServlet
{
    /**
     * Supplies domains, server name, DAO and logging to every session this servlet runs.
     */
    private MailServer server;
    
    Pop3Server(MailServer server)
    {
        super("POP3");
        this.server = server;
    }
    
    void start(int port) throws Exception
    {
        super.startSocket(port);
    }
    
    private void println(PrintWriter writer, String line)
    {
        server.debug("-> " + line);
        // POP3 needs CRLF line ends, which PrintWriter.println would replace with the platform
        // separator. Flushing after each line lets the client see every reply at once.
        writer.print(line + "\r\n");
        writer.flush();
    }
    
    /**
     * The index of message number n, or -1 when there is none or it is marked as deleted.
     */
    private static int getIndex(String n, List<MailInfo> infos, Set<Integer> deleted)
    {
        try
        {
            // Turns the one-based protocol number into a zero-based index: "1" gives 0, while "0"
            // gives -1 and is rejected on the next line.
            int index = Integer.parseInt(n) - 1;
            // A marked message counts as absent, so it can't be listed, retrieved or marked again
            // until RSET.
            return index >= 0 && index < infos.size() && !deleted.contains(index) ? index : -1;
        }
        catch(NumberFormatException ex)
        {
            // Non-numeric text such as "abc", and numbers beyond int range, also yield -1.
            return -1;
        }
    }
    
    @Override
    public void dispose(SocketContext context) throws Exception
    {
        PrintWriter writer = context.getWriter();
        BufferedReader reader = context.getReader();
        // The first configured domain goes into every UIDL; with no domains an empty string is
        // used.
        String domain = server.getDomains().isEmpty() ? "" : server.getDomains().get(0);
        String userName = null;
        List<MailInfo> infos = null;
        // Holds zero-based indices into infos; it stays empty until login, because DELE is
        // unreachable before then.
        Set<Integer> deleted = new HashSet<Integer>();
        try
        {
            MailDao dao = server.getDao();
            // The greeting goes out before any command is read.
            println(writer, "+OK " + server.getServerName());
            // If the client closes without QUIT, readLine returns null, the loop ends and the
            // marked deletions are dropped.
            for(String line; (line = reader.readLine()) != null;)
            {
                server.debug("<- " + line);
                // Splits at the first run of whitespace only: "LIST 2" gives ["LIST", "2"], and
                // "PASS a b" keeps "a b" as one argument. An empty line gives a command of "".
                String[] args = line.trim().split("\\s+", 2);
                // Commands are matched case-insensitively; arguments keep their case.
                String command = args[0].toUpperCase();
                String arg = args.length > 1 ? args[1] : null;
                if(command.equals("QUIT"))
                {
                    // Marked items are removed from the store only here. Before login the set is
                    // empty, so infos, still null, is never read.
                    for(int index : deleted)
                        dao.deleteItem(infos.get(index).getItemId());
                    println(writer, "+OK bye");
                    break;
                }
                else if(command.equals("NOOP"))
                    println(writer, "+OK");
                else if(infos == null)
                {
                    if(command.equals("USER") && arg != null)
                    {
                        // USER may be sent again; the last name given is the one PASS checks.
                        userName = arg;
                        println(writer, "+OK");
                    }
                    else if(command.equals("PASS") && userName != null)
                    {
                        if(dao.checkPassword(userName, arg))
                        {
                            // The listing is a snapshot taken once, and every message number in
                            // the session refers to it.
                            infos = dao.getMailInfos(dao.getUserId(userName));
                            println(writer, "+OK " + infos.size() + " messages");
                        }
                        else
                            println(writer, "-ERR password error");
                    }
                    else
                        println(writer, "-ERR please login first");
                }
                else if(command.equals("STAT"))
                {
                    // The total is a long so that summing many sizes does not overflow an int.
                    long size = 0;
                    for(int i = 0; i < infos.size(); i++)
                        if(!deleted.contains(i))
                            size += infos.get(i).getSize();
                    // Marked messages are left out of both figures: five messages with two marked
                    // give "+OK 3" followed by the size of the other three.
                    println(writer, "+OK " + (infos.size() - deleted.size()) + " " + size);
                }
                else if(command.equals("LIST") || command.equals("UIDL"))
                {
                    // LIST and UIDL differ only in the second field: the stored size, or getUidl
                    // for this domain and user.
                    boolean list = command.equals("LIST");
                    if(arg == null)
                    {
                        println(writer, "+OK");
                        // Numbers keep their original positions, so with message 2 marked the
                        // lines are numbered 1 and 3.
                        for(int i = 0; i < infos.size(); i++)
                            if(!deleted.contains(i))
                                println(writer, (i + 1) + " " + (list ? Long.toString(infos.get(i).getSize()) : infos.get(i).getUidl(domain, userName)));
                        println(writer, ".");
                    }
                    else
                    {
                        // Echoes the argument as the client sent it, e.g. "LIST 2" answers "+OK 2"
                        // and the size.
                        int index = getIndex(arg, infos, deleted);
                        if(index < 0)
                            println(writer, "-ERR no such message");
                        else
                            println(writer, "+OK " + arg + " " + (list ? Long.toString(infos.get(index).getSize()) : infos.get(index).getUidl(domain, userName)));
                    }
                }
                else if(command.equals("RETR") || command.equals("DELE"))
                {
                    // A missing argument is treated the same as an unknown number.
                    int index = arg == null ? -1 : getIndex(arg, infos, deleted);
                    if(index < 0)
                        println(writer, "-ERR no such message");
                    else if(command.equals("DELE"))
                    {
                        // Only marks the message; the store is unchanged until QUIT.
                        deleted.add(index);
                        println(writer, "+OK");
                    }
                    else
                    {
                        println(writer, "+OK " + infos.get(index).getSize() + " octets");
                        // writeData doubles a leading dot on any line, so the lone dot that
                        // follows can only mean the end of the message.
                        SmtpClient.writeData(dao.getMailContent(infos.get(index).getMailId()), writer);
                        println(writer, ".");
                    }
                }
                else if(command.equals("RSET"))
                {
                    // Unmarks every message marked in this session.
                    deleted.clear();
                    println(writer, "+OK");
                }
                else
                    println(writer, "-ERR unsupported command");
            }
        }
        catch(SocketException ex)
        {
            // A dropped connection is only logged; any marked deletions are not applied.
            this.getPool().log("connection to client is interrupted");
        }
        catch(Throwable ex)
        {
            // Any other failure, including DAO errors, is reported to the server and ends the
            // session.
            this.server.error(ex);
        }
        finally
        {
            // Runs on every exit path, after the DAO taken from getDao has been used.
            this.server.releaseDao();
        }
    }
}
