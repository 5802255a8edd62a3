/*
 * Stand-in for the maker's commons library (net.galnenia.commons), which no registry serves:
 * only the members that the mail server calls.
 */
package net.galnenia.commons.pool.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a port and runs dispose for each connection on its own thread, closing the socket
 * after.
 */
public abstract class SocketServlet
{
    private final String name;
    private final Pool pool = new Pool();
    
    public SocketServlet(String name)
    {
        this.name = name;
    }
    
    public Pool getPool()
    {
        return pool;
    }
    
    public abstract void dispose(SocketContext context) throws Exception;
    
    public void startSocket(int port) throws IOException
    {
        ServerSocket serverSocket = new ServerSocket(port);
        pool.log("listening on port " + port);
        new Thread(() -> {
            while(true)
            {
                try
                {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), name + " " + socket.getRemoteSocketAddress()).start();
                }
                catch(IOException ex)
                {
                    pool.log("accept fail: " + ex);
                }
            }
        }, name + " " + port).start();
    }
    
    private void serve(Socket socket)
    {
        try(socket)
        {
            dispose(new SocketContext(socket));
        }
        catch(Exception ex)
        {
            pool.log("connection fail: " + ex);
        }
    }
    
    public class Pool
    {
        public void log(String message)
        {
            System.out.println(name + ": " + message);
        }
    }
}
