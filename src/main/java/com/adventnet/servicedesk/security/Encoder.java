package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stored form of the passwords that the program must hand on later (SMTP, directory logins):
 * Base64 of the UTF-8 bytes, read back by convertFromBase.
 */
public class Encoder {

    public static String convertToNewBase(String plain) {
        return plain == null ? null : Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String convertFromBase(String stored) {
        return stored == null ? null : new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
    }
}
