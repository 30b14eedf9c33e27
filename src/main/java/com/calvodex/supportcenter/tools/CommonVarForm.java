/*
 * Plain bean of twelve private fields, each with a getter and setter that store and return the
 * value unchanged, so a view reads back exactly what was set.
 */
package com.calvodex.supportcenter.tools;

/**
 * A row of values for the link-request views: an id, name, key, status and owner, plus option
 * slots that the views read by position.
 */
public class CommonVarForm {

    /**
     * Every String field starts null, so a view reading one that was never set gets null, not an
     * empty string.
     */
    private String comment = null;
    private String id = null;
    /**
     * Integer rather than int, so unlike option it can be null, which it is until set.
     */
    private Integer intOption1 = null;
    private String key = null;
    private String name = null;
    private String operationOwner = null;
    /**
     * Held as a String; nothing here parses or formats the time, so its form is whatever the
     * setter was given.
     */
    private String operationTime = null;
    /**
     * A primitive starting at 0, so a view reads 0 when no one set it and can never get null here.
     */
    private int option = 0;
    private String status = null;
    /**
     * Free text slots like the two below; their meaning comes from the code that fills and reads
     * them by position, not from this class.
     */
    private String stringOption1 = null;
    private String stringOption2 = null;
    private String stringOption3 = null;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIntOption1() {
        return intOption1;
    }

    public void setIntOption1(Integer intOption1) {
        this.intOption1 = intOption1;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperationOwner() {
        return operationOwner;
    }

    public void setOperationOwner(String operationOwner) {
        this.operationOwner = operationOwner;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStringOption1() {
        return stringOption1;
    }

    public void setStringOption1(String stringOption1) {
        this.stringOption1 = stringOption1;
    }

    public String getStringOption2() {
        return stringOption2;
    }

    public void setStringOption2(String stringOption2) {
        this.stringOption2 = stringOption2;
    }

    public String getStringOption3() {
        return stringOption3;
    }

    public void setStringOption3(String stringOption3) {
        this.stringOption3 = stringOption3;
    }
}
