// Stand-in for the web-client framework's list-view engine: serves /listview/<ViewName>. It takes the view from the
// view registry, copies the paging, sort and search parameters of the request into the view's state (and every
// parameter into a request attribute, as the page that includes a view sets them), runs the view's
// TableRetrieverAction and has TableViewRenderer draw the table through the columns' transformers.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableViewRenderer;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.model.table.CVTableModelImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListViewServlet extends HttpServlet {

    private static final String[] STATE_PARAMETERS = {"_FI", "_PL", "_PN", "_SB", "_SO", "SEARCH_COLUMN", "SEARCH_VALUE"};

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String viewName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        try {
            ViewContext viewCtx = ViewContext.getViewContext(viewName, viewName, request);
            if (viewCtx.getModel() == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No list view " + viewName);
                return;
            }
            // The page that shows a view hands its values (viewName, startsWith ...) on as request attributes.
            for (java.util.Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
                String name = names.nextElement();
                if (request.getAttribute(name) == null) {
                    request.setAttribute(name, request.getParameter(name));
                }
            }
            for (String name : STATE_PARAMETERS) {
                if (request.getParameter(name) != null) {
                    viewCtx.setStateParameter(name, request.getParameter(name));
                }
            }
            // Another sort, search or page length starts again at the first row.
            if (request.getParameter("_FI") == null && request.getParameter("_PN") == null
                && (request.getParameter("_SB") != null || request.getParameter("SEARCH_VALUE") != null || request.getParameter("_PL") != null)) {
                viewCtx.setStateParameter("_FI", null);
            }
            TableRetrieverAction retriever = (TableRetrieverAction) Class.forName(viewCtx.getModel().getRetrieverClass()).getDeclaredConstructor().newInstance();
            CVTableModelImpl model = retriever.retrieve(viewCtx).getTableModel();
            String html = TableViewRenderer.render(viewCtx, viewName, model, request.getContextPath());
            response.setContentType("text/html; charset=UTF-8");
            response.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>"
                + WebClientUtil.getEscapedString(retriever.getTitle(viewCtx)) + "</title></head><body>\n<h1>"
                + WebClientUtil.getEscapedString(viewCtx.getModel().getName()) + "</h1>\n<p id=\"range\">" + model.getStartIndex() + " - "
                + model.getEndIndex() + " / " + model.getTotalRecordsCount() + "</p>\n" + html + "</body></html>\n");
        } catch (Exception e) {
            throw new ServletException("List view " + viewName + " failed", e);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
