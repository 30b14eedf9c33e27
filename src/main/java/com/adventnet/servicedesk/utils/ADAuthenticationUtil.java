package com.adventnet.servicedesk.utils;

import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

/**
 * Whether users log in against the Active Directory domain chosen for it, kept in GlobalConfig
 * under the category "ADAuthentication": "Enabled" holds "true" or "false", "DomainID" the
 * DomainInfo row of the domain.
 */
public class ADAuthenticationUtil {

    private static final String CATEGORY = "ADAuthentication";

    private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

    private ADAuthenticationUtil() {
    }

    public static ADAuthenticationUtil getInstance() {
        return INSTANCE;
    }

    public boolean isADAuthenticationEnabled() throws Exception {
        return "true".equals(ServiceDeskUtil.getInstance().getGlobalConfigValue(CATEGORY, "Enabled"));
    }

    public void enableADAuthentication() throws Exception {
        ResourcesUtil.getInstance().setGlobalConfigDetails(CATEGORY, "Enabled", "true");
    }

    /** Users log in with their local passwords again. */
    public void enableDefaultAuthentication() throws Exception {
        ResourcesUtil.getInstance().setGlobalConfigDetails(CATEGORY, "Enabled", "false");
    }

    public void saveDomainForADAuthentication(Long domainID) throws Exception {
        ResourcesUtil.getInstance().setGlobalConfigDetails(CATEGORY, "DomainID", domainID.toString());
    }

    /** "Domain": the name of the saved domain; empty when none is saved or it is gone. */
    public Properties getADInfo() throws Exception {
        Properties info = new Properties();
        String domainID = ServiceDeskUtil.getInstance().getGlobalConfigValue(CATEGORY, "DomainID");
        if (domainID != null) {
            DataObject domain = ResourcesUtil.getInstance().getPersistenceRemote().get("DomainInfo",
                    new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), Long.valueOf(domainID), QueryConstants.EQUAL));
            if (domain.containsTable("DomainInfo")) {
                info.setProperty("Domain", (String) domain.getFirstValue("DomainInfo", "DOMAINNAME"));
            }
        }
        return info;
    }
}
