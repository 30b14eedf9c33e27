/*
 * Stores per-service settings as name/value rows in ServiceConfig under a Services row, and uses
 * them to get and store a login ticket from a remote accounts endpoint. Lookups filter one cached
 * DataObject built by getServiceDO, while saves and deletes go straight to persistence. The ticket
 * flow decrypts the stored password and posts the credentials through connectToZoho, which applies
 * any ProxySettings row. It then parses the reply, encrypts the ticket and saves it as APITICKET.
 * Encrypted values carry their own key, and a cached product name is chosen from the zrconfig
 * service's settings.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;

public class ServicesUtil {

	/**
	 * Created lazily by getInstance. The class has no instance fields, so every instance behaves
	 * the same.
	 */
	private static ServicesUtil serviceutil = null;

	private static Logger logger = Logger.getLogger(ServicesUtil.class.getName());

	/**
	 * Cached product name. It stays null until it is computed or set, and
	 * getAdvancedAnalyticsProductName retries the computation while it is null.
	 */
	private static String advancedAnalyticsName = null;

	public static ServicesUtil getInstance() {
		if (serviceutil == null) {
			serviceutil = new ServicesUtil();
		}
		return serviceutil;
	}

	public DataObject getServiceDO() throws Exception {

		// Served from the cache key services_DO when present. Otherwise both tables are queried,
		// and the result is cached and registered against the Services and ServiceConfig tables.
		DataObject serviceDO = (DataObject) CacheUtil
				.getFromCache("services_DO");

		if (serviceDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Services"));
			String[] base = { "SERVICEID" };
			String[] ref = { "SERVICEID" };
			// A left join keeps services that have no ServiceConfig rows in the result.
			Join join = new Join("Services", "ServiceConfig", base, ref,
					Join.LEFT_JOIN);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn("Services", "*"));
			sql.addSelectColumn(Column.getColumn("ServiceConfig", "*"));
			serviceDO = ResourcesUtil.getInstance().getPersistenceRemote().get(
					sql);

			List tableLst = new ArrayList(2);
			tableLst.add("Services");
			tableLst.add("ServiceConfig");
			CacheUtil.addToCache("services_DO", serviceDO, tableLst);
		}

		return serviceDO;
	}

	public HashMap getServiceConfigDetails(String serviceName) throws Exception {

		HashMap hash = new HashMap();
		DataObject serviceDO = getServiceDO();
		// If any of these checks fails, an empty map is returned; an unknown service name also
		// gives an empty map.
		if (!serviceDO.isEmpty() && serviceDO.containsTable("ServiceConfig")
				&& serviceDO.containsTable("Services")) {
			Criteria servericeCrit = new Criteria(Column.getColumn("Services",
					"SERVICENAME"), serviceName, QueryConstants.EQUAL);
			Row r = serviceDO.getRow("Services", servericeCrit);
			if (r != null) {
				Long serviceID = (Long) r.get("SERVICEID");
				// SERVICEID is stored as a String next to the parameters, so a parameter named
				// SERVICEID would overwrite it; if a parameter name repeats, the last row iterated
				// wins.
				hash.put("SERVICEID", serviceID.toString());
				servericeCrit = new Criteria(Column.getColumn("ServiceConfig",
						"SERVICEID"), serviceID, QueryConstants.EQUAL);
				for (Iterator it = serviceDO.getRows("ServiceConfig",
						servericeCrit); it.hasNext();) {
					r = (Row) it.next();
					hash.put((String) r.get("SERVICEPARAMETER"), (String) r
							.get("PARAMVALUE"));
				}
			}
		}
		return hash;
	}

	public void deleteServicesDetails(String serviceName) throws Exception {

		// Deletes through a criteria on Services.SERVICENAME, so every Services row with that name
		// is matched.
		Criteria serviceCrit = new Criteria(Column.getColumn("Services",
				"SERVICENAME"), serviceName, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(serviceCrit);

	}

	public void deleteServiceConfigDetails(Long serviceID) throws Exception {

		Criteria servericeCrit = new Criteria(Column.getColumn("ServiceConfig",
				"SERVICEID"), serviceID, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(servericeCrit);

	}

	public DataObject saveServiceDetails(HashMap<String, String> hash,
			String serviceName) throws Exception {

		DataObject serviceDO = null;
		// A null or blank name writes nothing and returns null.
		if (serviceName != null && !"".equals(serviceName.trim())) {
			Long serviceID = getServiceID(serviceName);
			// For a known service, all of its ServiceConfig rows are deleted first, so the map
			// fully replaces the stored parameters and any key missing from the map is lost.
			if (serviceID != null) {
				deleteServiceConfigDetails(serviceID);
				serviceDO = ResourcesUtil.getInstance()
						.getPersistenceRemote().constructDataObject();

				for (Map.Entry<String, String> entry : hash.entrySet()) {
					String paramName = entry.getKey();
					String paramValue = entry.getValue();
					Row r1 = new Row("ServiceConfig");
					r1.set("SERVICEID", serviceID);
					r1.set("SERVICEPARAMETER", paramName);
					r1.set("PARAMVALUE", paramValue);
					serviceDO.addRow(r1);
				}
				ResourcesUtil.getInstance().getPersistenceRemote()
						.add(serviceDO);
			} else {
				serviceDO = ResourcesUtil.getInstance()
						.getPersistenceRemote().constructDataObject();
				Row r = new Row("Services");
				r.set("SERVICENAME", serviceName);
				serviceDO.addRow(r);
				for (Map.Entry<String, String> entry : hash.entrySet()) {
					String paramName = entry.getKey();
					String paramValue = entry.getValue();
					Row r1 = new Row("ServiceConfig");
					// Each config row takes SERVICEID from the new Services row in the same
					// DataObject, so the service and its parameters are added in one call.
					r1.set("SERVICEID", r.get("SERVICEID"));
					r1.set("SERVICEPARAMETER", paramName);
					r1.set("PARAMVALUE", paramValue);
					serviceDO.addRow(r1);

				}
				ResourcesUtil.getInstance().getPersistenceRemote()
						.add(serviceDO);
			}
		}
		return serviceDO;
	}

	public Long getServiceID(String serviceName) {

		Long serviceID = null;
		try {
			DataObject serviceDO = getServiceDO();
			Criteria crit1 = new Criteria(Column.getColumn("Services",
					"SERVICENAME"), serviceName, QueryConstants.EQUAL);
			Row r = serviceDO.getRow("Services", crit1);
			// When no Services row matches, getRow gives null and this call throws. The catch
			// turns that, and any other failure, into a null result, which saveServiceDetails
			// reads as a new service.
			serviceID = (Long) r.get("SERVICEID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting serviceID");
		}
		return serviceID;
	}

	public void updateServiceConfigValue(String id, String param, String value)
			throws Exception {
		try {
			// id must be a decimal number; otherwise the Long conversion throws, and the exception
			// is logged and rethrown.
			Criteria crit1 = new Criteria(Column.getColumn("ServiceConfig",
					"SERVICEID"), new Long(id), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("ServiceConfig",
					"SERVICEPARAMETER"), param, QueryConstants.EQUAL);
			DataObject serviceDO = getServiceDO();
			// Existence is checked against the cached DataObject, then the write goes to the
			// database: a matching row's PARAMVALUE is updated, otherwise a new row is added. If
			// the cache is empty or lacks ServiceConfig, nothing is written.
			if (!serviceDO.isEmpty()
					&& serviceDO.containsTable("ServiceConfig")) {
				Row r = serviceDO.getRow("ServiceConfig", crit1.and(crit2));
				if (r != null) {
					DBUtilities.getInstance().updateColumnStatus(
							"ServiceConfig", "PARAMVALUE", value,
							crit1.and(crit2));
				} else {
					addServiceConfigValue(id, param, value);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while updating service config value");
			throw e;
		}
	}

	public void addServiceConfigValue(String id, String param, String value)
			throws Exception {
		try {
			DataObject serviceDO = ResourcesUtil.getInstance()
					.getPersistenceRemote().constructDataObject();
			Row r = new Row("ServiceConfig");
			r.set("SERVICEID", new Long(id));
			r.set("SERVICEPARAMETER", param);
			r.set("PARAMVALUE", value);
			serviceDO.addRow(r);
			ResourcesUtil.getInstance().getPersistenceRemote().add(serviceDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding service config value");
			throw e;
		}
	}

	public String generateZohoCrmTicket() throws Exception {
		String ticket = null;
		// Replaces the encrypted PASSWORD with its decrypted form before the request. The old
		// APITICKET value is kept only to choose between update and insert when the new encrypted
		// ticket is stored. A null ticket stores nothing.
		HashMap hash = getServiceConfigDetails("ZohoCRM");
		String serviceID = (String) hash.get("SERVICEID");
		String passWord = (String) hash.remove("PASSWORD");
		String dbticket = (String) hash.remove("APITICKET");
		passWord = getDecriptedValue(passWord);
		hash.put("PASSWORD", passWord);
		ticket = generateZohoCrmTicket(hash);
		if (ticket != null) {
			String en_ticket = getEncriptedValue(ticket);
			if (dbticket != null) {
				updateServiceConfigValue(serviceID, "APITICKET", en_ticket);
			} else {
				addServiceConfigValue(serviceID, "APITICKET", en_ticket);
			}
		}
		return ticket;
	}

	public static String generateZohoCrmTicket(HashMap hash) throws Exception {

		String ticket = null;
		try {
			String servicename = "ZohoCRM";
			String userName = null;
			String passWord = null;
			String serviceID = null;
			// With no stored configuration the map is empty, and the method returns null without
			// sending a request.
			if (hash.size() > 0) {
				userName = (String) hash.get("USERNAME");
				passWord = (String) hash.get("PASSWORD");
			} else {
				return ticket;
			}

			String targetURL = "https://accounts.zoho.com/login";

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("LOGIN_ID", userName);
			params.put("PASSWORD", passWord);
			params.put("FROM_AGENT", "true");
			params.put("servicename", servicename);

			String xmlResp = connectToZoho(targetURL, params);
			// The reply is read as TICKET=value, one separator character, then RESULT=flag. For
			// "TICKET=abc\nRESULT=TRUE" the flag is TRUE, and the ticket runs from after TICKET=
			// to one character before RESULT, giving "abc". A FALSE flag returns null.
			String result = xmlResp.substring(xmlResp.indexOf("RESULT=") + 7);
			if (!"FALSE".equals(result.trim())) {
				xmlResp = xmlResp.substring(xmlResp.indexOf("TICKET=") + 7);
				ticket = xmlResp.substring(0, xmlResp.indexOf("RESULT") - 1);
			} else {
				return null;
			}

		} catch (Exception e) {
			// Any failure, including a null reply from connectToZoho, is printed and leaves the
			// ticket null.
			e.printStackTrace();
		}
		return ticket;
	}

	public static HashMap getProxyDetails() throws Exception {

		Criteria prxCrit = null;
		String proxyHost = null;
		Long proxyPort = null;
		String proxyUser = null;
		String proxyPwd = null;
		// A null criteria reads every ProxySettings row, but only the first row's values are used.
		// With no rows the map stays empty, and connectToZoho then sends the request without a
		// proxy.
		DataObject prxyDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ProxySettings", prxCrit);
		HashMap proxyHash = new HashMap();
		if (!prxyDO.isEmpty() && prxyDO.containsTable("ProxySettings")) {
			proxyHost = (String) prxyDO.getFirstValue("ProxySettings", "PROXY");
			proxyPort = (Long) prxyDO.getFirstValue("ProxySettings", "PORT");
			proxyUser = (String) prxyDO.getFirstValue("ProxySettings", "USERNAME");
			proxyPwd = (String) prxyDO.getFirstValue("ProxySettings","USERPWD");
			proxyHash.put("PXYHOSTNAME", proxyHost);
			proxyHash.put("PXYPORT", proxyPort);
			proxyHash.put("PXYUSERNAME", proxyUser);
			proxyHash.put("PXYUSERPWD", proxyPwd);
		}
		return proxyHash;
	}

	public static String connectToZoho(String targetURL,HashMap<String, String> params) throws Exception {

		try {
			PostMethod post = new PostMethod(targetURL);

			for (Map.Entry<String, String> entry : params.entrySet()) {
				String paramName = entry.getKey();
				String paramValue = entry.getValue();
				post.setParameter(paramName, paramValue);
			}

			HttpClient httpclient = new HttpClient();
			HashMap proxyHash = getProxyDetails();
			logger.log(Level.INFO, "proxyHost :::::: "+ (proxyHash != null ? proxyHash.get("PXYHOSTNAME") : null));
			// A proxy is set only when settings exist. The port goes through String.valueOf, so a
			// missing port becomes "null" and fails to parse. Any such failure is logged, proxy
			// credentials are cleared, and the request is still sent.
			if (proxyHash != null && proxyHash.size() > 0) {
				try {
					String PROXY_HOST = (String) proxyHash.get("PXYHOSTNAME");
					String PORT = String.valueOf(proxyHash.get("PXYPORT"));
					int PROXY_PORT = new Integer(PORT);
					HostConfiguration config = httpclient
							.getHostConfiguration();
					config.setProxy(PROXY_HOST, PROXY_PORT);
					String username = (String) proxyHash.get("PXYUSERNAME");
					String password = (String) proxyHash.get("PXYUSERPWD");
					Credentials credentials = new UsernamePasswordCredentials(
							username, password);
					AuthScope authScope = new AuthScope(PROXY_HOST, PROXY_PORT);
					httpclient.getState().setProxyCredentials(authScope,
							credentials);
				} catch (Exception e1) {
					logger.log(Level.SEVERE, "Problem while setting proxy details " + e1);
					httpclient.getState().clearProxyCredentials();
				}
			}

			try {
				httpclient.executeMethod(post);

				// Only a status 200 reply returns its body; any other status or a failed request
				// ends with null. The finally block releases the connection on every path.
				if (post.getStatusCode() == 200) {
					String postResp = post.getResponseBodyAsString();
					return postResp;
				} else {
					logger.log(Level.INFO, "Problem while connecting to Zoho server");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while connecting to Zoho server " + e);
				e.printStackTrace();
			} finally {
				post.releaseConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Each call makes a fresh DES key. The output is MIME Base64 cipher text broken at 76
	 * characters with newlines, followed by &app= and the key. On any failure the plain text is
	 * returned unchanged.
	 */
	public String getEncriptedValue(String plainText) {
		try {

			Cipher ecipher = Cipher.getInstance("DES");
			KeyGenerator keygen = KeyGenerator.getInstance("DES");
			SecretKey key = keygen.generateKey();
			String keyValue = null;
			byte[] b = key.getEncoded();

			// the generated key travels with the cipher text as "_"-separated byte values
			for (int i = 0; i < b.length; i++) {
				if (keyValue == null) {
					keyValue = b[i] + "";
				} else {
					keyValue += "_" + b[i];
				}
			}

			ecipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] utf8 = plainText.getBytes("UTF8");
			byte[] enc = ecipher.doFinal(utf8);
			String resultUrl = Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(enc) + "&app="+keyValue;
			return resultUrl;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plainText;
	}

	/**
	 * Reverses getEncriptedValue: the text before &app= is the Base64 cipher text, and the text
	 * after it lists signed key bytes, so "12_-7" becomes bytes 12 and -7. Null returns null. Any
	 * failure, such as a value without &app= or an invalid DES key, returns the input unchanged.
	 */
	public String getDecriptedValue(String cipherText) {
		try {
			if (cipherText == null) {
				return cipherText;
			}
			String[] encryptedPWD = null;
			encryptedPWD = cipherText.split("&app=");
			String[] keyData = encryptedPWD[1].split("_");
			int keySize = keyData.length;
			byte[] keys = new byte[keySize];
			for (int i = 0; i < keySize; i++) {
				keys[i] = new Byte(keyData[i]);
			}
			Cipher dcipher = Cipher.getInstance("DES");
			SecretKeySpec dkey = new SecretKeySpec(keys, "DES");
			dcipher.init(Cipher.DECRYPT_MODE, dkey);
			// The MIME decoder skips the line breaks that the encoder inserted.
			byte[] dec = Base64.getMimeDecoder().decode(encryptedPWD[0]);
			byte[] utf8 = dcipher.doFinal(dec);
			return new String(utf8, "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherText;
	}

	public static void setAdvancedAnalyticsProductName(String productName) {
		advancedAnalyticsName = productName;
	}

	public static String getAdvancedAnalyticsProductName() {
		// Computed once from the zrconfig settings and then cached;
		// setAdvancedAnalyticsProductName overrides it. Only the exact string "true" for isZROP
		// selects the first bundle key, and the text comes from the default locale. If the lookup
		// throws, the field stays null and the next call tries again.
		if (advancedAnalyticsName == null) {
			HashMap<String, String> zrConfig = null;
			try {
				zrConfig = getInstance().getServiceConfigDetails("zrconfig");

				Locale locale = Locale.getDefault();
				SDResourceBundle bnd = new SDResourceBundle(locale);
				if (zrConfig.containsKey("isZROP") && "true".equals(zrConfig.get("isZROP"))) {
					advancedAnalyticsName = bnd.getString("scp.analyplus.prod.name");
				} else {
					advancedAnalyticsName = bnd.getString("scp.zohoreports.prod.name");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return advancedAnalyticsName;
	}
}
