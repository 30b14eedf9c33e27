package com.calvodex.supportcenter.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns link parameters into one encrypted, URL-safe value, so a mailed link can carry them.
 */
public class SecurityUtil {

	private static final SecurityUtil INSTANCE = new SecurityUtil();

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The parameters as name=value pairs joined by '&amp;' (the user id added when absent, and
	 * "validTill" when validityMinutes is positive; -1 never lapses), encrypted with a one-off AES
	 * key that follows after "&amp;app=", as the password-reset link carries its key, and
	 * URL-encoded.
	 */
	public String encryptParamValues(Map params, int validityMinutes, Long userId) throws Exception {
		Map<String, Object> values = new TreeMap<String, Object>();
		for (Object key : params.keySet()) {
			values.put(String.valueOf(key), params.get(key));
		}
		if (userId != null && !values.containsKey("userId")) {
			values.put("userId", userId);
		}
		if (validityMinutes > 0) {
			values.put("validTill", System.currentTimeMillis() + validityMinutes * 60000L);
		}
		StringBuilder plain = new StringBuilder();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (plain.length() > 0) {
				plain.append('&');
			}
			plain.append(entry.getKey()).append('=').append(entry.getValue());
		}
		SecureRandom random = new SecureRandom();
		byte[] key = new byte[16];
		byte[] iv = new byte[12];
		random.nextBytes(key);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
		byte[] token = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, token, 0, iv.length);
		System.arraycopy(encrypted, 0, token, iv.length, encrypted.length);
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return URLEncoder.encode(encoder.encodeToString(token) + "&app=" + encoder.encodeToString(key), "UTF-8");
	}
}
