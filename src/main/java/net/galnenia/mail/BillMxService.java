/*
 * Finds the addresses to which a domain's mail goes by asking DNS for its MX records and then for
 * the A records of each MX host. getServer opens a fresh directory context for each call and
 * always closes it. The private helper lets a missing name count as an empty answer rather than an
 * error. The result keeps the order of the MX preferences, so callers can try the addresses in
 * turn.
 */
package net.galnenia.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Looks up a domain's MX hosts through the JDK's JNDI DNS provider; the system property
 * java.naming.provider.url (dns://HOST:PORT) names the DNS server to ask.
 */
public class BillMxService implements MxService
{
    public static final BillMxService INSTANCE = new BillMxService();
    
    private BillMxService()
    {
    }
    
    /**
     * Returns null when the name does not exist in DNS, and also when it exists but has no record
     * of this type, since get then finds no attribute.
     */
    private static Attribute getRecords(DirContext context, String name, String type) throws Exception
    {
        try
        {
            return context.getAttributes(name, new String[] {type}).get(type);
        }
        catch(NameNotFoundException ex)
        {
            return null;
        }
    }
    
    /**
     * The IP addresses of the domain's MX hosts, by preference; an empty list when it has none.
     */
    @Override
    public List<String> getServer(String domain) throws Exception
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Only the factory is set here, so the DNS server comes from the system property named in
        // the class comment.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        DirContext context = new InitialDirContext(env);
        try
        {
            Attribute mx = getRecords(context, domain, "MX");
            if(mx == null)
                return Collections.emptyList();
            // Keyed by preference, so iterating values gives the lowest number, the most preferred
            // host, first; hosts that share a preference keep the order DNS gave.
            TreeMap<Integer, List<String>> hosts = new TreeMap<Integer, List<String>>();
            for(NamingEnumeration<?> e = mx.getAll(); e.hasMore();)
            {
                // An MX value reads "preference host.", so "10 mx1.a.org." gives preference 10 and
                // host "mx1.a.org" once the trailing dot is removed.
                String[] record = e.next().toString().trim().split("\\s+");
                hosts.computeIfAbsent(Integer.valueOf(record[0]), k -> new ArrayList<String>()).add(record[1].replaceAll("\\.$", ""));
            }
            List<String> servers = new ArrayList<String>();
            for(List<String> list : hosts.values())
                for(String host : list)
                {
                    // A host with no A record adds nothing, so the list can be empty even when MX
                    // records exist.
                    Attribute a = getRecords(context, host, "A");
                    if(a != null)
                        for(NamingEnumeration<?> e = a.getAll(); e.hasMore();)
                            servers.add(e.next().toString());
                }
            return servers;
        }
        finally
        {
            context.close();
        }
    }
}
