/*
 * Reads lookup tables through the persistence layer and turns them into id-to-name maps,
 * JavaScript object literals, day lists and formatted time strings, with several lookups handed
 * straight to CommonUtil. The map builders share one pattern: ask CacheManager for an entry tied
 * to a list of table names, and only on a miss run a SelectQueryImpl, copy each Row's id and name
 * into a map, and store it under the same key and table list. The JS builders turn that data into
 * statements that assign an object onto parent for a page script. Date and time format getters
 * read a per-account preference first and fall back to a GlobalConfig value cached under a fixed
 * key, which the matching setters update in both database and cache. A separate routine moves
 * uploaded inline images from a per-user temporary folder into a per-record folder and rewrites
 * their URLs in the given text.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class SDUtil
{
   
	/**
	 * The category, mode, level, status, priority, user, subcategory and item lookups without a
	 * department argument are taken from CommonUtil with the same arguments; the overload below
	 * builds a per-department category map itself.
	 */
	public static LinkedHashMap getCategoryMap() throws Exception
	{ 
		return CommonUtil.getCategoryMap();
    }

	/**
	 * Builds an ordered map of CATEGORYID to CATEGORYNAME for one department, skipping rows
	 * flagged ISDELETED. Rows are sorted by name ascending, so iteration order matches display
	 * order. Each department gets its own cache entry; for example, department 3 is cached as
	 * CAT_NAMES_ALL_3.
	 */
	public static LinkedHashMap getCategoryMap(Long departmentID) throws Exception
	{ 

		// The table list registers the cache entry against CategoryDefinition, both when it is
		// read and when it is stored below.
		List tableNames = new ArrayList();
		tableNames.add("CategoryDefinition");

		LinkedHashMap catMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("CAT_NAMES_ALL_"+departmentID,tableNames, true);

		// Only a cache miss reaches the query; a hit skips the database entirely.
		if (catMap == null)
		{	
			SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));
			sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
			sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
			sql.addSortColumn (new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"),true));
			Criteria cri = new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
			// Both conditions must hold: the row is not deleted and it belongs to the requested
			// department.
			sql.setCriteria(cri.and(new Criteria(Column.getColumn("CategoryDefinition", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL)));

			DataObject dataObject = LookUpUtil.getPersistence().get(sql);

			Row row;
			Iterator iter = dataObject.getRows("CategoryDefinition");

			// LinkedHashMap keeps insertion order, which here is the name order produced by the
			// sort column.
			catMap = new LinkedHashMap();

			while (iter.hasNext()) {
				row=(Row)iter.next();
				catMap.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));	
			}

			CacheManager.getCacheRepository().addToCache("CAT_NAMES_ALL_"+departmentID,  catMap,tableNames);
		}

		return catMap;
    }

	public static String getCategoryName(Integer categoryId, String defaultValue) throws Exception
	{ 
		return CommonUtil.getCategoryName(categoryId, defaultValue);
    }

	public static LinkedHashMap getModeMap() throws Exception
    { 
		return CommonUtil.getModeMap();
    }

	public static String getModeName(Integer modeId, String defaultValue) throws Exception
    { 
		return CommonUtil.getModeName(modeId, defaultValue);
    }

	public static String getLevelName(Integer levelId, String defaultValue) throws Exception
    { 
		return CommonUtil.getLevelName(levelId, defaultValue);
    }

	public static String getStatusName(Integer statusId, String defaultValue) throws Exception
	{ 
		// The two-argument form reads the StatusName column; the three-argument form lets callers
		// choose the column.
		return getStatusName(statusId, defaultValue, "StatusName");
    }

	public static String getStatusName(Integer statusId, String defaultValue, String columnName) throws Exception
	{
		return CommonUtil.getStatusName (statusId, defaultValue, columnName);
		
	}

	public static String getPriorityName(Integer priorityId, String defaultValue) throws Exception
	{ 
		return CommonUtil.getPriorityName(priorityId, defaultValue);
    }

	public static String getUserName(Long userId, String defaultValue) throws Exception
	{ 
		return CommonUtil.getUserName(userId, defaultValue);
    }

	/**
	 * Fixed to true; nothing here reads configuration for it.
	 */
	public static boolean isProblemManagementEnabled() {
		return true;
	}
	
	public static LinkedHashMap getSubCategoryMap() throws Exception
	{ 
		return CommonUtil.getSubCategoryMap();
    }

	public static String getSubCategoryName(Integer subCategoryId, String defaultValue) throws Exception
	{ 
		return CommonUtil.getSubCategoryName(subCategoryId, defaultValue);
    }

	public static LinkedHashMap getItemMap() throws Exception
	{ 
		return CommonUtil.getItemMap();
    }

	public static String getItemName(Integer itemId, String defaultValue) throws Exception
	{ 
		return CommonUtil.getItemName(itemId, defaultValue);
    }
	
	//Getting Impact List
	
	public static LinkedHashMap getImpactMap() throws Exception
	{ 
		// Same cache-then-query pattern as the category map, but over every ImpactDefinition row
		// with no deleted or department filter, sorted by NAME. Its key IMPACT_NAMES_ORD is
		// separate from the unsorted Hashtable that impactDefinition caches from the same table.
		List tableNames = new ArrayList();
		tableNames.add("ImpactDefinition");

		LinkedHashMap catMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("IMPACT_NAMES_ORD",tableNames, true);

		if (catMap == null)
		{	
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ImpactDefinition"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
			sql.addSortColumn (new SortColumn(Column.getColumn("ImpactDefinition", "NAME"),true));

			DataObject dataObject = LookUpUtil.getPersistence().get(sql);

			Row row;
			Iterator iter = dataObject.getRows("ImpactDefinition");

			catMap = new LinkedHashMap();

			while (iter.hasNext()) {
				row=(Row)iter.next();
				catMap.put(row.get("IMPACTID"), row.get("NAME"));	
			}

			CacheManager.getCacheRepository().addToCache("IMPACT_NAMES_ORD", catMap,tableNames);
		}

		return catMap;
    }
	
	public static String getImpactName(Integer impactId, String defaultValue) throws Exception
	{
		// Reads through getImpactMap, so the map is cached after the first call; an id that is not
		// present, null included, yields defaultValue.
		LinkedHashMap catMap = getImpactMap();

		if (catMap.containsKey(impactId)) {
			return (String)catMap.get(impactId);
		}
		else {
			return defaultValue;
		}
    }

	/**
	 * Builds a JavaScript statement assigning an object of item name to ITEMID for subcategory
	 * catId. For example, catId 5 with items Laptop (12) and Mouse (14) gives parent['SUBCAT_5'] =
	 * new Object({'Laptop':12,'Mouse':14});. A null or blank catId skips the query and yields an
	 * empty object, while a non-numeric catId makes new Integer throw NumberFormatException.
	 */
	public static String getItemJS(String catId) throws Exception
	{
		// The prefix is written before catId is checked, so a null catId appears in the key as
		// SUBCAT_null.
		StringBuilder builder = new StringBuilder("parent['SUBCAT_"+catId+"'] = new Object({");

		if(catId == null || catId.trim().equals(""))
		{
		}
		else
		{
		 	// Selects only items of this subcategory that are not flagged deleted, in ascending
		 	// name order.
		 	SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
		 	sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
		 	sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
		 	sql.addSortColumn (new SortColumn(Column.getColumn("ItemDefinition", "NAME"),true));
			Criteria crit1 = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), new Integer(catId), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
			Criteria crit= crit1.and(crit2);
			sql.setCriteria(crit);

		 	DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		 
		 	Row curRow;
		 	Iterator iter = dataObj.getRows("ItemDefinition");

		 	LinkedHashMap itemMap = new LinkedHashMap();
						
			while (iter.hasNext()) {
				curRow = (Row)iter.next();

				Integer key = (Integer)curRow.get("ITEMID");	
				String value = (String)curRow.get("NAME");					

				itemMap.put(key, value);
			}

			// Keys and values are copied into parallel lists in the query's name order; each
			// value's position in values picks its key from keys.
			List keys = new ArrayList(itemMap.keySet());
            List values = new ArrayList(itemMap.values());			
			itemMap.clear();

			Object sortedArray[] = values.toArray();

			for (int i = 0; i < sortedArray.length; i++)
			{
				itemMap.put(keys.get(values.indexOf(sortedArray[i])), sortedArray[i] );

			 	builder.append("'");
				String value = (String)sortedArray[i];
				// Names that already contain an escaped quote are left untouched. Otherwise each
				// single quote is escaped so it cannot end the JS string; for example, O'Neil
				// becomes O\'Neil.
				if(value.indexOf("\\'") == -1){	
					value = value.replace("'","\\'");
				}
			 	builder.append(value);
			 	builder.append("':");
			 	builder.append(keys.get(values.indexOf(sortedArray[i])));
			
			 	// A comma goes between entries only, so the last entry has none and a query with
			 	// no rows yields {}.
			 	if (i < sortedArray.length-1) {
			 		 builder.append(",");
			 	}
			}
		}
		builder.append("});");
		return(builder.toString());
	}
	
	/**
	 * Same JS shape as getItemJS, but for the department's categories. The data comes from the
	 * cached getCategoryMap, so no query runs on a cache hit.
	 */
	public static String getCategoryJS (Long departmentID) throws Exception
	{
		LinkedHashMap catList = getCategoryMap(departmentID);

				// Build list of categories
		Iterator catIter= catList.keySet().iterator();
		Integer key;
		String value;

		StringBuilder builder = new StringBuilder("parent['CAT_LIST'] = new Object({");
		while (catIter.hasNext())
		{
			key = (Integer)catIter.next();
			value = (String)catList.get(key);
			// Backslashes are doubled before quotes are escaped; in the reverse order the
			// backslash just added in front of each quote would be doubled too. For example, a\b's
			// becomes a\\b\'s.
			value = value.replace("\\","\\\\").replace("'","\\'");
			builder.append("'");
			builder.append(value);
			builder.append("':");
			builder.append(key);

			// A comma is added only while more keys follow.
			if (catIter.hasNext())
			{
				builder.append(",");
			}
		}
		builder.append("});");
		return builder.toString();
	}



	/**
	 * Subcategory counterpart of getItemJS: names of non-deleted SubCategoryDefinition rows under
	 * category catId are mapped to SUBCATEGORYID and assigned to parent['CAT_<catId>']. The
	 * blank-id, quoting and comma rules are the same.
	 */
	public static String getSubCategoryJS(String catId) throws Exception
	{
		StringBuilder builder = new StringBuilder("parent['CAT_"+catId+"'] = new Object({");

		if(catId == null || catId.trim().equals(""))
		{
		}
		else
		{
		 	SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
		 	// All columns are selected, but only SUBCATEGORYID and NAME are read from each row.
		 	sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
		 	sql.addSortColumn (new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"),true));
			Criteria crit1 = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), new Integer(catId), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
			Criteria crit= crit1.and(crit2);
			sql.setCriteria(crit);

		 	DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		 
		 	Row curRow;
		 	Iterator iter = dataObj.getRows("SubCategoryDefinition");

		 	LinkedHashMap scMap = new LinkedHashMap();
						
			while (iter.hasNext()) {
				curRow = (Row)iter.next();

				Integer key = (Integer)curRow.get("SUBCATEGORYID");	
				String value = (String)curRow.get("NAME");	
			
				scMap.put(key, value);
			}

			List keys = new ArrayList(scMap.keySet());
            List values = new ArrayList(scMap.values());			
			scMap.clear();

				Object sortedArray[] = values.toArray();

			for (int i = 0; i < sortedArray.length; i++)
			{
				scMap.put(keys.get(values.indexOf(sortedArray[i])), sortedArray[i] );

			 	builder.append("'");
				String value = (String)sortedArray[i];
				if(value.indexOf("\\'") == -1){	
					value = value.replace("'","\\'");
				}
			 	builder.append(value);
			 	builder.append("':");
			 	builder.append(keys.get(values.indexOf(sortedArray[i])));
			
			 	if (i < sortedArray.length-1) {
			 		 builder.append(",");
			 	}
			}
		}
		builder.append("});");
		return(builder.toString());
	}

	/**
	 * Builds a cached map of USER_ID to FIRST_NAME for one department's technicians, sorted by
	 * first name. It is cached under TECH_NAMES followed by the department id, such as
	 * TECH_NAMES3.
	 */
	public static LinkedHashMap getTechMap(Long departmentID) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("AaaUser");

		LinkedHashMap userMap = (LinkedHashMap) CacheManager.getCacheRepository().getFromCache("TECH_NAMES"+departmentID,tableNames, true);

		if (userMap == null)
		{

			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sql.addSortColumn (new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));

			// The inner join keeps only users who also appear in HelpDeskCrew as TECHNICIANID.
			Join sdUser = new Join("AaaUser","HelpDeskCrew", new String[]{"USER_ID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN);
			sql.addJoin(sdUser);

			Join depUser = new Join("AaaUser","DepartmentUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
			sql.addJoin(depUser);
			
			// These criteria test DepartmentUser columns, so only users with a DepartmentUser row
			// for this department whose USERTYPE is SupportRep are returned, even though that join
			// is a left join.
			Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser","USERTYPE"),"SupportRep",QueryConstants.EQUAL);
			Criteria crit3 = crit1.and(crit2);	
			
			sql.setCriteria(crit3);

			DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

			Row row;
			Iterator iter = dataObject.getRows("AaaUser");

			userMap = new LinkedHashMap();

			while (iter.hasNext()) {
				row=(Row)iter.next();
				userMap.put(row.get("USER_ID"), row.get("FIRST_NAME"));	
			}

			CacheManager.getCacheRepository().addToCache("TECH_NAMES"+departmentID, userMap,tableNames);
		}

		return userMap;
	}
	
	/**
	 * Convenience form that uses the current time, which picks the month folder.
	 */
	public static String updateImageURLInData(HttpServletRequest request,String data,Object id) throws Exception
	{
		long createdTime = System.currentTimeMillis();
		return updateImageURLInData(request,data,id,createdTime);
	}
	/**
	 * Moves each inline image named in the INLINEIMAGES request parameters from
	 * inline/<MOD_IND>/<session userID>/ under the web root to
	 * inlineimages/<MOD_IND>/<month><year>/<id>/ five directories above the web root. Each old URL
	 * in data is rewritten to the new one. The modified data is returned; with no INLINEIMAGES
	 * parameter it comes back unchanged and no file is touched.
	 */
	public static String updateImageURLInData(HttpServletRequest request,String data,Object id, long time) throws Exception
	{
		String module = request.getParameter("MOD_IND");
		String[] images = request.getParameterValues("INLINEIMAGES");
		Long userId = (Long)request.getSession().getAttribute("userID");
		if(images == null)
			return data;
		
		Date dt = new Date(time);
		// MMMyyyy in the US locale gives an English month abbreviation followed by the year, so
		// every move in the same month shares one folder.
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", java.util.Locale.US);		
		String date = sd.format(dt);
		
		String fileSep = File.separator;
		
		// Base folders used only for containment checks: every source file, target folder and
		// target file must resolve inside them.
		File inlineBase = new File(request.getRealPath("/")+("inline"));
		File imagesBase = new File(request.getRealPath("/")+".."+fileSep+".."+fileSep+".."+fileSep+".."+fileSep+".."+fileSep+("inlineimages"));
		
		for(int cnt=0; cnt < images.length;cnt++ )
		{
			String imageName = images[cnt];
			String localFilePath = request.getRealPath("/")+("inline") + fileSep +(module)+ fileSep +(userId.toString())+fileSep+imageName;
			
			String finalPath = request.getRealPath("/")+".."+fileSep+".."+fileSep+".."+fileSep+".."+fileSep+".."+fileSep+("inlineimages")+fileSep+(module)+ fileSep +date+ fileSep+ id.toString()+fileSep;
			File localFile = new File(localFilePath);
			File newFilePath = new File(finalPath);
			File newFile = new File(finalPath + imageName);
			
			// An image name containing .. or a separator can resolve outside the bases; such names
			// are skipped silently instead of failing the whole call.
			if(!isWithin(inlineBase, localFile) || !isWithin(imagesBase, newFilePath) || !isWithin(imagesBase, newFile))
			{
				continue;
			}
			
			// Creates the id folder and any missing parents before the output stream opens,
			// because FileOutputStream does not create directories.
			newFilePath.mkdirs();
			
			// Opened outside the try, so a missing source file throws FileNotFoundException before
			// any target file is created.
			FileInputStream inputStream = new FileInputStream(localFile);
			FileOutputStream outputStream = null;
			boolean copied = false;
			
			try
			{
				outputStream = new FileOutputStream(newFile);
				int br = 0;
				int count = 0;
				byte[] bufr = new byte[1024];
				 
				// Copies in 1024-byte chunks until read returns -1. The last chunk may hold fewer
				// bytes, so only count bytes are written each time.
				while((count=inputStream.read(bufr,0,1024))!=-1)
				{
					outputStream.write(bufr,0,count);
					br=br+count;  
				}
				String oldUrl = "/inline/"+module+ "/"+ userId.toString()+ "/"+ imageName;
				String newUrl = "/inlineimages/"+module+ "/"+ date+ "/" +id.toString()+ "/"+ imageName;

				// The URL is swapped only after a full copy, so data never points to a file that
				// was not written.
				data = data.replaceAll(WebClientUtil.getEscapedString(oldUrl),WebClientUtil.getEscapedString(newUrl));
				copied = true;
			}
			catch(Exception e)
			{
			 	// Logs and rethrows, so one failed image stops the remaining ones and the caller
			 	// gets no rewritten data.
			 	e.printStackTrace();
			 	throw e;
			}
			finally
			{
				// Nested finally blocks make each cleanup run even if the previous close throws.
				// Input closes first, then output, and then a target left by an incomplete copy is
				// deleted.
				try
				{
					inputStream.close();
				}
				finally
				{
					if(outputStream != null)
					{
						try
						{
							outputStream.close();
						}
						finally
						{
							if(!copied)
							{
								newFile.delete();
							}
						}
					}
				}
			}
		}
		// After the loop, the per-user temporary folder is removed if it lies inside the inline
		// base. File.delete removes a directory only when it is empty, so a folder that still
		// holds files stays.
		String tempFilePath = request.getRealPath("/")+("inline") + fileSep +(module)+ fileSep +(userId.toString())+fileSep;
			File dirPath = new File(tempFilePath);
			if(isWithin(inlineBase, dirPath))
			{
				dirPath.delete();
			}

		return data;
	}

	private static boolean isWithin(File baseDir, File file) throws IOException
	{
		// Canonical paths resolve ., .. and symbolic links. The separator suffix stops siblings
		// that share a prefix from passing. With base /w/inline, /w/inline/7/a.png passes,
		// /w/inline/../x.png resolves to /w/x.png and fails, and /w/inlineX/a.png also fails.
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Returns the WEEKDAY text of each DaysOfOperation row marked not working, in the order the
	 * persistence layer returns them; this list is not cached.
	 */
	public static ArrayList getNonWorkingDays() throws Exception
	{
		SelectQueryImpl weekEndSql = new SelectQueryImpl(new Table("DaysOfOperation"));
		weekEndSql.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
		Criteria weekEndCrit = new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"),Boolean.FALSE, QueryConstants.EQUAL);
		weekEndSql.setCriteria(weekEndCrit);
	
	 	DataObject weekEndDO = ResourcesUtil.getInstance().getPersistenceRemote().get(weekEndSql);
	 	Row weenEnd;
		ArrayList weekEndList = new ArrayList();

	 	Iterator iter = weekEndDO.getRows("DaysOfOperation");
	
		while (iter.hasNext())
		{
			weenEnd = (Row)iter.next();
			weekEndList.add((String)weenEnd.get("WEEKDAY"));
		}
		return weekEndList;
	}
	
	/**
	 * Parses each HolidayDefinition HDDATE string with the pattern dd MMM yyyy in the default
	 * locale. Each result becomes a GregorianCalendar at midnight in the default time zone. Text
	 * that does not match makes parse throw ParseException, and the whole call fails.
	 */
	public static ArrayList getHolidays() throws Exception
	{
		SelectQueryImpl holidaySql = new SelectQueryImpl(new Table("HolidayDefinition"));
		holidaySql.addSelectColumn(Column.getColumn("HolidayDefinition", "*"));
	
		DataObject holidayDO = ResourcesUtil.getInstance().getPersistenceRemote().get(holidaySql);

		ArrayList holidayList = new ArrayList();
	
		Iterator holIter = holidayDO.getRows("HolidayDefinition");

		while (holIter.hasNext())
		{
			Row holRow = (Row)holIter.next();
			String format=(String)holRow.get("HDDATE");
			SimpleDateFormat sdf=new SimpleDateFormat("dd MMM yyyy");
			Date dateObj = sdf.parse(format);

			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTime(dateObj);

			holidayList.add(gcal);
		}
		
		return holidayList;
	}

	/**
	 * Returns a Hashtable of Service names mapped against ID.
	 * @return Hashtable of Service names mapped against ID.
	 */
	public static Hashtable serviceDefinition() throws Exception
	{
		// Unsorted id-to-name table for all services, cached under SERVICE_NAMES. Hashtable
		// rejects null keys and values, so a row with a null NAME makes put throw
		// NullPointerException.
		List tableNames = new ArrayList();
		tableNames.add("ServiceDefinition");

		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SERVICE_NAMES",tableNames, true);

		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceDefinition"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));

			DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

			Row row;
			Iterator iter = dataObject.getRows("ServiceDefinition");

			hash = new Hashtable();
			while(iter.hasNext())
			{
				row=(Row)iter.next();
				hash.put(row.get("SERVICEID"),row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("SERVICE_NAMES",hash,tableNames);
		}

		return hash;
	}

	 public static Hashtable stageDefinition() throws Exception
	{
		// Same pattern for stages, leaving out rows flagged ISDELETED.
		List tableNames = new ArrayList();
		tableNames.add("StageDefinition");

		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("STAGE_NAMES",tableNames, true);

		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("StageDefinition"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "STAGEID"));
			sql.setCriteria(new Criteria(Column.getColumn("StageDefinition","ISDELETED"),Boolean.FALSE, QueryConstants.EQUAL));

			DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

			Row row;
			Iterator iter = dataObject.getRows("StageDefinition");

			hash = new Hashtable();
			while(iter.hasNext())
			{
				row=(Row)iter.next();
				hash.put(row.get("STAGEID"),row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("STAGE_NAMES",hash,tableNames);
		}

		return hash;
	}

	public static Hashtable impactDefinition() throws Exception
	{
		// Unsorted counterpart of getImpactMap over the same table. It uses its own key,
		// IMPACT_NAMES, so the two caches are filled separately.
		List tableNames = new ArrayList();
		tableNames.add("ImpactDefinition");

		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("IMPACT_NAMES",tableNames, true);

		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ImpactDefinition"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
			sql.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));

			DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

			Row row;
			Iterator iter = dataObject.getRows("ImpactDefinition");

			hash = new Hashtable();
			while(iter.hasNext())
			{
				row=(Row)iter.next();
				hash.put(row.get("IMPACTID"),row.get("NAME"));
			}
			CacheManager.getCacheRepository().addToCache("IMPACT_NAMES",hash,tableNames);
		}

		return hash;
	}

	public static void setDefaultTimeFormat(String format) throws Exception
	{
		// Updates the existing GlobalConfig row whose PARAMETER is TIME_FORMAT; it never inserts
		// one, so the row must already exist.
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"TIME_FORMAT",QueryConstants.EQUAL);
		DataObject formatDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig",crit);
		Row globalRow = formatDO.getRow("GlobalConfig");

		globalRow.set("CATEGORY","DATE_TIME_FORMAT");
		globalRow.set("PARAMETER","TIME_FORMAT");
		globalRow.set("PARAMVALUE",format);

		formatDO.updateRow(globalRow);
		ResourcesUtil.getInstance().getPersistenceRemote().update(formatDO);

       	ArrayList tableNames = new ArrayList();
       	tableNames.add("GlobalConfig");
       	// Writing the new value straight into the cache lets getDefaultTimeFormat return it
       	// without another query.
       	CacheManager.getCacheRepository().addToCache("TIME_FORMAT",format,tableNames);
	}

	public static String getDefaultTimeFormat() throws Exception
	{
		// Checks the cache first; on a miss it reads PARAMVALUE from the TIME_FORMAT row and
		// caches it. When no such row exists it returns null and caches nothing, so each later
		// call queries again.
		String timeFormat = (String)CacheManager.getCacheRepository().getFromCache("TIME_FORMAT");
		if(timeFormat == null)
		{
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"TIME_FORMAT",QueryConstants.EQUAL);
			DataObject formatDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig",crit);
			if(!formatDO.isEmpty() && formatDO.containsTable("GlobalConfig"))
			{
				Row formatRow = formatDO.getRow("GlobalConfig");

				timeFormat = (String)formatRow.get("PARAMVALUE");
				ArrayList tableNames = new ArrayList();
				tableNames.add("GlobalConfig");
				CacheManager.getCacheRepository().addToCache("TIME_FORMAT",timeFormat,tableNames);
			}
			else
			{
				return null;
			}
		}

		return timeFormat;
	}

	public static void setDefaultDateFormat(String format) throws Exception
	{
		// Date counterpart of setDefaultTimeFormat, with the same existing-row precondition and a
		// cache update under DATE_FORMAT.
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DATE_FORMAT",QueryConstants.EQUAL);
		DataObject formatDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig",crit);
		Row globalRow = formatDO.getRow("GlobalConfig");

		globalRow.set("CATEGORY","DATE_TIME_FORMAT");
		globalRow.set("PARAMETER","DATE_FORMAT");
		globalRow.set("PARAMVALUE",format);

		formatDO.updateRow(globalRow);
		ResourcesUtil.getInstance().getPersistenceRemote().update(formatDO);

       	ArrayList tableNames = new ArrayList();
       	tableNames.add("GlobalConfig");
       	CacheManager.getCacheRepository().addToCache("DATE_FORMAT",format,tableNames);
	}

	public static String getDefaultDateFormat() throws Exception
	{
		// Reads the DATE_FORMAT row directly on a cache miss, with no branch for an empty result.
		String dateFormat = (String)CacheManager.getCacheRepository().getFromCache("DATE_FORMAT");
		if(dateFormat == null)
		{
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DATE_FORMAT",QueryConstants.EQUAL);
			DataObject formatDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig",crit);

			Row formatRow = formatDO.getRow("GlobalConfig");

			dateFormat = (String)formatRow.get("PARAMVALUE");
			ArrayList tableNames = new ArrayList();
			tableNames.add("GlobalConfig");
			CacheManager.getCacheRepository().addToCache("DATE_FORMAT",dateFormat,tableNames);
		}

		return dateFormat;
	}

	 public static void setTimeFormatForUser(Long accountId,String format) throws Exception
	{
		// Stores the pattern as this account's TIME_FORMAT preference; the global default is
		// unaffected.
		UserPersonalizationAPI.setUserPreference("TIME_FORMAT",accountId,format);
	}

	public static String getTimeFormatForUser(Long accountId) throws Exception
	{
		// The account preference wins; when none is set the global default is used, and that can
		// itself be null. The chosen value is printed to standard output on every call.
		String format = UserPersonalizationAPI.getUserPreference("TIME_FORMAT",accountId);
		if(format==null)
		{
			format = getDefaultTimeFormat();
		}
		System.out.println("TIME_FORMAT ........................ "+format);
		return format;
	}

	public static void setDateFormatForUser(Long accountId,String format) throws Exception
	{
		UserPersonalizationAPI.setUserPreference("DATE_FORMAT",accountId,format);
	}

	public static String getDateFormatForUser(Long accountId) throws Exception
	{
		// Same lookup order as getTimeFormatForUser, for DATE_FORMAT.
		String format = UserPersonalizationAPI.getUserPreference("DATE_FORMAT",accountId);
		if(format==null)
		{
			format = getDefaultDateFormat();
		}
		System.out.println("DATE_FORMAT ........................ "+format);
		return format;
	}

	/**
	 * Formats the given time in milliseconds as a String, or returns defaultValue for null or zero.
	 */

	public static String getTimeAsString(Long time,String defaultValue)

	{
		// The zero test unboxes time, which the null test before it guards. Epoch zero counts as
		// no value, so time 0 returns defaultValue.
		if(time!=null && time!=0)
		{
			// Fixed pattern in the US locale and the JVM default time zone: day number, English
			// month abbreviation, year and 24-hour time.
			SimpleDateFormat format=new SimpleDateFormat("d MMM yyyy, HH:mm:ss",java.util.Locale.US);
			return format.format(new java.util.Date(time));
		}
		return defaultValue;
	}

	public static String getTimeAsString(Long accountId,Long time,String defaultValue) throws Exception
	{
		// Returns defaultValue for a null or zero time, and also when neither the account nor the
		// global time pattern exists.
		if(time != null && time!=0)
		{
			String timeFormate = getTimeFormatForUser(accountId);
			if(timeFormate!=null)
			{
				// A pattern that SimpleDateFormat cannot parse makes this constructor throw
				// IllegalArgumentException.
				SimpleDateFormat format=new SimpleDateFormat(timeFormate,java.util.Locale.US);
				return format.format(new java.util.Date(time));
		    }
			return defaultValue;
		}
		return defaultValue;
	}
	
	public static String getDateAsString(Long accountId,Long time,String defaultValue) throws Exception
	{	
		// Uses the account's date pattern, or the global one when the account has none; a null or
		// zero time yields defaultValue.
		if(time != null && time!=0)
		{
			SimpleDateFormat format=new SimpleDateFormat(getDateFormatForUser(accountId),java.util.Locale.US);
			return format.format(new java.util.Date(time));
		}
		return defaultValue;
	}
	
}
