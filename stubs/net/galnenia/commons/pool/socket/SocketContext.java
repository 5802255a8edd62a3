/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.pool.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One connection: text in and out as UTF-8.
 */
public class SocketContext
{
    private final Socket socket;
    private final BufferedReader reader;
    private final PrintWriter writer;
    
    public SocketContext(Socket socket) throws IOException
    {
        this.socket = socket;
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }
    
    public BufferedReader getReader()
    {
        return reader;
    }
    
    public PrintWriter getWriter()
    {
        return writer;
    }
    
    /**
     * The peer's IP address.
     */
    public String getRemoteHost()
    {
        return socket.getInetAddress().getHostAddress();
    }
}
