// Stand-in for the web-client framework's list-view retriever: the base of the project's list-view controllers.
// retrieve() runs one view: the controller's query (fetchAndCacheSelectQuery), narrowed to the page, sort and
// search of the view's state (setRange, setSortColumn, setCriteria), fetched through the custom-view manager.
package com.adventnet.client.components.table.web;

import com.adventnet.beans.xtable.SortColumn;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableRetrieverAction {

    protected CustomViewManager cvMgr = new CustomViewManager();

    /** Fetches the view's rows into a TableViewModel, which the view context then holds. */
    public TableViewModel retrieve(ViewContext viewCtx) throws Exception {
        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
        CVTableModelImpl model;
        if (query == null) {
            model = new CVTableModelImpl(new String[0], new ArrayList<Object[]>(), 1, 0, 0, null);
        } else {
            model = (CVTableModelImpl) getViewData(query, viewCtx, null).getModel();
        }
        String sortColumn = (String) viewCtx.getStateParameter("_SB");
        if (sortColumn != null && model.getColumnIndex(sortColumn) >= 0) {
            model.setModelSortedColumns(new SortColumn[] {
                new SortColumn(model.getColumnIndex(sortColumn), !"D".equals(viewCtx.getStateParameter("_SO")))});
        }
        Boolean paged = (Boolean) tableConfig(viewCtx).get("NAVIGATION");
        TableViewModel viewModel = new TableViewModel(model, Boolean.TRUE.equals(paged) ? tableConfig(viewCtx).get("PAGELENGTH") : null);
        viewCtx.setViewModel(viewModel);
        setStateParameters(viewCtx, viewModel);
        return viewModel;
    }

    /** The view's own query, as the registry lists it for the view's custom view. */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        return getSelectQuery(tableConfig(viewCtx).get("CVNAME"), viewCtx);
    }

    /** The query of the registry's QUERY setting: "COLUMN[:Alias], ..." of the view's base table. */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        Row config = tableConfig(viewCtx);
        String table = (String) config.get("TABLENAME");
        SelectQuery query = new SelectQueryImpl(new Table(table));
        for (String column : ((String) config.get("QUERY")).trim().split("\\s*,\\s*")) {
            String[] nameAlias = column.split(":");
            query.addSelectColumn(new Column(table, nameAlias[0], nameAlias.length > 1 ? nameAlias[1] : null));
        }
        return query;
    }

    public String getTitle(ViewContext viewCtx) {
        return viewCtx.getModel().getName();
    }

    public ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
        setRange(query, viewCtx);
        setSortColumn(query, viewCtx);
        setCriteria(query, viewCtx);
        CustomViewRequest request = new CustomViewRequest(query);
        if (criteriaMap != null) {
            request.putServiceConfiguration(new SQTemplateValuesServiceConfiguration(criteriaMap));
        }
        return cvMgr.getData(request);
    }

    /** The page of state _FI (first row, 1-based) or _PN (page number) and _PL (page length). */
    public void setRange(SelectQuery query, ViewContext viewCtx) {
        Row config = tableConfig(viewCtx);
        if (!Boolean.TRUE.equals(config.get("NAVIGATION"))) {
            query.setRange(null);
            return;
        }
        int pageLength = intState(viewCtx, "_PL", ((Integer) config.get("PAGELENGTH")).intValue());
        int from = intState(viewCtx, "_FI", 1);
        int page = intState(viewCtx, "_PN", 0);
        if (page > 0) {
            from = (page - 1) * pageLength + 1;
            viewCtx.setStateParameter("_PN", null);
        }
        query.setRange(new Range(Math.max(1, from), pageLength));
    }

    /** Sorts on the select column whose alias (or name) is state _SB, descending when _SO is "D". */
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) {
        String columnName = (String) viewCtx.getStateParameter("_SB");
        String sortOrder = (String) viewCtx.getStateParameter("_SO");
        if (columnName == null) {
            Row config = tableConfig(viewCtx);
            columnName = (String) config.get("SORTCOLUMN");
            sortOrder = "DESC".equals(config.get("SORTORDER")) ? "D" : "A";
        }
        Column column = columnName == null ? null : findSelectColumn(query, columnName);
        if (column == null) {
            return;
        }
        for (int i = query.getSortColumns().size() - 1; i >= 0; i--) {
            query.removeSortColumn(i);
        }
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(new Column(column.getTableAlias(), column.getColumnName()), !"D".equals(sortOrder)));
    }

    /** Narrows the rows to the search of state SEARCH_COLUMN and SEARCH_VALUE (comma-separated, one value a column). */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        String columns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        String values = (String) viewCtx.getStateParameter("SEARCH_VALUE");
        if (columns == null || values == null) {
            return;
        }
        String[] names = columns.split(",");
        String[] texts = values.split(",");
        Criteria criteria = query.getCriteria();
        for (int i = 0; i < names.length && i < texts.length; i++) {
            Column column = findSelectColumn(query, names[i].trim());
            if (column != null && texts[i].trim().length() > 0) {
                Criteria search = new Criteria(new Column(column.getTableAlias(), column.getColumnName()), "*" + texts[i].trim() + "*", QueryConstants.LIKE, false);
                criteria = criteria == null ? search : criteria.and(search);
            }
        }
        query.setCriteria(criteria);
    }

    /** Keeps the page shown in the view's state: _FI, _TI, _PL and _TL. */
    public void setStateParameters(ViewContext viewCtx, TableViewModel viewModel) {
        CVTableModelImpl model = viewModel.getTableModel();
        viewCtx.setStateParameter("_FI", String.valueOf(model.getStartIndex()));
        viewCtx.setStateParameter("_TI", String.valueOf(model.getEndIndex()));
        viewCtx.setStateParameter("_PL", String.valueOf(model.getPageLength()));
        viewCtx.setStateParameter("_TL", String.valueOf(model.getTotalRecordsCount()));
    }

    private static Row tableConfig(ViewContext viewCtx) {
        try {
            return viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
        } catch (Exception e) {
            throw new IllegalStateException("No table configuration for " + viewCtx, e);
        }
    }

    private static int intState(ViewContext viewCtx, String name, int defaultValue) {
        Object value = viewCtx.getStateParameter(name);
        return value == null || value.toString().length() == 0 ? defaultValue : Integer.parseInt(value.toString());
    }

    private static Column findSelectColumn(SelectQuery query, String name) {
        List columns = query.getSelectColumns();
        for (Object o : columns) {
            Column column = (Column) o;
            String alias = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
            if (name.equalsIgnoreCase(alias)) {
                return column;
            }
        }
        return null;
    }
}
