/*
 * Checks how CoreReportDesigner turns display columns and criteria into a query, and how generated
 * custom reports show their values. The criteria test builds the designer directly and runs its
 * query through ReportUtil. The other two tests go through the web screens via generate, which
 * opens, saves and generates a report, then reads the HTML file it wrote. Titles carry a
 * System.nanoTime tag so that rows from earlier runs do not match.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import support.Requests;
import support.WebAppHarness;

public class CoreReportDesignerTest {

    /**
     * Fills a CriteriaDetails through its public fields: the column, the criteria id choosing the
     * comparison, the compared value, and the match type joining it to the criteria before it.
     */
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
        WebAppHarness browser = new WebAppHarness().login();
        String tag = "crit" + System.nanoTime();
        // Following the expected result, only "tag start" passes both AND-joined criteria, and
        // "xtag" is added by the criterion joined with OR; "a tag b" and "ytag" drop out.
        for (String title : new String[] {"a " + tag + " b", tag + " start", "x" + tag, "y" + tag}) {
            Requests.create(browser, title);
        }
        CoreReportDesigner crd = new CoreReportDesigner(1L);
        crd.setModuleID(1L);
        crd.setDisplayColumnList(new Long[] {2L});
        ArrayList criteria = new ArrayList();
        criteria.add(criterion(2, "3", tag, "AND"));
        criteria.add(criterion(2, "5", tag, "AND"));
        criteria.add(criterion(2, "1", "x" + tag, "OR"));
        crd.setCriteriaDetails(criteria);
        // getQuery answers a map, and the built query sits under the select_query_object key.
        SelectQueryImpl query = (SelectQueryImpl) crd.getQuery(Locale.ENGLISH, true).get("select_query_object");
        CVTableModel rows = ReportUtil.getInstance().getTableModel(query);
        ArrayList titles = new ArrayList();
        for (int i = 0; i < rows.getRowCount(); i++) {
            titles.add(rows.getValueAt(i, 0));
        }
        // Titles are sorted by natural order before comparing, so the check does not depend on the
        // order of the query's rows.
        titles.sort(null);
        assertEquals(List.of(tag + " start", "x" + tag), titles);
    }

    /** Starts a report on the requests module with the columns, saves it and answers the generated report's HTML. */
    private static String generate(WebAppHarness browser, String columns) throws Exception {
        // Each comma in columns becomes another displayColumnList parameter; for example, "2,3"
        // turns into displayColumnList=2&displayColumnList=3.
        browser.get("/CustomReportHandler.do?op=new_report&mid=1&displayColumnList=" + columns.replace(",", "&displayColumnList="));
        String saved = browser.post("/CustomReportHandler.do?op=save_report_details", Map.of("reportName", "Requests " + columns,
                "reportTitle", "Requests", "desc", "d", "folderId", "1", "ispublic", "public")).body().trim();
        // Relies on the save answering success_ and the id; the generate page names the written
        // file in its report_file cell, which the regex reads up to the next '<'.
        String page = browser.get("/CustomReportHandler.do?op=generate_report&report_id=" + saved.substring("success_".length())).body();
        Matcher file = Pattern.compile("id=\"report_file\">([^<]+)<").matcher(page);
        assertTrue(page, file.find());
        String report = Files.readString(Path.of(file.group(1)));
        // The file is deleted once it has been read, so report files do not pile up across runs.
        Files.delete(Path.of(file.group(1)));
        return report;
    }

    /** A generated report shows a date column (Created Time) as the runner's date and time, not as milliseconds. */
    @Test
    public void generatedReportShowsItsDateColumnsAsDates() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Dated " + System.nanoTime();
        long id = Requests.create(browser, title);
        long created = ((Number) Requests.value("SELECT CREATEDTIME FROM WorkOrder WHERE WORKORDERID = ?", id)).longValue();
        String report = generate(browser, "2,3");
        // The expected date text comes from ServiceDeskUtil.getTimeAsString for user 1, so the
        // check follows whatever format that method produces, and the raw millisecond value must
        // not appear anywhere in the report.
        assertTrue(report.contains("<td>" + title + "</td><td>" + ServiceDeskUtil.getTimeAsString(1L, created, "") + "</td>"));
        assertFalse(report.contains(String.valueOf(created)));
    }

    /** Category, priority, status, technician and requester are joined along their links and shown by name. */
    @Test
    public void generatedReportShowsTheLookedUpNames() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Looked up " + System.nanoTime();
        // Two requests that differ only in technician, "1" and empty; the technician value is
        // appended to the title, so the second request carries the bare title.
        for (String technician : new String[] {"1", ""}) {
            browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", title + technician, "description", "d", "reqName", "administrator",
                    "reqID", "1", "status", "2", "priority", "3", "category", "1", "technician", technician, "reqTemplate", "1"));
        }
        String report = generate(browser, "2,6,17,18,15,16");
        assertTrue(report, report.contains("<td>" + title + "1</td><td>General</td><td>High</td><td>Onhold</td><td>administrator</td><td>administrator</td>"));
        // The row without a technician is still listed, with an empty technician cell, so the join
        // to the technician keeps rows that have no match.
        assertTrue(report, report.contains("<td>" + title + "</td><td>General</td><td>High</td><td>Onhold</td><td></td><td>administrator</td>"));
    }
}
