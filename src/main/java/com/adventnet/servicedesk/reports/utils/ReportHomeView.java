package com.adventnet.servicedesk.reports.utils;

/** One report as listed on the reports home page, grouped by folder. */
public class ReportHomeView {

    public Long report_id;

    public Integer report_type_id;

    public String report_name;

    public String report_desc;

    public String report_folder;

    public boolean report_priviledge;

    public String owner;

    public boolean candelete;
}
