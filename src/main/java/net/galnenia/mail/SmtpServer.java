/*
 * Runs one SMTP conversation per connection on a socket servlet. dispose reads client lines and
 * keeps local flags for greeting seen, login in progress and data in progress, replying with
 * status lines. MAIL FROM and RCPT TO sort the sender and recipients into local and remote lists,
 * checked against the mail server's domains, its user store and, for outside senders, optional MX
 * checks. AUTH LOGIN reads a base64 user name and password over two lines. DATA lines go into a
 * size-capped cache, and a lone dot hands everything to a MailDispenser, after which per-message
 * state is cleared for the next mail.
 */
package net.galnenia.mail;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.pool.socket.SocketContext;
import net.galnenia.commons.pool.socket.SocketServlet;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.io.CacheData;

public class SmtpServer extends SocketServlet {

	private MailServer server;
	
	SmtpServer(MailServer server) {
		super("SMTP");
		this.server = server;
	}

	/**
	 * Binds the listening socket through the servlet base; the no-argument start uses 25, the
	 * standard SMTP port.
	 */
	void start(int port) throws Exception {
		super.startSocket(port);
	}

	void start() throws Exception {
		this.start(25);
	}

	/**
	 * Serves a whole session, returning when the client quits, the stream ends, or a rule breaks
	 * the session off.
	 */
	public void dispose(SocketContext context) throws Exception {
		CacheData data = null;
		// A limit of zero or less turns the size check off; cacheSize sizes each new CacheData.
		long limit = this.server.getSizeLimit();
		int cacheSize = this.server.getCacheSize();
		try {
			final PrintWriter rawWriter = context.getWriter();
			// Each reply is logged, ended with CRLF as SMTP requires rather than the platform
			// separator, and flushed at once so the client sees it before the next read.
			PrintWriter writer = new PrintWriter(rawWriter) {
				public void println(String s) {
					server.debug("-> " + s);
					rawWriter.print(s);
					rawWriter.print('\r');
					rawWriter.print('\n');
					rawWriter.flush();
				}
			};
			PrintWriter cacheWriter = null;
			BufferedReader reader = context.getReader();

			writer.println("220 " + this.server.getServerName());

			/**
			 * 用户名
			 */
			String userName = null;
			/**
			 * 密码
			 */
			String password = null;
			/**
			 * 正在登录
			 */
			boolean logining = false;
			/**
			 * 已发送Helo/Ehlo
			 */
			boolean heloed = false;
			/**
			 * 邮件发送者
			 */
			String mailFrom = null;
			/**
			 * 邮件本地接收者
			 */
			List<String> localRcptTos = null;
			/**
			 * 邮件远程接收者
			 */
			List<String> remoteRcptTos = null;

			/**
			 * 正在写邮件内容
			 */
			boolean dataing = false;

			/**
			 * 本地用户发的邮件
			 */
			boolean formLocalUser = false;
			/**
			 * 发送者的邮箱域名
			 */
			String mailDomain = null;
			// readLine returning null, when the client closes, ends the loop.
			for (String line; (line = reader.readLine()) != null;) {
				server.debug("<- " + line);
				/**
				 * 如果没有发送helo或者ehlo
				 */
				if (!heloed) {
					// Before HELO or EHLO every line, QUIT included, gets 503; the trailing space
					// in the prefix means a bare "helo" is refused too.
					String lower = line.toLowerCase();
					if (lower.startsWith("helo ") || lower.startsWith("ehlo ")) {
						heloed = true;
						writer.println("250 AUTH=LOGIN");
					} else {
						writer.println("503:please helo or ehlo first");
					}
					continue;
				}
				/**
				 * 如果没有在写邮件内容，而且没有正在登录 则认为要发送命令
				 */
				if (!dataing && !logining) {

					String lower = line.toLowerCase();

					if (lower.startsWith("mail from:")) {// 发送者
						String sender = line.substring(10).trim();
						if (sender.startsWith("<")) {
							sender = sender.substring(1);
						}
						if (sender.endsWith(">")) {
							sender = sender.substring(0, sender.length() - 1);
						}
						sender = sender.trim();
						// An empty reverse path, as in "MAIL FROM:<>", is accepted but leaves
						// mailFrom null, so a later MAIL FROM is still allowed.
						if (sender.length() <= 0) {
							writer.println("250 OK");
							continue;
						}
						if (mailFrom != null) {
							writer.println("501:command 'mail from' already used");
							continue;
						}
						int index = sender.indexOf("@");
						// Index 0 means nothing before the "@", so it is rejected like an address
						// with no "@".
						if (index <= 0) {
							writer.println("550:error email address " + sender);
							continue;
						}
						String senderAccount = sender.substring(0, index);
						mailDomain = sender.substring(index + 1);
						// A sender in one of the server's own domains must be logged in as that
						// same account; a mismatch or no login ends the session instead of just
						// refusing the command.
						if (this.server.containsDomain(mailDomain)) {
							if (userName == null) {
								writer.println("550:please login first");
								break;
							} else if (!userName.equals(senderAccount)) {
								writer.println("550:" + userName + " do not have authority to user account:" + senderAccount);
								break;
							} else {
								formLocalUser = true;
							}
							writer.println("250 OK");
						} else {
							String remoteHost = context.getRemoteHost();
							// With verification off any outside sender passes; otherwise
							// Mxs.checkSender decides from the domain and the client's host.
							boolean isMxRecord = !this.server.isVerifySender() || Mxs.checkSender(mailDomain, remoteHost);
							if (!isMxRecord) {
								writer.println("553:you ip " + remoteHost + " are not the smtp server of " + this.server);
								break;
							} else {
								writer.println("250 OK");
							}
						}
						mailFrom = sender;
					} else if (lower.startsWith("rcpt to:")) {// 接收者
						String rcptTo = line.substring(8).trim();
						if (rcptTo.startsWith("<")) {
							rcptTo = rcptTo.substring(1);
						}
						if (rcptTo.endsWith(">")) {
							rcptTo = rcptTo.substring(0, rcptTo.length() - 1);
						}
						rcptTo = rcptTo.trim();
						final int index = rcptTo.indexOf("@");
						if (index <= 0) {
							writer.println("550:error email address " + rcptTo);
							continue;
						}
						String account = rcptTo.substring(0, index);
						String rcptDomain = rcptTo.substring(index + 1);
						// Local recipients need only an existing account and no login; an outside
						// recipient needs a login and a sender from a local domain.
						if (this.server.containsDomain(rcptDomain)) {
							// 系统内邮箱
							if (this.server.getDao().isUserExists(account)) {
								if (localRcptTos == null) {
									localRcptTos = new ArrayList<String>();
								}
								localRcptTos.add(rcptTo);
								writer.println("250 OK");
							} else {
								writer.println("550 account is not exists");
							}
						} else {
							if (userName == null) {
								writer.println("550 please login first");
							} else if (!this.server.containsDomain(mailDomain)) {
								writer.println("550:" + userName + " do not have authority to mail from " + mailFrom);
							} else {
								if (remoteRcptTos == null) {
									remoteRcptTos = new ArrayList<String>();
								}
								remoteRcptTos.add(rcptTo);
								writer.println("250 OK");
							}
						}
					} else if (lower.equals("data")) {// 正文
						// The true flag flushes cacheWriter on each println, so data.size() below
						// counts every line written.
						dataing = true;
						data = new CacheData(cacheSize);
						cacheWriter = new PrintWriter(data, true);
						writer.println("354 OK");
					} else if (lower.equals("auth login")) {
						// Login after MAIL FROM is refused because the sender checks above already
						// ran with the earlier login state.
						if (mailFrom != null) {// mail from已发送
							writer.println("550 please login before command :mail from");
						} else {
							logining = true;
							userName = null;
							password = null;
							// Clears earlier credentials; the next two lines are then read by the
							// logining branch below.
							writer.println("334 VXNlcm5hbWU6");
						}
					} else if (lower.equals("quit")) {// 关闭连接
						writer.println("221 closed");
						break;
					} else if (lower.startsWith("helo ") || lower.startsWith("ehlo ")) {
						writer.println("250 welcome!");
					} else if (lower.equals("rset")) {// 重置
						logining = false;
						dataing = false;
						if (data != null) {
							data.clear();
							data = null;
							cacheWriter = null;
						}
						userName = null;
						password = null;
						mailFrom = null;
						mailDomain = null;
						remoteRcptTos = null;
						localRcptTos = null;
						writer.println("250 OK");
					} else {
						writer.println("501:unsupported command");
					}
				} else {
					if (logining) {// 如果正在登录
						// The first line after the challenge is the user name, the second the
						// password, each base64 decoded as UTF-8.
						if (userName == null) {
							userName = new String(CommonUtils.base64ToByteArray(line), "UTF-8");
							writer.println("334 UGFzc3dvcmQ6");
							continue;
						}
						if (password == null) {
							password = new String(CommonUtils.base64ToByteArray(line), "UTF-8");
							logining = false;
							// A wrong password ends the session rather than allowing a retry.
							if (this.server.getDao().checkPassword(userName, password)) {
								writer.println("235 OK");
							} else {
								writer.println("535 password error");
								break;
							}
						}
					} else {
						// A lone dot ends the message; other lines starting with a dot lose it
						// below, so ".." is stored as ".".
						if (line.equals(".")) {// 正文结束
							MailDispenser dispenser = new MailDispenser();
							try {
								dispenser.setMailFrom(mailFrom);
								dispenser.setLocalRcpts(localRcptTos);
								dispenser.setRemoteRcpts(remoteRcptTos);
								dispenser.setData(data);
								dispenser.setIp(context.getRemoteHost());
								server.debug("sender ip:" + dispenser.getIp());
								if (formLocalUser) {
									dispenser.setFromUser(userName);
								}
								List<MailFail> fails = dispenser.dispense(this.server);
								// A null list means no failures; otherwise all failures are joined
								// into one 550 line, with a space between them once the buffer is
								// longer than "550 ".
								if (fails == null) {
									writer.println("250 OK");
								} else {
									StringBuilder buffer = new StringBuilder("550 ");
									for (MailFail fail : fails) {
										if (buffer.length() > 4) {
											buffer.append(" ");
										}
										buffer.append("send mail to ").append(fail.getReceiver()).append(" fail:").append(fail.getError()).append(".");
									}
									writer.println(buffer.toString());
								}
							} catch (Throwable ex) {
								// Only MailException messages reach the client; anything else is
								// shown as unknown and logged in full.
								String message = "unknown error";
								if (ex instanceof MailException) {
									message = ex.getMessage();
								}
								writer.println("550 sned mail error:" + message);
								this.server.error("send mail error", ex);
							} finally {
								// Runs on success and failure, clearing per-message state but
								// keeping the login, so another MAIL FROM may follow on this
								// connection.
								dataing = false;
								data = null;
								cacheWriter = null;
								mailFrom = null;
								mailDomain = null;
								remoteRcptTos = null;
								localRcptTos = null;
							}
						} else {
							cacheWriter.println(line.startsWith(".") ? line.substring(1) : line);
							// Checked after each line; going over the limit ends the session with
							// no delivery.
							if (limit > 0) {
								if (data.size() > limit) {
									writer.println("550 size limit exceeded");
									break;
								}
							}
						}
					}
				}
			}
		} catch (SocketException ex) {
			this.getPool().log("connection to client is interrupted");
		} catch (Throwable ex) {
			this.server.error(ex);
		} finally {
			// Runs however the session ended.
			this.server.releaseDao();
		}
	}
}
