// Stand-in for the custom-view service setting that carries the values for a query's template variables.
package com.adventnet.customview.service;

import java.util.HashMap;

public class SQTemplateValuesServiceConfiguration {

    private final HashMap values;

    public SQTemplateValuesServiceConfiguration(HashMap values) {
        this.values = values;
    }
}
