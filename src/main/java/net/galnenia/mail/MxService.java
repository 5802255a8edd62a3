package net.galnenia.mail;

import java.util.List;

/**
 * Pluggable lookup returning the mail exchange servers for a domain.
 */
public interface MxService
{
    List<String> getServer(String domain) throws Exception;
}
