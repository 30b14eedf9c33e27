/*
 * Applies bulk actions on request charges and supplies the query and sort order for a time-sheet
 * table view. fetchAndCacheSelectQuery first updates or deletes the charges listed in rcIds. It
 * then resolves the view name and builds the query filtered by accounts, dates and department. The
 * view name and forwardedFrom are written back into view state so later requests keep them.
 * setSortColumn reads the _SB and _SO state that setStateParameters records from the rendered
 * table model, plus the group column, which is also kept in the session, so the chosen sort and
 * grouping carry across requests.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TimeSheetListViewController extends TableRetrieverAction {


    private static Logger logger = Logger.getLogger(TimeSheetListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        Long userID = (Long) viewCtx.getRequest().getSession().getAttribute("userID");
        HttpServletRequest request = viewCtx.getRequest();
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String action = request.getParameter("action");
        String rcIds = request.getParameter("rcIds");
        String accIds = request.getParameter("accIds");
        String dates= request.getParameter("dates");
        Long[] accountIDs;
        // accIds is a comma-separated id list parsed piece by piece with new Long, so an empty or
        // non-numeric piece such as "3,,4" throws NumberFormatException; a missing or blank list
        // passes null to the query builder.
        if (accIds != null && !"".equals(accIds.trim())) {
            boolean result = false;
            String[] acctIds = accIds.split(",");
            int len = acctIds.length;
            accountIDs = new Long[len];
            for (int i = 0; i < len; i++) {
                accountIDs[i] = new Long(acctIds[i]);
            }
        } else {
            accountIDs = null;
        }

        if (rcIds != null && !"".equals(rcIds.trim())) {
            boolean result = false;
            String[] timeSheetIDs = rcIds.split(",");
            int len = timeSheetIDs.length;
            // The IN criteria uses the raw string pieces of rcIds and is only used by the
            // Billed/Billable update below.
            Criteria crit = new Criteria(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), timeSheetIDs, QueryConstants.IN);
            // For "Billed" or "Billable" the action string itself is written into CHARGETYPE for
            // every listed charge id.
            if (("Billed".equals(action) || "Billable".equals(action)) && len > 0) {
                result = DBUtilities.getInstance().updateColumnStatus("RequestCharges", "CHARGETYPE", action, crit);
            } else if ("delete".equals(action) && len > 0) {
                String rcIDstr;
                for (int i = 0, size = timeSheetIDs.length; i < size; i++) {
                    rcIDstr = timeSheetIDs[i];
                    if (rcIDstr != null && !"".equals(rcIDstr)) {
                        WorkOrderUtil.getInstance().deleteRequestCharge(new Long(rcIDstr), request);
                    }
                }

            }
        }

        // A forwardedFrom request attribute takes precedence over the saved state value, and
        // whichever is found is saved again so it survives the next request.
        String forwardedFrom = (String) request.getAttribute("forwardedFrom");
        if (forwardedFrom == null) {
            forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
        }
        if (forwardedFrom != null) {
            viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
        }
        logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);

        String dataFor = null;
        // The view name is looked up in order: request attribute, request parameter, view state,
        // then the default "Billable"; the result is stored in state below.
        dataFor = (String) request.getAttribute("viewName");
        logger.log(Level.INFO, "DataFor as attrib : {0}", dataFor);
        if (dataFor == null) {
            dataFor = request.getParameter("viewName");
            if (dataFor == null) {
                dataFor = (String) viewCtx.getStateParameter("viewName");
            }
            logger.log(Level.INFO, "DataFor as state : {0}", dataFor);
            if (dataFor == null) {
                dataFor = "Billable";
            }
        }
        viewCtx.setStateParameter("viewName", dataFor);


        // The query is built only after the update or delete above has run, so the listing
        // reflects those changes.
        SelectQuery sq = SelectQueryUtil.getInstance().getTimeSheetsSelectQuery(accountIDs, dates, dataFor, departmentID);
        request.setAttribute("fromTimeEntry", "fromTimeEntry");
        return sq;
    }

    /**
     * The view title is the product name, not anything time-sheet specific.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) {
        // _SB holds the sort column alias, _SO holds "A" or "D", and _SCP_GB holds the group
        // column.
        String columnName = (String) viewCtx.getStateParameter("_SB");
        String sortOrder = (String) viewCtx.getStateParameter("_SO");
        String groupcolumn = (String) viewCtx.getStateParameter("_SCP_GB");
        HttpSession session = viewCtx.getRequest().getSession();
        // Without a group column in state, the session value is used, then "AccountName"; writing
        // it back to the session lets a request without state reuse the last grouping.
        if (groupcolumn == null) {
            String groupbyval = (String) session.getAttribute("groupcolumn");
            groupcolumn = (groupbyval == null) ? "AccountName" : groupbyval;
        }
        session.setAttribute("groupcolumn", groupcolumn);
        // With no sort column in state, the defaults come from the ACTableViewConfig row; any
        // order other than "DESC" becomes "A". If that lookup throws, the stack trace is printed
        // and columnName may remain null.
        if (columnName == null) {
            try {
                Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
                columnName = (String) tableRow.get("SORTCOLUMN");
                sortOrder = (String) tableRow.get("SORTORDER");
                if ("DESC".equals(sortOrder)) {
                    sortOrder = "D";
                } else {
                    sortOrder = "A";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (sortOrder == null) {
            sortOrder = "A";
        }

        // Fallback path: only the group sort is added, ascending, and existing sort columns are
        // left in place; a group column other than the two known ones adds an empty list.
        if (columnName == null || sortOrder == null) {
            ArrayList<SortColumn> arrlist = new ArrayList<SortColumn>();
                if ("AccountName".equals(groupcolumn)) {
                    arrlist.add(new SortColumn(Column.getColumn("AaaOrganization", "NAME", "AccountName"), true));
                } else if ("SupportRep".equals(groupcolumn)) {
                    arrlist.add(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME", "SupportRep"), true));
                }
                query.addSortColumns(arrlist);
        } else {
            boolean isAscending = true;
            if (sortOrder.equals("D")) {
                isAscending = false;
            }
            // Every existing sort column is removed from the last index down so the remaining
            // indices stay valid while removing.
            List sortColumns = query.getSortColumns();
            int size = sortColumns.size();
            for (int i = size - 1; i > -1; i--) {
                query.removeSortColumn(i);
            }

            // The state column name is matched against each select column's alias, or its column
            // name when it has no alias.
            List selectColumns = query.getSelectColumns();
            size = selectColumns.size();
            for (int i = 0; i < size; i++) {
                Column column = (Column) selectColumns.get(i);
                String columnAlias = column.getColumnAlias();
                if (columnAlias == null) {
                    columnAlias = column.getColumnName();
                }
                if (columnAlias.equals(columnName)) {
                    // The sort column is rebuilt from table alias and column name only, dropping
                    // the alias.
                    Column newColumn = new Column(column.getTableAlias(), column.getColumnName());
                    ArrayList<SortColumn> arrlist = new ArrayList<SortColumn>();
                    // The group column always sorts first and ascending, so the user's column only
                    // orders rows within each group.
                    if ("AccountName".equals(groupcolumn)) {
                        arrlist.add(new SortColumn(Column.getColumn("AaaOrganization", "NAME", "AccountName"), true));
                    } else if ("SupportRep".equals(groupcolumn)) {
                        arrlist.add(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME", "SupportRep"), true));
                    }
                    // If the chosen column is the grouping column itself (FIRST_NAME under
                    // SupportRep, NAME under AccountName), no second key is added. For example,
                    // sorting NAME descending while grouped by AccountName leaves only the
                    // ascending group key.
                    if (("FIRST_NAME".equals(column.getColumnName()) && "SupportRep".equals(groupcolumn))
                            || ("NAME".equals(column.getColumnName()) && "AccountName".equals(groupcolumn))) {
                        logger.log(Level.INFO, "Duplicate orderby is removed ");
                    } else {
                        arrlist.add(new SortColumn(newColumn, isAscending));
                    }
                    query.addSortColumns(arrlist);
                    // Only the first matching select column is used; if none matches, the query
                    // ends with no sort columns at all.
                    return;
                }
            }
        }
    }

    /**
     * Records the table's current sort and paging into view state so the next setSortColumn call
     * and page request can rebuild them.
     */
    public void setStateParameters(ViewContext viewCtx, TableViewModel viewModel) {
        TableNavigatorModel tableModel = (TableNavigatorModel) viewModel.getTableModel();
        com.adventnet.beans.xtable.SortColumn[] sortColumns = tableModel.getModelSortedColumns();
        if (sortColumns != null && sortColumns.length > 0) {
            boolean isAscending = sortColumns[0].isAscending();
            // With two sorted columns the second entry is used, which is the user's column when
            // setSortColumn has placed the group column first.
            if (sortColumns.length > 1) {
                isAscending = sortColumns[1].isAscending();
            }

            if (isAscending) {
                viewCtx.setStateParameter("_SO", "A");
            } else {
                viewCtx.setStateParameter("_SO", "D");
            }

            int columnIndex = sortColumns[0].getColumnIndex();
            if (sortColumns.length > 1) {
                columnIndex = sortColumns[1].getColumnIndex();
            }
            // The model column index is turned back into a column name, which setSortColumn later
            // matches against select column aliases.
            String columnName = tableModel.getColumnName(columnIndex);
            viewCtx.updateStateParameter("_SB", columnName);
        }
        // Paging state is saved as strings only when the view has a navigation configuration.
        if (viewModel.getNavigationConfig() != null) {
            viewCtx.setStateParameter("_FI", tableModel.getStartIndex() + "");
            viewCtx.setStateParameter("_TI", tableModel.getEndIndex() + "");
            viewCtx.setStateParameter("_PL", tableModel.getPageLength() + "");
            viewCtx.setStateParameter("_TL", tableModel.getTotalRecordsCount() + "");
        }
        try {
            viewCtx.getModel().getViewConfiguration();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
