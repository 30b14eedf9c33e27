/*
 * Saves and reloads the mail and notification filter rules on an admin page. Each rule is stored
 * as a select query, and its ID is recorded in GlobalConfig under category Helpdesk_Filter with
 * the filter's name as the parameter. On save, execute has getRuleSelectQuery turn the form's five
 * rows into one criteria tree over the WorkOrder join from createSelectQuery, persists it, and
 * points the GlobalConfig entry at the new query ID. On edit, and again right after a save,
 * setFilterDefFormValues loads the stored query and walks its criteria with getCriteriaContents
 * into instance fields; setRowValues and getAsOrVal then turn those fields back into form rows and
 * labels. The instance fields are scratch state shared by these calls, and intializeValues resets
 * them at the start of each load.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.FilterDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FilterDefAction extends Action{
    private PersistenceRemote persistenceRemote = null;
    private StringUtil strUtil =  new StringUtil();
    private static Logger logger = Logger.getLogger(FilterDefAction.class.getName());

    /**
     * Set by getCriteriaContents when the rows of the loaded rule are joined by AND;
     * setFilterDefFormValues reads it to set the andor request attribute.
     */
    private boolean logicalOper = false;
    /**
     * Comma-joined values read back from the stored criteria, one field per row type (sender, To,
     * Cc, title, description); null means that row type is absent from the rule.
     */
    private String emailValue = null;
    private String emailToValue = null;
    private String emailCcValue = null;
    private String titleValue = null;
    private String descValue = null;

    /**
     * Comparator of the last leaf read for each row type, or -1 when there is none; setRowValues
     * maps it back to a condition.
     */
    private int emailOper = -1;
    private int emailToOper = -1;
    private int emailCcOper = -1;
    private int titleOper = -1;
    private int descOper = -1;
    ServiceDeskUtil sDeskUtil = null;
    ResourcesUtil rUtil = null;
    
    /**
     * Resolves the persistence handle and the helper singletons once per action instance;
     * exceptions from these lookups propagate out of the constructor.
     */
    public FilterDefAction() throws Exception{
    	rUtil = ResourcesUtil.getInstance();
        persistenceRemote  = rUtil.getPersistenceRemote();
        sDeskUtil  = ServiceDeskUtil.getInstance();
    }

    /**
     * Picks one of three branches: a save when both the save value and a filter name are present,
     * an edit load when mode is edit, or a cancel that clears the form. Save is checked first, so
     * a request carrying both save and cancel saves. Every path except cancel ends by choosing the
     * page from the filter name.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO,"Inside FilterDefAction ......... ");
        request.setAttribute("tabName",rUtil.getResourceBundle(request).getString("sdp.header.admin"));
        FilterDefForm f = (FilterDefForm) form;
        String filterName = f.getFilterName();
        logger.log(Level.INFO,"filterName : {0}",filterName);
        String cancel = f.getCancel();
        logger.log(Level.FINEST,"cancel : {0}",cancel);
        String save = f.getSave();
        logger.log(Level.FINEST,"save : {0}",save);
        String mode = request.getParameter("mode");
        String userName = (String)request.getSession().getAttribute("loginName");
        if(save != null && filterName != null){
        	String errorType = "Success";
            logger.log(Level.INFO," Add/Update Mail/Notify Filter ");
            
            String errLogMsg = "Error while adding spam filter setting";
            int typeCode = 1;
            try{
                // A bad row value, such as a non-numeric type prefix before the first comma,
                // throws here and lands in the catch below, so nothing is stored.
                SelectQueryImpl sqi = getRuleSelectQuery(f);

                DataObject dataobject =  persistenceRemote.constructDataObject();
                // sqRow is the row for the new query inside the data object; its QUERYID is read
                // only after persistenceRemote.add has stored that data object.
                Row sqRow = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);
                persistenceRemote.add(dataobject);
                logger.log(Level.FINE,"  sqi {0}", sqi);
                logger.log(Level.FINE,"  dataobject {0}", dataobject);
                Long queryID = (Long)sqRow.get("QUERYID");
                // Looks up the GlobalConfig entry for this filter, keyed by category
                // Helpdesk_Filter and the filter name as parameter.
                Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", 
                        "CATEGORY"), "Helpdesk_Filter", QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", 
                        "PARAMETER"),filterName,QueryConstants.EQUAL ));
                DataObject gDO = persistenceRemote.get("GlobalConfig",criteria);
                // An existing entry is repointed to the new query ID; otherwise a new entry is
                // added, so after the update the filter names the query just stored.
                if(gDO.containsTable("GlobalConfig")){
                    Row row = gDO.getFirstRow("GlobalConfig");
                    row.set("PARAMVALUE",queryID.toString());
                    gDO.updateRow(row);
                }
                else {
                    Row row = new Row("GlobalConfig");
                    row.set("CATEGORY","Helpdesk_Filter");
                    row.set("PARAMETER",filterName);
                    row.set("PARAMVALUE", queryID.toString());
                    gDO.addRow(row);
                }
                // The same update call writes either the changed row or the new row.
                persistenceRemote.update(gDO);
                errLogMsg = "Spam filter settings updated successfully";
                typeCode = 2;
                // Reloads the form from the query just stored, so the page shows the rule exactly
                // as it will be read back on the next edit.
                setFilterDefFormValues(filterName, f, request);
                sDeskUtil.populateSystemLog("Admin", "Mail Server Settings - Spam filter", errLogMsg, "Not Defined", typeCode, 2);
                String message = MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.success"),rUtil.getResourceBundle(request).getString("sdp.admin.filter.rule"));
                ServiceDeskUtil.addSuccessMessage(request, message);
            }catch(Exception dae){
            	// Any failure in building, storing or reloading ends here; the errorType request
            	// attribute becomes Exception instead of Success and a localized failure message
            	// is added.
            	errorType="Exception";
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, add/update Rule.");
            	String message = MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),rUtil.getResourceBundle(request).getString("sdp.admin.filter.rule"));
            	 logger.log(Level.SEVERE, message, dae);
            	 ServiceDeskUtil.addFailureMessage(request, message, true);
            }
            request.setAttribute("errorType",errorType);
        }
        else if("edit".equals(mode) && filterName != null){
            logger.log(Level.INFO," Edit Mail/Notify Filter ");
            setFilterDefFormValues(filterName , f, request);
        }
        else if(cancel != null){
            setFormValuesNull(f);
            f.setCancel(null);
            return mapping.findForward("filterCancel");
        }
        // Only NotifyFilter goes to filterPage; MailFilter, any other name and a null name all go
        // to emailPage.
        if("MailFilter".equals(filterName))
            return  mapping.findForward("emailPage");
        else if("NotifyFilter".equals(filterName))
            return  mapping.findForward("filterPage");
        else             
            return  mapping.findForward("emailPage");
        
    }
    
    /**
     * Clears the scratch fields before each load. Without it, getCriteriaContents would append
     * values from an earlier rule to the new one, because it comma-joins onto any value that is
     * not null.
     */
    private void intializeValues(){
        emailValue = null;
        emailToValue = null;
        emailCcValue = null;
        titleValue = null;
        descValue = null;

        logicalOper = false;

        emailOper = -1;
        emailToOper = -1;
        emailCcOper = -1;
        titleOper = -1;
        descOper = -1;
    }
    
    /**
     * Synchronized because it resets, fills and then reads the instance scratch fields in
     * sequence; two loads running at once on the same action instance would mix their rules.
     * Returns false when the filter has no stored query ID or loading throws, and true otherwise.
     */
    private synchronized boolean setFilterDefFormValues(String filterName,FilterDefForm f ,HttpServletRequest request) throws Exception{
        logger.log(Level.INFO,"filterName : {0}",filterName);
        logger.log(Level.FINE," Inside setFilterDefFormValues ");
        f.setFilterName(filterName);
        request.setAttribute("filterName", filterName);
        intializeValues();
        try{
                // With no GlobalConfig entry the filter was never saved, so the form keeps only
                // its name and the rows are left untouched.
                String queryIDStr = sDeskUtil.getGlobalConfigValue("Helpdesk_Filter",filterName);
                if(queryIDStr == null)
                        return false;
                // A stored value that is not a number throws here and is reported through the
                // catch below as a failure message.
                Long queryID = new Long(queryIDStr);
                logger.log(Level.FINE," queryID "+queryID);
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);

                Criteria queryCriteria = sq.getCriteria();
                logger.log(Level.INFO," queryCriteria "+queryCriteria);
                if(queryCriteria != null){
                        getCriteriaContents(queryCriteria);

                        // andor is on when getCriteriaContents found an AND joining two rows, and
                        // off when rows were joined by OR or there is only one row.
                        if(logicalOper)
                                request.setAttribute("andor","on");
                        else
                                request.setAttribute("andor","off");
                        // Rows are packed from row 1 in fixed type order, skipping absent types: a
                        // rule with only a title and a description fills rows 1 and 2, not 4 and
                        // 5. Each values string is prefixed with its type number, giving the
                        // 'type,value,...' form that getRuleCriteria parses on save.
                        int rowCount = 1;
                        if(emailValue != null){
                                setRowValues(rowCount++, 1, "1,"+emailValue, getAsOrVal(emailValue),emailOper,f,request);
                        }
                        if(emailToValue != null){
                                setRowValues(rowCount++, 2, "2,"+emailToValue, getAsOrVal(emailToValue),emailToOper,f,request);
                        }
                        if(emailCcValue != null){
                            setRowValues(rowCount++, 3, "3,"+emailCcValue, getAsOrVal(emailCcValue),emailCcOper,f,request);
                        }    
                        if(titleValue != null){
                            setRowValues(rowCount++, 4, "4,"+titleValue, getAsOrVal(titleValue),titleOper,f,request);			
                        }                             
                        if(descValue != null){
                            setRowValues(rowCount++, 5, "5,"+descValue, getAsOrVal(descValue),descOper,f,request);			
                        }                            
                }
                return true;
        }
        catch(Exception e){
            e.printStackTrace();
                    String message = MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),rUtil.getResourceBundle(request).getString("sdp.admin.filter.rule"));
             logger.log(Level.SEVERE, message, e);
             ServiceDeskUtil.addFailureMessage(request, message, true);
             return false;    
        }
    } 
    
    /**
     * Clears the rule fields and the five row values and names; the row condition fields are left
     * unchanged.
     */
    private void setFormValuesNull(FilterDefForm f){
        f.setRuleID(null);
        f.setRuleName( null);
        f.setRuleType(null );
        f.setDescription(null );
        f.setRowVal1(null );
        f.setRowVal2(null );
        f.setRowVal3(null );
        f.setRowVal4(null );
        f.setRowVal5(null );
        f.setRowName1(null);
        f.setRowName2(null);
        f.setRowName3(null);
        f.setRowName4(null);
        f.setRowName5(null); 
    } 
   
    /**
     * Walks the criteria tree depth first, left before right. Leaves on EMAILID, TITLE and
     * DESCRIPTION add their value to that type's field. A recipient value is recognized one level
     * up, at a node whose left leaf is RECIPIENT_EMAIL and whose right leaf is TO_CC_BCC, which is
     * the pair getRuleCriteria builds for the To and Cc rows. Values of the same type are
     * comma-joined, and the type's comparator is overwritten by the last one read.
     */
    private void getCriteriaContents(Criteria custom_view_criteria){
        Criteria right_criteria = custom_view_criteria.getRightCriteria();
        Criteria left_criteria = custom_view_criteria.getLeftCriteria();
        int comparator = -1;
        // A node with neither child is treated as a leaf carrying one column, comparator and
        // value.
        if((left_criteria==null) && (right_criteria==null)){
            String name = custom_view_criteria.getColumn().getColumnName();
            String value = (String)custom_view_criteria.getValue();
            // RECIPIENT_EMAIL and TO_CC_BCC leaves match none of these branches and record
            // nothing; the parent node check below handles them.
            if(name.equals("EMAILID")){
                emailOper = custom_view_criteria.getComparator();
                if(emailValue == null)
                    emailValue = value;
                else
                    emailValue = emailValue + ","  +value; 
            }
            else if(name.equals("TITLE")){
                titleOper = custom_view_criteria.getComparator();
                if(titleValue == null)
                    titleValue = value;
                else
                    titleValue = titleValue + ","  +value; 
            }
            else if(name.equals("DESCRIPTION")){
                descOper = custom_view_criteria.getComparator();
                if(descValue == null)
                    descValue = value;
                else
                    descValue = descValue + ","  +value; 
            }
            // For a leaf this value is not read again, because the AND check below runs only when
            // there is a right child.
            comparator = custom_view_criteria.getComparator();
        }
        else if(left_criteria != null){
                getCriteriaContents(left_criteria);
        }
        // Two children that both carry a column form the shape of one recipient value:
        // RECIPIENT_EMAIL ANDed with TO_CC_BCC equal to TO or CC.
        if((left_criteria !=null) && (right_criteria !=null)){
            Column left_column = left_criteria.getColumn();
            Column right_column = right_criteria.getColumn();
            logger.log(Level.FINE,"  left_criteria {0}", left_criteria);
            logger.log(Level.FINE,"  right_criteria {0}", right_criteria);
            logger.log(Level.FINE,"  left_column {0}", left_column);
            logger.log(Level.FINE,"  right_column {0}", right_column);
            // A compound child has no column, so nodes joining whole subtrees skip this block and
            // only get the comparator logic below.
            if((left_column != null) && (right_column != null)){
                String left_name = left_column.getColumnName();
                String left_value = (String)left_criteria.getValue();
                String right_name = right_column.getColumnName();
                String right_value = (String)right_criteria.getValue();
                logger.log(Level.FINE,"  left_name {0}", left_name);
                logger.log(Level.FINE,"  left_value {0}", left_value);
                logger.log(Level.FINE,"  right_name {0}", right_name);
                logger.log(Level.FINE,"  right_value {0}", right_value);
                if(left_name.equals("RECIPIENT_EMAIL") &&  right_name.equals("TO_CC_BCC") && right_value.equals("TO") ){
                    emailToOper = left_criteria.getComparator();
                    if(emailToValue == null)
                        emailToValue = left_value;
                    else
                        emailToValue = emailToValue + ","  +left_value; 
                    logger.log(Level.FINE,"  emailToOper ::: {0}", emailToOper);
                    logger.log(Level.FINE,"  emailToValue ::: {0}", emailToValue);
                }
                else if(left_name.equals("RECIPIENT_EMAIL") && right_name.equals("TO_CC_BCC") && right_value.equals("CC")){
                    emailCcOper = left_criteria.getComparator();
                    if(emailCcValue == null)
                        emailCcValue = left_value;
                    else
                        emailCcValue = emailCcValue + ","  +left_value; 
                    logger.log(Level.FINE,"  emailCcOper ::: {0}", emailCcOper);
                    logger.log(Level.FINE,"  emailCcValue ::: {0}", emailCcValue);
                }                
            }
            // This is the comparator of the left child, or of the right child's first leaf when the
            // left child already holds earlier values of the same row. The AND/OR check below uses it.
            comparator = left_criteria.getComparator();
            // Example: a title row 'is not' x,y,z is read as ((TITLE != x AND TITLE != y) AND
            // TITLE != z). At the top node the left child is compound and both sides key as TITLE,
            // so the comparator comes from TITLE != z and its AND is not taken for an AND between
            // rows.
            if(left_criteria.getLeftCriteria() != null && getRowKey(right_criteria).equals(getRowKey(left_criteria)))
                comparator = getFirstLeaf(right_criteria).getComparator();
        }
        if(right_criteria != null){
                // logicalOper is only ever set here, never cleared, so one AND between rows is
                // enough. Two kinds of AND are excluded: the one pairing a recipient value with
                // its TO_CC_BCC test, and those under comparators 1 and 3. In setRowValues those
                // comparators read back as is not and does not contain, the two conditions whose
                // values getRuleCriteria joins with AND inside a row.
                if(!logicalOper && (right_criteria.getColumn() == null || !right_criteria.getColumn().getColumnName().equals("TO_CC_BCC")) && comparator != 3 && comparator != 1){
                        String logical_operator = custom_view_criteria.getOperator();
                            //and or..
                                    if(logical_operator.trim().equals("AND"))
                                        logicalOper = true;
                }
                    // The right subtree is walked whether or not the operator check ran, so values
                    // to its right are still collected.
                    getCriteriaContents(right_criteria);
        }
    } 
    
    /**
     * Follows left children down to the leftmost node, which holds the first value added to that
     * subtree.
     */
    private Criteria getFirstLeaf(Criteria c){
        while(c.getLeftCriteria() != null)
            c = c.getLeftCriteria();
        return c;
    }

    // The column of the first value, and for a recipient row the To or Cc of its last pair.
    private String getRowKey(Criteria c){
        // For TITLE LIKE *a* OR TITLE LIKE *b* the key is TITLE. For a Cc pair, RECIPIENT_EMAIL =
        // x AND TO_CC_BCC = CC, it is RECIPIENT_EMAILCC, so To and Cc rows get different keys
        // although they share a column.
        Criteria last = c;
        while(last.getRightCriteria() != null)
            last = last.getRightCriteria();
        return getFirstLeaf(c).getColumn().getColumnName() + (last.getColumn().getColumnName().equals("TO_CC_BCC") ? last.getValue() : "");
    }

    /**
     * Builds the base query the rule criteria are set on: work orders with their states, the
     * requester's user and contact records reached through REQUESTERID, and recipients. The
     * contact join chain makes AaaContactInfo.EMAILID, the sender row's column, reachable.
     * WorkOrder_Recipients is a left join, so work orders without recipients are not dropped by
     * the join itself.
     */
    private SelectQueryImpl createSelectQuery(){
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrder"));

            String [] joinCol31 = {"WORKORDERID"};
            String [] joinCol32 = {"WORKORDERID"};
            Join join3 = new Join("WorkOrder","WorkOrderStates",joinCol31,joinCol32,Join.INNER_JOIN);
            sqi.addJoin(join3);

            String [] joinCol71 = {"WORKORDERID"};
            String [] joinCol72 = {"WORKORDERID"};
            Join join7 = new Join("WorkOrder","WorkOrder_Fields",joinCol71,joinCol72,Join.LEFT_JOIN);
            sqi.addJoin(join7);

            String [] joinCol21 = {"REQUESTERID"};
            String [] joinCol22 = {"USERID"};
            Join join2 = new Join("WorkOrder","SDUser",joinCol21,joinCol22,Join.INNER_JOIN);
            sqi.addJoin(join2);

            String [] joinCol41 = {"USERID"};
            String [] joinCol42 = {"USER_ID"};
            Join join4 = new Join("SDUser","AaaUser",joinCol41,joinCol42,Join.INNER_JOIN);
            sqi.addJoin(join4);

            String [] joinCol51 = {"USER_ID"};
            String [] joinCol52 = {"USER_ID"};
            Join join5 = new Join("AaaUser","AaaUserContactInfo",joinCol51,joinCol52,Join.LEFT_JOIN);
            sqi.addJoin(join5);


            String [] joinCol61 = {"CONTACTINFO_ID"};
            String [] joinCol62 = {"CONTACTINFO_ID"};
            Join join6 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol61,joinCol62,Join.INNER_JOIN);
            sqi.addJoin(join6);

            String [] joinCol11 = {"WORKORDERID"};
            String [] joinCol12 = {"WORKORDERID"};
            Join join1 = new Join("WorkOrder","WorkOrder_Recipients",joinCol11,joinCol12,Join.LEFT_JOIN);
            sqi.addJoin(join1);

            sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
            sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
            return sqi;
    }     
    
    /**
     * Combines the five form rows in order into one criteria tree, joining rows with AND only when
     * the andor field is exactly 'and', and with OR otherwise. Empty rows add nothing, so when all
     * rows are empty the query is given null criteria.
     */
    private SelectQueryImpl getRuleSelectQuery(FilterDefForm f) throws Exception{ 
        Criteria queryCriteria = null;
        String comp = f.getAndor();
        boolean isAnd = false;
        if(comp != null && comp.equals("and"))	
                isAnd = true;

        String val1 = f.getRowVal1();
        String val2 = f.getRowVal2();
        String val3 = f.getRowVal3();
        String val4 = f.getRowVal4();
        String val5 = f.getRowVal5();

        String condVal1 = f.getRowCondVal1();
        String condVal2 = f.getRowCondVal2();
        String condVal3 = f.getRowCondVal3();
        String condVal4 = f.getRowCondVal4();
        String condVal5 = f.getRowCondVal5();
        // Example: row 1 '4,foo,bar' with condition 1 and row 2 '1,x' with condition 3, under
        // 'and', gives (TITLE LIKE *foo* OR TITLE LIKE *bar*) AND EMAILID = x.
        queryCriteria = getRuleCriteria(val1, queryCriteria, isAnd, condVal1);
        queryCriteria = getRuleCriteria(val2, queryCriteria, isAnd, condVal2);
        queryCriteria = getRuleCriteria(val3, queryCriteria, isAnd, condVal3);
        queryCriteria = getRuleCriteria(val4, queryCriteria, isAnd, condVal4);
        queryCriteria = getRuleCriteria(val5, queryCriteria, isAnd, condVal5);

        logger.log(Level.FINE," queryCriteria {0}", queryCriteria);
        SelectQueryImpl sqi = createSelectQuery();
        sqi.setCriteria(queryCriteria);
        // The SQL is rendered for this log call even when FINE logging is off, so an error while
        // rendering it also fails the save.
        logger.log(Level.FINE,"constructed query = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
        logger.log(Level.FINE,"  sqi getRuleSelectQuery ::::: {0}", sqi);
        return sqi;
    }    

    /**
     * Parses one row value of the form 'type,value1,value2,...', builds one test per value with
     * getNewCriteria, joins the tests inside the row, and attaches the row to the accumulated
     * criteria. The criteria come back unchanged when the row is empty or 'null', has no value
     * after the type, names a type other than 1 to 5, or has no known condition.
     */
    private Criteria getRuleCriteria(String value,Criteria criteria,boolean isAnd,String condVal){
            logger.log(Level.INFO," inside getRuleCriteria ");
            logger.log(Level.INFO," str {0}",value);
            logger.log(Level.INFO," criteria {0}",criteria);
            logger.log(Level.INFO," isAnd {0}",new Boolean(isAnd));
            logger.log(Level.INFO," condVal {0}",condVal);
            Vector vec = new Vector();
            int prop = -1;
            Criteria locCriteria = null;
            Criteria addCriteria = null;
            Column column = null;
            if(value != null && (!value.equals("")) && (!value.equals("null"))){
                logger.log(Level.FINE," inside if ");
                // A value with a single token, such as '4', leaves prop at -1 and adds nothing; a
                // non-numeric first token throws NumberFormatException to the caller.
                vec = strUtil.makeVector(value,",");
                logger.log(Level.FINE," vec {0}", vec);
                if(vec.size() > 1){
                    prop = new Integer((String)vec.get(0)).intValue();
                    vec.remove(0);
                }
            if(prop > 0 && vec.size() > 0){
                        String type = "str";

                        // Types 2 and 3 share the recipient column and differ only in the
                        // TO_CC_BCC test attached to each value.
                        switch(prop){
                        
                            case 1  :
                                        column = Column.getColumn("AaaContactInfo","EMAILID");
                                        break;

                            case 2  :
                                        column = Column.getColumn("WorkOrder_Recipients","RECIPIENT_EMAIL");
                                        addCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"TO",QueryConstants.EQUAL);
                                        break;

                            case 3  :
                                        column = Column.getColumn("WorkOrder_Recipients","RECIPIENT_EMAIL");
                                        addCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"CC",QueryConstants.EQUAL);
                                        break;
                                        
                            case 4  :
                                        column = Column.getColumn("WorkOrder","TITLE");
                                        break;
                                        
                            case 5  :
                                        column = Column.getColumn("WorkOrder","DESCRIPTION");
                                        break;
                                        
                        }                    
                        logger.log(Level.INFO," type {0}",type);
                        logger.log(Level.INFO," prop {0}",new Integer(prop));
                        logger.log(Level.INFO," column {0}",column);
                        logger.log(Level.INFO," vec {0}",vec);

                        if(column != null){
                            for(int i=0;i<vec.size();i++){
                                Criteria c = getNewCriteria(column, (String)vec.get(i), condVal);
                                logger.log(Level.FINE,"  CCCCCCCCCCCCCCCCCCCCCCCCCCCCC {0}", c);
                                logger.log(Level.FINE,"  locCriteria {0}", locCriteria);
                                if(c != null){
                                    logger.log(Level.FINE,"  addCriteria {0}", addCriteria);
                                    // Each recipient value gets its own TO_CC_BCC test, giving the
                                    // RECIPIENT_EMAIL and TO_CC_BCC leaf pairs that
                                    // getCriteriaContents looks for when reading the rule back.
                                    if(addCriteria != null)
                                        c = c.and(addCriteria);
                                    logger.log(Level.INFO," c {0}",c);
                                    if(locCriteria == null)
                                            locCriteria = c;
                                    else{
                                            // The negative conditions 2 and 4 join values with
                                            // AND, so the field must avoid every listed value; the
                                            // other conditions join them with OR, so any one value
                                            // matches.
                                            if(condVal != null && (condVal.equals("2") || condVal.equals("4")))
                                                locCriteria = locCriteria.and(c);
                                            else
                                                locCriteria = locCriteria.or(c);
                                    }

                                }
                                logger.log(Level.INFO," locCriteria {0}",locCriteria);
                            }
                        }
                   



                }

                // A row that produced no test leaves the accumulated criteria as they were; the
                // first row that did becomes the start of the tree.
                if(locCriteria != null){
                        if(criteria != null){ 
                                if(isAnd)
                                    criteria = criteria.and(locCriteria);
                                else
                                    criteria = criteria.or(locCriteria);
                        }
                        else
                            criteria = locCriteria;
                } 


        }
        logger.log(Level.FINE," criteria {0}", criteria);
            return criteria;
    } 

    /**
     * Maps a condition code to one test. Code 1 is LIKE *v*, 2 is NOT_LIKE *v*, 3 is EQUAL, 4 is
     * NOT_EQUAL, 5 is LIKE v* and 6 is LIKE *v; for example code 5 with abc gives LIKE abc*. A
     * null, empty or unknown code returns null, which getRuleCriteria skips.
     */
    private Criteria getNewCriteria(Column column,String val,String cond){

        if(cond != null && (!cond.equals(""))){
            if(cond.equals("1"))
                return new Criteria(column, "*"+val+"*", QueryConstants.LIKE, false);
            else if(cond.equals("2"))
                return new Criteria(column, "*"+val+"*", QueryConstants.NOT_LIKE, false);
            else if(cond.equals("3"))
                return new Criteria(column, val, QueryConstants.EQUAL, false);
            else if(cond.equals("4"))
                return new Criteria(column, val, QueryConstants.NOT_EQUAL, false);
            else if(cond.equals("5"))
                return new Criteria(column, val+"*", QueryConstants.LIKE, false);
            else if(cond.equals("6"))
                return new Criteria(column, "*"+val, QueryConstants.LIKE, false);
        }
        return (Criteria)null;
    }    
    
    /**
     * Returns the localized label for row types 1 to 5 (sender, recipient, Cc, title,
     * description), and null for any other type.
     */
    private String getCriteriaName(int criteria, HttpServletRequest request) throws Exception{
        String criteriaName = null;
        switch(criteria){
            case 1  :
                        criteriaName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.sender");
                        break;

            case 2  :
                        criteriaName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.recipient");
                        break;

            case 3  :
                        criteriaName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.cc");
                        break;

            case 4  :
                        criteriaName = rUtil.getResourceBundle(request).getString("sdp.requests.common.title");
                        break;

            case 5  :
                        criteriaName = rUtil.getResourceBundle(request).getString("sdp.requests.common.desc");
                        break;
        }
        logger.log(Level.FINE," criteria "+criteria);
        return criteriaName;
    }     
    
   /**
    * Reverses getNewCriteria for one row. From the star positions in the display string names and
    * the stored comparator, it picks the condition code and label, strips the stars from names and
    * values, and writes all four fields of the given form row. Row numbers outside 1 to 5 write
    * nothing.
    */
   private void setRowValues(int row,int criteria,String values,String names,int oper,FilterDefForm f,HttpServletRequest request) throws Exception{
        String condVal = null;
        String condName  = null;

        String criteriaName = getCriteriaName(criteria,request);

        int firstPerInd = names.indexOf("*");
        int lastPerInd = names.lastIndexOf("*");
        int valLength = names.length();

        logger.log(Level.FINE,"  firstPerInd {0}", firstPerInd);
        logger.log(Level.FINE,"  lastPerInd {0}", lastPerInd);
        logger.log(Level.FINE,"  valLength {0}", valLength);
        logger.log(Level.FINE,"  names {0}", names);



        // Stars at both ends give contains for comparator 2 and does not contain for 3. For
        // example, names '*"a" or "b"*' with oper 2 gives condition 1 and the display text '"a" or
        // "b"'.
        if((firstPerInd != -1) && (lastPerInd != -1) && (firstPerInd != lastPerInd)){
            if(oper == 2){
                condVal = "1";
                condName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains");}
            else if(oper == 3){
                condVal = "2";
                condName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain");}
            names = names.substring(firstPerInd+1, lastPerInd);
        }
        else if((firstPerInd == -1) && (lastPerInd == -1)){
            if(oper == 0){
                condVal = "3";
                condName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is");}
            else if(oper == 1){
                condVal = "4";
                condName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot");}
        }
        else if((firstPerInd == valLength-1) && (oper == 2) && (firstPerInd == lastPerInd)){
                condVal = "5";
                condName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins");
            names = names.substring(0, firstPerInd);
        }
        else if((firstPerInd == 0) && (oper == 2) && (firstPerInd == lastPerInd)){
                condVal = "6";
                condName = rUtil.getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends");
            names = names.substring(1,valLength);
        }
        // Stars are removed from the raw values, so '4,*a*,*b*' becomes '4,a,b', which
        // getRuleCriteria turns back into the same tests when paired with the condition code.
        if(values.indexOf("*") != -1){
            values = values.replace("*","");
        }
         
        logger.log(Level.FINE,"  *********************************************************************************** ");
        logger.log(Level.FINE,"  *********************************************************************************** ");

        logger.log(Level.FINE,"  firstPerInd {0}", firstPerInd);
        logger.log(Level.FINE,"  lastPerInd {0}", lastPerInd);
        logger.log(Level.FINE,"  valLength {0}", valLength);
        logger.log(Level.FINE,"  condVal {0}", condVal);

        logger.log(Level.FINE,"  condName {0}", condName);
        logger.log(Level.FINE,"  criteria {0}", criteria);
        logger.log(Level.FINE,"  criteriaName {0}", criteriaName);

        // The row label shown on the page is the type label followed by the condition label.
        condName = criteriaName + " " + condName;    
        logger.log(Level.FINE,"  condName {0}", condName);
        logger.log(Level.FINE,"  values {0}", values);
        logger.log(Level.FINE,"  names {0}", names);

        logger.log(Level.FINE,"  oper {0}", oper);



        logger.log(Level.FINE,"  *********************************************************************************** ");
        logger.log(Level.FINE,"  *********************************************************************************** ");
                // The row number decides which set of form fields receives the values, display
                // text, condition label and condition code.
                switch(row){

                        case 1  :
                                f.setRowVal1(values);
                                f.setRowName1(names);
                                f.setRowCond1(condName);
                                        f.setRowCondVal1(condVal);
                                        break;

                        case 2  :
                                f.setRowVal2(values);
                                f.setRowName2(names);
                                f.setRowCond2(condName);
                                        f.setRowCondVal2(condVal);
                                        break;

                        case 3  :
                                f.setRowVal3(values);
                                f.setRowName3(names);
                                f.setRowCond3(condName);
                                        f.setRowCondVal3(condVal);
                                        break;

                        case 4  :
                                f.setRowVal4(values);
                                f.setRowName4(names);
                                f.setRowCond4(condName);
                                f.setRowCondVal4(condVal);
                                        break;

                        case 5  :
                                f.setRowVal5(values);
                                f.setRowName5(names);
                                f.setRowCond5(condName);
                                f.setRowCondVal5(condVal);
                                        break;                    

                }					

    }
   
//   Quotes the comma separated values, joins them with " or " and moves the wildcard stars to the ends
   private String getAsOrVal(String value){
	   // Only called with the non-null row values collected in setFilterDefFormValues.
	   String val = null;
	   String valStr = null;
	   if(value != null){
		   Vector vec = strUtil.makeVector(value,",");
		   for(int i=0;i<vec.size();i++){
			   if(val == null){
				val = "\""+(String)vec.get(i);
				valStr = (String)vec.get(i);
			   }
			   else
				val = val+"\" or \""+(String)vec.get(i);
		   }
		   val = val + "\"";
	   }
	   val = val.replace("*","");
       // The star layout of the first value alone decides where stars go, since every value in a
       // row is built with the same condition. Example: '*a*,*b*' first becomes '"a" or "b"' and
       // then '*"a" or "b"*'.
       int firstPerInd = valStr.indexOf("*");
       int lastPerInd = valStr.lastIndexOf("*");
       int valLength = valStr.length();
	   if((firstPerInd != -1) && (lastPerInd != -1) && (firstPerInd != lastPerInd)){
		   val = "*"+val+"*";}
	   else if((firstPerInd == valLength-1) &&  (firstPerInd == lastPerInd)){
		   val = val+"*";}
	   else if((firstPerInd == 0) && (firstPerInd == lastPerInd)){
		   val = "*"+val;}
	   
	   return val;	   
   }
    
}
