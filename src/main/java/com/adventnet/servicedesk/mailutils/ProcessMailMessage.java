/*
 * Takes one javax.mail Message apart in two passes that the caller runs. processMailHeaders copies
 * the sender, recipients, subject, date and threading headers into fields. processMail walks the
 * MIME tree depth first, appending text/plain and text/html bodies and storing every other leaf as
 * an inline file (it has a Content-ID and is not marked attachment) or as an attached file. The
 * getters then read those fields; before the matching pass has run they answer null, "" or empty
 * collections. File names are kept unique within each collection by numbering repeats, and the
 * charset comes from the first body part that is read.
 */
package com.adventnet.servicedesk.mailutils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

/**
 * One fetched mail taken apart: its headers (processMailHeaders), its plain and HTML bodies and
 * its attached and inline files (processMail). Attached and inline files are kept as
 * file name to content bytes.
 */
public class ProcessMailMessage {

    /**
     * Kept for both passes and for getMailSize, which asks the message on every call instead of
     * storing a size.
     */
    private final Message message;

    private String uniqueMailID;
    private String sendersName;
    private String fromAddress;
    private String toAddress;
    private String ccAddress;
    private String bccAddress;
    private String subject;
    private Date mailDate;
    private String inReplyTo;
    private String referencesHeader;
    private String xPriority;
    /**
     * Charset parameter of the first text body appended, plain or HTML; later parts never change
     * it, and it stays null for a mail with no such body.
     */
    private String charset;

    /**
     * Stays null until the first body of that type is met, so null means "no such body" even when
     * a body is present but empty; getMsgContainsTxt/Html and the fallbacks in getMailContent and
     * getHtmlMailContent test exactly that.
     */
    private StringBuilder text = null;
    private StringBuilder html = null;
    /**
     * The Hashtable keeps no order, so attachedFileNames records the order the parts were met;
     * both are filled together, so their names always match.
     */
    private final Hashtable attachedFiles = new Hashtable();
    private final Vector attachedFileNames = new Vector();
    /**
     * Insertion-ordered name to bytes, filled in step with inlineFileNames.
     */
    private final LinkedHashMap inlineFiles = new LinkedHashMap();
    private final Vector inlineFileNames = new Vector();
    /**
     * Maps "cid:" plus the bare Content-ID to the key the part got in inlineFiles; a repeated
     * Content-ID replaces the earlier mapping.
     */
    private final LinkedHashMap inlineIdNames = new LinkedHashMap();

    public ProcessMailMessage(Message message) {
        this.message = message;
    }

    /**
     * First value of the header, or null when it is absent or empty; any later repeated values are
     * dropped.
     */
    private String header(String name) throws Exception {
        String[] values = message.getHeader(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * Comma-joins bare addresses without personal names, e.g. "Ann <a@x>" and "b@y" give
     * "a@x,b@y"; null gives "" and a non-Internet address falls back to its toString.
     */
    private static String join(Address[] addresses) {
        if (addresses == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Address a : addresses) {
            String mail = a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString();
            sb.append(sb.length() > 0 ? "," : "").append(mail);
        }
        return sb.toString();
    }

    public void processMailHeaders() throws Exception {
        uniqueMailID = header("Message-ID");
        Address[] from = message.getFrom();
        if (from != null && from.length > 0) {
            // Only the first From address is used, and a From address that is not an
            // InternetAddress makes this cast throw ClassCastException.
            InternetAddress sender = (InternetAddress) from[0];
            fromAddress = sender.getAddress();
            // Falls back to the address, so sendersName is non-null whenever a From address
            // exists.
            sendersName = sender.getPersonal() != null ? sender.getPersonal() : fromAddress;
        }
        toAddress = join(message.getRecipients(Message.RecipientType.TO));
        ccAddress = join(message.getRecipients(Message.RecipientType.CC));
        bccAddress = join(message.getRecipients(Message.RecipientType.BCC));
        subject = message.getSubject() == null ? "" : message.getSubject();
        // Sent date first, received date when there is no Date header; null when neither exists,
        // which getMailDate passes on as null.
        mailDate = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        inReplyTo = header("In-Reply-To");
        referencesHeader = header("References");
        xPriority = header("X-Priority");
    }

    public void processMail() throws Exception {
        processPart(message);
    }

    /**
     * Recursive, depth-first walk, so the order of body parts decides the order of appended bodies
     * and of file names. The file name is decoded from RFC 2047 encoded words before any branch
     * uses it.
     */
    private void processPart(Part part) throws Exception {
        String disposition = part.getDisposition();
        String fileName = part.getFileName() == null ? null : MimeUtility.decodeText(part.getFileName());
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                processPart(mp.getBodyPart(i));
            }
        } else if (fileName == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition) && part.isMimeType("text/plain")) {
            text = append(text, part);
        } else if (fileName == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition) && part.isMimeType("text/html")) {
            html = append(html, part);
        } else if (part.isMimeType("message/rfc822")) {
            processPart((Part) part.getContent());
        } else {
            String[] ids = part.getHeader("Content-ID");
            byte[] data = read(part.getInputStream());
            // Inline needs a Content-ID and no attachment disposition; a part without a Content-ID
            // becomes an attachment even when its disposition is inline.
            if (ids != null && ids.length > 0 && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
                // An unnamed inline part gets "inline" plus the count so far, e.g. the third
                // unnamed one is "inline2"; uniqueName still numbers it if that name is taken.
                String name = uniqueName(fileName != null ? fileName : "inline" + inlineFileNames.size(), inlineFiles);
                inlineFileNames.add(name);
                inlineFiles.put(name, data);
                // Only the first Content-ID is used, with its angle brackets stripped, so "<a1@x>"
                // is keyed "cid:a1@x", the form of a cid URL in the HTML body.
                inlineIdNames.put("cid:" + ids[0].replaceAll("[<>]", ""), name);
            } else {
                String name = uniqueName(fileName != null ? fileName : "attachment" + attachedFileNames.size(), attachedFiles);
                attachedFileNames.add(name);
                attachedFiles.put(name, data);
            }
        }
    }

    /**
     * Numbers the name before its extension until the map lacks it. With "a.txt" and "a(1).txt"
     * taken, "a.txt" becomes "a(2).txt"; each try starts from the original name, so numbers never
     * pile up. With no dot, or a dot at index 0, the number goes at the end: ".profile" becomes
     * ".profile(1)".
     */
    private static String uniqueName(String name, Map files) {
        String unique = name;
        int dot = name.lastIndexOf('.');
        for (int i = 1; files.containsKey(unique); i++) {
            unique = dot > 0 ? name.substring(0, dot) + "(" + i + ")" + name.substring(dot) : name + "(" + i + ")";
        }
        return unique;
    }

    /**
     * Takes the content as a String when JavaMail gives one; otherwise it reads the raw bytes and
     * decodes them with the platform default charset.
     */
    private StringBuilder append(StringBuilder sb, Part part) throws Exception {
        if (charset == null) {
            charset = new ContentType(part.getContentType()).getParameter("charset");
        }
        Object content = part.getContent();
        String body = content instanceof String ? (String) content : new String(read(part.getInputStream()));
        // Creates the builder on the first body so that null keeps meaning "no such body".
        return sb == null ? new StringBuilder(body) : sb.append(body);
    }

    /**
     * Reads the whole stream into memory and closes it through try-with-resources, also when
     * reading fails; large parts are held whole.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            is.transferTo(out);
            return out.toByteArray();
        }
    }

    public String getUniqueMailID() {
        return uniqueMailID;
    }

    public String getSendersName() {
        return sendersName;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getCCAddress() {
        return ccAddress;
    }

    public String getBCCAddress() {
        return bccAddress;
    }

    public String getSubject() {
        return subject;
    }

    /** The mail's sent (else received) time in milliseconds, as the mail header rows keep it. */
    public Long getMailDate() {
        return mailDate == null ? null : Long.valueOf(mailDate.getTime());
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public String getReferencesHeader() {
        return referencesHeader;
    }

    public String getXPriority() {
        return xPriority;
    }

    public String getCharset() {
        return charset;
    }

    /** The plain text body; for an HTML-only mail, the HTML without its tags. */
    public String getMailContent() {
        if (text != null) {
            return text.toString();
        }
        // The HTML fallback first removes script and style elements with their content, matching
        // case-insensitively and across lines, where \1 requires the same closing tag. It then
        // removes every remaining tag, so "<p>Hi<style>p{}</style></p>" becomes "Hi". Entities
        // such as &amp; are left as they are.
        return html == null ? "" : html.toString().replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]+>", "").trim();
    }

    /** The HTML body; for a text-only mail, the text with its line breaks as &lt;br&gt;. */
    public String getHtmlMailContent() {
        if (html != null) {
            return html.toString();
        }
        if (text == null) {
            return "";
        }
        // Escapes & first so the entities added next are not escaped again, then turns CRLF into
        // LF before LF into <br>, so each line break gives one <br>: "a<b\r\nc" becomes
        // "a&lt;b<br>c".
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\n", "<br>");
    }

    /**
     * The answers are the strings "Yes" and "No"; they report whether a body was met, not whether
     * it has any text.
     */
    public String getMsgContainsTxt() {
        return text != null ? "Yes" : "No";
    }

    public String getMsgContainsHtml() {
        return html != null ? "Yes" : "No";
    }

    public String getMsgContainsInline() {
        return inlineFileNames.isEmpty() ? "No" : "Yes";
    }

    /**
     * These getters return the live collections, so any change a caller makes is seen here too.
     */
    public Hashtable getAttachedFilesHash() {
        return attachedFiles;
    }

    public Vector getAttachedFileNamesVec() {
        return attachedFileNames;
    }

    public Vector getInlineAttachedFileNamesVec() {
        return inlineFileNames;
    }

    public LinkedHashMap getInlineAttachedFilesHash() {
        return inlineFiles;
    }

    /** "cid:&lt;Content-ID&gt;" of each inline part to its file name. */
    public LinkedHashMap getInlineIdNameMapper() {
        return inlineIdNames;
    }

    /**
     * The size as the message reports it, read on every call; JavaMail answers -1 when the size
     * cannot be determined.
     */
    public int getMailSize() throws Exception {
        return message.getSize();
    }
}
