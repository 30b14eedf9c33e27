package com.adventnet.servicedesk.notification.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.junit.BeforeClass;
import org.junit.Test;

import support.WebAppHarness;

/** Notification text: the template of the type, with the request's fields put in for its placeholders. */
public class NotificationStringParserTest {

    private static Long department;
    private static Long woID;

    @BeforeClass
    public static void startApp() throws Exception {
        WebAppHarness.start();
        department = (Long) add(row("Department", "DEPARTMENTNAME", "Notify Unit", "ISDELETED", Boolean.FALSE)).getFirstValue("Department", "DEPARTMENTID");
        Long requester = (Long) add(row("AaaUser", "FIRST_NAME", "Ann Requester")).getFirstValue("AaaUser", "USER_ID");
        add(row("SDUser", "USERID", requester, "STATUS", "ACTIVE"));
        Integer priority = (Integer) add(row("PriorityDefinition", "PRIORITYNAME", "High")).getFirstValue("PriorityDefinition", "PRIORITYID");
        add(row("NotificationContent", "NOTIFICATIONTYPE", "Technician_E-Mail", "DEPARTMENTID", department, "ISENABLED", Boolean.TRUE,
            "SUBJECT", "Request $RequestId: $Title", "CONTENT", "$Priority request of $RequesterName, due $DueByDate; $Unknown stays"));
        woID = (Long) add(row("WorkOrder", "TITLE", "Printer jams", "REQUESTERID", requester, "DEPARTMENTID", department,
            "CREATEDTIME", Long.valueOf(System.currentTimeMillis()))).getFirstValue("WorkOrder", "WORKORDERID");
        add(row("WorkOrderStates", "WORKORDERID", woID, "PRIORITYID", priority));
    }

    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    private static DataObject add(Row row) throws Exception {
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        return DataAccess.add(dobj);
    }

    @Test
    public void fillsTheRequestFieldsOfTheTemplate() throws Exception {
        NotificationStringParser parser = NotificationStringParser.getInstance();
        DataObject request = DataAccess.get(NotificationFactory.getInstance().getSelectQuery("Request", woID));

        assertEquals("Request " + woID + ": Printer jams",
            parser.getNotificationString(request, parser.getSubjectConfiguration("Technician_E-Mail", department)));
        assertEquals("High request of Ann Requester, due ; $Unknown stays",
            parser.getNotificationString(request, parser.getContentConfiguration("Technician_E-Mail", department)));
        assertFalse(parser.isNotificationEnabled("Technician_Thread_E-Mail", department));
    }
}
