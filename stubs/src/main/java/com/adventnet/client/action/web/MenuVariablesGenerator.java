// Stand-in for the web-client framework's menu items: the link of a named action (WebMenuItem) and the parameters
// it takes from the row's columns (WebMenuParamDetails), as the view registry lists them under action.<name>.
package com.adventnet.client.action.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewConfigRow;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.URLEncoder;
import java.util.Iterator;

public class MenuVariablesGenerator {

    /** The menu item of the action, or null when the registry has no such action. */
    public static DataObject getCompleteMenuItemData(String actionName) throws Exception {
        String link = ViewModel.getActionSetting(actionName, "link");
        if (link == null) {
            return null;
        }
        DataObject data = new WritableDataObject();
        Row item = new ViewConfigRow("WebMenuItem");
        item.set("MENUITEMID", actionName);
        item.set("ACTIONLINK", link);
        item.set("TARGET", ViewModel.getActionSetting(actionName, "target"));
        data.addRow(item);
        String params = ViewModel.getActionSetting(actionName, "params");
        if (params != null) {
            for (String pair : params.split("&")) {
                String[] nameColumn = pair.split("=", 2);
                // Value 2 is the parameter name and value 3 the column it takes its value from.
                Row param = new ViewConfigRow("WebMenuParamDetails");
                param.set("MENUITEMID", actionName);
                param.set("PARAMNAME", nameColumn[0]);
                param.set("COLUMNALIAS", nameColumn[1]);
                data.addRow(param);
            }
        }
        return data;
    }

    /** The action's link with each parameter set from the current row, e.g. "/WorkOrder.do?woID=5". */
    public static String getLink(DataObject menuItem, TransformerContext context) throws Exception {
        StringBuilder link = new StringBuilder((String) menuItem.getFirstValue("WebMenuItem", "ACTIONLINK"));
        char separator = link.indexOf("?") < 0 ? '?' : '&';
        for (Iterator it = menuItem.getRows("WebMenuParamDetails"); it.hasNext();) {
            Row param = (Row) it.next();
            Object value = context.getAssociatedPropertyValue((String) param.get(3));
            link.append(separator).append(param.get(2)).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            separator = '&';
        }
        return link.toString();
    }
}
