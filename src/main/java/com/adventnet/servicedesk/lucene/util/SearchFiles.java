/*
 * Runs a full-text search over per-module Lucene indexes stored under the "index" folder beside
 * the working directory, and returns the matching record ids grouped by module name. For each
 * module, search picks the index directories and fields and builds a department filter. It then
 * parses either the plain query string or a JSON advanced-search description, optionally sorts
 * through setSortFieldType, and collects ids from up to 500 hits. getModuleDefaultFields supplies
 * the fixed field lists, which search extends with user-defined columns for requests and
 * solutions. Every call shares the static analyzer and clause limit.
 */
package com.adventnet.servicedesk.lucene.util;

import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DynamicColumnUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryFilter;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFiles {
	
	private static Logger logger = Logger.getLogger(SearchFiles.class.getName());
	
	/**
	 * One StandardAnalyzer is shared by the department parser, the multi-field parser and
	 * advanced-query parsing in every call.
	 */
	private static Analyzer analyzer=new StandardAnalyzer();
	
	/**
	 * BooleanQuery.setMaxClauseCount is static, so applying this value on each module pass changes
	 * the clause limit for all BooleanQuery use in the JVM.
	 */
	private static int maxClauseCount=4096;
	
	/**
	 * Joins the per-year Request searchers so they are queried and ranked as one index; closing
	 * the returned MultiSearcher closes the searchers it wraps.
	 */
	protected static MultiSearcher getMultiSearcherInstance(Searcher[] sArr) throws Exception
	{
		MultiSearcher multiSearcher=new MultiSearcher(sArr);
		return multiSearcher;
	}

	/**
	 * important[0] is an optional sort key ("createAsc", "createDec", "lastAsc", "lastDec", or
	 * "relavance"/absent for score order), and important[1] is an optional JSON advanced search.
	 * The result maps each module name to its list of distinct ids, and module+"_deptIds" to a
	 * JSONObject of id to departmentid. A module that throws is printed and left out of the table.
	 */
	public static Hashtable search(String queryString,String[] moduleNames,Long deptIDArr[], String... important) throws Exception {
		IndexSearcher searcher = null;
		MultiSearcher mSearcher=null;
		SortField sortFieldObj=null;
		Sort sort=null;
		String fields[]=null;
		ArrayList parentIDs = null;
		Hashtable hash = new Hashtable();
		int size = 0;
		String items = null;
		// The advanced search is used only when exactly two extras are passed; search(q, mods,
		// depts, "createAsc") leaves items null and parses queryString instead.
		if(important.length==2 && !("".equals(important[1])) && important[1]!=null){
			 items = important[1];
		}

		try{
			int modSize=moduleNames.length;
			for (int i=0; i<modSize; i++) {
				// Reset on each pass so that the searchers closed in the previous module's finally
				// block are not searched or closed again, and so that an unrecognised module name
				// ends with size 0 and an empty id list.
				searcher = null;
				mSearcher = null;
				sortFieldObj = null;
				size = 0;
				try {		
					if("Request".equals(moduleNames[i])){ 
						// Active requests are split into one index per child directory of
						// <user.dir>/../index/Request/Active; the children are read as years.
						String parent_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator + moduleNames[i]+File.separator+"Active";
						File file=new File(parent_file);
						String[] years=new String[0];
						// A missing Active directory leaves years empty, no MultiSearcher is
						// built, and Request is stored with an empty id list.
						if(file.exists())
							years=file.list();
						int count=years.length;
						Searcher[] searchers=new Searcher[count];
						
						if(count > 0)
						{
							for(int j=0;j<count;j++)
							{
								String childDirName=years[j];
								System.out.println("Year::::"+childDirName);
								String index_file = parent_file + File.separator + childDirName;
								try {
									Directory dir = FSDirectory.getDirectory(index_file, false);
									searchers[j]=new IndexSearcher(dir);
								} catch (Exception e) {
									// Opening one year failed, so the searchers opened so far are
									// closed here, because no MultiSearcher owns them yet; the
									// rethrow makes the module-level catch skip this module.
									for(int k=0;k<j;k++)
										searchers[k].close();
									throw e;
								}
							}
							mSearcher=getMultiSearcherInstance(searchers);
						}
						
						String[] fields_old = getModuleDefaultFields(moduleNames[i]);
						// Request columns from the WorkOrder_Fields user-defined list are appended
						// after the default fields so the multi-field parser also searches them.
						java.util.List udfList=DynamicColumnUtil.getInstance().getUDFColumnForSearch("WorkOrder_Fields");
						fields = new String[fields_old.length+udfList.size()];
						int y=0;
						// Indexes below fields_old.length copy default fields, and later ones take
						// udfList entries in order through y; e.g. 29 defaults plus 3 UDFs give 32
						// fields, with positions 29 to 31 taken from udfList[0..2].
						for (int x=0;x<fields_old.length+udfList.size();x++) {
							if(x<fields_old.length){
								fields[x]=fields_old[x];
							}
							else{
								String wofieldName=(String)udfList.get(y);
								fields[x]=wofieldName;
								y++;
							}
						}
						// A sort is built only for a non-null key other than "relavance";
						// otherwise hits keep relevance order.
						if(important.length>0 && important[0] != null && !("relavance".equals(important[0]))){
								sortFieldObj=setSortFieldType(important[0],"Request");
							}
					}
					else if("ArchivedRequest".equals(moduleNames[i]))
					{
						// Archived requests use the same per-year layout under Request/Archive.
						String parent_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator + "Request"+File.separator+"Archive";
						File file=new File(parent_file);
						String[] years=new String[0];
						if(file.exists())
							years=file.list();
						int count=years.length;
						Searcher[] searchers=new Searcher[count];
						
						if(count > 0)
						{
							for(int j=0;j<count;j++)
							{
								String childDirName=years[j];
								System.out.println("Year::::"+childDirName);
								String index_file = parent_file + File.separator + childDirName;
								try {
									Directory dir = FSDirectory.getDirectory(index_file, false);
									searchers[j]=new IndexSearcher(dir);
								} catch (Exception e) {
									for(int k=0;k<j;k++)
										searchers[k].close();
									throw e;
								}
							}
							mSearcher=getMultiSearcherInstance(searchers);
						}
						
						String[] fields_old = getModuleDefaultFields(moduleNames[i]);
						java.util.List udfList=DynamicColumnUtil.getInstance().getUDFColumnForSearch("WorkOrder_Fields");
						fields = new String[fields_old.length+udfList.size()];
						int y=0;
						for (int x=0;x<fields_old.length+udfList.size();x++) {
							if(x<fields_old.length){
								fields[x]=fields_old[x];
							}
							else{
								String wofieldName=(String)udfList.get(y);
								fields[x]=wofieldName;
								y++;
							}
						}
						if(important.length>0 && important[0] != null && !("relavance".equals(important[0]))){
								sortFieldObj=setSortFieldType(important[0],"ArchivedRequest");
							}
					}
					else if("Solution".equals(moduleNames[i])){ 
						// Each remaining module reads one index at <user.dir>/../index/<module>;
						// passing false to getDirectory opens the existing directory without
						// creating it.
						String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator + moduleNames[i];
						Directory dir = FSDirectory.getDirectory(index_file, false);
						searcher = new IndexSearcher(dir);
						String[] fields_old = getModuleDefaultFields(moduleNames[i]);
						// Solution searches also cover the Solution_Fields user-defined columns,
						// appended after the defaults as for requests.
						java.util.List udfList=DynamicColumnUtil.getInstance().getUDFColumnForSearch("Solution_Fields");
						fields = new String[fields_old.length+udfList.size()];
						int y=0;
						for (int x=0;x<fields_old.length+udfList.size();x++) {
							if(x<fields_old.length){
								fields[x]=fields_old[x];
							}
							else{
								String wofieldName=(String	)udfList.get(y);
								fields[x]=wofieldName;
								y++;
							}
						}
							if(important.length>0 && important[0] != null && !("relavance".equals(important[0]))){
								sortFieldObj=setSortFieldType(important[0],"Solution");
							}
					}
					else if("Contact".equals(moduleNames[i])){ 
						String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator+ moduleNames[i];
						Directory dir = FSDirectory.getDirectory(index_file, false);
						searcher = new IndexSearcher(dir);
						fields = getModuleDefaultFields(moduleNames[i]);
							if(important.length>0 && important[0] != null && !("relavance".equals(important[0]))){
								sortFieldObj=setSortFieldType(important[0],"Contact");
							}
					}
					else if("Account".equals(moduleNames[i])){ 
						String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator+ moduleNames[i];
						Directory dir = FSDirectory.getDirectory(index_file, false);
						searcher = new IndexSearcher(dir);
						fields = getModuleDefaultFields(moduleNames[i]);
							if(important.length>0 && important[0] != null && !("relavance".equals(important[0]))){
								sortFieldObj=setSortFieldType(important[0],"Account");
							}
					}
					else if("Contract".equals(moduleNames[i])) { 
						String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator+ moduleNames[i];
						Directory dir = FSDirectory.getDirectory(index_file, false);
						searcher = new IndexSearcher(dir);
						fields = getModuleDefaultFields(moduleNames[i]);
							if(important.length>0 && important[0] != null && !("relavance".equals(important[0]))){
								// Contract passes "Account" to setSortFieldType, which lands in
								// the same non-request branch, so only the createdtime sort keys
								// take effect.
								sortFieldObj=setSortFieldType(important[0],"Account");
							}
					}
					else if("Support".equals(moduleNames[i]))
					{ 
						String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator+ moduleNames[i];
						Directory dir = FSDirectory.getDirectory(index_file, false);
						searcher = new IndexSearcher(dir);
						// Support uses this fixed field list and never builds a sort.
						fields=new String[]{"id","message","module","cause","createdtime"};
					}
					else if("Product".equals(moduleNames[i])) 
					{ 
						String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index" + File.separator+ moduleNames[i];
						Directory dir = FSDirectory.getDirectory(index_file, false);
						searcher = new IndexSearcher(dir);
						// Product builds no sort, and its search below ignores any sort.
						fields = getModuleDefaultFields(moduleNames[i]);
					}
					
					// Joins the ids with OR; e.g. {3, 7} gives "departmentid:3 OR departmentid:7".
					String queryDept="";
					for(int l=0;l<deptIDArr.length;l++){
						String deptId = deptIDArr[l].toString();
						if(l<deptIDArr.length-1){
							queryDept += "departmentid"+":"+deptId+" OR ";
						}
						else{
							queryDept += "departmentid"+":"+deptId;
						}
					}
					System.out.println("queryDept::"+queryDept);
					// departmentid is this parser's default field, and the same parser later
					// parses advanced-search strings.
					QueryParser qParser= new QueryParser("departmentid",analyzer);
					Query deptQuery = qParser.parse(queryDept);
					BooleanQuery booQry = new BooleanQuery();
					booQry.add(deptQuery, BooleanClause.Occur.MUST);
					BooleanQuery.setMaxClauseCount(maxClauseCount);
					// The filter limits hits to the listed departments without changing their
					// scores.
					QueryFilter filter= new QueryFilter(booQry);
					
					MultiFieldQueryParser mParser;
					// Matches in keyword are boosted by 1.5 and matches in subject by 1.2, so
					// solutions hit there rank above those matching only other fields.
					if("Solution".equals(moduleNames[i]))
					{
						//HashMap implementation to boost the keywords and subject fields
						HashMap<String, Float> boosts = new HashMap<String, Float>();
						boosts.put("keyword", 1.5f);
						boosts.put("subject", 1.2f);
						mParser=new MultiFieldQueryParser(fields,analyzer,boosts);
					}
					else
						mParser=new MultiFieldQueryParser(fields,analyzer);
					Query query;
					if(items==null){
					// Wildcard, prefix, fuzzy and range terms are lowercased so they match the
					// lowercased tokens StandardAnalyzer indexes.
					mParser.setLowercaseExpandedTerms(true);
					query=mParser.parse(queryString);
					}
					else{
						// items is read as
						// {"options":[{"name","selectCond","value","selectTime"}]}; each option
						// becomes field:value, and the options are joined with " && ".
						String advanceSearchQuery="";
						JSONObject jsonObject=new JSONObject(items);
						JSONArray catArr =jsonObject.getJSONArray("options");
						for(int p=0;p<catArr.length();p++){
							JSONObject json1 = (JSONObject)catArr.get(p);
							String fieldName = (String)json1.get("name");
							String selCond = (String)json1.get("selectCond");
							// A leading "-" makes the clause prohibited, so documents matching it
							// are excluded.
							if("isNot".equals(selCond)){
								fieldName = "-"+fieldName;
							}
							String value = "";
							String selTime = "";
							boolean isDateValue = false;
							if(json1.has("value")){
								value =(String)json1.get("value");
								value = value.trim();
							}
							if(json1.has("selectTime")){
								selTime=(String)json1.get("selectTime");
							}
							// selectTime "any" turns the value into the range [0 TO current epoch
							// milliseconds], which covers every past time.
							if(!("".equals(selTime)) && "any".equals(selTime)){
								isDateValue = true;
								String zero = "0";
								Long currentTime = System.currentTimeMillis();
								value = "["+zero+" TO "+currentTime.toString()+"]";
							}
							else if(!("".equals(selTime)) && !("any".equals(selTime))){
								isDateValue = true;
								// Other selectTime values are turned into a range by
								// getFromToDate, whose elements 0 and 1 are the start and end
								// longs.
								java.util.ArrayList timeList = ReportUtil.getInstance().getFromToDate(selTime);
								Long startTime = (Long)timeList.get(0);
								Long endTime = (Long)timeList.get(1);
								value = "["+startTime.toString()+" TO "+endTime.toString()+"]";
							}
							if(isDateValue){
								if("".equals(advanceSearchQuery)){
									advanceSearchQuery += fieldName+":"+value;
								}
								else{
									advanceSearchQuery +=" && "+fieldName+":"+value;
								}
							}
								else if(!isDateValue){
									// A value with an inner space is parenthesised so that every
									// word stays on the named field; e.g. subject and "printer
									// jam" give subject:(printer jam).
									if(value.indexOf(' ') > 0){
										value = "(" +value+")";
									}
									if("".equals(advanceSearchQuery)){
										advanceSearchQuery += fieldName+":"+value;
									}
									else{
										advanceSearchQuery +=" && "+fieldName+":"+value;
									}
								}
							
						}
							// Every advanced query is required to match table:workorder, whichever
							// module is being searched.
							advanceSearchQuery += " && "+"table"+":"+"workorder";
						logger.log(Level.INFO,"advanceSearchQuery::::::::"+advanceSearchQuery);
						queryString = advanceSearchQuery;
						// The department parser is used here rather than the multi-field one, so
						// only the fields named in the options are searched.
						query = qParser.parse(queryString);
					}
					logger.log(Level.INFO,"query::"+query);
					Hits hits=null;
					// sort is rebuilt whenever this module has a sort field, and read only in that
					// case, so a Sort from an earlier module is never applied.
					if(sortFieldObj !=null){
						sort=new Sort(sortFieldObj);
					}
					// Request modules go through the per-year MultiSearcher; every other module
					// uses its single searcher.
					if(("Request".equals(moduleNames[i]) || "ArchivedRequest".equals(moduleNames[i])) && mSearcher!=null){
						if(sortFieldObj !=null){
							hits = mSearcher.search(query, filter, sort);
						}
						else{
							hits = mSearcher.search(query,filter);
						}
						logger.log(Level.INFO,"hits::"+hits);
					}
					else if("Product".equals(moduleNames[i]))
					{	
						if(searcher != null)
							hits=searcher.search(query, filter);
					}
					else
					{
						if(searcher != null)
						{
							if(sortFieldObj !=null){
								hits = searcher.search(query,filter,sort);
							}
							else{
								hits = searcher.search(query,filter);
							}
						}
					}
					// size stays 0 when no searcher was opened, which leaves hits unread.
					if(searcher !=null || mSearcher!=null)
					{
						size=hits.length();
					}
					logger.log(Level.INFO,"size of hits"+size);
					parentIDs=new ArrayList(size);
					JSONObject parentIdsDeptList = new JSONObject();
					// At most the first 500 hits, in score or sort order, are read. Account lists
					// primaryid while the others list id, and the department map is always keyed
					// by id, so a repeated id keeps the last department seen.
					for(int j = 0 ; j < size && j < 500; j++) {
						Document doc = hits.doc(j);
						if("Account".equals(moduleNames[i]))
							parentIDs.add(j,doc.get("primaryid"));
						else
							parentIDs.add(j, doc.get("id"));	
						parentIdsDeptList.put(doc.get("id"), doc.get("departmentid"));
					}
					logger.log(Level.INFO,"parentIDs::"+parentIDs);
					// Removes duplicate ids while keeping first-seen order; e.g. [5, 3, 5] becomes
					// [5, 3].
					Set set = new HashSet();
					java.util.List newList = new ArrayList();
					for (Iterator iter = parentIDs.iterator(); iter.hasNext(); ) {
					    Object element = iter.next();
					    if (set.add(element))
					       newList.add(element);
					}
					parentIDs.clear();
					parentIDs.addAll(newList);
					logger.log(Level.INFO,"parentIDs afetr deleting duplicates::"+parentIDs);
					// Both entries are stored only when the whole module pass succeeds.
					hash.put(moduleNames[i],parentIDs);
					hash.put(moduleNames[i]+"_deptIds",	parentIdsDeptList);
				} catch (FileNotFoundException e) {
					// A module whose index files are absent is reported and left out of the
					// result, and the loop moves on to the next module.
					System.out.println("No index files exists to search "+e);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes whichever searcher this pass opened: the MultiSearcher (and with it
					// every year's searcher) for request modules, otherwise the single searcher.
					if(("Request".equals(moduleNames[i]) || "ArchivedRequest".equals(moduleNames[i])) && mSearcher!=null){
						mSearcher.close();
					}
					else
					{
						if(searcher != null)
							searcher.close();
					}
				}
			}
		}
		catch(Exception e){
			// Catches failures outside the per-module try, such as a null module array; whatever
			// entries were already added are still returned.
			e.printStackTrace();
		}
		return hash;
	}	
	/**
	 * Maps a sort key to a SortField, where true means descending. Request modules accept the
	 * createdtime and lastupdated keys, and every other module accepts only the createdtime keys.
	 * An unknown key returns null, which leaves results in relevance order.
	 */
	private static SortField setSortFieldType(String sortType,String module) throws Exception{
		SortField sortFieldObj=null;
		try{
			// lastupdated sorting is offered only to the two request modules.
			if("Request".equals(module) || "ArchivedRequest".equals(module)){
				if("createAsc".equals(sortType)){
					sortFieldObj = new SortField("createdtime", false);
				}
				else if("createDec".equals(sortType)){
					sortFieldObj = new SortField("createdtime", true);
				}
				else if("lastAsc".equals(sortType)){
					sortFieldObj = new SortField("lastupdated", false);
				}
				else if("lastDec".equals(sortType)){
					sortFieldObj = new SortField("lastupdated", true);
				}
			}
			else{
				if("createAsc".equals(sortType)){
					// Other modules also let Lucene pick the field type.
					sortFieldObj = new SortField("createdtime", false);
				}
				else if("createDec".equals(sortType)){
					sortFieldObj = new SortField("createdtime", true);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return sortFieldObj;
	}
	/**
	 * Returns a new array on each call with the fixed fields of the given module; Request and
	 * ArchivedRequest have identical lists, and any other name, Support included, returns null.
	 * search appends user-defined columns after these lists for requests and solutions.
	 */
	public static String[] getModuleDefaultFields(String module)
	{
		String fields[]=null;
		if ("Request".equals(module)) {
			fields=new String[]{"primaryid","id","createdtime","duebytime","completeddate","lastupdated",
					"subject","desc","reply","notes","createdby","contact","email","account","product",
					"recipient","supportrep","resolution","attachment","category","subcategory","item","status",
					"priority","level","group","timeentrytype","timeentrydesc","tag"};
		}
		else if ("ArchivedRequest".equals(module)) {
			fields=new String[]{"primaryid","id","createdtime","duebytime","completeddate","lastupdated",
					"subject","desc","reply","notes","createdby","contact","email","account","product",
					"recipient","supportrep","resolution","attachment","category","subcategory","item","status",
					"priority","level","group","timeentrytype","timeentrydesc","tag"};
		}
		else if ("Solution"	.equals(module)) {
			fields=new String[]{"id","topicid","createdtime","subject","desc","author","topic",
					"keyword","attachment","commentText","commentBy","commentDate"};
		}
		else if("Contact".equals(module)){
			fields=new String[]{"id","contact","account","login","title","desc","email","phone",
					"createdtime","udfchar1","udfchar2","udfchar3","udfchar4","udfchar5","udfchar6","udfchar7",
					"udfchar8","udfchar9","udfchar10","udfchar11","udfchar12","udflong1","udflong2","udflong3",
					"udflong4","globaludfchar1","globaludfchar2","globaludfchar3","globaludfchar4",
					"globaludfchar5","globaludfchar6","globaludfchar7","globaludfchar8","globaludfchar9",
					"globaludfchar10","globaludfchar11","globaludfchar12","globaludflong1","globaludflong2",
					"globaludflong3","globaludflong4"};
		}
		else if("Account".equals(module)){
			fields=new String[]{"primaryid","id","account","desc","address","email","website","fax",
					"createdtime","attachment","domain","udfchar1","udfchar2","udfchar3","udfchar4","udfchar5",
					"udfchar6","udfchar7","udfchar8","udfchar9","udfchar10","udfchar11","udfchar12","udflong1",
					"udflong2","udflong3","udflong4","globaludfchar1","globaludfchar2","globaludfchar3",
					"globaludfchar4","globaludfchar5","globaludfchar6","globaludfchar7","globaludfchar8",
					"globaludfchar9","globaludfchar10","globaludfchar11","globaludfchar12","globaludflong1",
					"globaludflong2","globaludflong3","globaludflong4","account_products","sales_fields"};
		}
		else if("Contract".equals(module)) { 
			fields=new String[]{"id","contract","desc","contractno","account","createdby","product",
					"createdtime","fromdate","todate","status","supportplan","attachment","service"};
		}
		else if("Product".equals(module))						
		{
			fields=new String[]{"id","product","desc","partno","unitprice","warrantyperiod",
					"producttypename","udfchar1","udfchar2","udfchar3","udfchar4","udfchar5","udfchar6",
					"udfchar7","udfchar8","udfchar9","udfchar10","udfchar11","udfchar12","udflong1","udflong2",
					"udflong3","udflong4","udfdate1","udfdate2","udfdate3","udfdate4"};
		}
		return fields;
	}
	
	
}
