// Stand-in for the custom-view request: the query to run, with settings such as a given TOTAL.
package com.adventnet.customview;

import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.SelectQuery;

import java.util.HashMap;

public class CustomViewRequest {

    private final SelectQuery selectQuery;
    private final HashMap<String, Object> settings = new HashMap<String, Object>();
    private SQTemplateValuesServiceConfiguration templateValues;

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public void set(String key, Object value) {
        settings.put(key, value);
    }

    public Object get(String key) {
        return settings.get(key);
    }

    public void putServiceConfiguration(SQTemplateValuesServiceConfiguration configuration) {
        templateValues = configuration;
    }
}
