/*
 * Converts between a MailContent model and the text of a MIME message, in both directions. To
 * write, setMailContent copies the model's fields and, for a receipt, puts a
 * disposition-notification part in front of the body. format then writes the top-level headers and
 * recurses through the part tree, writing boundaries, into a CacheData. To read, parse buffers the
 * input and parseHeaders fills the fields plus the scratch contentHeaders field. parseContent then
 * builds the part tree through createPart and the mutually recursive parsePart, parseMultipart and
 * parseData, each of which returns the boundary line that stopped it. The static helpers encode
 * and decode header words and address lists, and getMailContent turns notification parts back into
 * the receipt flag.
 */
package net.galnenia.mail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;

/**
 * The inherited header list holds extra headers: parsing stores unrecognised headers there, and
 * toHeaders appends them after the standard ones when writing.
 */
public class MailFormat extends Headers {
    /**
     * Prefix for generated boundaries; getBoundary appends a zero-padded counter to it.
     */
    private static final String BOUNDARY = "=_CYAN_MIME_BOUNDARY_";
    /**
     * Incremented by each getBoundary call, so successive boundaries from one instance differ.
     */
    private int boundaryIndex;
    private String from;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each call builds a fresh
     * one. Locale.ENGLISH keeps day and month names in English whatever the default locale is, and
     * the same pattern serves both writing and parsing the Date header.
     */
    private static DateFormat getDateFormat() {
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    }

    public String getBoundary() {
        // Example: the first call returns "=_CYAN_MIME_BOUNDARY_000" and the second returns
        // "=_CYAN_MIME_BOUNDARY_001".
        return BOUNDARY + StringUtils.leftPad(Integer.toString(boundaryIndex++), 3, '0');
    }

    private String to;
    private String cc;
    private String subject;
    private String references;
    private String inReplyTo;
    private String notificationTo;
    private String messageId;
    private Date date;
    /**
     * Root of the body part tree; it is written by format and built by parseContent.
     */
    private MailPart entity;
    /**
     * Raw message bytes kept by parse and handed back through getMailContent; it stays unset when
     * the instance is filled through setMailContent.
     */
    private Inputable data;

    /**
     * For a receipt with a buildable notification, the body is placed as follows: no body makes
     * the notification the whole body; a REPORT multipart body becomes a new REPORT multipart with
     * the notification first, then the old parts; any other body is wrapped with the notification
     * in a new REPORT multipart. When getDispositionNotification returns null, the body is kept as
     * given.
     */
    public void setMailContent(MailContent mailContent) {
        from = mailContent.getFrom();
        to = mailContent.getTo();
        cc = mailContent.getCc();
        subject = mailContent.getSubject();
        messageId = mailContent.getMessageId();
        date = mailContent.getSendTime();
        setHeaders(mailContent.getHeaders());
        references = mailContent.getReferences();
        inReplyTo = mailContent.getInReplyTo();
        notificationTo = mailContent.getNotificationTo();
        // The local variable shadows the field, which is assigned only once the receipt handling
        // has settled on the final body.
        MailPart entity = mailContent.getEntity();
        if (mailContent.isReceipt()) {
            MailText dispositionNotification = getDispositionNotification(mailContent);
            if (dispositionNotification != null) {
                if (entity == null)
                    entity = dispositionNotification;
                else if (entity instanceof MailMultipart && ((MailMultipart) entity).getType() == MultipartType.REPORT) {
                    // Building a new multipart lets the notification lead the parts without
                    // altering the multipart held by mailContent.
                    MailMultipart multipart = new MailMultipart(MultipartType.REPORT);
                    multipart.addPart(dispositionNotification);
                    for (MailPart part : ((MailMultipart) entity).getParts()) {
                        multipart.addPart(part);
                    }
                    entity = multipart;
                } else {
                    MailMultipart multipart = new MailMultipart(MultipartType.REPORT);
                    multipart.addPart(dispositionNotification);
                    multipart.addPart(entity);
                    entity = multipart;
                }
            }
        }
        this.entity = entity;
    }

    /**
     * Builds the three-line message/disposition-notification text, or returns null when the
     * reference list is null or empty. The first reference becomes Original-Message-ID, and
     * getFrom must return a non-null value.
     */
    private static MailText getDispositionNotification(MailContent mailContent) {
        List<String> referenceList = mailContent.getReferenceList();
        if (referenceList != null && !referenceList.isEmpty()) {
            String finalRecipient = mailContent.getFrom().trim();
            int index = finalRecipient.indexOf("<");
            if (index >= 0) {
                finalRecipient = finalRecipient.substring(index + 1);
                if (finalRecipient.endsWith(">")) {
                    finalRecipient = finalRecipient.substring(0, finalRecipient.length() - 1);
                }
            }
            finalRecipient = finalRecipient.trim();
            String receiptContent = "Final-Recipient: rfc822;" + finalRecipient + "\n" +
                    "Original-Message-ID: <" + referenceList.get(0) + ">\n" +
                    "Disposition: manual-action/MDN-sent-manually; displayed";

            MailText mailText = new MailText(receiptContent, "message/disposition-notification");
            mailText.setEncoding(Encoding.BIT_7);
            return mailText;
        }
        return null;
    }

    /**
     * Reverses setMailContent. A disposition-notification MailText is not returned as a part; it
     * sets the receipt flag instead. For a multipart, a new multipart of the same type gets every
     * other part, so a multipart holding only the notification comes back empty. A lone
     * notification body leaves the entity unset, and any other body, including null, is passed
     * through.
     */
    public MailContent getMailContent() {
        MailContent mailContent = new MailContent();
        mailContent.setFrom(from);
        mailContent.setTo(to);
        mailContent.setCc(cc);
        mailContent.setSubject(subject);
        mailContent.setMessageId(messageId);
        mailContent.setSendTime(date);
        mailContent.setHeaders(getHeaders());
        mailContent.setReferences(references);
        mailContent.setInReplyTo(inReplyTo);
        mailContent.setNotificationTo(notificationTo);
        // Holds the raw message only when this instance came from parse.
        mailContent.setMailContent(data);
        if (entity instanceof MailText) {
            if (((MailText) entity).isDispositionNotification()) {
                mailContent.setReceipt(true);
            } else
                mailContent.setEntity(entity);
        } else if (entity instanceof MailMultipart) {
            MailMultipart source = (MailMultipart) entity;
            MailMultipart multipart = new MailMultipart(source.getType());

            for (MailPart part : source.getParts()) {
                if (part instanceof MailText) {
                    if (((MailText) part).isDispositionNotification()) {
                        mailContent.setReceipt(true);
                        continue;
                    }
                }
                multipart.addPart(part);
            }
            mailContent.setEntity(multipart);
        } else
            mailContent.setEntity(entity);
        return mailContent;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getReferences() {
        return references;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public String getNotificationTo() {
        return notificationTo;
    }

    public void setNotificationTo(String notificationTo) {
        this.notificationTo = notificationTo;
    }

    public MailPart getEntity() {
        return entity;
    }

    public void setEntity(MailPart entity) {
        this.entity = entity;
    }

    /**
     * Builds the full top-level header list in a fixed order: Message-ID, From, To, Cc,
     * References, In-Reply-To, Subject, Date and MIME-Version, then the entity's content headers,
     * Disposition-Notification-To and the extra headers. From and Subject go to the encoders with
     * no null check, so both must be set.
     */
    private Headers toHeaders(ContentHeaders contentHeaders) {
        Headers headers = new Headers();
        // messageId is stored without angle brackets (parseHeaders strips them), so they are added
        // back here.
        headers.addHeader("Message-ID", "<" + messageId + ">");
        headers.addHeader("From", encodeAddress(from));

        if (to != null) {
            headers.addHeader("To", encodeAddressList(to));
        }
        if (cc != null) {
            headers.addHeader("Cc", encodeAddressList(cc));
        }

        if (references != null) {
            headers.addHeader("References", references);
        }
        if (inReplyTo != null) {
            headers.addHeader("In-Reply-To", inReplyTo);
        }

        headers.addHeader("Subject", encodeString(subject));
        // getDate stores the current time when no date is set, so a later getDate returns the
        // value written here.
        headers.addHeader("Date", getDateFormat().format(getDate()));
        headers.addHeader("MIME-Version", "1.0");

        contentHeaders.toHeaders(headers);
        if (notificationTo != null) {
            headers.addHeader("Disposition-Notification-To", notificationTo);
        }

        if (getHeaders() != null) {
            for (KeyValue<String> header : getHeaders()) {
                headers.addHeader(header.getKey(), header.getValue());
            }
        }
        return headers;
    }

    /**
     * Writes each header as "Key: value" on its own line, then an empty line that separates the
     * header block from the body.
     */
    private static void writeHeaders(Headers headers, PrintWriter writer) {
        if (headers.getHeaders() != null) {
            for (KeyValue<String> header : headers.getHeaders()) {
                writer.write(header.getKey());
                writer.write(": ");
                writer.write(header.getValue());
                writer.println();
            }
        }
        writer.println();
    }

    /**
     * Used only for the top-level entity, where message headers and content headers share one
     * block.
     */
    private void writeHeaders(ContentHeaders contentHeaders, PrintWriter writer) {
        writeHeaders(toHeaders(contentHeaders), writer);
    }

    /**
     * Nested parts get only their own content headers. getContentHeaders receives this instance,
     * so it can draw boundaries from getBoundary.
     */
    private void writePart(MailPart part, PrintWriter writer) throws IOException {
        ContentHeaders contentHeaders = part.getContentHeaders(this);

        writeHeaders(contentHeaders.toHeaders(), writer);
        writeData(part, contentHeaders, writer);
    }

    /**
     * Part types other than these three produce no body.
     */
    private void writeData(MailPart part, ContentHeaders contentHeaders, PrintWriter writer) throws IOException {
        if (part instanceof MailMultipart)
            writeMultipart((MailMultipart) part, contentHeaders, writer);
        else if (part instanceof MailText)
            writeText((MailText) part, contentHeaders, writer);
        else if (part instanceof MailFile)
            writeFile((MailFile) part, writer);
    }

    /**
     * Example: with boundary "X", every part is preceded by an empty line and "--X", and the list
     * ends with an empty line and "--X--". A multipart with null parts still writes the closing
     * line.
     */
    private void writeMultipart(MailMultipart multipart, ContentHeaders contentHeaders, PrintWriter writer) throws IOException {
        String start = "--" + contentHeaders.getBoundary();
        String end = start + "--";
        if (multipart.getParts() != null) {
            for (MailPart part : multipart.getParts()) {
                writer.println();
                writer.println(start);
                writePart(part, writer);
            }
        }
        writer.println();
        writer.println(end);
    }

    /**
     * The charset defaults to UTF-8 when the headers give none, and empty content writes nothing,
     * not even a newline. Base64 output is the content's bytes in that charset, split into 57-byte
     * chunks. Example: 130 bytes give chunks of 57, 57 and 16, which become lines of 76, 76 and 24
     * characters. Any other encoding prints the string unchanged.
     */
    private void writeText(MailText text, ContentHeaders contentHeaders, PrintWriter writer) throws IOException {
        String charset = contentHeaders.getCharset();
        if (StringUtils.isEmpty(charset))
            charset = "UTF-8";

        String content = text.getContent();
        if (StringUtils.isEmpty(content))
            return;

        Encoding encoding = contentHeaders.getEncoding();

        if (encoding == Encoding.BASE64) {
            // An unknown charset makes getBytes throw UnsupportedEncodingException, an IOException
            // that format wraps in a MailException.
            InputStream in = new ByteArrayInputStream(content.getBytes(charset));

            // 57 bytes encode to one 76-character base64 line
            byte[] temp = new byte[57];
            int l;
            while ((l = in.read(temp)) > 0) {
                // On the final short read, only the l bytes read are copied into a right-sized
                // array, so bytes left over from the previous chunk are not encoded.
                if (l < temp.length) {
                    byte[] temp2 = new byte[l];
                    System.arraycopy(temp, 0, temp2, 0, l);
                    temp = temp2;
                }
                if (encoding == Encoding.BASE64)
                    writer.println(CommonUtils.byteArrayToBase64(temp));
                else writer.println(CommonUtils.byteArrayToQuotedPrintable(temp));
            }
        } else
            writer.print(content);
    }

    /**
     * File content is written as base64 lines whatever the part's transfer encoding, in chunks of
     * up to 57 bytes. A null stream writes no body, and the stream is closed in the finally block
     * even when encoding fails.
     */
    private void writeFile(MailFile file, PrintWriter writer) throws IOException {
        InputStream in = null;
        try {
            in = file.getContent().getInputStream();

            if (in != null) {
                // 57 bytes encode to one 76-character base64 line
                byte[] temp = new byte[57];
                int l;
                while ((l = in.read(temp)) > 0) {
                    if (l < temp.length) {
                        byte[] temp2 = new byte[l];
                        System.arraycopy(temp, 0, temp2, 0, l);
                        temp = temp2;
                    }
                    writer.println(CommonUtils.byteArrayToBase64(temp));
                }
            }
        } finally {
            IOUtils.close(in);
        }
    }

    /**
     * Writes the message into a new CacheData sized by cacheSize and returns it, with entity
     * required to be non-null. On any failure the buffer is cleared first. Errors and unchecked
     * exceptions are then rethrown as they are, and checked ones are wrapped in a MailException
     * carrying the subject.
     */
    public CacheData format(int cacheSize) throws MailException {
        CacheData data = new CacheData(cacheSize);
        try {
            // The writer autoflushes on println, so the CacheData receives the output as it is
            // written.
            PrintWriter writer = new PrintWriter(data, true);
            ContentHeaders contentHeaders = entity.getContentHeaders(this);
            writeHeaders(contentHeaders, writer);

            // The preamble shows in readers that do not understand MIME. writeMultipart starts
            // with println, so the first boundary still begins a new line.
            if (entity instanceof MailMultipart)
                writer.print("This is a multi-part message in MIME format.");

            writeData(entity, contentHeaders, writer);
            writer.println();
            writer.println();

            writer.flush();
            return data;
        } catch (Throwable ex) {
            data.clear();
            if (ex instanceof Error)
                throw (Error) ex;
            if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;

            throw new MailException("format mail fail,title:{0}", ex, subject);
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Lazily stores the current time, so repeated calls return the same instant.
     */
    public Date getDate() {
        if (date == null)
            date = new Date();
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Reads one header block and unfolds continuation lines. A line starting with a space or tab
     * is trimmed and joined to the previous one with one space: "Subject: a" followed by "\tb"
     * gives "Subject: a b". Returns true when an empty line ends the block, which means a body
     * follows, and false when the stream ends first. Any pending line is flushed in both cases.
     */
    private static boolean parseHeaders(BufferedReader reader, Headers headers) throws IOException {
        String s;
        StringBuilder line = null;
        while ((s = reader.readLine()) != null) {
            if (s.isEmpty()) {
                if (line != null)
                    headers.addHeader(line.toString());
                return true;
            } else if (s.startsWith(" ") || s.startsWith("\t")) {
                if (line == null)
                    line = new StringBuilder(s.trim());
                else line.append(" ").append(s.trim());
            } else {
                if (line != null)
                    headers.addHeader(line.toString());
                line = new StringBuilder(s);
            }
        }
        if (line != null)
            headers.addHeader(line.toString());
        return false;
    }

    /**
     * Maps recognised headers onto the fields, collects content headers into the contentHeaders
     * field and keeps the rest as extra headers. It then checks that From is present. When
     * mailFrom is given, it must exactly match (case included) the address of Sender, or of the
     * first From address when there is no Sender. The from field stores the decoded Sender or that
     * first address.
     */
    private boolean parseHeaders(BufferedReader reader, String mailFrom) throws IOException {
        Headers headers = new Headers();
        boolean result = parseHeaders(reader, headers);

        DateFormat dateFormat = getDateFormat();

        // Created before the loop so parseContent can read it later; parse resets it to null in
        // its finally block.
        contentHeaders = new ContentHeaders();

        String from = null;
        String sender = null;

        for (KeyValue<String> header : headers.getHeaders()) {
            String name = header.getKey();
            String value = header.getValue();
            if (name.equalsIgnoreCase("Message-ID")) {
                // Example: "<abc@host>" is stored as "abc@host"; toHeaders puts the brackets back
                // when writing.
                if (value.startsWith("<"))
                    value = value.substring(1);
                if (value.endsWith(">"))
                    value = value.substring(0, value.length() - 1);
                setMessageId(value);
            } else if (name.equalsIgnoreCase("Sender"))
                sender = value;
            else if (name.equalsIgnoreCase("From"))
                from = value;
            else if (name.equalsIgnoreCase("To"))
                setTo(decodeAddressList(value));
            else if (name.equalsIgnoreCase("Cc"))
                setCc(decodeAddressList(value));
            else if (name.equalsIgnoreCase("Subject"))
                setSubject(decodeString(value));
            else if (name.equalsIgnoreCase("Date")) {
                // When a parse fails, date stays unset on a fresh instance, so getDate later
                // returns the time of that call. With several parseable Date headers, the last one
                // wins.
                try {
                    setDate(dateFormat.parse(value));
                } catch (ParseException ex) {
                    // an unparsable date is ignored
                }
            } else if (name.equalsIgnoreCase("References"))
                setReferences(value);
            else if (name.equalsIgnoreCase("In-Reply-To")) {
                if (value.startsWith("<"))
                    value = value.substring(1);
                if (value.endsWith(">"))
                    value = value.substring(0, value.length() - 1);
                setInReplyTo(value);
            } else if (name.equalsIgnoreCase("Disposition-Notification-To")) {
                if (value.startsWith("<"))
                    value = value.substring(1);
                if (value.endsWith(">"))
                    value = value.substring(0, value.length() - 1);
                setNotificationTo(value);
            } else if (name.equalsIgnoreCase("Content-Type"))
                contentHeaders.parse(value);
            else if (name.equalsIgnoreCase("Content-Transfer-Encoding"))
                contentHeaders.setEncoding(value);
            else if (name.equalsIgnoreCase("Content-Disposition"))
                contentHeaders.parseDisposition(value);
            else
                addHeader(name, value);
        }
        if (StringUtils.isEmpty(from))
            throw new MailException("missing from");
        if (sender == null)
            sender = from.split("[,|;]")[0];
        String s = sender;
        int x = s.indexOf("<");
        if (x >= 0)
            s = s.substring(x + 1);
        x = s.indexOf(">");
        if (x > 0)
            s = s.substring(0, x);

        if (mailFrom != null && !s.equals(mailFrom))
            throw new MailException("bad mail format,mail from is not identical.Mail From is " +
                    mailFrom + " and From is " + from);
        setFrom(decodeAddress(sender));
        return result;
    }


    /**
     * The checks run in order, so a part with a Content-ID that is also an attachment becomes a
     * MailAttachment, not a MailEmbed.
     */
    private static MailPart createPart(ContentHeaders contentHeaders) {
        if (contentHeaders.isMultipart())
            return new MailMultipart(contentHeaders.getMimeType());
        else if (contentHeaders.isAttachment())
            return new MailAttachment(contentHeaders);
        else if (contentHeaders.getContentId() != null)
            return new MailEmbed(contentHeaders);
        else return new MailText(contentHeaders);
    }

    /**
     * Relies on contentHeaders set by parseHeaders. With no end markers, the root part reads to
     * the end of the stream.
     */
    private void parseContent(BufferedReader reader, int cacheSize) throws IOException {
        entity = createPart(contentHeaders);

        parsePart(reader, contentHeaders, entity, null, null, cacheSize);
    }

    /**
     * Returns the line that ended the part (end or end2), or null at end of input. Callers use it
     * to tell whether a sibling follows, their own list closed, or the input ran out.
     */
    private static String parsePart(BufferedReader reader, ContentHeaders contentHeaders,
                                    MailPart part, String end, String end2, int cacheSize) throws IOException {
        if (part instanceof MailMultipart)
            return parseMultipart(reader, contentHeaders, (MailMultipart) part, end, end2, cacheSize);
        return parseData(reader, contentHeaders, part, end, end2, cacheSize);
    }

    /**
     * Lines before the first start boundary (the preamble) are skipped. The parent's markers are
     * checked first, so a nested multipart stops at a parent boundary and hands it back. Each part
     * is parsed with this multipart's start and end boundaries as stop lines. The do-while keeps
     * going while a child returns the start boundary. When a nested multipart returns its own
     * closing boundary, the loop ends and the outer while resumes, skipping that child's epilogue
     * until a boundary of this multipart appears.
     */
    private static String parseMultipart(BufferedReader reader, ContentHeaders contentHeaders,
                                         MailMultipart multipart, String end, String end2, int cacheSize) throws IOException {
        String s;
        String startBoundary = "--" + contentHeaders.getBoundary();
        String endBoundary = startBoundary + "--";

        String result;

        while ((s = reader.readLine()) != null) {
            if (end != null && end.equals(s))
                return s;
            if (end2 != null && end2.equals(s))
                return s;
            if (endBoundary != null && endBoundary.equals(s))
                return s;
            if (startBoundary.equals(s)) {
                do {
                    Headers headers = new Headers();
                    boolean hasBody = parseHeaders(reader, headers);
                    ContentHeaders partHeaders = new ContentHeaders(headers);

                    MailPart part = createPart(partHeaders);

                    multipart.addPart(part);
                    // A header block cut off by end of input still adds the part, but with no
                    // content.
                    if (!hasBody)
                        return null;

                    result = parsePart(reader, partHeaders, part, startBoundary, endBoundary, cacheSize);
                    if (result == null || endBoundary.equals(result))
                        return result;
                } while (startBoundary.equals(result));
            }
        }
        return null;
    }

    /**
     * Base64 and quoted-printable bodies are decoded into a CacheData, and other bodies are
     * collected as text in a StringBuilder. Reading stops at a line equal to end or end2, which is
     * returned; null is returned at end of input.
     */
    private static String parseData(BufferedReader reader, ContentHeaders contentHeaders,
                                    MailPart part, String end, String end2, int cacheSize) throws IOException {
        CacheData cacheData = null;
        StringBuilder buffer = null;
        Encoding encoding = contentHeaders.getEncoding();

        if (encoding == Encoding.BASE64 || encoding == Encoding.QUOTED_PRINTABLE)
            cacheData = new CacheData(cacheSize);
        else
            buffer = new StringBuilder();

        String s;
        String result = null;
        while ((s = reader.readLine()) != null) {
            if (end != null && end.equals(s)) {
                result = s;
                break;
            } else if (end2 != null && end2.equals(s)) {
                result = s;
                break;
            }
            // Text keeps a "\n" after every line, the last included: the body "hi" followed by a
            // boundary gives "hi\n". Base64 skips empty lines and decodes each line on its own.
            // Quoted-printable passes each line, empty ones too, to the decoder with its "\n" put
            // back.
            if (buffer != null)
                buffer.append(s).append("\n");
            else if (!s.isEmpty() || encoding == Encoding.QUOTED_PRINTABLE) {
                if (encoding == Encoding.BASE64)
                    cacheData.write(changeBase64(s));
                else
                    cacheData.write(changeQuotedPrintable(s + "\n"));
            }
        }

        // A file part stores the decoded cache, or the text encoded in its charset (UTF-8 by
        // default), along with the byte count. Any other part reaching here is cast to MailText
        // and gets a String.
        if (part instanceof MailFile) {
            MailFile mailFile = (MailFile) part;
            if (cacheData != null) {
                mailFile.setContent(cacheData);
                mailFile.setSize(cacheData.size());
            } else {
                String charset = contentHeaders.getCharset();
                if (charset == null)
                    charset = "UTF-8";
                byte[] bytes = buffer.toString().getBytes(charset);
                mailFile.setContent(new Inputable.ByteInput(bytes));
                mailFile.setSize(bytes.length);
            }
        } else if (cacheData != null) {
            String charset = contentHeaders.getCharset();
            if (charset == null)
                charset = "UTF-8";
            ((MailText) part).setContent(new String(cacheData.getBytes(), charset));
            // The bytes now live in the String, so the cache is cleared.
            cacheData.clear();
        } else {
            ((MailText) part).setContent(buffer.toString());
        }
        return result;
    }

    /**
     * Input that is not already a CacheData is copied into one, so it can be read here and kept in
     * data. Bytes are read through InputStreamReader with the platform default charset. The body
     * is parsed only when the header block ended with an empty line, so otherwise entity stays
     * null. MailException passes through as it is, and any other Exception, unchecked ones
     * included, is wrapped.
     */
    public static MailFormat parse(Inputable mailContent, String mailFrom, int cacheSize) throws MailException {
        if (!(mailContent instanceof CacheData)) {
            CacheData cacheData = new CacheData(cacheSize);
            try {
                mailContent.writeTo(cacheData);
            } catch (IOException ex) {
                throw new MailException(ex.getMessage(), ex);
            }
            mailContent = cacheData;
        }

        MailFormat mailFormat = new MailFormat();
        mailFormat.data = mailContent;
        InputStream in = null;
        try {
            in = mailContent.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            if (mailFormat.parseHeaders(reader, mailFrom)) {
                mailFormat.parseContent(reader, cacheSize);
            }
        } catch (Exception ex) {
            if (ex instanceof MailException)
                throw (MailException) ex;
            throw new MailException("parse mail fail", ex);
        } finally {
            // contentHeaders is only scratch state for parsing, so it is dropped whether parsing
            // succeeded or not.
            mailFormat.contentHeaders = null;
            IOUtils.close(in);
        }
        return mailFormat;
    }

    private static byte[] changeQuotedPrintable(String source) {
        return CommonUtils.quotedPrintableToByteArray(source);
    }

    private static byte[] changeBase64(String source) {
        return CommonUtils.base64ToByteArray(source);
    }

    /**
     * Extracts one text from stored content and returns an empty MailText when data is null. For
     * multipart/alternative, the last complete alternative is taken, with its own Content-Type and
     * Content-Transfer-Encoding. Otherwise the whole data is the content, under the given type and
     * encoding. The charset parameter is then read and base64 or quoted-printable is decoded.
     */
    public static MailText changeContent(Inputable data, String contentType, String encoding) throws MailException {
        if (data == null)
            return new MailText("", "");
        // A null type becomes two empty tokens, so ss[0] never matches multipart and the charset
        // loop finds nothing.
        String[] ss = contentType == null ? new String[]{"", ""} : contentType.split(";");
        String content;
        if (ss[0].trim().equalsIgnoreCase("multipart/alternative")) {
            String boundary = null, end = null, s;
            for (int i = 1; i < ss.length; i++) {
                String token = ss[i].trim();
                if (token.toLowerCase().startsWith("boundary")) {
                    // This removes "boundary", then the "=", and then the quotes around the
                    // value, if it has them. For example, boundary="abc" gives "--abc".
                    token = token.substring(8).trim();
                    token = token.substring(1).trim();
                    if (token.startsWith("\""))
                        token = token.substring(1, token.length() - 1);
                    boundary = "--" + token;
                    end = boundary + "--";
                    break;
                }
            }
            // Without a boundary the parts cannot be split apart.
            if (boundary == null)
                throw new MailException("bad mail format,missing boundary with multipart/alternative");

            InputStream in = null;

            // heading is true while a part's header lines are read; current is the body of the
            // part in progress and stays null before the first boundary and after the closing one.
            // name and value hold the header that is not yet committed, and continued records that
            // the previous header line ended with ";".
            boolean heading = true;
            int index;
            boolean isBoundary;
            StringBuilder current = null;

            StringBuilder lastPart = null;
            String name = null, value = null;
            boolean headerEnds, continued = false;
            try {
                in = data.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                while ((s = reader.readLine()) != null) {
                    isBoundary = s.equals(boundary);
                    if (isBoundary || s.equals(end)) {
                        // The first boundary only opens a part; there is nothing to finish yet.
                        if (current == null) {
                            current = new StringBuilder();
                            heading = true;
                            contentType = null;
                            encoding = null;
                            name = null;
                            value = null;
                            continue;
                        }
                        // lastPart always holds the last part that was completed, so after the loop
                        // it is the last alternative.
                        lastPart = current;
                        if (isBoundary) {
                            current = new StringBuilder();
                            heading = true;
                            contentType = null;
                            encoding = null;
                            name = null;
                            value = null;
                        } else current = null;
                        continue;
                    }
                    if (current == null)
                        continue;
                    // A line counts as a new header when it has a colon before the quote found at
                    // i. A line that is not a header is appended to the pending value when the
                    // previous header line ended with ";". Any other line ends the headers and is
                    // treated as body. Example: "Content-Type: text/plain;" then " charset=utf-8"
                    // gives the value "text/plain; charset=utf-8".
                    if (heading) {
                        headerEnds = false;
                        if (s.isEmpty()) {
                            heading = false;
                            headerEnds = true;
                        }
                        index = -1;
                        if (!headerEnds) {
                            // i is the first double quote, or a single quote that comes before it.
                            // A colon after that point belongs to a value, not to a header name.
                            int i = s.indexOf("\""), j = s.indexOf("'");
                            if (j >= 0 && j < i)
                                i = j;
                            index = s.indexOf(":");
                            headerEnds = index > 0 && (i < 0 || i > index);
                        }
                        if (headerEnds || !continued) {
                            // The pending header is committed only when the next header starts or
                            // the headers end, so its continuation lines are already in value.
                            if (name != null) {
                                if (name.equals("content-type"))
                                    contentType = value;
                                else if (name.equals("content-transfer-encoding"))
                                    encoding = value;
                            }
                            if (index > 0) {
                                name = s.substring(0, index).trim().toLowerCase();
                                value = s.substring(index + 1).trim();
                            } else heading = false;
                        } else value += " " + s.trim();
                        continued = s.endsWith(";");
                    }
                    // Body lines are joined with "\n"; blank lines before the body are dropped.
                    if (!heading && !(s.isEmpty() && current.length() == 0)) {
                        if (current.length() > 0)
                            current.append("\n");
                        current.append(s);
                    }
                }
            } catch (Exception ex) {
                throw new MailException("parse mail fail", ex);
            } finally {
                IOUtils.close(in);
            }

            // contentType and encoding are reset at each boundary and never after the closing
            // marker, so here they hold the headers read for the last part.
            content = lastPart == null ? "" : lastPart.toString();
            ss = contentType == null ? new String[]{"", ""} : contentType.split(";");
        } else {
            try {
                // new String(byte[]) decodes with the platform default charset.
                content = new String(data.getBytes());
            } catch (Exception ex) {
                throw new MailException("parse mail fail", ex);
            }
        }

        String charset = null;
        contentType = ss[0];
        for (int i = 1; i < ss.length; i++) {
            String token = ss[i].trim();
            // Example: charset="utf-8" gives utf-8: "charset" is cut off, then the "=", then one
            // surrounding quote on each side.
            if (token.toLowerCase().startsWith("charset")) {
                token = token.substring(7).trim();
                token = token.substring(1).trim();
                if (token.startsWith("\"") || token.startsWith("'"))
                    token = token.substring(1);
                if (token.endsWith("\"") || token.endsWith("'"))
                    token = token.substring(0, token.length() - 1);
                charset = token;
                break;
            }
        }

        // Base64 content has its line breaks removed and is decoded as a whole; quoted-printable
        // is decoded as a whole. Other encodings leave the content unchanged. A null charset
        // decodes with the platform default.
        if (encoding != null) {
            encoding = encoding.toLowerCase();
            if ("base64".equals(encoding)) {
                content = content.replaceAll("\n", "");
                content = content.replaceAll("\r", "");
                byte[] bs = CommonUtils.base64ToByteArray(content);
                try {
                    if (charset == null)
                        content = new String(bs);
                    else content = new String(bs, charset);
                } catch (UnsupportedEncodingException ex) {
                    throw new MailException("bad mail format,unsupported encoding:{0}", charset);
                }
            } else if ("quoted-printable".equals(encoding)) {
                byte[] bs = changeQuotedPrintable(content);
                try {
                    if (charset == null)
                        content = new String(bs);
                    else content = new String(bs, charset);
                } catch (UnsupportedEncodingException ex) {
                    throw new MailException("bad mail format,unsupported encoding:{0}", charset);
                }
            }
        }

        // The type is the part before the first ";", untrimmed and with no parameters.
        return new MailText(content, contentType);
    }

    /**
     * Decodes encoded words of the form "=?charset?B?data?=" or "=?charset?Q?data?=", and the same
     * wrapped in double quotes. The value is split on single whitespace characters and the pieces
     * are appended with no separator, so "a b" yields "ab". Text after an encoded word within a
     * token is handled by the next pass of the inner loop. An unknown charset becomes a
     * MailException.
     */
    public static String decodeString(String value) throws MailException {
        String[] values = value.split("\\s");
        StringBuilder result = new StringBuilder();
        for (String s : values) {
            while (s != null && (!s.isEmpty())) {
                String ss = null;
                int index;
                if (s.startsWith("\"=?")) {
                    index = s.indexOf("?=\"", 3);
                    if (index > 0) {
                        ss = s.substring(3, index);
                        s = s.substring(index + 3);
                    }
                } else if (s.startsWith("=?")) {
                    // Three question marks must follow "=?": the one after the charset, the one
                    // after B or Q, and the one in "?=". Without them the token is kept as plain
                    // text.
                    index = s.indexOf("?", 2);
                    if (index > 0) {
                        index = s.indexOf("?", index + 1);
                        if (index > 0) {
                            index = s.indexOf("?=", index + 1);
                            if (index > 0) {
                                ss = s.substring(2, index);
                                s = s.substring(index + 2);
                            }
                        }
                    }
                }
                if (ss == null) {
                    ss = s;
                    s = null;
                } else {
                    int x = ss.indexOf("?B?");
                    // x must be above zero, so an encoded word needs a non-empty charset.
                    if (x <= 0)
                        x = ss.indexOf("?b?");
                    if (x > 0) {
                        String charset = ss.substring(0, x);
                        ss = ss.substring(x + 3);
                        try {
                            // A payload whose length is one more than a multiple of four loses one
                            // trailing "=": "abcd=" becomes "abcd".
                            if (ss.charAt(ss.length() - 1) == '=' && ss.length() % 4 == 1)
                                ss = ss.substring(0, ss.length() - 1);
                            ss = new String(changeBase64(ss), charset);
                        } catch (UnsupportedEncodingException ex) {
                            throw new MailException("unsupported encoding:{0}", charset);
                        }
                    } else {
                        x = ss.indexOf("?Q?");
                        if (x <= 0) {
                            x = ss.indexOf("?q?");
                        }
                        if (x > 0) {
                            String charset = ss.substring(0, x);
                            ss = ss.substring(x + 3);
                            try {
                                ss = new String(changeQuotedPrintable(ss), charset);
                            } catch (UnsupportedEncodingException ex) {
                                throw new MailException("unsupported encoding:{0}", charset);
                            }
                        }
                    }
                }
                result.append(ss);
            }
        }
        return result.toString();
    }

    /**
     * The whole value becomes one UTF-8 base64 encoded word when any byte is zero or negative,
     * which covers every non-ASCII character because Java bytes are signed. Pure ASCII is returned
     * as it is: "Hello" stays "Hello".
     */
    public static String encodeString(String value) {
        byte[] bs = value.getBytes(StandardCharsets.UTF_8);
        for (byte b : bs) {
            if (b <= 0)
                return "=?UTF-8?B?" + CommonUtils.byteArrayToBase64(bs) + "?=";
        }
        return value;
    }

    public static String encodeAddress(String s) {
        int index = s.indexOf("<");
        if (index >= 0) {
            String name = s.substring(0, index).trim();
            s = s.substring(index + 1);
            index = s.indexOf(">");
            if (index >= 0)
                s = s.substring(0, index);
            if (name.startsWith("\"") || name.startsWith("'"))
                name = name.substring(1);
            if (name.endsWith("\"") || name.endsWith("'"))
                name = name.substring(0, name.length() - 1);
            return "\"" + encodeString(name) + "\"<" + s + ">";
        } else
            return s;
    }

    /**
     * Splits on comma, pipe or semicolon and rejoins with ";". Pieces are not trimmed, so "a@x,
     * b@y" gives "a@x; b@y".
     */
    public static String encodeAddressList(String addressList) {
        String[] ss = addressList.split("[,|;]");
        StringBuilder buffer = new StringBuilder(addressList.length() + 16);
        for (String s : ss) {
            if (buffer.length() > 0)
                buffer.append(";");
            buffer.append(encodeAddress(s));
        }
        return buffer.toString();
    }

    public static String decodeAddress(String s) throws MailException {
        int index = s.indexOf("<");
        if (index >= 0) {
            String name = s.substring(0, index).trim();
            s = s.substring(index + 1);
            index = s.indexOf(">");
            if (index >= 0)
                s = s.substring(0, index);
            if (name.startsWith("\"") || name.startsWith("'"))
                name = name.substring(1);
            if (name.endsWith("\"") || name.endsWith("'"))
                name = name.substring(0, name.length() - 1);
            name = decodeString(name);
            if (name.startsWith("\"") || name.startsWith("'"))
                name = name.substring(1);
            if (name.endsWith("\"") || name.endsWith("'"))
                name = name.substring(0, name.length() - 1);
            return "\"" + decodeString(name) + "\"<" + s + ">";
        } else
            return s;
    }

    /**
     * Same splitting and ";" rejoining as encodeAddressList, applying decodeAddress to each piece.
     */
    public static String decodeAddressList(String addressList) throws MailException {
        String[] ss = addressList.split("[,|;]");
        StringBuilder buffer = new StringBuilder(addressList.length() + 16);
        for (String s : ss) {
            if (buffer.length() > 0)
                buffer.append(";");
            buffer.append(decodeAddress(s));
        }
        return buffer.toString();
    }

    /**
     * Set by the instance parseHeaders, read by parseContent and reset by parse; outside parsing
     * it is null.
     */
    private ContentHeaders contentHeaders;

    /**
     * Calls clear on each CacheData that holds file content anywhere in the part tree. Text parts
     * are skipped because parseData already cleared their caches, and the raw data field is left
     * alone. A null entity does nothing.
     */
    public void clearCache() {
        clearCache(entity);
    }

    private static void clearCache(MailPart part) {
        if (part instanceof MailFile) {
            Inputable content = ((MailFile) part).getContent();
            if (content instanceof CacheData)
                ((CacheData) content).clear();
        } else if (part instanceof MailMultipart) {
            for (MailPart child : ((MailMultipart) part).getParts()) {
                clearCache(child);
            }
        }
    }
}
