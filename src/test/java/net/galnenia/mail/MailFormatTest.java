package net.galnenia.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;

class MailFormatTest
{
    private static final byte[] PDF = "%PDF-1.4 \u00ff\u0000 binary".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] PNG = new byte[300];
    
    private static MailContent newContent()
    {
        MailContent content = new MailContent();
        content.setMessageId("1@example.test");
        content.setFrom("Alice <alice@example.test>");
        content.setTo("bob@example.test, Carol <carol@example.test>");
        content.setCc("dave@example.test");
        content.setSubject("Grüße aus Köln");
        content.setReferences("<a1@example.test> <a2@example.test>");
        MailMultipart multipart = new MailMultipart(MultipartType.MIXED);
        multipart.addPart(new MailText("Schöne Grüße,\nAlice", "text/plain; charset=UTF-8"));
        MailAttachment attachment = new MailAttachment();
        attachment.setFileName("Bericht März.pdf");
        attachment.setContent(new Inputable.ByteInput(PDF));
        multipart.addPart(attachment);
        MailEmbed embed = new MailEmbed();
        embed.setFileName("logo.png");
        embed.setContentId("logo");
        embed.setContent(new Inputable.ByteInput(PNG));
        multipart.addPart(embed);
        content.setEntity(multipart);
        return content;
    }
    
    private static MailFormat roundTrip(MailContent content) throws Exception
    {
        MailFormat format = new MailFormat();
        format.setMailContent(content);
        return MailFormat.parse(format.format(IOUtils.cacheSize), null, IOUtils.cacheSize);
    }
    
    @Test
    void formatsAndParsesBack() throws Exception
    {
        MailContent parsed = roundTrip(newContent()).getMailContent();
        
        assertEquals("1@example.test", parsed.getMessageId());
        assertEquals("\"Alice\"<alice@example.test>", parsed.getFrom());
        assertEquals("bob@example.test;\"Carol\"<carol@example.test>", parsed.getTo());
        assertEquals("dave@example.test", parsed.getCc());
        assertEquals("Grüße aus Köln", parsed.getSubject());
        assertEquals(List.of("a1@example.test", "a2@example.test"), parsed.getReferenceList());
        assertFalse(parsed.isReceipt());
        MailMultipart multipart = (MailMultipart)parsed.getEntity();
        assertEquals(MultipartType.MIXED, multipart.getType());
        assertEquals(3, multipart.getParts().size());
        MailText text = (MailText)multipart.getParts().get(0);
        assertEquals("Schöne Grüße,\nAlice", text.getContent());
        assertEquals("UTF-8", text.getCharset());
        MailAttachment attachment = assertInstanceOf(MailAttachment.class, multipart.getParts().get(1));
        assertEquals("Bericht März.pdf", attachment.getFileName());
        assertArrayEquals(PDF, attachment.getContent().getBytes());
        MailEmbed embed = assertInstanceOf(MailEmbed.class, multipart.getParts().get(2));
        assertEquals("logo.png", embed.getFileName());
        assertEquals("logo", embed.getContentId());
        assertEquals("image/png", embed.getContentType());
        assertArrayEquals(PNG, embed.getContent().getBytes());
    }
    
    @Test
    void receiptIsAReportWithTheNotificationFirst() throws Exception
    {
        MailContent content = newContent();
        content.setReceipt(true);
        MailFormat format = new MailFormat();
        format.setMailContent(content);
        String text = new String(format.format(IOUtils.cacheSize).getBytes(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Content-Type: multipart/report"));
        assertTrue(text.indexOf("message/disposition-notification") < text.indexOf("multipart/mixed"));
        assertTrue(text.contains("Original-Message-ID: <a1@example.test>"));
        
        MailContent parsed = roundTrip(content).getMailContent();
        assertTrue(parsed.isReceipt());
        MailMultipart report = (MailMultipart)parsed.getEntity();
        assertEquals(MultipartType.REPORT, report.getType());
        assertEquals(1, report.getParts().size());
        assertEquals(MultipartType.MIXED, ((MailMultipart)report.getParts().get(0)).getType());
    }
    
    @Test
    void changeContentTakesTheLastAlternative() throws Exception
    {
        String body = "preamble\n--b1\nContent-Type: text/plain\n\nplain text\n--b1\n"
            + "Content-Type: text/html;\n charset=\"UTF-8\"\nContent-Transfer-Encoding: base64\n\n"
            + "PGI+R3LDvMOfZTwvYj4=\n--b1--\n";
        MailText text = MailFormat.changeContent(new Inputable.ByteInput(body.getBytes(StandardCharsets.UTF_8)), "multipart/alternative; boundary=\"b1\"", null);
        assertEquals("<b>Grüße</b>", text.getContent());
        assertEquals("text/html", text.getContentType());
        
        text = MailFormat.changeContent(new Inputable.ByteInput("caf=C3=A9 au lait".getBytes(StandardCharsets.US_ASCII)), "text/plain; charset=UTF-8", "Quoted-Printable");
        assertEquals("café au lait", text.getContent());
    }
    
    @Test
    void quotedPrintableTextKeepsItsLineBreaks() throws Exception
    {
        String part = "Content-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable\n\nSch=C3=B6n=\ne Gr=C3=BC=C3=9Fe,\n\nAlice\n";
        MailFormat parsed = MailFormat.parse(new Inputable.ByteInput(("From: alice@example.test\n" + part).getBytes(StandardCharsets.US_ASCII)), null, 1024);
        assertEquals("Schöne Grüße,\n\nAlice\n", ((MailText)parsed.getEntity()).getContent());
        
        byte[] body = ("--b1\n" + part + "--b1--\n").getBytes(StandardCharsets.US_ASCII);
        assertEquals("Schöne Grüße,\n\nAlice", MailFormat.changeContent(new Inputable.ByteInput(body), "multipart/alternative; type=text/plain; boundary=b1", null).getContent());
        assertEquals("ab\n\nc", MailFormat.changeContent(new Inputable.ByteInput("a=\r\nb\r\n\r\nc".getBytes(StandardCharsets.US_ASCII)), "text/plain", "quoted-printable").getContent());
    }
    
    @Test
    void attachmentSavesOnlyInsideTheFolder(@TempDir Path folder) throws Exception
    {
        MailAttachment attachment = (MailAttachment)((MailMultipart)roundTrip(newContent()).getEntity()).getParts().get(1);
        attachment.setFileName("report.pdf");
        attachment.saveToPath(folder.toString());
        assertArrayEquals(PDF, Files.readAllBytes(folder.resolve("report.pdf")));
        
        attachment.setFileName("../escaped.pdf");
        assertThrows(IOException.class, () -> attachment.saveToPath(folder.toString()));
        assertFalse(new File(folder.getParent().toFile(), "escaped.pdf").exists());
    }
    
    @Test
    void parseRefusesAMailWithNoFromOrAnotherSender()
    {
        Inputable noFrom = new Inputable.ByteInput("To: bob@example.test\nSubject: x\n\nbody\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("missing from", assertThrows(MailException.class, () -> MailFormat.parse(noFrom, null, 1024)).getMessage());
        
        Inputable other = new Inputable.ByteInput("From: Eve <eve@other.test>\n\nbody\n".getBytes(StandardCharsets.US_ASCII));
        MailException ex = assertThrows(MailException.class, () -> MailFormat.parse(other, "alice@example.test", 1024));
        assertTrue(ex.getMessage().contains("Mail From is alice@example.test and From is Eve <eve@other.test>"));
    }
    
    @Test
    void contentHeadersReadAndWriteParameters()
    {
        ContentHeaders headers = new ContentHeaders();
        headers.parse("Multipart/Mixed; boundary=\"=_b; 1\"; charset='ISO-8859-1'; name=x.txt");
        assertTrue(headers.isMultipart());
        assertEquals("=_b", headers.getBoundary());
        headers.parse("text/plain; CHARSET=\"ISO-8859-1\"; name=x.txt");
        assertEquals("ISO-8859-1", headers.getCharset());
        assertEquals("text/plain; charset=ISO-8859-1; boundary=\"=_b\"; name=\"x.txt\"", headers.getContentType());
        headers.parseDisposition("Attachment; filename=\"=?UTF-8?B?w6Quw7Z4dA==?=\"");
        assertTrue(headers.isAttachment());
        assertEquals("ä.öxt", headers.getFileName());
        headers.setEncoding("8bit");
        assertNull(headers.getEncoding());
        headers.setEncoding(" BASE64 ");
        assertEquals(Encoding.BASE64, headers.getEncoding());
        
        Headers part = new Headers();
        part.addHeader("content-id: <img1@x>");
        part.addHeader("no header line");
        assertEquals(1, part.getHeaders().size());
        assertEquals("img1@x", new ContentHeaders(part).getContentId());
    }
    
    @Test
    void encodedWordsAndAddressLists() throws Exception
    {
        assertEquals("plain", MailFormat.encodeString("plain"));
        assertEquals("Grüße", MailFormat.decodeString(MailFormat.encodeString("Grüße")));
        assertEquals("café", MailFormat.decodeString("=?ISO-8859-1?Q?caf=E9?="));
        assertThrows(MailException.class, () -> MailFormat.decodeString("=?X-NONE?B?YQ==?="));
        assertEquals("\"=?UTF-8?B?w5xsaQ==?=\"<u@x>;v@y;\"W\"<w@z>", MailFormat.encodeAddressList("\"Üli\"<u@x>|v@y;W<w@z>"));
        assertEquals("\"Ann\"<a@x>", MailFormat.encodeAddress("\"Ann\" <a@x>"));
        assertEquals("\"Üli\"<u@x>;v@y", MailFormat.decodeAddressList("\"=?UTF-8?B?w5xsaQ==?=\" <u@x>,v@y"));
    }
    
    @Test
    void multipartTypeNames()
    {
        assertEquals(MultipartType.REPORT, MultipartType.getType("multipart/report"));
        assertEquals(MultipartType.ALTERNATIVE, MultipartType.getType("ALTERNATIVE"));
        assertNull(MultipartType.getType(null));
        assertThrows(IllegalArgumentException.class, () -> MultipartType.getType("multipart/signed"));
        assertEquals("multipart/related", new MailMultipart("multipart/related").getContentHeaders(new MailFormat()).getMimeType());
    }
}
