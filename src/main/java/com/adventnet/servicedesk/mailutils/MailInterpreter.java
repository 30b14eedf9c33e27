package com.adventnet.servicedesk.mailutils;

import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;

/** The headers of an incoming mail, by name; a header that comes more than once keeps its first value. */
public final class MailInterpreter {

    private MailInterpreter() {
    }

    public static Properties getProcessedHeaders(Message message) throws MessagingException {
        Properties headers = new Properties();
        for (Enumeration e = message.getAllHeaders(); e.hasMoreElements();) {
            Header header = (Header) e.nextElement();
            if (header.getValue() != null && !headers.containsKey(header.getName())) {
                headers.setProperty(header.getName(), header.getValue());
            }
        }
        return headers;
    }
}
