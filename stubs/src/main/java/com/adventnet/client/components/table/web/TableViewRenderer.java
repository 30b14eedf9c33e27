// Stand-in for the web-client framework's table drawing: each column of a list view through its transformer (the
// registry's TRANSFORMER of the column, else DefaultTransformer), as an HTML table.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableViewRenderer {

    /** The table: a header row, then one row per model row; each column drawn by its transformer. */
    public static String render(ViewContext viewCtx, CVTableModelImpl model, String contextPath) throws Exception {
        ViewModel view = viewCtx.getModel();
        List<DefaultTransformer> transformers = new ArrayList<DefaultTransformer>();
        List<DefaultTransformerContext> contexts = new ArrayList<DefaultTransformerContext>();
        StringBuilder html = new StringBuilder("<table border=\"1\" id=\"listview\">\n<tr>");
        for (int i = 0; i < view.getColumnConfigurations().size(); i++) {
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
