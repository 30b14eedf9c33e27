// Stand-in for the web-client framework's view configuration: one list view as the view registry
// (listviews.properties in the main resources) describes it. The table settings are an ACTableViewConfig row,
// the key column a ServiceDeskTableView row, and each column an ACColumnConfiguration row, as the project's
// retrievers and transformers read them.
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ViewModel {

    private static final String REGISTRY = "listviews.properties";

    private static Properties registry;
    private static final Map<String, ViewModel> CACHE = new ConcurrentHashMap<String, ViewModel>();

    private final DataObject viewConfiguration = new WritableDataObject();
    private final Row tableConfig = new ViewConfigRow("ACTableViewConfig");
    private final List<DataObject> columnConfigurations = new ArrayList<DataObject>();
    private final List<HashMap> rendererProps = new ArrayList<HashMap>();

    /** The view of this name, or of the name without a trailing "_<department id>"; null if the registry has neither. */
    public static ViewModel getViewModel(String viewName) throws Exception {
        ViewModel model = CACHE.get(viewName);
        if (model == null) {
            Properties p = registry();
            String name = p.getProperty(viewName + ".retriever") == null ? viewName.replaceFirst("_\\d+$", "") : viewName;
            if (p.getProperty(name + ".retriever") == null) {
                return null;
            }
            model = new ViewModel(name, p);
            CACHE.put(viewName, model);
        }
        return model;
    }

    /** Drops the cached configuration of a view so that it is read again. */
    public static void clearCache(String viewName) {
        CACHE.remove(viewName);
    }

    private static synchronized Properties registry() throws Exception {
        if (registry == null) {
            Properties p = new Properties();
            InputStream in = ViewModel.class.getClassLoader().getResourceAsStream(REGISTRY);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            registry = p;
        }
        return registry;
    }

    private ViewModel(String name, Properties p) throws Exception {
        // The order of the values matters (ViewConfigRow): the retrievers read CVNAME as value 2 and the data source as value 11.
        tableConfig.set("NAME", name);
        tableConfig.set("CVNAME", name);
        tableConfig.set("TABLENAME", p.getProperty(name + ".table"));
        tableConfig.set("QUERY", p.getProperty(name + ".query"));
        tableConfig.set("RETRIEVER", p.getProperty(name + ".retriever"));
        tableConfig.set("PAGELENGTH", Integer.valueOf(p.getProperty(name + ".pageLength", "25")));
        tableConfig.set("SORTCOLUMN", p.getProperty(name + ".sortColumn"));
        tableConfig.set("SORTORDER", p.getProperty(name + ".sortOrder"));
        tableConfig.set("NAVIGATION", Boolean.valueOf(p.getProperty(name + ".navigation", "true")));
        tableConfig.set("UDF_FIELDS_TABLE", p.getProperty(name + ".udfTable"));
        tableConfig.set("DATASOURCE", null);
        viewConfiguration.addRow(tableConfig);
        Row keyRow = new ViewConfigRow("ServiceDeskTableView");
        keyRow.set("VIEWNAME", name);
        keyRow.set("COLUMNALIAS", p.getProperty(name + ".pk"));
        viewConfiguration.addRow(keyRow);

        String[] aliases = p.getProperty(name + ".columns").trim().split("\\s*,\\s*");
        for (int i = 0; i < aliases.length; i++) {
            String alias = aliases[i];
            Row column = new ViewConfigRow("ACColumnConfiguration");
            // Value 3 is the column alias and value 8 the action name, where the transformers look for them.
            column.set("VIEWNAME", name);
            column.set("COLUMNINDEX", Integer.valueOf(i));
            column.set("COLUMNALIAS", alias);
            column.set("DISPLAYNAME", p.getProperty(name + "." + alias + ".header", alias));
            column.set("TRANSFORMER", p.getProperty(name + "." + alias + ".transformer", p.getProperty(name + ".transformer")));
            column.set("VISIBLE", Boolean.TRUE);
            column.set("ISHEADERVISIBLE", Boolean.valueOf(p.getProperty(name + "." + alias + ".headerVisible", "true")));
            column.set("ACTIONNAME", p.getProperty(name + "." + alias + ".action"));
            DataObject columnDO = new WritableDataObject();
            columnDO.addRow(column);
            columnConfigurations.add(columnDO);
            HashMap props = null;
            String renderer = p.getProperty(name + "." + alias + ".renderer");
            if (renderer != null) {
                props = new HashMap();
                for (String pair : renderer.split("\\s*;\\s*")) {
                    String[] kv = pair.split("=", 2);
                    props.put(kv[0], kv[1]);
                }
            }
            rendererProps.add(props);
        }
    }

    public DataObject getViewConfiguration() {
        return viewConfiguration;
    }

    /** A feature of the view, such as UDF_FIELDS_TABLE: the table setting of that name. */
    public String getFeatureValue(String feature) {
        Object value = tableConfig.get(feature);
        return value == null ? null : value.toString();
    }

    public String getName() {
        return (String) tableConfig.get("NAME");
    }

    public String getRetrieverClass() {
        return (String) tableConfig.get("RETRIEVER");
    }

    public List<DataObject> getColumnConfigurations() {
        return columnConfigurations;
    }

    public HashMap getRendererConfigProps(int column) {
        return rendererProps.get(column);
    }

    /** Menu actions of the registry: action.<name>.link, .target and .params. */
    public static String getActionSetting(String actionName, String setting) throws Exception {
        return registry().getProperty("action." + actionName + "." + setting);
    }
}
