// Stand-in for the web-client framework's view context: one list view in one request, with the view's
// configuration and its state parameters, which are kept in the session under the view's unique id so that a
// later request of the same view (the next page, another sort) finds them.
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext {

    private final Object uniqueId;
    private final HttpServletRequest request;
    private final Map<String, Object> state;
    private final ViewModel model;
    private Object viewModel;

    private ViewContext(Object uniqueId, HttpServletRequest request, Map<String, Object> state, ViewModel model) {
        this.uniqueId = uniqueId;
        this.request = request;
        this.state = state;
        this.model = model;
    }

    public static ViewContext getViewContext(Object uniqueId, Object viewName, HttpServletRequest request) throws Exception {
        HttpSession session = request.getSession();
        String key = "VIEW_STATE_" + uniqueId;
        Map<String, Object> state = (Map<String, Object>) session.getAttribute(key);
        if (state == null) {
            state = new HashMap<String, Object>();
            session.setAttribute(key, state);
        }
        return new ViewContext(uniqueId, request, state, ViewModel.getViewModel(String.valueOf(viewName)));
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ViewModel getModel() {
        return model;
    }

    /** The data model of the view once it is fetched (a TableViewModel for list views). */
    public Object getViewModel() {
        return viewModel;
    }

    public void setViewModel(Object viewModel) {
        this.viewModel = viewModel;
    }

    public Object getStateParameter(String name) {
        return state.get(name);
    }

    /** Keeps the value for later requests of this view; null drops it. */
    public void setStateParameter(String name, Object value) {
        if (value == null) {
            state.remove(name);
        } else {
            state.put(name, value);
        }
    }

    public void updateStateParameter(String name, Object value) {
        setStateParameter(name, value);
    }

    public String toString() {
        return "ViewContext[" + uniqueId + ", " + (model == null ? null : model.getName()) + ", " + state + "]";
    }
}
