package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers of the help desk: lists to and from separated strings, plain and trimmed text of
 * HTML, and the cleaning of HTML that users and mails send in.
 */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();

    private static final Pattern SCRIPT = Pattern.compile("(?is)<(script|style|iframe|object|embed)\\b.*?(</\\1\\s*>|$)");
    private static final Pattern EVENT_ATTRIBUTE = Pattern.compile("(?i)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
    private static final Pattern SCRIPT_URL = Pattern.compile("(?i)(href|src)\\s*=\\s*(\"\\s*javascript:[^\"]*\"|'\\s*javascript:[^']*'|javascript:[^\"'>\\s]*)");
    private static final Pattern MS_COMMENT = Pattern.compile("(?s)<!--\\[if.*?<!\\[endif\\]-->|<!--.*?-->");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /** The elements of a separated string, each trimmed; empty elements are left out. */
    public Vector makeVector(String str, String separator) {
        Vector result = new Vector();
        if (str == null) {
            return result;
        }
        StringTokenizer tokens = new StringTokenizer(str, separator);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            if (token.length() > 0) {
                result.add(token);
            }
        }
        return result;
    }

    /** The elements of a string split at the whole separator, kept as they are. */
    public Vector makeVectorUsingSplit(String str, String separator) {
        Vector result = new Vector();
        if (str == null || str.length() == 0) {
            return result;
        }
        for (String part : str.split(Pattern.quote(separator))) {
            result.add(part);
        }
        return result;
    }

    /** The elements joined by commas. */
    public String makeString(Collection values) {
        return makeSeparatedString(values, ",");
    }

    public String makeSeparatedString(Collection values, String separator) {
        StringBuilder result = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (Iterator it = values.iterator(); it.hasNext();) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    public String[] joinArray(String[][] arrays) {
        List<String> all = new ArrayList<String>();
        for (String[] array : arrays) {
            if (array != null) {
                for (String s : array) {
                    all.add(s);
                }
            }
        }
        return all.toArray(new String[all.size()]);
    }

    /** At most length characters of str, with "..." where it was cut. */
    public String getTrimmedString(String str, int length) {
        if (str == null || str.length() <= length) {
            return str;
        }
        return str.substring(0, length) + "...";
    }

    /** The plain text of an HTML string, trimmed to length characters. */
    public String getUnHTMLTrimmedString(String str, int length) {
        if (str == null) {
            return null;
        }
        String text = replaceHtmlCharsToSymbols(TAG.matcher(str).replaceAll(" ")).replaceAll("\\s+", " ").trim();
        return getTrimmedString(text, length);
    }

    /** HTML with scripts, event attributes and script links taken out. */
    public String getCleanHTML(String html) {
        if (html == null) {
            return null;
        }
        String clean = SCRIPT.matcher(html).replaceAll("");
        clean = EVENT_ATTRIBUTE.matcher(clean).replaceAll("");
        return SCRIPT_URL.matcher(clean).replaceAll("$1=\"#\"");
    }

    /** Content checked once more before it is kept: cleaned as getCleanHTML does. */
    public String sanityCheck(String content) {
        return getCleanHTML(content);
    }

    /** Plain text as HTML: the special characters escaped and line breaks as br. */
    public String replaceTxtToHtml(String text) {
        if (text == null) {
            return null;
        }
        String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return html.replace("\r\n", "\n").replace("\n", "<br>");
    }

    /** Text for HTML: ampersand, angle brackets and both quotes as character references. */
    public static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** HTML character references back into the symbols they stand for. */
    public String replaceHtmlCharsToSymbols(String html) {
        if (html == null) {
            return null;
        }
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    public String replaceSomeString(String str, String from, String to) {
        return str == null ? null : str.replace(from, to);
    }

    /** HTML without the conditional and plain comments that office programs put in. */
    public String removeMSHtmlComment(String html) {
        return html == null ? null : MS_COMMENT.matcher(html).replaceAll("");
    }

    /** Notification content without what editors leave behind: comments and empty paragraphs. */
    public static String removeJunkInNotification(String content) {
        if (content == null) {
            return null;
        }
        return MS_COMMENT.matcher(content).replaceAll("").replaceAll("(?i)<p>\\s*(&nbsp;)?\\s*</p>", "").trim();
    }

    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?\\d+");
    }
}
