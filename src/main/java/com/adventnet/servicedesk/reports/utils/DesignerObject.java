package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each user's open report designer between the steps of building a report. A user's first
 * designer is a CustomReportDesigner set to the module the user picked ("&lt;user&gt;_moduleID").
 */
public class DesignerObject {

    private static final Map<Long, CoreReportDesigner> designers = new ConcurrentHashMap<Long, CoreReportDesigner>();

    public static CoreReportDesigner getDesignerObject(Long userId) {
        return designers.computeIfAbsent(userId, id -> {
            CustomReportDesigner crd = new CustomReportDesigner(id);
            crd.setUserID(id);
            crd.setModuleID((Long) ReportUtil.getInstance().getUserReportProperties(id + "_moduleID"));
            return crd;
        });
    }
}
