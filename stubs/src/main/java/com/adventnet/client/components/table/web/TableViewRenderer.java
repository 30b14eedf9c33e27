// Stand-in for the web-client framework's table drawing: each column of a list view through its transformer (the
// registry's TRANSFORMER of the column, else DefaultTransformer), as an HTML table, in the order and with the columns
// that the view's saved ACTableColumns rows give.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableViewRenderer {

    /** The table: a header row, then one row per model row; each column drawn by its transformer. */
    public static String render(ViewContext viewCtx, String viewName, CVTableModelImpl model, String contextPath) throws Exception {
        ViewModel view = viewCtx.getModel();
        List<DefaultTransformer> transformers = new ArrayList<DefaultTransformer>();
        List<DefaultTransformerContext> contexts = new ArrayList<DefaultTransformerContext>();
        StringBuilder html = new StringBuilder("<table border=\"1\" id=\"listview\">\n<tr>");
        for (int i : savedColumns(viewCtx, viewName)) {
            DataObject columnDO = view.getColumnConfigurations().get(i);
            String transformerClass = (String) columnDO.getFirstValue("ACColumnConfiguration", "TRANSFORMER");
            DefaultTransformer transformer = transformerClass == null ? new DefaultTransformer()
                : (DefaultTransformer) Class.forName(transformerClass).getDeclaredConstructor().newInstance();
            DefaultTransformerContext context = new DefaultTransformerContext(viewCtx, model, columnDO, view.getRendererConfigProps(i));
            if (!transformer.checkIfColumnRendererable(context)) {
                continue;
            }
            transformer.initCellRendering(context);
            context.setRowIndex(-1);
            transformer.renderHeader(context);
            html.append(cell("th", context.getRenderedAttributes(), contextPath));
            transformers.add(transformer);
            contexts.add(context);
        }
        html.append("</tr>\n");
        for (int row = 0; row < model.getRowCount(); row++) {
            html.append("<tr>");
            for (int c = 0; c < transformers.size(); c++) {
                DefaultTransformerContext context = contexts.get(c);
                context.setRowIndex(row);
                transformers.get(c).renderCell(context);
                html.append(cell("td", context.getRenderedAttributes(), contextPath));
            }
            html.append("</tr>\n");
        }
        return html.append("</table>\n").toString();
    }

    /**
     * The indexes of the view's columns in the order of the saved ACTableColumns rows of the view (CustomSettings.do
     * saves those of a business unit's view, "<View>_<id>"; a view asked without one is that of the session's business
     * unit), less those saved as hidden; the registry's order for columns that have no row.
     */
    private static List<Integer> savedColumns(ViewContext viewCtx, String viewName) throws Exception {
        if (!viewName.matches(".*_\\d+")) {
            viewName = viewName + "_" + viewCtx.getRequest().getSession().getAttribute("departmentIDSCP");
        }
        Map<String, Integer> order = new HashMap<String, Integer>();
        List<String> hidden = new ArrayList<String>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COLUMNALIAS, COLUMNINDEX, VISIBLE FROM ACTableColumns WHERE VIEWNAME = ?")) {
            ps.setString(1, viewName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    order.put(rs.getString(1), rs.getInt(2));
                    if (!rs.getBoolean(3)) {
                        hidden.add(rs.getString(1));
                    }
                }
            }
        }
        List<DataObject> columns = viewCtx.getModel().getColumnConfigurations();
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < columns.size(); i++) {
            if (!hidden.contains(alias(columns.get(i)))) {
                shown.add(i);
            }
        }
        shown.sort((a, b) -> Integer.compare(order.getOrDefault(alias(columns.get(a)), a), order.getOrDefault(alias(columns.get(b)), b)));
        return shown;
    }

    private static String alias(DataObject column) {
        try {
            return (String) column.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One cell: VALUE as the transformer drew it (HTML), in a link unless NOLINK, with its CSSCLASS. */
    private static String cell(String tag, Map attributes, String contextPath) {
        Object value = attributes.get("VALUE");
        String text = value == null ? "" : value.toString();
        Object link = attributes.get("ACTION_LINK") != null ? attributes.get("ACTION_LINK") : attributes.get("LINK");
        if (link != null && attributes.get("NOLINK") == null) {
            String href = link.toString().startsWith("/") ? contextPath + link : link.toString();
            Object target = attributes.get("TARGET");
            text = "<a href=\"" + WebClientUtil.getEscapedStringForForm(href) + "\""
                + (target == null ? "" : " target=\"" + WebClientUtil.getEscapedStringForForm(target.toString()) + "\"") + ">" + text + "</a>";
        }
        Object cssClass = attributes.get("CSSCLASS");
        return "<" + tag + (cssClass == null ? "" : " class=\"" + WebClientUtil.getEscapedStringForForm(cssClass.toString()) + "\"") + ">" + text + "</" + tag + ">";
    }
}
