/*
 * Resolves and caches mail exchange servers per domain for outgoing SMTP and sender checks.
 * Lookups go to a pluggable MxService and fall back to the address of smtp.<domain>; results are
 * kept in a static map. A per-domain lock makes concurrent lookups of one domain wait for a single
 * resolution while other domains proceed. A shared counter spreads sends round-robin over the
 * servers.
 */
package net.galnenia.mail;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.SynchronizedObjects;

public class Mxs
{
    private final static Map<String, List<String>> mxs = new HashMap<String, List<String>>();
    private final static SynchronizedObjects<String> mxsSynchronizedObjects = new SynchronizedObjects<String>();
    private static MxService mxService;
    /**
     * Round-robin counter cycling through 0 to 99, guarded by the MailServer class lock.
     */
    private static int index;
    static
    {
        try
        {
            // Any failure loading the default provider is swallowed, leaving only the
            // smtp.<domain> fallback.
            mxService = BillMxService.INSTANCE;
        }
        catch(Throwable ignore)
        {
        }
    }
    
    private Mxs()
    {
    }
    
    public static void setMxProvider(MxService mxService)
    {
        Mxs.mxService = mxService;
    }
    
    public static String getServer(final String domain) throws MailException
    {
        final List<String> servers = getServers(domain);
        if(servers != null)
        {
            int i;
            synchronized(MailServer.class)
            {
                // With three servers and the counter moving to 4, server 4 % 3 = 1 is picked.
                i = index = (index + 1) % 100;
            }
            return servers.get(i % servers.size());
        }
        throw new MailException("unknown mail address {0}", domain);
    }
    
    public static boolean checkSender(final String domain, final String address)
    {
        try
        {
            final List<String> servers = getServers(domain);
            if(servers != null)
            {
                for(String server : servers)
                {
                    if(match(server, address))
                        return true;
                }
            }
            return servers != null && servers.contains(address);
        }
        catch(MailException ex)
        {
            // A domain whose servers cannot be resolved is not held against the sender.
            return true;
        }
    }
    
    public static boolean match(final String server, final String address)
    {
        final String[] serverParts = server.split("\\.");
        final String[] addressParts = address.split("\\.");
        if(serverParts.length != addressParts.length)
            return false;
        for(int i = 0; i < serverParts.length; i++)
        {
            if(serverParts[i].equals(addressParts[i]) == false && i < 2)
                return false;
        }
        return true;
    }
    
    public static List<String> getServers(final String domain) throws MailException
    {
        // The per-domain lock serialises resolution of one domain. The map lock only guards map
        // access, so it is not held during the lookup itself.
        synchronized(mxsSynchronizedObjects.get(domain))
        {
            List<String> val;
            synchronized(mxs)
            {
                val = mxs.get(domain);
            }
            if(val == null)
                try
                {
                    val = createServices(domain);
                    synchronized(mxs)
                    {
                        // A null result is stored too, but it reads back as missing, so the next
                        // call tries again.
                        mxs.put(domain, val);
                    }
                }
                catch(MailException ex)
                {
                    throw ex;
                }
                catch(Exception ex)
                {
                    throw new MailException("get mx record for {0} failed", ex, domain);
                }
            return val;
        }
    }
    
    public static void setServers(final String domain, final Collection<String> servers)
    {
        synchronized(mxsSynchronizedObjects.get(domain))
        {
            synchronized(mxs)
            {
                // Copies the servers, replacing any cached lookup for the domain so no later
                // lookup runs for it.
                mxs.put(domain, new ArrayList<String>(servers));
            }
        }
    }
    
    private static List<String> createServices(final String domain) throws Exception
    {
        final MxService mxService = Mxs.mxService;
        final List<String> servers = mxService == null ? null : mxService.getServer(domain);
        if(servers == null || servers.size() == 0)
            try
            {
                // Resolves smtp.<domain> to an IP string; an unknown host yields null, which
                // getServer reports as an unknown address.
                return Collections.singletonList(InetAddress.getByName("smtp." + domain).getHostAddress());
            }
            catch(UnknownHostException ignore)
            {
                return null;
            }
        return servers;
    }
}
