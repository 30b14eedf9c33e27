package com.adventnet.servicedesk.reports.utils;

/** One filter condition of a custom report or filter: column, operator and value. */
public class CriteriaDetails {

    public Long columnID;

    public String columnName;

    public String criteriaID;

    public String criteriaName;

    public String value;

    public String matchType;
}
