/*
 * Saves the user's tab layout from two comma-separated lists of tab names, one for enabled tabs
 * and one for disabled tabs. On save, the existing preferences are deleted first. One UserTabOrder
 * row per listed tab is then built into a fresh data object and added in a single write. In either
 * case the time-zone and language lists are set and the same page is shown.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.form.ReorderTabsForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReorderTabsAction extends Action {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception  {

        ReorderTabsForm ROForm = (ReorderTabsForm) form;
        String saveOrder = ROForm.getSaveOrder();
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request); 
        
        request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
        ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request), request, "languageArrayList");
        // When saving, both lists must be non-null, since split is called on them directly.
        if (saveOrder != null) {            
            String enableTabOrder = ROForm.getEnableTabList();
            String disTabOrder = ROForm.getDisableTabList();
            String[] enableTabs = enableTabOrder.split(",");
            String[] disTabs = disTabOrder.split(",");
            
            // Old rows are removed before the new ones are added, so each save replaces the whole
            // order.
            ServiceDeskUtil.getInstance().deleteExistingTabPreference(userID);
            
            // Maps tab names to TABIDs; a name not in the map gives its row a null TABID.
            LinkedHashMap lhMap = ServiceDeskUtil.getInstance().getTabId(request);
            DataObject updateTabDO =  ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            int enableLen = enableTabs.length;
            int disableLen = disTabs.length;
            
            // Blank entries are skipped but still take a position, so TABORDER follows the index:
            // "a,,b" gives a the order 1 and b the order 3.
            for(int i = 0; i < enableLen; i++) {
                if(!"".equals(enableTabs[i].trim()))
                updateTabDO = addTabOrderToRow(updateTabDO, userID, (Long)lhMap.get(enableTabs[i].trim()), Boolean.TRUE, new Long(i+1));
            }
            
            String noTab = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.tab.noTab");
            // Disabled tabs are numbered from 1 in their own sequence, separate from the enabled
            // list, and the localized no-tab placeholder gets no row.
            for(int i = 0; i < disableLen; i++) {
                if(!"".equals(disTabs[i].trim()) && !noTab.equals(disTabs[i].trim())) //Skip the placeholder entry.
                updateTabDO = addTabOrderToRow(updateTabDO, userID, (Long)lhMap.get(disTabs[i].trim()), Boolean.FALSE, new Long(i+1));
            }

            ResourcesUtil.getInstance().getPersistenceRemote().add(updateTabDO);
            
            request.setAttribute("TabType", "TabOrder");

            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.tab.tabOrderSuccess"));
        }
        
        return mapping.findForward("showPage");
    }
    /**
     * Appends one UserTabOrder row to the given data object and returns that same object, so the
     * loops can chain calls on it.
     */
    private DataObject addTabOrderToRow(DataObject tabOrderDO, Long userId, Long tabId, Boolean isEnable, Long sequence) throws Exception
    {
        Row userTabOrder = new Row("UserTabOrder");
        userTabOrder.set("USERID", userId);
        userTabOrder.set("TABID", tabId);
        userTabOrder.set("ISENABLED", isEnable);
        userTabOrder.set("TABORDER", sequence);
        tabOrderDO.addRow(userTabOrder);
        return tabOrderDO;
    }
}
