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

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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
	 * "validTill" when validityMinutes is positive; -1 never lapses), encrypted with the links' AES
	 * key, which stays in the settings and never travels in the link, and URL-encoded.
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
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getLinkKey(), "AES"), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
		byte[] token = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, token, 0, iv.length);
		System.arraycopy(encrypted, 0, token, iv.length, encrypted.length);
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return URLEncoder.encode(encoder.encodeToString(token), "UTF-8");
	}

	/** The links' AES key: made on first use and kept in GlobalConfig, so a mailed link still reads after a restart. */
	private synchronized byte[] getLinkKey() throws Exception {
		String stored = ServiceDeskUtil.getInstance().getGlobalConfigValue("Security", "LinkKey");
		if (stored == null) {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			stored = Base64.getEncoder().encodeToString(key);
			ResourcesUtil.getInstance().setGlobalConfigDetails("Security", "LinkKey", stored);
		}
		return Base64.getDecoder().decode(stored);
	}
}
