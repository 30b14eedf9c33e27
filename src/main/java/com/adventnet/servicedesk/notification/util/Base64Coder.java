package com.adventnet.servicedesk.notification.util;

import java.util.Base64;

/** Base64 of the file data that API calls upload as text; line breaks in the text are ignored. */
public class Base64Coder {

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
