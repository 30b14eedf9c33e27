/*
 * Rewrites the SQL queries in the upload tool's database_sql_queries.xml under the server root so
 * the tool fetches request data from a given creation time onward. Callers get the shared instance
 * through getInstance, which also records the server root directory used for every path. They then
 * call either modifyInitialDataPopulationQuery or updateModifiedDataPopulationQuery. Both parse
 * the file into a DOM, point the Queries element's logfile attribute at uploadstatus.xml, set the
 * database name and import type on every Query element, replace each query's where clause, and
 * write the same file back.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p><code>ZRQueryFormationUtil</code> modifies the sql queries of the Zoho Reports upload tool which are used to fetch data.</p>
 */
public class ZRQueryFormationUtil {

    private Logger logger = Logger.getLogger(ZRQueryFormationUtil.class.getName());

    /**
     * serverDir and bnd are static and are set once, together with the instance, on the first
     * getInstance call.
     */
    private static ZRQueryFormationUtil zrQueryUtil = null;
    private static String serverDir = null;
    private static SDResourceBundle bnd = null;
    

    /**
     * Creates the instance on the first call and at the same time reads the server root from
     * SDDataManager and builds a resource bundle for the default locale. Later calls return the
     * same object without reading either again.
     */
    public static ZRQueryFormationUtil getInstance() throws Exception{
        if (zrQueryUtil == null) {
            zrQueryUtil = new ZRQueryFormationUtil();
            serverDir = SDDataManager.getInstance().getRootDir();
            Locale locale = Locale.getDefault();
            bnd = new SDResourceBundle(locale);
        }
        return zrQueryUtil;
    }

    /**
     * This method is to parse the sql query document file
     * @return Document
     * @throws Exception
     */

    private Document getSQLFileDocument(boolean isInitialUpload) throws Exception {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        docFactory.setIgnoringElementContentWhitespace(true);
        // Entities that carry a public identifier resolve to an input holding only an XML
        // declaration, so the referenced DTD is not loaded from its system location. A null public
        // id, or any exception, returns null, which leaves resolution to the parser's default
        // behaviour.
        docBuilder.setEntityResolver(
            new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {

                    try {
                        if (publicId == null) {
                            return null;
                        }
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    } catch (Exception e) {
                        return null;
                    }
                }
            });//NO I18N

        // The existence check runs before opening. The flag is only passed on to
        // stopUploadActivities if the file is missing.
        String fileName = getDataBaseSQLQueryXMLFileLocation(isInitialUpload);
        Document doc;
        // The stream is closed in finally so it is released even when parsing throws.
        FileInputStream fis = new FileInputStream(fileName);
        try {
            doc = docBuilder.parse(fis);
        } finally {
            fis.close();
        }
        return doc;
    }

    /**
     * This method is used for writing sql query document
     * @param doc
     * @throws Exception
     */
    private void writeSQLFileDocment(Document doc, boolean isInitialUpload) throws Exception {

        // Serializes the edited DOM with indentation straight over the same
        // database_sql_queries.xml that getSQLFileDocument read, replacing its contents.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StreamResult result = new StreamResult(new File(getDataBaseSQLQueryXMLFileLocation(isInitialUpload)));
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
    }

    /**
     * This method is used to replace the square brackets of a list string with parentheses
     * @param pks
     * @throws Exception
     * @return String
     */
    private String replaceParentheses(String pks) throws Exception {

        // Turns a List.toString value into an SQL IN list: "[101, 205]" becomes "(101, 205)" and
        // an empty list "[]" becomes "()". Every bracket in the string is removed, not only the
        // outer pair.
        pks = pks.replace("[", "");
        pks = pks.replace("]", "");
        pks = "(" + pks + ")";
        return pks;
    }

    /**
     * records maps a Query's tablename attribute to an ArrayList of key values. fromDate is
     * appended as a plain number and compared against wo.createdtime.
     */
    public void updateModifiedDataPopulationQuery(long fromDate, HashMap records) throws Exception {

        logger.log(Level.FINE, "updateModifiedDataPopulationQuery");
        ServicesUtil serviceUtil = ServicesUtil.getInstance();
        HashMap<String, String> zrConfig = serviceUtil.getServiceConfigDetails("zrconfig");//No I18N
        String SCPDatabaseName = zrConfig.get("SCPDatabaseName");//No I18N
        // TRUE is the isInitialUpload flag here, and it only reaches the missing-file handling.
        Document doc = getSQLFileDocument(Boolean.TRUE);
        String fileDir = serverDir + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "uploadstatus"
                         + File.separator + "uploadstatus.xml";//No I18N
        NodeList logFileList = doc.getElementsByTagName("Queries");//No I18N
        // Only the first Queries element is changed; its logfile attribute is pointed at
        // uploadstatus.xml under the server root.
        logFileList.item(0).getAttributes().getNamedItem("logfile").setNodeValue(fileDir);
        NodeList nodeList = doc.getElementsByTagName("Query");//No I18N
        String dbType = ServiceDeskUtil.getInstance().getActiveDBServer();
        for (int i = 0; i < nodeList.getLength(); i++) {
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();//No I18N
            nodeList.item(i).getAttributes().getNamedItem("dbname").setNodeValue(SCPDatabaseName);
            // UPDATEADD here, where the initial population sets TRUNCATEADD.
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("UPDATEADD");
            String query = nodeList.item(i).getTextContent();
            String pk = null;
            // A table with no entry in records gets "(0)" so that its IN clause is never empty.
            if (records.get(moduleName) != null) {
                ArrayList pkList = (ArrayList) records.get(moduleName);
                pk = replaceParentheses(pkList.toString());
            } else {
                pk = "(0)";
            }

            // Drops the existing where clause, everything after it, and the one character before
            // it: "select * from t wo where x=1" becomes "select * from t wo". The check is
            // case-sensitive, so an uppercase WHERE is left in place.
            if (query.contains("where")) {//No I18N
                query = query.substring(0,query.indexOf("where")-1);//No I18N
            }   
            
            // On PostgreSQL the flags are compared with the 't' and 'f' literals; on other
            // databases the same flags are compared with 1 and 0.
            if ("postgres".equalsIgnoreCase(dbType)) { //NO I18N
                query = query + " where wo.isparent='t' and dpt.isdeleted='f' ";//No I18N
            } else {
                query = query + " where wo.isparent=1 and dpt.isdeleted=0 "; //No I18N
            }
        
            
            // Only the Request table gets the time, key and business-unit filters; other tables
            // keep just the isparent/isdeleted condition. With fromDate 1000 and keys [5, 9] the
            // query ends "wo.createdtime>=1000 and wo.workorderid in (5, 9)".
            if (moduleName.equalsIgnoreCase("Request")) { //No I18N
                query = query + " and wo.workorderid is not null and wo.createdtime>=" + fromDate + " and wo.workorderid in " + pk;// No I18N
            // Unless the business_units global setting is exactly "all", its value is inserted
            // verbatim inside an IN list on wo.departmentid.
            String bu_config = ServiceDeskUtil.getInstance().getGlobalConfigValue("zreports","business_units");//No I18N
            if(!"all".equals(bu_config))
            {
                query+= "and wo.departmentid in ("+bu_config+")";//No I18N
            }
            }
            nodeList.item(i).setTextContent(query);
            logger.log(Level.FINE, "the Initial data population Modified Query is=======>>>>" + query);
        }
        writeSQLFileDocment(doc, Boolean.TRUE);
    }

    /**
     * This method is used to get the Database Sql Query XML file location of the upload tool.
     * @throws Exception
     * @return String
     */
    private String getDataBaseSQLQueryXMLFileLocation(boolean isInitialUpload) throws Exception {

        // The path is fixed under the server root and is the same for both kinds of upload.
        String fileDir = serverDir + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "conf"
                         + File.separator + "database_sql_queries.xml";//NO I18N

        File file = new File(fileDir);
        // For a missing file, the upload is stopped with the localized dbnotfound message and the
        // logged path, and the path is still returned. If execution continues after that, opening
        // the file in getSQLFileDocument throws FileNotFoundException.
        if (!file.exists()) {
            String message = AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.exception.dbnotfound");
            String errMessage = "database_sql_queries.xml file not found [" + file.getAbsolutePath() + "]";
            logger.log(Level.INFO, errMessage);
            ZRDataUploadUtil.getInstance().stopUploadActivities(isInitialUpload, message, errMessage);
        }
        return fileDir;
    }

    /**
     * Prepares the first-time load. Every query, whatever its table, gets TRUNCATEADD, the
     * isparent/isdeleted filter, the createdtime lower bound and the business-unit filter, with no
     * key list.
     */
    public void modifyInitialDataPopulationQuery(long fromDate) throws Exception {

        logger.log(Level.FINE, "modifyInitialDataPopulationQuery");
        String fileDir = serverDir + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "uploadstatus"
                         + File.separator + "uploadstatus.xml";//No I18N
        ServicesUtil serviceUtil = ServicesUtil.getInstance();
        HashMap<String, String> zrConfig = serviceUtil.getServiceConfigDetails("zrconfig");//No I18N
        String SCPDatabaseName = zrConfig.get("SCPDatabaseName");//No I18N
    
        // FALSE is the isInitialUpload flag here, and it only matters when the file is missing.
        Document doc = getSQLFileDocument(Boolean.FALSE);
        NodeList logFileList = doc.getElementsByTagName("Queries");//No I18N
        String dbType = ServiceDeskUtil.getInstance().getActiveDBServer();
        logFileList.item(0).getAttributes().getNamedItem("logfile").setNodeValue(fileDir);

        NodeList nodeList = doc.getElementsByTagName("Query");//No I18N

        for (int i = 0; i < nodeList.getLength(); i++) {
            String query = nodeList.item(i).getTextContent(); //No I18N
            nodeList.item(i).getAttributes().getNamedItem("dbname").setNodeValue(SCPDatabaseName);
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("TRUNCATEADD");
            if (query.contains("where")) { //NO I18N
                query = query.substring(0, query.indexOf("where") - 1);//No I18N
            }
            if ("postgres".equalsIgnoreCase(dbType)) { //NO I18N
                query = query + " where wo.isparent='t' and dpt.isdeleted='f' "; //NO I18N
            } else {
                query = query + " where wo.isparent=1 and dpt.isdeleted=0 "; //NO I18N
            }
            query = query + " and wo.workorderid is not null and wo.createdtime>=" + fromDate;
            String bu_config = ServiceDeskUtil.getInstance().getGlobalConfigValue("zreports","business_units");//No I18N
            if(!"all".equals(bu_config))
            {
                // The clause begins with a space, so it stays apart from the createdtime value.
                // For example, fromDate 1000 and business_units "2,4" end the query with
                // "wo.createdtime>=1000 and wo.departmentid in (2,4)".
                query+= " and wo.departmentid in ("+bu_config+")";//No I18N
            }
            nodeList.item(i).setTextContent(query);
        }
        writeSQLFileDocment(doc, Boolean.FALSE);
    }
}
