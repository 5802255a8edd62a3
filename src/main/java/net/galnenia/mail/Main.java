/*
 * Builds a MailServer from the settings and starts its SMTP and then POP3 listeners. A missing or
 * malformed numeric setting throws here, before either server starts.
 */
package net.galnenia.mail;

import java.util.Arrays;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.util.SystemConfig;

/**
 * The start: reads the settings and starts the SMTP and POP3 servers.
 */
public final class Main
{
    private Main()
    {
    }
    
    public static void main(String[] args) throws Exception
    {
        SystemConfig config = SystemConfig.getInstance();
        MailServer server = new MailServer();
        // Commas may have spaces around them, so "a.org, b.org" gives two domains.
        server.setDomains(Arrays.asList(config.get("mail.domains").split("\\s*,\\s*")));
        server.setExchanger(config.get("mail.exchanger"));
        server.setSizeLimit(Long.parseLong(config.get("mail.size.limit")));
        // Any value other than "true", in any case, turns verification off.
        server.setVerifySender(Boolean.parseBoolean(config.get("mail.verify.sender")));
        server.setLog(new Log());
        server.startSmtpServer(Integer.parseInt(config.get("mail.smtp.port")));
        server.startPop3Server(Integer.parseInt(config.get("mail.pop3.port")));
    }
}
