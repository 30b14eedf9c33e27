/*
 * Turns a list cell into a link built from a configured menu action. initLinkForActionName loads
 * the menu item data named in the column configuration into the actionDataObj field, and
 * renderCell reads that field. renderCell starts from the item's ACTIONLINK, appends one
 * name=value pair for each parameter row and adds a #Conversation fragment for NOTIFICATIONSTATUS
 * cells. It then stores the result under LINK or ACTION_LINK, and SHOWNOTESTOTECH cells get a
 * notes link instead.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryLinkTransformer extends WorkOrderColumnTransformer {

    /**
     * This field is shared by every cell rendered by this instance. It holds the item's
     * WebMenuItem and WebMenuParamDetails rows.
     */
    DataObject actionDataObj;

    private static Logger logger = Logger.getLogger(QueryLinkTransformer.class.getName());
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);

        logger.log(Level.FINE,"actionDataObj "+actionDataObj);
        String configuredLink = (String)actionDataObj.getFirstValue("WebMenuItem","ACTIONLINK");                         //No I18N
        logger.log(Level.FINE,"configuredLink is "+configuredLink);
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        // 63 and 38 are the character codes of '?' and '&'. "/X.do" becomes "/X.do?", and
        // "/X.do?a=1" becomes "/X.do?a=1&", so pairs can always be appended directly.
        if(configuredLink.indexOf(63)==-1 ){
            linkBuf.append('?');
        }
        int lastChar= linkBuf.charAt(linkBuf.length()-1);
        if(lastChar!=63 && lastChar!=38){
            linkBuf.append('&');
        }
        // Each parameter row adds its column-2 value as the name and, as the value, the cell's
        // associated property named in column 3, always followed by '&'. Two rows give
        // "...?p=5&q=7&".
        Iterator ite = actionDataObj.getRows("WebMenuParamDetails");                       //No I18N
        while(ite.hasNext()){
            Row webMenuParamDetails = (Row)ite.next();
            linkBuf.append(webMenuParamDetails.get(2));                               //No I18N
            linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get(3))).append('&');        //No I18N
        }
        String propName = tableContext.getPropertyName();
        // When the cell has no property name, the column alias from the column configuration is
        // used for the checks below.
        if(propName == null) {
            propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");      //No I18N
        }
        // The fragment goes after the trailing '&', as in "...id=5&#Conversation".
        if("NOTIFICATIONSTATUS".equals(propName)){                                                                                                //No I18N
            linkBuf.append("#Conversation");                                                                                                    //No I18N
        }
        // NOLINK suppresses the link. When the cell also shows an ACTUAL_VALUE, the link moves to
        // ACTION_LINK and any LINK is removed; otherwise it is stored as LINK.
        if(tableContext.getRenderedAttributes().get("NOLINK")==null){
            if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
                if(tableContext.getRenderedAttributes().containsKey("LINK")){
                    tableContext.getRenderedAttributes().remove("LINK");
                }
                tableContext.getRenderedAttributes().put("ACTION_LINK",linkBuf.toString());                                         //No I18N
            }
            else{
                tableContext.getRenderedAttributes().put("LINK",linkBuf.toString());
            }
        }
        // This overwrites any LINK set above, even when NOLINK is present.
        if("SHOWNOTESTOTECH".equals(propName))
        {
            String woid = tableContext.getAssociatedPropertyValue("WOID").toString();                                                                    //No I18N
            String nID = "note"+woid;                                                                                                                           //No I18N
            logger.log(Level.FINE,"notesID is "+nID);
            String module = "Request";                                                                                                                          //No I18N
            if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))){                                                                    //No I18N
                module = "ArcRequest";                                                                                                                          //No I18N
            }
            Boolean hasNotes = (Boolean)tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");                                                            //No I18N
            // The notes flag is read only for archived requests because of the && short-circuit.
            // An archived request without notes gets an inert link, while every other case opens
            // the notes list for this work order.
            if("ArcRequest".equals(module) && !hasNotes) {
                tableContext.getRenderedAttributes().put("LINK","javascript:void(0);");    //No I18N
            }
            else {
                tableContext.getRenderedAttributes().put("LINK", "javascript:addNotes('/common/ViewNotesFromList.jsp?Module="+module+"&ID="+woid+"','"+nID+"')"); //No I18N
            }
        }
    }

    /**
     * The action name is read from index 8 of the column configuration row. When it is null,
     * actionDataObj keeps whatever an earlier call stored.
     */
    protected void initLinkForActionName(TransformerContext tableContext,Row columnConfigRow) throws Exception{
        if(columnConfigRow.get(8)!=null){
            String actionName = (String)columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
}
