package com.adventnet.servicedesk.reports.utils;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModel;

import support.WebAppHarness;

public class CoreReportDesignerTest {

    private static CriteriaDetails criterion(long column, String criteriaId, String value, String matchType) {
        CriteriaDetails cd = new CriteriaDetails();
        cd.columnID = column;
        cd.criteriaID = criteriaId;
        cd.value = value;
        cd.matchType = matchType;
        return cd;
    }

    /** Criteria of a report: "contains", "starts with" and "is" on the subject, joined by their match types, in order. */
    @Test
    public void criteriaFollowTheirIdsAndMatchTypes() throws Exception {
        new WebAppHarness();
        String tag = "crit" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("INSERT INTO WorkOrder (TITLE, CREATEDTIME, DEPARTMENTID) VALUES (?, 1, 2)")) {
            for (String title : new String[] {"a " + tag + " b", tag + " start", "x" + tag, "y" + tag}) {
                ps.setString(1, title);
                ps.executeUpdate();
            }
        }
        CoreReportDesigner crd = new CoreReportDesigner(1L);
        crd.setModuleID(1L);
        crd.setDisplayColumnList(new Long[] {2L});
        ArrayList criteria = new ArrayList();
        criteria.add(criterion(2, "3", tag, "AND"));
        criteria.add(criterion(2, "5", tag, "AND"));
        criteria.add(criterion(2, "1", "x" + tag, "OR"));
        crd.setCriteriaDetails(criteria);
        SelectQueryImpl query = (SelectQueryImpl) crd.getQuery(Locale.ENGLISH, true).get("select_query_object");
        CVTableModel rows = ReportUtil.getInstance().getTableModel(query);
        ArrayList titles = new ArrayList();
        for (int i = 0; i < rows.getRowCount(); i++) {
            titles.add(rows.getValueAt(i, 0));
        }
        titles.sort(null);
        assertEquals(List.of(tag + " start", "x" + tag), titles);
    }
}
