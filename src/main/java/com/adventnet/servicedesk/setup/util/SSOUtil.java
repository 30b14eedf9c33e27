/*
 * Decides whether single sign-on applies to a given user and domain. It reads the SSO/STATUS
 * global config value. It then queries SDUser joined to AaaUser, AaaLogin and DomainInfo, matching
 * the login name against the lower-cased user and the domain name against the upper-cased domain.
 * A matching DomainInfo row gives true, and any exception gives false.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSOUtil {
    private static Logger logger = Logger.getLogger(SSOUtil.class.getName());

    public static boolean isSSOEnabled(String user, String domain) {
        boolean enabled = false;
        try {
            String sso = ServiceDeskUtil.getInstance().getGlobalConfigValue("SSO","STATUS");
            if(sso != null) {
                enabled = true;
            }
            // A null or blank user or domain returns false before any query, whatever the config
            // value.
            if(user == null || user.trim().equals("") || domain == null || domain.trim().equals("")) {
                logger.log(Level.INFO, "User Or Domain Is Empty inside SSOUtil");
                return false;
            }
            
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
            String[] bs = {"USERID"};
            String[] rf = {"USER_ID"};
            // SDUser is left-joined to AaaUser, but the inner joins to AaaLogin and DomainInfo
            // drop users that have no login or no domain row.
            Join join1 = new Join("SDUser","AaaUser",bs,rf,Join.LEFT_JOIN);
            sql.addJoin(join1);   
            
            String[] bs1 = {"USER_ID"};
            String[] rf1 = {"USER_ID"};
            Join join2 =  new Join("AaaUser","AaaLogin",bs1,rf1,Join.INNER_JOIN);
            sql.addJoin(join2); 
            
            String[] bs2 = {"DOMAIN_ID"};
            String[] rf2 = {"DOMAINID"};
            Join join3 =  new Join("SDUser","DomainInfo",bs2,rf2,Join.INNER_JOIN);
            sql.addJoin(join3);
            
            sql.addSelectColumn(Column.getColumn("SDUser", "*"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sql.addSelectColumn(Column.getColumn("DomainInfo", "*"));
            
            Column column1 = Column.getColumn("AaaLogin", "NAME");
            // The user is lower-cased and the domain upper-cased before comparison, so "Admin"
            // with "corp" is looked up as admin in CORP.
            Criteria cri = new Criteria(column1, user.toLowerCase(),QueryConstants.EQUAL,false);
            Column column2 = Column.getColumn("DomainInfo", "DOMAINNAME");
            cri = cri.and(column2, domain.toUpperCase() ,QueryConstants.EQUAL,false );
            sql.setCriteria( cri);

            logger.log(Level.FINE, "QUERY = "+RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
            // With no DomainInfo table in the result the answer is false. If the table is present
            // but has no rows, the value set from SSO/STATUS above is returned.
            if(dObject.containsTable("DomainInfo")) {
                Iterator it = dObject.getRows("DomainInfo");
                if(it.hasNext()) {
                    enabled = true;
                }
            } else {
                enabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            enabled = false;
        }
        logger.log(Level.INFO, "User Domain Mapping Status Inside SSOUtil ---- " + enabled);
        return enabled;
    }
}
