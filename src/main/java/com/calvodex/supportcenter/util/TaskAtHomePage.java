/*
 * Plain holder whose public fields carry a task's title, start time and identifiers.
 */
package com.calvodex.supportcenter.util;

public class TaskAtHomePage {
    public Long taskId;

    public String title;

    public Long startTime;

    public Long departmentId;

    public Long activityId;

    public Long statusId;
}
