/*
 * Central mail server state: hosted domains, storage access, size limits, logging, and the SMTP
 * and POP3 listeners. Storage goes through a MailDao obtained per thread and cached in a
 * ThreadLocal until releaseDao clears it. Local delivery first stores the mail content if it has
 * no id, then stores one MailItem per recipient that refers to it. Fetching from a remote POP3
 * account feeds each accepted message through the same path. Each listener can be started only
 * once.
 */
package net.galnenia.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.SystemConfig;

public final class MailServer
{
    /**
     * Empty by default, so containsDomain answers false and all mail counts as remote until
     * domains are set.
     */
    private List<String> domains = Collections.emptyList();
    private String exchanger;
    private MailDaoFactory daoFactory = null;
    private int cacheSize = IOUtils.cacheSize;
    /**
     * Per-message byte limit for POP3 fetches; zero or a negative value, as by default, disables
     * it.
     */
    private long sizeLimit = -1;
    private String serverName = "cyan mail server";
    private boolean verifySender = false;
    /**
     * Holds each thread's dao, so repeated calls on one thread reuse it.
     */
    private ThreadLocal<MailDao> daoLocal = new ThreadLocal<MailDao>();
    private Pop3Server pop3Server;
    private SmtpServer smtpServer;
    private Log log;
    
    public List<String> getDomains()
    {
        return domains;
    }
    
    public void setDomains(final List<String> domains)
    {
        this.domains = domains;
    }
    
    public boolean containsDomain(String domain)
    {
        return domains.contains(domain);
    }
    
    public String getExchanger()
    {
        return exchanger;
    }
    
    public void setExchanger(String exchanger)
    {
        this.exchanger = exchanger;
    }
    
    public MailDao getDao() throws MailException
    {
        // On a thread's first call, the dao comes from the factory, or from SystemConfig when no
        // factory is set. MailException and runtime exceptions pass through unchanged; other
        // exceptions are wrapped.
        MailDao dao = daoLocal.get();
        if(dao == null)
        {
            try
            {
                if(daoFactory == null)
                    dao = SystemConfig.getInstance().get(MailDao.class);
                else
                    dao = daoFactory.getDao();
            }
            catch(MailException ex)
            {
                throw ex;
            }
            catch(RuntimeException ex)
            {
                throw ex;
            }
            catch(Exception ex)
            {
                throw new MailException("get mail dao fail!", ex);
            }
            daoLocal.set(dao);
        }
        return dao;
    }
    
    public void releaseDao()
    {
        // Clears only this thread's slot; the POP3 fetch below calls it when done.
        daoLocal.remove();
    }
    
    public MailDaoFactory getDaoFactory()
    {
        return daoFactory;
    }
    
    public void setDaoFactory(MailDaoFactory daoFactory)
    {
        this.daoFactory = daoFactory;
    }
    
    public int getCacheSize()
    {
        return cacheSize;
    }
    
    public void setCacheSize(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }
    
    public void setSizeLimit(long sizeLimit)
    {
        this.sizeLimit = sizeLimit;
    }
    
    public long getSizeLimit()
    {
        return sizeLimit;
    }
    
    public String getServerName()
    {
        return serverName;
    }
    
    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }
    
    public boolean isVerifySender()
    {
        return verifySender;
    }
    
    public void setVerifySender(boolean verifySender)
    {
        this.verifySender = verifySender;
    }
    
    public Log getLog()
    {
        return log;
    }
    
    public void setLog(Log log)
    {
        this.log = log;
    }
    
    public void debug(String message)
    {
        // Reading the field once means a concurrent setLog(null) cannot slip in between the null
        // check and the call.
        Log log = this.log;
        if(log != null)
            log.debug(message);
    }
    
    public void info(String message)
    {
        Log log = this.log;
        if(log != null)
            log.info(message);
    }
    
    public void error(String message, Throwable th)
    {
        Log log = this.log;
        if(log != null)
            log.error(message, th);
    }
    
    public void error(Throwable th)
    {
        Log log = this.log;
        if(log != null)
            log.error(th);
    }
    
    public void saveMail(final MailContent content) throws MailException
    {
        try
        {
            getDao().saveMail(content);
        }
        catch(Exception ex)
        {
            throw new MailException("save mail fail,mailId:{0}", ex, content.getMailId());
        }
    }
    
    public List<MailFail> sendLocalMail(final MailContent content, final List<String> rcpts) throws MailException
    {
        // Content without an id is stored first; the items below take content.getMailId()
        // afterwards.
        if(content.getMailId() == null)
            saveMail(content);
        MailDao dao = getDao();
        // One timestamp is shared by all recipients of this delivery.
        Date time = new Date();
        List<MailFail> fails = null;
        for(final String rcpt : rcpts)
        {
            final int index = rcpt.indexOf("@");
            final String userName = rcpt.substring(0, index);
            try
            {
                final String userId = dao.getUserId(userName);
                // The dao decides from the mail size whether the user's mailbox can take it; a
                // refusal becomes a per-recipient failure instead of an exception.
                if(dao.accpet(userId, content.getSize()))
                {
                    MailItem item = new MailItem();
                    item.setMailId(content.getMailId());
                    item.setTime(time);
                    item.setType(content.isReceipt() ? MailItemType.receipt : MailItemType.received);
                    item.setUserId(userId);
                    dao.saveItem(item, content);
                }
                else
                {
                    if(fails == null)
                        fails = new ArrayList<MailFail>();
                    fails.add(new MailFail(rcpt, "exceeds mail box capacity"));
                }
            }
            catch(Exception ex)
            {
                // Any other error stops the remaining recipients; items already saved for earlier
                // recipients stay stored.
                throw new MailException("send mail to {0} fail", ex, userName);
            }
        }
        // Null when every recipient was accepted.
        return fails;
    }
    
    public List<MailFail> sendLocalMail(final MailContent content, final String[] rcpts) throws MailException
    {
        return sendLocalMail(content, Arrays.asList(rcpts));
    }
    
    public List<MailFail> sendLocalMail(final MailContent content, final String rcpts) throws MailException
    {
        // Splits on the same separators as MailSender: comma, pipe or semicolon.
        return sendLocalMail(content, Arrays.asList(rcpts.split("[,|;]")));
    }
    
    public void receiveMail(final MailContent content, final String userId, final String pop3, final String uidl) throws MailException
    {
        if(content.getMailId() == null)
            saveMail(content);
        MailDao dao = getDao();
        MailItem item = new MailItem();
        item.setMailId(content.getMailId());
        item.setTime(new Date());
        item.setType(content.isReceipt() ? MailItemType.receipt : MailItemType.received);
        item.setUserId(userId);
        // The account address and uidl stored here are the same values that accept(uidl) later
        // passes to isReceived.
        item.setPop3(pop3);
        item.setUidl(uidl);
        try
        {
            dao.saveItem(item, content);
        }
        catch(Exception ex)
        {
            throw new MailException("receive mail from {0} to {1} fail", ex, pop3, userId);
        }
    }
    
    public void receiveMail(final String userId, final String server, final int port, final String userName, final String password, final String mailAddress, final boolean delete)
        throws MailException
    {
        Pop3Client client = new Pop3Client();
        client.setServer(server);
        // A non-positive port leaves the client's default port in place.
        if(port > 0)
            client.setPort(port);
        client.setUserName(userName);
        client.setPassword(password);
        client.setDelete(delete);
        try
        {
            // Fetched before the receiver is built, so every callback reuses this thread's dao;
            // the finally block releases it.
            final MailDao dao = getDao();
            client.setReceiver(new AbstractMailReceiver(cacheSize)
            {
                @Override
                public boolean accept(long size) throws MailException
                {
                    // The server-wide limit is checked first: a limit of 1000 rejects a 2000-byte
                    // message without asking the dao.
                    if(MailServer.this.sizeLimit > 0 && size > MailServer.this.sizeLimit)
                        return false;
                    try
                    {
                        return dao.accpet(userId, size);
                    }
                    catch(Exception ex)
                    {
                        throw new MailException("get the capacity of mailbox fail,userId {0}", ex, userId);
                    }
                }
                
                @Override
                public boolean accept(String uidl) throws MailException
                {
                    try
                    {
                        // Messages the dao reports as already received are declined.
                        return !dao.isReceived(uidl, mailAddress, userId);
                    }
                    catch(Exception ex)
                    {
                        throw new MailException("check existent of mail fail,userId {0},server:{1},uidl:{2},userName:{3}", ex, userId, server, uidl, userName);
                    }
                }
                
                @Override
                public boolean receive(MailFormat mailFormat, String uidl) throws MailException
                {
                    // Hands the parsed content to the local receive path, tagged with the account
                    // address and uidl.
                    MailServer.this.receiveMail(mailFormat.getMailContent(), userId, mailAddress, uidl);
                    return true;
                }
            });
            client.receive(cacheSize);
        }
        finally
        {
            releaseDao();
        }
    }
    
    public void startSmtpServer() throws Exception
    {
        // 25 is the standard SMTP port.
        startSmtpServer(25);
    }
    
    public synchronized void startSmtpServer(int port) throws Exception
    {
        // Synchronized so two callers cannot both see null. The field is set only after start
        // succeeds, so a failed start can be retried.
        if(smtpServer == null)
        {
            SmtpServer server = new SmtpServer(this);
            server.start(port);
            smtpServer = server;
        }
        else
        {
            throw new MailException("SMTP server had started already");
        }
    }
    
    public void startPop3Server() throws Exception
    {
        // 110 is the standard POP3 port.
        startPop3Server(110);
    }
    
    public synchronized void startPop3Server(int port) throws Exception
    {
        if(pop3Server == null)
        {
            Pop3Server server = new Pop3Server(this);
            server.start(port);
            pop3Server = server;
        }
        else
        {
            throw new MailException("POP3 server had started already");
        }
    }
}
