/*
 * Extends the inherited declaration maps with entries for activity status, activity priority and
 * user reference entities, keeping every superclass entry. Each added value is an array pairing
 * the APIV2Util singleton with a method name. For the name-to-ID map, a third element "name" is
 * added as well. The entity display getter map is returned unchanged from the superclass.
 */
package com.calvodex.supportcenter.apiv2.util;

import java.util.Map;

public class SCAPIDeclarationUtil extends APIDeclarationsUtil {

    @Override
    public Map getReferEntityNameToIDMap() throws Exception {
        // Entries are put into the map the superclass returns, so that map must accept additions.
        Map nameToIDMap = super.getReferEntityNameToIDMap();
        nameToIDMap.put("ReferEntity_Act_Status",new Object[]{APIV2Util.getInstance(),"getActivityStatusId","name"});
        nameToIDMap.put("ReferEntity_Act_Priority",new Object[]{APIV2Util.getInstance(),"getActivityPriorityId","name"});
        nameToIDMap.put("ReferEntity_User", new Object[]{APIV2Util.getInstance(),"getSupportRepId","name"});
        return nameToIDMap;
    }

    @Override
    public Map getReferEntityDisplayJsonMap() throws Exception {
        Map displayJsonMap = super.getReferEntityDisplayJsonMap();
        displayJsonMap.put("ReferEntity_Act_Status",new Object[]{APIV2Util.getInstance(),"getActivityStatusAsJson"});
        displayJsonMap.put("ReferEntity_Act_Priority",new Object[]{APIV2Util.getInstance(),"getActivityPriorityAsJson"});
        displayJsonMap.put("ReferEntity_User",new Object[]{APIV2Util.getInstance(),"getUserInfoAsJson"});
        return displayJsonMap;
    }

    @Override
    public Map getEntityDisplayJsonGetterMap() throws Exception {
        Map entityDisplayJsonMap = super.getEntityDisplayJsonGetterMap();
        return entityDisplayJsonMap;
    }
}
