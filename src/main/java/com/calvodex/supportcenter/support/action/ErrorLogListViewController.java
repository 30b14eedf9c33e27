/*
 * Builds the list query for the error log table from the ErrorLog columns, left-joined to AaaUser
 * for the performer's first name. It is sorted on occurrence time and optionally bounded by a date
 * range. The range comes from the dataFor and isCustomRange request parameters. When those are
 * absent, it falls back to the DateRange and isCustomRange attributes that ErrorLogAction sets on
 * search. The column aliases set here (ErrorLogId, Type, ExecutionTime, Message, SubModule) are
 * the property names ErrorLogListViewTransformer matches when rendering cells.
 */
package com.calvodex.supportcenter.support.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class ErrorLogListViewController extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(ErrorLogListViewController.class.getName());

	@Override
	@SuppressWarnings("unchecked")
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{
		// A request parameter always wins over the attribute left by ErrorLogAction's search
		// branch; the same holds for dates below.
		String isCustom = viewCtx.getRequest().getParameter("isCustomRange");
		if(isCustom == null){
			isCustom = (String) viewCtx.getRequest().getAttribute("isCustomRange");
		}
		String dates = viewCtx.getRequest().getParameter("dataFor");
		if(dates == null){
			dates = (String) viewCtx.getRequest().getAttribute("DateRange");
		}
		ArrayList<Long> list = new ArrayList<Long>();
		if(dates!=null && !"".equals(dates)){
			// dates is "start" or "start,end". An end part that is missing or empty adds no upper
			// bound.
			String dateArr[] = dates.split(",");

			String startDate = dateArr[0];
			String dateFormat = "yyyy-MM-dd"; //NO I18N
			// isCustom must be exactly "true" for the day-first format; anything else, including
			// null, keeps the year-first format.
			if("true".equals(isCustom)){
				dateFormat = "dd-MM-yyyy"; //NO I18N
			}
			Long fromDate = ServiceDeskUtil.dateInLong(startDate, dateFormat);
			list.add(fromDate);
			if(dateArr.length > 1){
				String endDate = dateArr[1];
				if(!"".equals(endDate)){
					Long toDate = ServiceDeskUtil.dateInLong(endDate, dateFormat);
					// 86400000 ms is 24 hours, so the upper bound sits one day after the parsed
					// end value. With LESS_EQUAL below, entries on the end day itself still match
					// when the parsed value is that day's start.
					toDate = toDate+86400000;
					list.add(toDate);
				}
			}
		}

		Criteria crit = null;
		if(!list.isEmpty()){
			Long fromDate = list.get(0);
			// toDate stays 0 when no end date was given, so the fromDate < toDate test fails and
			// only the lower bound applies. The same happens when the shifted end is not after the
			// start.
			Long toDate = new Long (0);
			if(list.size() > 1){
				toDate = list.get(1);
			}

			crit = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), fromDate, QueryConstants.GREATER_EQUAL);
			if(fromDate < toDate){
				crit = crit.and(crit.and(new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), toDate, QueryConstants.LESS_EQUAL)));
			}

		}


		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ErrorLog"));
		Join join = new Join("ErrorLog", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);
		Column colErrorLogId = Column.getColumn("ErrorLog", "ERRORLOGID", "ErrorLogId");
		sqi.addSelectColumn(colErrorLogId);

		Column colType = Column.getColumn("ErrorLog", "TYPE", "Type");
		sqi.addSelectColumn(colType);

		Column colExecutionTime = Column.getColumn("ErrorLog", "OCCURREDTIME", "ExecutionTime");
		sqi.addSelectColumn(colExecutionTime);
		// Sorts on occurrence time; the false argument sets the sort direction.
		sqi.addSortColumn(new SortColumn(colExecutionTime, false));

		Column colSubject = Column.getColumn("ErrorLog", "MESSAGE", "Message");
		sqi.addSelectColumn(colSubject);

		Column colModule = Column.getColumn("ErrorLog", "ERRORMODULE", "Module");
		sqi.addSelectColumn(colModule);

		Column colSubModule = Column.getColumn("ErrorLog", "SUBERRORMODULE", "SubModule");
		sqi.addSelectColumn(colSubModule);

		Column colAction = Column.getColumn("ErrorLog", "ACTION", "Action");
		sqi.addSelectColumn(colAction);

		sqi.addSelectColumn(Column.getColumn("ErrorLog", "OWNERID"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

		Column colPerfBy = Column.getColumn("AaaUser", "FIRST_NAME", "PerformedBy");
		sqi.addSelectColumn(colPerfBy);

		// crit stays null when no dates were supplied.
		sqi.setCriteria(crit);
        return sqi;
	}

	/**
	 * The table title is the product name rather than an error-log string.
	 */
	public String getTitle(ViewContext vc){  
		return SDDataManager.getInstance().getProductName();
	}
}
