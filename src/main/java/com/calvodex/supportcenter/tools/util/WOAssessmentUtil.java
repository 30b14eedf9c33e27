/*
 * For each table in TABLES it fetches the rows whose WORKORDERID equals the id and turns the first
 * one into a column-to-value object keyed by the table name. A table with no row for the id is
 * left out, so an unknown id gives an empty object.
 */
package com.calvodex.supportcenter.tools.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Gathers every stored value of the request named by the "woID" parameter, for the assessment
 * view.
 */
public class WOAssessmentUtil {

	private static final WOAssessmentUtil INSTANCE = new WOAssessmentUtil();
	private static final String[] TABLES = {"WorkOrder", "WorkOrderStates"};

	public static WOAssessmentUtil getInstance() {
		return INSTANCE;
	}

	/** Table name to an object of that table's column values for the request. */
	public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception {
		// A missing woID, or one that is not a number after trimming, throws before any lookup.
		Long woID = Long.valueOf(request.getParameter("woID").trim());
		JSONObject result = new JSONObject();
		for (String table : TABLES) {
			DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "WORKORDERID"), woID, QueryConstants.EQUAL));
			Iterator rows = dataObject.getRows(table);
			if (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject values = new JSONObject();
				for (Object column : row.getColumns()) {
					Object value = row.get((String) column);
					// Null columns are stored as JSONObject.NULL because put with a null value
					// removes the key, and the column would vanish from the result.
					values.put((String) column, value == null ? JSONObject.NULL : value);
				}
				result.put(table, values);
			}
		}
		return result;
	}
}
