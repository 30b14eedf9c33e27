package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared work of the API v2 executers: executor lookup, entity ids in input and output, list
 * settings (search, sort, range, list_info) and user, business unit and portal lookups. Refer
 * entity getters are called by reflection on a new instance, so the class keeps a public no-arg
 * constructor.
 */
public class APIV2Util {

	private static final APIV2Util INSTANCE = new APIV2Util();

	/** API entity names whose attachments are kept under another module name. */
	private static final Map<String, String> ATTACHMENT_MODULES = new HashMap<String, String>();

	static {
		ATTACHMENT_MODULES.put("request", "Request");
		ATTACHMENT_MODULES.put("solution", "Solutions");
		ATTACHMENT_MODULES.put("contract", "ServiceContract");
		ATTACHMENT_MODULES.put("account", "Customer");
		ATTACHMENT_MODULES.put("product", "Product");
		ATTACHMENT_MODULES.put("conversation", "Conversation");
		ATTACHMENT_MODULES.put("notification", "Notifications");
	}

	public static APIV2Util getInstance() {
		return INSTANCE;
	}

	public APIDeclarationsUtil getDeclarationsUtil() {
		return new SCAPIDeclarationUtil();
	}

	public APIV2BridgeInterface getSDPBridge() {
		return new BridgeInterfaceImp();
	}

	/**
	 * The executor classes of the entity, read from the classpath properties file (entity=class):
	 * the entity's own entry, and each "entity.sub" entry under the sub-entity's name.
	 */
	public Map getModuleClassNamesMap(String entity, String fileName) {
		Map classNames = new HashMap();
		Properties props = new Properties();
		try (InputStream in = APIV2Util.class.getClassLoader().getResourceAsStream(fileName)) {
			if (in != null) {
				props.load(in);
			}
		} catch (Exception e) {
			throw new IllegalStateException(fileName + " not readable", e);
		}
		for (String key : props.stringPropertyNames()) {
			if (key.equals(entity)) {
				classNames.put(key, props.getProperty(key).trim());
			} else if (entity != null && key.startsWith(entity + ".")) {
				classNames.put(key.substring(entity.length() + 1), props.getProperty(key).trim());
			}
		}
		return classNames;
	}

	/** A new executor of the named (sub-)entity on the form, or null when none is declared. */
	public APIV2ModuleExecutor getV2APIModuleExecutor(String entityName, APIV2Form apiForm) throws Exception {
		String className = (String) apiForm.getModuleExecutorsMap().get(entityName);
		if (className == null) {
			return null;
		}
		return (APIV2ModuleExecutor) Class.forName(className).getConstructor(APIV2Form.class).newInstance(apiForm);
	}

	/**
	 * The input as a request: its attributes as parameters, and the form's uploaded files as the
	 * "attach" names and "attSize" sizes, each joined by "##scp##".
	 */
	public RequestWrapper getInputAsRequestWrapper(Map input, APIV2Form apiForm) throws Exception {
		RequestWrapper request = new RequestWrapper(new HashMap(input));
		if (!apiForm.getFileUploads().isEmpty()) {
			StringBuilder names = new StringBuilder();
			StringBuilder sizes = new StringBuilder();
			for (File file : apiForm.getFileUploads()) {
				if (names.length() > 0) {
					names.append("##scp##");
					sizes.append("##scp##");
				}
				names.append(file.getName());
				sizes.append(file.length());
			}
			request.setAttribute("attach", names.toString());
			request.setAttribute("attSize", sizes.toString());
		}
		return request;
	}

	/** The module name attachments of the API entity are kept under; other names pass as given. */
	public String getEntityName(String entityName) {
		String module = ATTACHMENT_MODULES.get(entityName);
		return module != null ? module : entityName;
	}

	/** The "a.x" entries of the map for section "a", keyed "x"; empty when there are none. */
	public Map getSubSectionAttributeMap(Map attributeMap, String section) {
		Map subSection = new HashMap();
		String prefix = section + ".";
		for (Object key : attributeMap.keySet()) {
			if (key instanceof String && ((String) key).startsWith(prefix)) {
				subSection.put(((String) key).substring(prefix.length()), attributeMap.get(key));
			}
		}
		return subSection;
	}

	/**
	 * The ids a value refers to: a number, a numeric text, an object with "id", or an array of
	 * these. A value that is none of these throws, unless skipInvalid is set.
	 */
	public JSONArray getEntityIDs(Object value, boolean skipInvalid) throws Exception {
		JSONArray ids = new JSONArray();
		JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
		for (int i = 0; i < values.length(); i++) {
			Object item = values.get(i);
			if (item instanceof JSONObject) {
				item = ((JSONObject) item).opt("id");
			}
			if (item == null || JSONObject.NULL.equals(item) || "".equals(item.toString().trim())) {
				continue;
			}
			try {
				ids.put(Long.valueOf(item.toString().trim()));
			} catch (NumberFormatException e) {
				if (!skipInvalid) {
					throw e;
				}
			}
		}
		return ids;
	}

	/** Entity type ("Entity_...") to every id that the records' attributes of that type hold. */
	public JSONObject getEntitiesJsonFromInput(JSONArray records, Map fieldTypeMap) throws Exception {
		JSONObject entities = new JSONObject();
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.optJSONObject(i);
			if (record == null) {
				continue;
			}
			Iterator keys = record.keys();
			while (keys.hasNext()) {
				String attr = (String) keys.next();
				Object type = fieldTypeMap.get(attr);
				if (type instanceof String && ((String) type).startsWith("Entity_")) {
					JSONArray ids = getEntityIDs(record.get(attr), true);
					for (int j = 0; j < ids.length(); j++) {
						entities.append((String) type, ids.get(j));
					}
				}
			}
		}
		return entities;
	}

	/** Dates and times are answered as their value and its display in the user's format. */
	public JSONObject getDateAsJson(Long time, Long userId) throws Exception {
		if (time == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("value", time);
		json.put("display_value", ServiceDeskUtil.getTimeAsString(userId, time, "-"));
		return json;
	}

	/** Values a form answers in JSON: null becomes JSON null, other values pass unchanged. */
	public Object validateJsonAttributeValue(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * The criteria of the list's search_fields that the module maps to a column: arrays match any
	 * of their values, text matches case-insensitively anywhere, other values match exactly. Null
	 * when there are none.
	 */
	public Criteria getSearchCriteria(APIV2Form apiForm) throws Exception {
		JSONObject listInfo = apiForm.getListInfoJson();
		if (listInfo == null || !listInfo.has("search_fields")) {
			return null;
		}
		JSONObject searchFields = listInfo.getJSONObject("search_fields");
		Map columns = apiForm.getModuleExecutor().getTokenNColumnMap4Search();
		Map tables = apiForm.getModuleExecutor().getTokenNTableMap4Search();
		Criteria criteria = null;
		Iterator keys = searchFields.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (!columns.containsKey(key) || !tables.containsKey(key)) {
				continue;
			}
			Column column = Column.getColumn((String) tables.get(key), (String) columns.get(key));
			Object value = searchFields.get(key);
			Criteria crit;
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				Object[] values = new Object[array.length()];
				for (int i = 0; i < values.length; i++) {
					Object item = array.get(i);
					values[i] = item instanceof String && ((String) item).matches("-?\\d+") ? (Object) Long.valueOf((String) item) : item;
				}
				crit = new Criteria(column, values, QueryConstants.IN);
			} else if (value instanceof String) {
				crit = new Criteria(column, "*" + value + "*", QueryConstants.LIKE, false);
			} else {
				crit = new Criteria(column, value, QueryConstants.EQUAL);
			}
			criteria = criteria == null ? crit : criteria.and(crit);
		}
		return criteria;
	}

	/** Adds the list's sort field (when the module maps it to a column) and its rows range. */
	public SelectQueryImpl addSortOrder2SQI(APIV2Form apiForm, SelectQueryImpl query) throws Exception {
		JSONObject listInfo = apiForm.getListInfoJson();
		if (listInfo == null) {
			return query;
		}
		String sortField = listInfo.optString("sort_field", "");
		Map columns = apiForm.getModuleExecutor().getTokenNColumnMap4Search();
		Map tables = apiForm.getModuleExecutor().getTokenNTableMap4Search();
		if (columns.containsKey(sortField) && tables.containsKey(sortField)) {
			boolean ascending = !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
			query.addSortColumn(new SortColumn(Column.getColumn((String) tables.get(sortField), (String) columns.get(sortField)), ascending));
		}
		query.setRange(new Range(listInfo.optInt("start_index", 1), listInfo.optInt("row_count", 10)));
		return query;
	}

	/**
	 * Puts the list's list_info in the output: the rows it answered, its start, sort and search,
	 * whether more rows follow and, when get_total_count is "true", the total.
	 */
	public void processListConfElements(APIV2Form apiForm, SelectQuery query, String tableName, DataObject dataObject) throws Exception {
		JSONObject listInfo = apiForm.getListInfoJson();
		if (listInfo == null) {
			return;
		}
		int rows = Math.max(dataObject.size(tableName), 0);
		int startIndex = listInfo.optInt("start_index", 1);
		Range range = query.getRange();
		query.setRange(null);
		int total;
		try {
			total = Math.max(DataAccessUtil.getInstance().get(query).size(tableName), 0);
		} finally {
			query.setRange(range);
		}
		JSONObject info = new JSONObject();
		info.put("row_count", rows);
		info.put("start_index", startIndex);
		info.put("sort_field", listInfo.optString("sort_field"));
		info.put("sort_order", listInfo.optString("sort_order"));
		info.put("search_fields", listInfo.optJSONObject("search_fields"));
		info.put("has_more_rows", startIndex - 1 + rows < total);
		if ("true".equals(listInfo.optString("get_total_count"))) {
			info.put("total_count", total);
		}
		apiForm.getOutputJson().put("list_info", info);
	}

	/** The active business units' ids matching the criteria (null for all). */
	public ArrayList getDepartmentList(Criteria criteria) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
		crit = criteria == null ? crit : crit.and(criteria);
		return new ArrayList(DBUtilities.getInstance().getResultVector("Department", crit, "DEPARTMENTID"));
	}

	/** The business unit row (with ISDELETED) of the first row of the table matching the criteria. */
	public Row isBusinessUnitArchived(String tableName, String departmentColumn, Criteria criteria) throws Exception {
		Object deptId = DBUtilities.getInstance().getResultObject(tableName, criteria, departmentColumn);
		if (deptId == null) {
			return null;
		}
		DataObject deptDO = DataAccessUtil.getInstance().get("Department", new Criteria(Column.getColumn("Department", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
		return deptDO.containsTable("Department") ? deptDO.getFirstRow("Department") : null;
	}

	public Long[] getAssociatedDepartmentForUser(Long userId) throws Exception {
		return (Long[]) getAssociatedDepartmentIdList4User(userId).toArray(new Long[0]);
	}

	/** The ids of the user's active business units. */
	public ArrayList getAssociatedDepartmentIdList4User(Long userId) throws Exception {
		return new ArrayList(ServiceDeskUtil.getInstance().getAssociatedDepartmentForUser(userId).keySet());
	}

	/** The business units that the portal shows. */
	public ArrayList getPortalDepartmentsList(Long portalId) throws Exception {
		return new ArrayList(DBUtilities.getInstance().getResultVector("PortalDepartments",
				new Criteria(Column.getColumn("PortalDepartments", "PORTALID"), portalId.toString(), QueryConstants.EQUAL), "DEPARTMENTID"));
	}

	/** Whether an enabled portal shows the business unit. */
	public boolean isAssociatedActivePortal(Long deptId) throws Exception {
		for (Object portalId : DBUtilities.getInstance().getResultVector("PortalDepartments",
				new Criteria(Column.getColumn("PortalDepartments", "DEPARTMENTID"), deptId, QueryConstants.EQUAL), "PORTALID")) {
			Object enabled = DBUtilities.getInstance().getResultObject("PortalLayout",
					new Criteria(Column.getColumn("PortalLayout", "PORTALID"), Long.valueOf(portalId.toString().trim()), QueryConstants.EQUAL), "ISENABLED");
			if (Boolean.TRUE.equals(enabled)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The users (AaaUser with DepartmentUser, contact info and status) matching the criteria, of
	 * the user type when one is given and of the statuses when some are given.
	 */
	public DataObject getUserOnCriteria(Criteria criteria, String userType, String[] statuses) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "DepartmentUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("DepartmentUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
		Criteria crit = criteria;
		if (userType != null) {
			crit = and(crit, new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), userType, QueryConstants.EQUAL));
		}
		if (statuses != null && statuses.length > 0) {
			crit = and(crit, new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), statuses, QueryConstants.IN, false));
		}
		query.setCriteria(crit);
		return DataAccessUtil.getInstance().get(query);
	}

	private static Criteria and(Criteria first, Criteria second) {
		return first == null ? second : first.and(second);
	}

	public DataObject getTechOnCriteria(Criteria criteria) throws Exception {
		return getUserOnCriteria(criteria, "SupportRep", null);
	}

	/** The technician of that name, or null. */
	public Long getSupportRepId(String name) throws Exception {
		ArrayList ids = getSupportRepIdList(new ArrayList(java.util.Collections.singletonList(name)));
		return ids.isEmpty() ? null : (Long) ids.get(0);
	}

	/** The ids of the technicians of those names (case-insensitive). */
	public ArrayList getSupportRepIdList(ArrayList names) throws Exception {
		ArrayList ids = new ArrayList();
		DataObject techs = getTechOnCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), names.toArray(), QueryConstants.IN, false));
		Iterator it = techs.getRows("AaaUser");
		while (it.hasNext()) {
			ids.add(((Row) it.next()).get("USER_ID"));
		}
		return ids;
	}

	/** The technicians of the business units, user id to name. */
	public HashMap getAllTechnician(Long[] deptIds) throws Exception {
		HashMap techs = new HashMap();
		for (Long deptId : deptIds) {
			techs.putAll(ServiceDeskUtil.getInstance().getAllTechnician(deptId));
		}
		return techs;
	}

	/** The technicians of the groups of that name, user id to name. */
	public HashMap getQueueTechnicians(String groupName) throws Exception {
		HashMap techs = new HashMap();
		for (Object queueId : DBUtilities.getInstance().getResultVector("QueueDefinition",
				new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false), "QUEUEID")) {
			techs.putAll(ServiceDeskUtil.getInstance().getQueueTechnicians(queueId.toString()));
		}
		return techs;
	}

	/** Refuses a caller who is no technician of the form's business unit (of any, without one). */
	public void throwNonSupportRepLogin(APIV2Form apiForm) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), apiForm.getUserId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL));
		if (apiForm.getDeptId() != null) {
			crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), apiForm.getDeptId(), QueryConstants.EQUAL));
		}
		if (DBUtilities.getInstance().getResultObject("DepartmentUser", crit, "DEPARTMENTUSERID") == null) {
			throw MessageUtil.getInstance().constructSDException("sdp.permission.denied");
		}
	}

	public JSONObject getUserInfoAsJson(Long userId) throws Exception {
		return idNameJson(userId, "AaaUser", "USER_ID", "FIRST_NAME");
	}

	public JSONObject getActivityStatusAsJson(Long statusId) throws Exception {
		return idNameJson(statusId, "ActivityStatus", "STATUSID", "STATUSNAME");
	}

	public JSONObject getActivityPriorityAsJson(Long priorityId) throws Exception {
		return idNameJson(priorityId, "ActivityPriority", "PRIORITYID", "PRIORITYNAME");
	}

	public Long getActivityStatusId(String name) throws Exception {
		return idOfName("ActivityStatus", "STATUSID", "STATUSNAME", name);
	}

	public Long getActivityPriorityId(String name) throws Exception {
		return idOfName("ActivityPriority", "PRIORITYID", "PRIORITYNAME", name);
	}

	private JSONObject idNameJson(Long id, String table, String idColumn, String nameColumn) throws Exception {
		if (id == null) {
			return null;
		}
		Object name = DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL), nameColumn);
		return APIV2ReferEntityUtil.getInstance().getAsIDValueJson(id, name == null ? null : name.toString());
	}

	private Long idOfName(String table, String idColumn, String nameColumn, String name) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL, false), idColumn);
	}
}
