/*
 * Copies values between request parameters, form beans and persistence rows by reflection. A
 * mapping table pairs each source key with a form property, and the code calls "get" or "set" plus
 * that property name. loadEntityhtmlTOJForm moves request values into a form, loadFormToDO and
 * updateFormToDO move form values into DataObject rows, and updateDOTOForm and
 * syncDBRowsToFormMethods move values the other way. Hashtable mapping keys have the form
 * "Table:Column", and two reserved keys, uvhPKColumn and uvhFKList, describe a key value to copy
 * into other tables. Setters are looked up with a single Object parameter, so mapped setters must
 * declare Object.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.form.BaseForm;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class APIV2FormUtil {
	private static Logger logger = Logger.getLogger(APIV2FormUtil.class.getName());
	/**
	 * Shared instance, created on the first getInstance call; messageUtil is assigned at the same
	 * moment.
	 */
	private static APIV2FormUtil sdFormUtil=null;
	private static MessageUtil messageUtil = null;

	public APIV2FormUtil() {
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized APIV2FormUtil getInstance(){
		if(sdFormUtil==null ){
			sdFormUtil=new APIV2FormUtil();
			 messageUtil = MessageUtil.getInstance();
		}
		return sdFormUtil;
	}
	
	/**
	 * The property name is prefixed with "get", so "Subject" invokes the no-argument getSubject()
	 * on the form.
	 */
	public Object getFormMethodReturnValue(String getMethod,ActionForm form)throws Exception{
		
		Class[] params = {};
		Object[] paramsObj = {};
		
		String formMethodStr = new StringBuffer("get").append(getMethod).toString();
		Method formMethod = getFormMethod(form.getClass(), formMethodStr, params);
		Object formValue = formMethod.invoke(form,paramsObj);
		return formValue;
		
	}
	
	
	/**
	 * Every parameter type is declared as Object, so a call with two arguments finds only a method
	 * declared as (Object, Object), whatever the runtime types of the arguments.
	 */
	public Object getMethodReturnValue(String methodName,Object classObject,List parameters)throws Exception{
		
		int paramsLength=parameters.size();
		Class[] params=new Class[paramsLength];
		Object[] paramsObj=new Object[paramsLength];
		for(int i=0;i<paramsLength;i++){
			params[i]=new Object().getClass();
			paramsObj[i]=parameters.get(i);
		}
		
		Method formMethod = getFormMethod(classObject.getClass(), methodName, params);
		return formMethod.invoke(classObject,paramsObj);
		
	}

	/**
	 * getDeclaredMethod sees only methods declared in that class, so the lookup climbs through
	 * superclasses. It stops before ActionForm and before a class with no superclass, and there it
	 * rethrows the NoSuchMethodException.
	 */
	public Method getFormMethod(Class formClass,String formMethodStr, Class[] params) throws Exception{

		try{
			return formClass.getDeclaredMethod(formMethodStr, params);
		}
		catch(NoSuchMethodException e){
			if(formClass.getSuperclass() != null && !formClass.getSuperclass().getName().equals("org.apache.struts.action.ActionForm")){
				return getFormMethod(formClass.getSuperclass(),formMethodStr,params);
			}
			throw e;
		}
	}

	public void loadEntityhtmlTOJForm(ActionForm form,RequestWrapper request,Map htmlTOJForm)throws Exception{
		try{
			// Snapshot of the request's parameter names; mapping entries with no such parameter
			// are skipped, so those form properties keep their current values.
			ArrayList parameterList=Collections.list(request.getParameterNames());
			Class[] params=new Class[1];
			 params[0] = new Object().getClass();
			Object[] paramsObj=new Object[1];
			String formMethodStr=null;Method formMethod=null;
			Iterator  iter = htmlTOJForm.keySet().iterator();
			while(iter.hasNext())
			{
				String htmlParameter=(String) iter.next();
							
				if(!parameterList.contains(htmlParameter))
					continue;
				// The mapped property name follows "set" directly, so a value "Priority" calls
				// setPriority(Object).
				formMethodStr = new StringBuffer("set").append((String) htmlTOJForm.get(htmlParameter)).toString();			
				paramsObj[0]=request.getParameterValues(htmlParameter);
				if(paramsObj[0] != null && ("null".equals(paramsObj[0].toString()))){
					paramsObj[0] = null;
				}
				logger.log(Level.INFO, "Method--->" + formMethodStr + "parameter value--->" + paramsObj[0]);
				String[] parametervalue = (String[])paramsObj[0];
				// A single value is unwrapped: {"High"} is passed as "High", while {"null"} or
				// {null} is passed as null. Arrays with more than one value reach the setter
				// unchanged.
				if(parametervalue != null && parametervalue.length == 1){
					if(parametervalue[0] != null && !("null".equals(parametervalue[0]))){
						paramsObj[0] = parametervalue[0];
					}
					else{
						paramsObj[0] = null;
					}
				}
				formMethod = getFormMethod(form.getClass(), formMethodStr, params);
				formMethod.invoke(form,paramsObj);
				
			}
			// BaseForm forms always receive these extra values, read by fixed names, whatever the
			// mapping contains.
			if(form instanceof BaseForm)
			{
				BaseForm formObj = (BaseForm)form;
				formObj.setInlineImages(request.getParameterValues("INLINEIMAGES"));
				formObj.setRealPath(request.getRealPath("/"));
				formObj.setMOD_IND(request.getParameter("MOD_IND"));
				formObj.setSubModule(request.getParameter("submodule"));
			}			
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error Occuered While Loading request Attributes to Form");
			e.printStackTrace();
			throw new ServiceDeskException("Error Occuered While Loading request Attributes to Form");
		}
	}

	/**
	 * Takes the row that getRow returns for each table in the DataObject and passes each mapped
	 * column value to the form's setter. Columns of tables that have no row are skipped.
	 */
	public void updateDOTOForm(DataObject dob,ActionForm form,Hashtable dbTOJForm)throws Exception{
		try{
			Hashtable tableRows=new Hashtable();
			loadDOTOHash(dob, tableRows);
			Enumeration keys=dbTOJForm.keys();
			String dbColumn=null;
			while(keys.hasMoreElements()){

				dbColumn=(String) keys.nextElement();
				// The reserved keys hold key metadata rather than column mappings, so they are
				// never treated as columns.
				if(!("uvhPKColumn".equals(dbColumn)) && !("uvhFKList".equals(dbColumn)))
					loadRowToFormValues(dbColumn,dbTOJForm,tableRows,form);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error Occuered While Loading DB Attributes to Form" + e);
			e.printStackTrace();
			throw new ServiceDeskException("Error Occuered While Loading DB Attributes to Form");
		}
	}


	/**
	 * Same as the four-argument form with addRow false, so rows for tables the DataObject lacks
	 * are dropped.
	 */
	public DataObject updateFormToDO(DataObject updateEntityDO,ActionForm form,Hashtable dbTOJForm)throws Exception{
		return updateFormToDO(updateEntityDO,form,dbTOJForm,false);
	}
	/**
	 * Form values are written onto the existing row of each table. Rows of tables already in the
	 * DataObject are marked updated, and new tables get their rows added only when addRow is true.
	 */
	public DataObject updateFormToDO(DataObject updateEntityDO,ActionForm form,Hashtable dbTOJForm,boolean addRow)throws Exception{
		try{
			Hashtable tableRows=new Hashtable();
			loadDOTOHash(updateEntityDO,tableRows);
			
			Enumeration keys=dbTOJForm.keys();
			String dbColumn=null;
			while(keys.hasMoreElements()){

				dbColumn=(String) keys.nextElement();
				if(!("uvhPKColumn".equals(dbColumn)) && !("uvhFKList".equals(dbColumn)))
				loadFormValuesToRow(dbColumn, dbTOJForm, tableRows, form);
			}
			// Runs after every mapped column is set, so each row is added or updated once with all
			// of its values.
			Enumeration tableNames=tableRows.keys();
			String tableName=null;
			while(tableNames.hasMoreElements()){
				tableName=(String) tableNames.nextElement();
				if(updateEntityDO.containsTable(tableName))
					updateEntityDO.updateRow((Row) tableRows.get(tableName));
				else if(addRow) {
					updateEntityDO.addRow((Row) tableRows.get(tableName));
				}
			}
            return updateEntityDO;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error Occuered While Updating Form Attributes to DO"+e);
			throw new ServiceDeskException("Error Occuered While Updating Form Attributes to DO");
		}
	}

	/**
	 * Keeps only the row that getRow returns for each table, so only that row per table takes part
	 * in the copy.
	 */
	private void loadDOTOHash(DataObject updateEntityDO,Hashtable tableRows)throws Exception{
		List tableList=updateEntityDO.getTableNames();
		Object tableName=null;
		for(int i=0;i<tableList.size();i++){
			tableName=tableList.get(i);
			tableRows.put(tableName, updateEntityDO.getRow(tableName.toString()));
		}
	}


	/**
	 * Builds the rows into a DataObject created here.
	 */
	public DataObject loadFormToDO(ActionForm form,Hashtable dbTOJForm)throws Exception{
		return loadFormToDO(form, dbTOJForm, null);
	}
	public DataObject loadFormToDO(ActionForm form,Hashtable dbTOJForm,DataObject newEntityDO)throws Exception{
		try{
			// uvhPKColumn must be present; without it, equals on null throws, and that surfaces as
			// the generic ServiceDeskException. The key column itself is never filled from the
			// form.
			String UVHPkColumn=(String) dbTOJForm.get("uvhPKColumn");
			Hashtable tableRows=new Hashtable();
			Enumeration keys=dbTOJForm.keys();

			String dbColumn=null;
			while(keys.hasMoreElements()){

				dbColumn=(String) keys.nextElement();
				if(!("uvhPKColumn".equals(dbColumn)) && !("uvhFKList".equals(dbColumn)) && !(UVHPkColumn.equals(dbColumn)))
					loadFormValuesToRow(dbColumn, dbTOJForm, tableRows, form);
			}

			// Runs after all rows exist, so the key row and every child row can be found in
			// tableRows.
			mapUVHValueToChildTables(dbTOJForm, tableRows);
			if(newEntityDO == null){
			  // When no target is passed, a new DataObject is created through the persistence
			  // service.
			  newEntityDO =ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			}
			Enumeration tableNames=tableRows.keys();
			String tableName=null;
			while(tableNames.hasMoreElements()){

				tableName=(String) tableNames.nextElement();
				newEntityDO.addRow((Row) tableRows.get(tableName));
			}
			return newEntityDO;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error Occuered While Loading Form Attributes to DO");
			e.printStackTrace();
			throw new ServiceDeskException("Error Occuered While Loading Form Attributes to DO");

		}
	}

	/**
	 * Splits "Table:Column" entries at the first colon, so "Parent:ID" gives table Parent and
	 * column ID. That key value is then copied into each "Child:PARENTID" listed in uvhFKList. The
	 * key table and every listed child table must already have a row in tableRows, or a
	 * NullPointerException follows.
	 */
	private void mapUVHValueToChildTables(Hashtable dbTOJForm,Hashtable tableRows)throws Exception{
		String UVHPKColumn=(String) dbTOJForm.get("uvhPKColumn");
		String UVHPKTable=UVHPKColumn.substring(0,UVHPKColumn.indexOf(":"));
		UVHPKColumn=UVHPKColumn.substring(UVHPKColumn.indexOf(":")+1);
		Row pkRow=(Row) tableRows.get(UVHPKTable);
		String fkArray[]=(String[]) dbTOJForm.get("uvhFKList");
		if(fkArray!=null){
			String fkTableName=null,fkColumnName=null;
			for(int i=0;i<fkArray.length;i++){
				fkTableName=fkArray[i].substring(0,fkArray[i].indexOf(":"));
				fkColumnName=fkArray[i].substring(fkArray[i].indexOf(":")+1);
				((Row) tableRows.get(fkTableName)).set(fkColumnName, pkRow.get(UVHPKColumn));
			}
		}

	}

	/**
	 * A key "Parent:NAME" mapped to "Name" calls getName() and stores the result in column NAME of
	 * Parent's row. The row is created on first use, so all columns of one table share a single
	 * Row.
	 */
	private void loadFormValuesToRow(String dbColumn,Hashtable dbTOJForm,Hashtable tableRows,ActionForm form)throws Exception{
		Class[] params = {};
		Object[] paramsObj = {};
		String formMethodStr = new StringBuffer("get").append((String) dbTOJForm.get(dbColumn)).toString();
		Method formMethod = getFormMethod(form.getClass(), formMethodStr, params);
		logger.log(Level.FINE,"loadFormValuesToRow formMethodStr--->" + formMethodStr);
		Object formValue = formMethod.invoke(form,paramsObj);
		Row row=null;String tableName=dbColumn.substring(0,dbColumn.indexOf(":"));
		if(tableRows.get(tableName)==null)
			tableRows.put(tableName,new Row(tableName));
		row=(Row) tableRows.get(tableName);
		dbColumn=dbColumn.substring(dbColumn.indexOf(":")+1);
		row.set(dbColumn,formValue);
	}

	/**
	 * Returns false without touching the form when the DataObject had no row for the column's
	 * table; otherwise calls the mapped setter with the row's value.
	 */
	private Boolean loadRowToFormValues(String dbColumn,Hashtable dbTOJForm,Hashtable tableRows,ActionForm form)throws Exception{
		Row row=null;
		String tableName=dbColumn.substring(0,dbColumn.indexOf(":"));
		row=(Row) tableRows.get(tableName);
		if(row==null){
			return false;
		}

		Class[] params=new Class[1];
		 params[0] = new Object().getClass();
		Object[] paramsObj=new Object[1];
		String formMethodStr = new StringBuffer("set").append((String) dbTOJForm.get(dbColumn)).toString();
		logger.log(Level.FINE,"formMethodStr--->"+formMethodStr+"dbColumn-->"+dbColumn);
		Method formMethod = getFormMethod(form.getClass(), formMethodStr, params);
		dbColumn=dbColumn.substring(dbColumn.indexOf(":")+1);
		paramsObj[0]=row.get(dbColumn);
		formMethod.invoke(form,paramsObj);
		return true;
	}

	/**
	 * Each key "Table.Column:Value" selects the row of Table whose Column equals Value. For
	 * example, "Prefs.KEY:color" picks the Prefs row with KEY "color". The mapped value
	 * "Column:Property" names the column to copy and the form property, and isDBToForm picks the
	 * direction.
	 */
	public void syncDBRowsToFormMethods(DataObject dob, Map dbRowToFormMethodMap,ActionForm form, boolean isDBToForm)throws Exception{
		Iterator iter = dbRowToFormMethodMap.keySet().iterator();
		String key = "", tableName= "", columnName = "", columnValue = "";
		while(iter.hasNext()){
			key = (String) iter.next();
			tableName = key.substring(0, key.indexOf("."));
			columnName = key.substring(key.indexOf(".") + 1, key.indexOf(":"));
			columnValue = key.substring(key.indexOf(":") + 1);
			Row row = dob.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL));
			if(isDBToForm ){
				updateDORowToForm(row, (String) dbRowToFormMethodMap.get(key), form);
			}
			else{
				updateFormToDORow(row, (String) dbRowToFormMethodMap.get(key), form,dob);
			}
		}
	}
	/**
	 * Does nothing when no row matched. For example, the value "VALUE:Color" reads column VALUE
	 * and calls setColor with it.
	 */
	private void updateDORowToForm(Row row, String mapValue, ActionForm form) throws Exception{
		if(row != null){
			String formMethodString = mapValue.substring(mapValue.indexOf(":") + 1);
			Object dbValue = row.get(mapValue.substring(0, mapValue.indexOf(":")));
			setFormMethodValue(form, formMethodString, dbValue);
		}
	}
	/**
	 * Reads the form getter into the named column and marks the row updated in the DataObject.
	 */
	private void updateFormToDORow(Row row, String mapValue, ActionForm form, DataObject dob) throws Exception{
		if(row != null){
			Object formMethodValue = getFormMethodReturnValue(mapValue.substring(mapValue.indexOf(":") + 1),form);
			row.set(mapValue.substring(0, mapValue.indexOf(":")), formMethodValue);
			dob.updateRow(row);
		}
	}
	
	/**
	 * Calls "set" plus the property name with a single Object argument; any lookup or invocation
	 * failure propagates to the caller.
	 */
	public void setFormMethodValue(ActionForm form, String formMethod, Object value) throws Exception{
		Class[] params=new Class[1];
		 params[0] = new Object().getClass();
		Object[] paramsObj=new Object[1];
		String formMethodStr = new StringBuffer("set").append(formMethod).toString();
		Method methodObj = getFormMethod(form.getClass(), formMethodStr, params);
		paramsObj[0] = value;
		methodObj.invoke(form, paramsObj);
	}
	/**
	 * Copies the map into a new HashMap and turns nested maps into RequestWrappers recursively, so
	 * a nested entry comes back from getAttribute as a RequestWrapper. Other values are shared,
	 * and the input map is left unchanged.
	 */
	public RequestWrapper loadMapToRequestWrapper(Map inputMap) throws Exception{
		Map convertedMap = new HashMap();
		Iterator iter = inputMap.keySet().iterator();
		while(iter.hasNext()){
			String key = (String) iter.next();
			Object value= inputMap.get(key);
			if(value instanceof Map){
				convertedMap.put(key,loadMapToRequestWrapper((Map)value));
			}
			else{
				convertedMap.put(key,value);
			}
		}
		return new RequestWrapper(convertedMap);
	}

}
