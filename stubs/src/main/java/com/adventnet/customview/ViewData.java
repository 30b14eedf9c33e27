// Stand-in for the custom-view result: the table model of the rows fetched for a request.
package com.adventnet.customview;

public class ViewData {

    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
