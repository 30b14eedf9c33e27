/*
 * Imports knowledge-base solutions from an uploaded Excel sheet through a multi-step Struts flow
 * chosen by the operation value. The upload step saves the file under ../importxls/solution and
 * passes headers, sheet names and row counts to the view. The check step stores the column
 * mapping, lists topic and technician values the database does not know, and then either stops for
 * review or imports; a later import step reloads the stored mapping and imports. Each data row
 * becomes a field map through getProperSolutionValues and is added through solUtil, while rejected
 * rows go to an XLS and a CSV that the download operations send back.
 */
package com.calvodex.supportcenter.kbase.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.util.XLSParser;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.workorder.form.ImportRequestForm;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public final class ImportSolutionAction extends Action {


    private Logger logger = Logger.getLogger(ImportSolutionAction.class.getName());
    /**
     * Set at the start of every execute call and read by getExtraFieldsImportSol and
     * getProperSolutionValues, so those helpers rely on execute having run first on this instance.
     */
    private SolutionUtil solUtil = null;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        solUtil = SolutionUtil.getInstance();
        // Struts forward name used at the end; it stays "default" if a branch never assigns it,
        // for example when the check or import step throws before choosing a result.
        String forward = "default";
        String message = "Error";
        XLSParser xlsParser = new XLSParser();
        try {
            request.setAttribute("tabName", bnd.getString("sdp.header.solutions"));
            request.setAttribute("module", "solution");

            final ImportRequestForm f = (ImportRequestForm) form;
            String operation = f.getOperation();

            // The operation comes from the form first, then from the raw request parameter, and
            // falls back to the first wizard step when neither is set.
            operation = (operation == null) ? request.getParameter("operation") : operation;
            operation = (operation == null) ? "importSolutionWizard1" : operation;
            request.setAttribute("operation", operation);
            logger.log(Level.INFO,"operation :::::::::; "+operation);
            TreeMap viewList = solUtil.getDefaultViews(request);
            request.setAttribute("defaultViews", viewList);
            TreeMap solCommentViewList = solUtil.getDefaultSolCommentViews(request);
            request.setAttribute("solCommentViewList", solCommentViewList);
            // Every operation except sampleXLS also needs the DepartmentAdmin permission; an
            // unknown operation or a failed check ends in the AuthError forward.
            if ("importSolutionWizard1".equals(operation) && SDAuthorizationUtil.getInstance().isUserPermitted(request, "DepartmentAdmin")) {
                forward = operation;
            } else if ("parseXLSFile".equals(operation) && SDAuthorizationUtil.getInstance().isUserPermitted(request, "DepartmentAdmin")) {
                FormFile file = f.getTheFile();
                // Backslashes become slashes so that getName keeps only the last segment of a
                // client path, e.g. "C:\docs\kb.xls" becomes "kb.xls", and the upload lands
                // directly in the import folder.
                String fileName = new File(file.getFileName().replace('\\', '/')).getName();
                // Relative path, so the folder is resolved against the server's working directory;
                // the same prefix is rebuilt for every file this class reads or writes.
                String filePath = new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).toString();
                InputStream stream = null;
                FileOutputStream fos = null;
                BufferedInputStream bis = null;
                try {
                    stream = file.getInputStream();
                    File inputPath = new File(filePath);
                    File inputFile = new File(inputPath, fileName);
                    inputPath.mkdirs();
                    fos = new FileOutputStream(inputFile);
                    bis = new BufferedInputStream(stream, 1024);
                    byte[] bufr = new byte[1024];
                    int c = 0;
                    int br = 0;
                    // Copies the upload in 1 KB chunks and writes only the c bytes actually read,
                    // so the last partial chunk is not padded.
                    while ((c = bis.read(bufr, 0, 1024)) != -1) {
                        fos.write(bufr, 0, c);
                        br += c;
                    }
                    // Later steps get this relative path back as the xlsfile request parameter,
                    // and checkImportPath requires it to stay inside the import folder.
                    request.setAttribute("xlsfile", filePath + fileName);
                } catch (FileNotFoundException fnfe) {
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.importAssetAction.saveFailure"), false);
                    // On a save failure the operation is switched back to the first wizard step,
                    // and it becomes the forward further down.
                    operation = "importSolutionWizard1";
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.importAssetAction.saveFailure"), false);
                    operation = "importSolutionWizard1";
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                }
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(new File(filePath, fileName));
                    Sheet xlsSheet = xlsParser.getSheet(fis);
                    Vector headerVecClone = (Vector) xlsParser.getHeaders(xlsSheet);
                    if (headerVecClone == null || headerVecClone.isEmpty()) {
                        ServiceDeskUtil.addFailureMessage(request, bnd.getString("scp.request.importrequests.noHeader"), false);
                        operation = "importSolutionWizard1";
                    }
                    // Empty header names are removed from a copy while the original is iterated,
                    // so the iterator is never changed under it; each empty entry removes one ""
                    // from the copy.
                    Vector headerVec = (Vector) headerVecClone.clone();
                    StringBuffer emptyHeaders = null;
                    Iterator headerItr = headerVecClone.iterator();
                    while (headerItr.hasNext()) {
                        emptyHeaders = new StringBuffer();
                        emptyHeaders.append(headerItr.next());
                        if ("".equals(emptyHeaders.toString())) {
                            headerVec.remove(emptyHeaders.toString());
                        }
                        emptyHeaders.append(",");
                    }
                    ArrayList headers = new ArrayList(headerVec);
                    StringBuffer rowCountMap = new StringBuffer();
                    HashMap sheetMap = new HashMap();
                    // Records each sheet as a 1-based number mapped to its name and row count, so
                    // a file with sheets of 10 and 5 rows gives rowCountMap "1=10,2=5,".
                    int totalSheetCount = xlsParser.getSheetCount(new File(filePath, fileName));
                    request.setAttribute("totalsheetcount", totalSheetCount);
                    f.setSheetCount(totalSheetCount);
                    int rowCount = 0;
                    Sheet sheet;
                    Workbook workbook = null;
                    for (int i = 0; i < totalSheetCount; i++) {
                        workbook = Workbook.getWorkbook(new File(filePath, fileName));
                        sheet = workbook.getSheet(i);
                        rowCount = xlsParser.getCurrentSheetRowCount(sheet);
                        rowCountMap.append(i + 1).append('=').append(rowCount).append(',');
                        sheetMap.put(i + 1, sheet.getName());
                        workbook.close();
                    }

                    request.setAttribute("rowcount", rowCountMap);
                    request.setAttribute("headers", headers);
                    request.setAttribute("sheetMap", sheetMap);
                    Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                    // User-defined solution fields of the request's department are passed to the
                    // view only when at least one exists.
                    Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Solution_Fields", departmentID);
                    logger.log(Level.FINE, "UDFVector is " + udfVector);
                    if (udfVector != null && udfVector.size() > 0) {
                        request.setAttribute("UDFProp", udfVector);
                    }
                } catch (BiffException e) {
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.importAssetAction.parseFailure"), false);
                    operation = "importSolutionWizard1";
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.importAssetAction.parseFailure"), false);
                    operation = "importSolutionWizard1";
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
                if (request.getParameter("forwardTo") != null) {
                    request.setAttribute("forwardTo", "true");
                }
                // The forward is the operation itself: "parseXLSFile" on success, or
                // "importSolutionWizard1" when any step above reset it after a failure.
                request.setAttribute("forward", operation);
                forward = operation;
            } else if ("importSolutionsCheck".equals(operation) && SDAuthorizationUtil.getInstance().isUserPermitted(request, "DepartmentAdmin")) {
                Properties importProp = new Properties();
                String column = null;
                String value = null;
                ObjectOutputStream oos = null;
                Enumeration e = request.getParameterNames();
                while (e.hasMoreElements()) {
                    column = (String) e.nextElement();
                    // Every other parameter is kept, so besides the solution-field to XLS-column
                    // pairs the map also carries xlsfile and sheetcount, which the importSolutions
                    // step reads back.
                    if (!"operation".equals(column) && !"chooseXLS".equals(column)) {
                        value = request.getParameter(column);
                        importProp.put(column, value);
                    }
                }
                //importProp contains key: solution column name and value: xls column name
                try {
                    File file = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).append("XLSTemplate.properties").toString());
                    // The file is replaced on each check and holds the Properties in Java
                    // serialization form, not in .properties text, matching the readObject call in
                    // the importSolutions branch.
                    file.delete();
                    file.createNewFile();
                    oos = new ObjectOutputStream(new FileOutputStream(file));
                    oos.writeObject(importProp);
                    oos.flush();
                    // Throws FileNotFoundException for a path outside the import folder; the catch
                    // below then logs it and the forward stays "default".
                    String xlsfile = checkImportPath(request.getParameter("xlsfile"));
                    int sheetNo = 0;
                    // "-1" keeps the first sheet; any other value is a 1-based sheet number turned
                    // into a 0-based index, so "3" selects index 2.
                    if (!"-1".equals(request.getParameter("sheetcount").toString())) {
                        sheetNo = Integer.parseInt(request.getParameter("sheetcount").toString());
                        sheetNo--;
                    }
                    // Column names always come from row 0 of the first sheet, while the data rows
                    // come from the chosen sheet.
                    Sheet sheetHeader = xlsParser.getSheet(new FileInputStream(xlsfile), 0);
                    Sheet xlsSheet = xlsParser.getSheet(new FileInputStream(xlsfile), sheetNo);
                    request.setAttribute("sheetName", xlsSheet.getName());
                    ArrayList headers = new ArrayList(xlsParser.getHeaders(sheetHeader));
                    logger.log(Level.INFO,"importProp ::: "+importProp);
                    StringBuffer missedReqfield = getExtraFieldsImportSol(request , importProp, xlsSheet, headers);
                    // A non-empty result is a set of HTML table rows of unknown values shown on
                    // the "check" page; an empty one imports at once.
                    if (missedReqfield.length() != 0) {
                        request.setAttribute("importcheck", missedReqfield.toString());
                        forward = "check";
                    } else {
                        forward = addSolutionFromXls(request, xlsfile, sheetNo, xlsSheet, headers, importProp);
                    }
                } catch (Exception e1) {
                    String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                    logger.log(Level.SEVERE, str, e1);
                } finally {
                    if (oos != null) {
                        oos.close();
                    }
                }
            } else if ("importSolutions".equals(operation) && SDAuthorizationUtil.getInstance().isUserPermitted(request, "DepartmentAdmin")) {
                Properties importProp = new Properties();
                FileInputStream fos = null;
                ObjectInputStream oos = null;
                File file = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).append("XLSTemplate.properties").toString());
                try {
                    // The mapping saved by the importSolutionsCheck step is reloaded here, so that
                    // step must have run first for this import folder.
                    if (file.exists()) {
                        fos = new FileInputStream(file);
                        oos = new ObjectInputStream(fos);
                        importProp = (Properties) oos.readObject();
                        oos.close();
                    }
                    int sheetNo = 0;
                    if (!"-1".equals(importProp.getProperty("sheetcount").toString())) {
                        sheetNo = Integer.parseInt(importProp.getProperty("sheetcount").toString());
                        sheetNo--;
                    }
                    String xlsfile = checkImportPath(importProp.getProperty("xlsfile").toString());
                    Sheet xlsSheet = xlsParser.getSheet(new FileInputStream(xlsfile), sheetNo);
                    Sheet sheetHeader = xlsParser.getSheet(new FileInputStream(xlsfile), 0);
                    ArrayList headers = new ArrayList(xlsParser.getHeaders(sheetHeader));
                    forward = addSolutionFromXls(request, xlsfile, sheetNo, xlsSheet, headers, importProp);
                    request.setAttribute("sheetName", xlsSheet.getName());
                } catch (Exception e) {
                    String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                    logger.log(Level.SEVERE, str, e);
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                }
            } else if ((("failedSolutionsListWithErrors".equals(operation) || "failedSolutionsList".equals(operation)) && SDAuthorizationUtil.getInstance().isUserPermitted(request, "DepartmentAdmin")) || "sampleXLS".equals(operation)) {
                String extension = ".xls";
                if ("failedSolutionsListWithErrors".equals(operation)) {
                    extension = ".csv";
                }
                // The file name is the operation plus its extension, giving
                // failedSolutionsList.xls, failedSolutionsListWithErrors.csv or sampleXLS.xls.
                File file = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).append(operation).append(extension).toString());
                if ("sampleXLS".equals(operation)) {
                    if (file.exists()) {
                        file.delete();
                    }
                    String filePath = new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).toString();
                    File inputPath = new File(filePath);
                    inputPath.mkdirs();
                    WritableWorkbook workbook = Workbook.createWorkbook(file);
                    WritableSheet excelSheet;
                    workbook.createSheet("Sample List", 0);
                    excelSheet = workbook.getSheet(0);
                    ArrayList headers = new ArrayList();
                    headers.add("Title");
                    headers.add("Content");
                    headers.add("Topic");
                    headers.add("Publish in portal");
                    headers.add("Keywords");
                    headers.add("Created Date");
                    // Row 0 holds the sample column names and row 1 an example solution whose
                    // created date uses the same default pattern that getProperSolutionValues
                    // applies.
                    for (int i = 0; i < headers.size(); i++) {
                        Label label = new Label(i, 0, headers.get(i).toString());
                        excelSheet.addCell(label);
                    }
                    ArrayList firstRow = new ArrayList();
                    String currentTime = "";
                    firstRow.add("Test Title");
                    firstRow.add("Test Content");
                    firstRow.add("General");
                    firstRow.add("Yes");
                    firstRow.add("keyword1,keyword2");
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
                    Date now = new Date();
                    currentTime = sdfDate.format(now);
                    firstRow.add(currentTime);

                    for (int i = 0; i < firstRow.size(); i++) {
                        Label label = new Label(i, 1, firstRow.get(i).toString());
                        excelSheet.addCell(label);
                    }
                    workbook.write();
                    workbook.close();
                }
                InputStream is = new FileInputStream(file);
                // The buffer is sized from the file length and filled until full or until read
                // reports end of stream; only a completely filled buffer is sent.
                byte[] bytes = new byte[(int) file.length()];
                int offset = 0;
                int numRead = 0;
                while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                    offset += numRead;
                }
                is.close();
                if (offset < bytes.length) {
                    logger.log(Level.INFO, message, "File is too large to process");
                } else {
                    response.setContentLength(bytes.length);
                    response.setHeader("Content-disposition", "attachment; filename=" + operation + extension);
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");
                    java.io.OutputStream outi = response.getOutputStream();
                    outi.write(bytes);
                    outi.close();
                }
                // Returning null tells Struts the response has already been written, so no forward
                // is followed.
                return null;
            } else {
                forward = "AuthError";
            }
        } catch (Exception e) {
            // Any exception that escapes the branches above triggers a rollback and adds the
            // generic "Error" message before the forward is looked up.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, import solutions.");
            e.printStackTrace();
            this.logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
        }

        return mapping.findForward(forward);
    }

    /**
     * Returns the given path if it denotes a file inside the solution import folder.
     */
    private String checkImportPath(String path) throws IOException {
        // Both paths are made canonical so that ".." segments and links are resolved before the
        // prefix test.
        File base = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").toString()).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        // The separator suffix requires the target to be strictly inside the folder; a path naming
        // the folder itself, or a sibling such as "solution2", fails the test. The caller receives
        // the original path string, not the canonical one.
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new FileNotFoundException(path);
        }
        return path;
    }

    /**
     * Checks the mapped topic, creator and updator columns of the XLS sheet
     * against the values known in the DB and lists the unknown ones.
     */
   public StringBuffer getExtraFieldsImportSol(HttpServletRequest request, Properties prop, Sheet xlsSheet, ArrayList headers) throws Exception {
        // Builds HTML rows, one per mapped field whose XLS column holds values unknown to the
        // database; a mapping value of "-1" means the field is not mapped and skips it.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        StringBuffer missedReqfield = new StringBuffer();
        Hashtable field = new Hashtable();
        SDResourceBundle bnd = new SDResourceBundle( request );
        String[] solFields = {
            "Topic",
            "Creator",
            "Updator",
            "BusinessUnit"};
        // The loop stops one short of the array length, so only Topic, Creator and Updator are
        // visited and the BusinessUnit branch below is not reached from here.
        for (int i = 0; i < solFields.length - 1; i++) {
            String fieldHeaders = solFields[i];
            String xlsHeaders = "";
            String propString = "";
            if (("topic".equalsIgnoreCase(fieldHeaders)) && (!"-1".equalsIgnoreCase(prop.getProperty("topic")))) {
                propString = bnd.getString("sdp.solutions.newsolution.topic");
                xlsHeaders = prop.getProperty("topic");
                // Known topic names for the department are loaded into field and compared with the
                // mapped column by getExtrafieldsImportString.
                field.putAll(solUtil.getAllKBTopics(departmentID));
            } else if ((("creator".equalsIgnoreCase(fieldHeaders)) && (!"-1".equalsIgnoreCase(prop.getProperty("creator")))) || (("updator".equalsIgnoreCase(fieldHeaders)) && (!"-1".equalsIgnoreCase(prop.getProperty("updator"))))) {
                if (("creator".equalsIgnoreCase(fieldHeaders)) && (!"-1".equalsIgnoreCase(prop.getProperty("creator")))) {
                    propString = bnd.getString("sdp.solutions.newsolution.createdby");
                    xlsHeaders = prop.getProperty("creator");
                } else {
                    propString = bnd.getString("sdp.solutions.newsolution.updatedby");
                    xlsHeaders = prop.getProperty("updator");
                }
                // Creator and updater are both checked against the department's technicians, each
                // with its own label and mapped column.
                field.putAll(ServiceDeskUtil.getInstance().getAllTechnician(departmentID));
            } else if ("businessUnit".equalsIgnoreCase(fieldHeaders) && (!"-1".equalsIgnoreCase(prop.getProperty("businessUnit")))) {
                propString = bnd.getString("sdp.requests.common.dept");
                xlsHeaders = prop.getProperty("businessUnit");
                field.putAll(APIUtil.getFieldMap("businessUnit", departmentID, request));
            }
            // An unmapped field leaves xlsHeaders empty and is skipped; a null mapping is skipped
            // as well.
            if ((xlsHeaders != null) && !(xlsHeaders.equals(""))) {
               missedReqfield = getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedReqfield, headers);
            }
            // Cleared after every field so that values from one lookup never count as known for
            // the next field.
            field.clear();
        }
        return missedReqfield;
    }
    
    /**
     * Appends the values of the given XLS column that are missing in the DB
     * field values as an HTML table row.
     */
    private StringBuffer getExtrafieldsImportString(String requestFields,
            String fieldXLS,
            Sheet xlsSheet,
            Hashtable field,
            StringBuffer missedReqfield , ArrayList headers) throws Exception 
    {
        XLSParser xlsParser = new XLSParser();
        int rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet);
        // Indexed by row number, with row 0 left null because the header row is skipped from k = 1
        // onward.
        String[] xlsFieldArray = new String[rowCount];
        List<String> xlsField = new ArrayList<String>();
        for (int i = 0; i < headers.size(); i++) {
            // Finds the sheet column whose header equals the mapped XLS column name and copies its
            // cell text row by row.
            if (headers.get(i).equals(fieldXLS)) {
                Cell[] columnEntry = xlsSheet.getColumn(i);
                for (int k = 1; k < columnEntry.length; k++) {
                    if (columnEntry[k] != null)
                    {
                        xlsFieldArray[k] = columnEntry[k].getContents();
                    }
                }
            }

        }
        for (String s : xlsFieldArray) {
            // Keeps distinct non-empty values in lower case, so "Network" and "network" count
            // once.
            if (s == null || s.length() == 0 || xlsField.contains(s.toLowerCase())) {
                continue;
            }
            xlsField.add(s.toLowerCase());
        }
        List<String> DBField = new ArrayList<String>(field.values());
        List<String> DBFieldCase = new ArrayList<String>();
        for (int i = 0; i < DBField.size(); i++) {
            DBFieldCase.add(DBField.get(i).toString().toLowerCase());
        }
        // Comparison is case-insensitive because both sides are lower-cased; what remains are
        // values with no database match.
        xlsField.removeAll(DBFieldCase);
    
        if ((xlsField != null) && (!xlsField.isEmpty())) {
            missedReqfield.append("<tr><td class='bbotgrey'>");
            missedReqfield.append(requestFields);
            missedReqfield.append("</td><td class='bbotgrey'>");
            for (String s : xlsField) {
                missedReqfield.append(s);
                missedReqfield.append(", ");
            }
            // Turns the comma of the final ", " into a space, e.g. values network and email give
            // "network, email  " inside the cell.
            missedReqfield.setCharAt(missedReqfield.length() - 2, ' ');
            missedReqfield.append("</td></tr>");
        }
        return missedReqfield;

    }


    /**
     * Add solution from xls
     */
    public String addSolutionFromXls(HttpServletRequest request, String xlsfile, int sheetNo, Sheet xlsSheet, ArrayList headers, Properties importProp) {
        // Returns "result" once the file is processed, even if the per-row work failed, and
        // "parseXLSFile" when the XLS file does not exist.
        String forward = "parseXLSFile";
        try {
            SDResourceBundle bnd = new SDResourceBundle(request);
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            Long userID = (Long) request.getSession().getAttribute("userID");
            String column = null;
            String value = null;
            XLSParser xlsParser = new XLSParser();
            if (new File(xlsfile).exists()) {
                BufferedWriter failedRecordsWithError = null;
                Workbook wb = null;
                WritableWorkbook failedWorkbook = null;
                try {
                    // A new failed-list workbook is created with the header row on each run and
                    // written, then reopened below as a writable copy so rejected rows can be
                    // appended.
                    File failedRecords = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).append("failedSolutionsList.xls").toString());
                    WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
                    WritableSheet excelSheet;
                    workbook.createSheet("Failed List", 0);
                    excelSheet = workbook.getSheet(0);
                    // The CSV of rejected rows with their error messages is overwritten on each
                    // run and written as UTF-8.
                    failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).append("failedSolutionsListWithErrors.csv").toString())), "UTF8"));
                    String row = null;
                    logger.log(Level.INFO, "headers ::: {0}", headers);
                    logger.log(Level.INFO, "importProp ::: {0}", importProp);
                    for (int i = 0; i < headers.size(); i++) {
                        Label label = new Label(i, 0, headers.get(i).toString());
                        excelSheet.addCell(label);
                    }
                    workbook.write();
                    workbook.close();
                    int failedRecord = 0, iterate = 0;
                    int rowCount = 0;
                    // Only the first sheet (index 0) has a header row to skip; other sheets are
                    // read from row 0, since their column names come from the first sheet.
                    if (sheetNo > 0) {
                        iterate = 0;
                    } else {
                        iterate = 1;
                    }
                    rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) - 1; // cause the header is row 0
                    ArrayList localRow = new ArrayList();
                    File xls = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("solution").append(File.separator).append("failedSolutionsList.xls").toString());
                    wb = Workbook.getWorkbook(xls);
                    failedWorkbook = Workbook.createWorkbook(xls, wb);
                    WritableSheet failedSheet = failedWorkbook.getSheet(0);
                    // Starts at the last used row; with only the header row written this is 0, and
                    // each failure increments it before writing, so the first rejected row lands
                    // on row 1.
                    int failedRows = failedSheet.getRows() - 1;
                    for (int j = iterate; j <= rowCount; j++) {
                        try {
                            localRow = (ArrayList) xlsParser.getRowFromSheet(xlsSheet, j);
                            Enumeration e = importProp.propertyNames();
                            Properties prop = new Properties();
                            while (e.hasMoreElements()) {
                                column = (String) e.nextElement();
                                value = (String) importProp.get(column);
                                String solValue = "";
                                if (column.equalsIgnoreCase("dateFormat")) {
                                    solValue = value.trim();
                                } else if (headers.indexOf(value) != -1) {
                                    solValue = (String) localRow.get(headers.indexOf(value));
                                }
                                prop.put(column, solValue);
                            }
                            // The business unit is removed from the row's properties and used only
                            // to pick the department, falling back to the request's department
                            // when blank; an unknown name rejects the row.
                            String businessUnit = (String) prop.remove("businessUnit");
                            Long rowDepartmentID = departmentID;
                            if (businessUnit != null && !"".equals(businessUnit.trim())) {
                                rowDepartmentID = APIUtil.getDepartmentID(businessUnit.trim());
                                if (rowDepartmentID == null) {
                                    throw new Exception("No such Business Unit exists " + businessUnit);
                                }
                            }
                            prop.setProperty("departmentID", rowDepartmentID.toString());
                            prop.setProperty("userID", userID.toString());
                            // Only an empty mapped title rejects the row here;
                            // getProperSolutionValues checks title and content again after
                            // trimming.
                            if (("").equals(prop.getProperty("title"))) {
                                throw new Exception("Solution title cannot be empty");
                            }
                            logger.log(Level.INFO, "<br> Time before {0}");

                            HashMap solAddHash = getProperSolutionValues(prop);
                            solAddHash.put("memo", "XLS Import");
                            solAddHash.put("notify", "false");
                            // Each row is added on its own, so a failure in one row only affects
                            // that row; the new SOLUTIONID is read back just for the log.
                            DataObject addKBDO = solUtil.addKB(request, solAddHash);
                            Long solID = (Long) addKBDO.getFirstValue("Solution", "SOLUTIONID");

                            logger.log(Level.INFO, "<br> Solution Added Successfully with ID {0}", solID);
                        } catch (Exception ex) {
                            failedRows++;
                            failedRecord++;
                            ex.printStackTrace();
                            // The rejected row is copied cell by cell into the failed workbook and
                            // joined with commas for the CSV.
                            ArrayList failedRow = (ArrayList) xlsParser.getRowFromSheet(xlsSheet, j);
                            for (int i = 0; i < failedRow.size(); i++) {
                                Label label = new Label(i, failedRows, failedRow.get(i).toString());
                                failedSheet.addCell(label);
                                if (row != null) {
                                    row = row + "," + failedRow.get(i).toString();
                                } else {
                                    row = failedRow.get(i).toString();
                                }
                            }
                            if (row != null) {
                                // Each CSV entry is the failure count, the exception message and
                                // the row, e.g. "1) Solution title is empty" then "Title A,Content
                                // B".
                                failedRecordsWithError.write(failedRecord + ") " + ex.getMessage() + "\n" + row + "\n");
                            }
                            row = null;
                        }
                    }
                    localRow = null;
                    failedRecordsWithError.flush();
                    failedWorkbook.write();
                    failedWorkbook.close();
                    failedWorkbook = null;
                    // Rows from sheets past the first start at 0, so one is added back: 11 rows
                    // give 10 records on the first sheet and 11 on later ones.
                    if (sheetNo > 0) {
                        rowCount++;
                    }
                    request.setAttribute("totalRecords", new Long(rowCount));
                    // Successful records are the total minus the rows that threw, e.g. 10 total
                    // and 2 failed give 8.
                    request.setAttribute("successRecords", new Long(rowCount - failedRecord));
                    request.setAttribute("failedRecords", new Long(failedRecord));
                } catch (Exception e) {
                    String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                    if (e != null) {
                        str = e.toString();
                    }
                    logger.log(Level.SEVERE, str, e);
                    // The view receives the exception under operation_failed while the forward
                    // still becomes "result".
                    request.setAttribute("operation_failed", e);
                } finally {
                    if (failedRecordsWithError != null) {
                        failedRecordsWithError.close();
                    }
                    if (wb != null) {
                        wb.close();
                    }
                    if (failedWorkbook != null) {
                        failedWorkbook.close();
                    }
                }
                forward = "result";
            } else {
                request.setAttribute("operation_failed", "File not found error");
                forward = "parseXLSFile";
                if (request.getParameter("forwardTo") != null) {
                    request.setAttribute("forwardTo", "true");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in import " + ex);
            ex.printStackTrace();
        }
        return forward;
    }

    /**
     * Get properties of solution from xls
     */
    public HashMap getProperSolutionValues(Properties solutionProp) throws Exception {
        logger.log(Level.INFO, " solutionProp in getProperSolutionValues ::: " + solutionProp);
        // departmentID and userID are put in by addSolutionFromXls, so a missing or non-numeric
        // value makes the Long constructor throw and rejects the row.
        Long departmentID = new Long((String) solutionProp.get("departmentID"));
        Long userID = new Long((String) solutionProp.get("userID"));
        String dateFormat = (String) solutionProp.get("dateFormat");
        // Without a mapped dateFormat, dates are parsed with the same pattern the sample sheet
        // writes for its created date.
        dateFormat = (dateFormat != null) ? dateFormat : "dd MMM yyyy, HH:mm:ss";
        HashMap solAddHash = new HashMap();
        solAddHash.put("departmentID", departmentID);
        solAddHash.put("userID", userID);
        HashMap dateMap = new HashMap();
        Object solFieldID = null;
        Enumeration e = solutionProp.keys();
        while (e.hasMoreElements()) {
            String keyname = (String) e.nextElement();
            String keyvalue = solutionProp.getProperty(keyname);
            solFieldID = null;
            // Keys are matched case-insensitively, and "subject" and "description" are accepted as
            // aliases for title and content.
            if (keyname.equalsIgnoreCase("title") || keyname.equalsIgnoreCase("subject")) {
                if (keyvalue == null || "".equals(keyvalue.trim())) {
                    throw new Exception("Solution title is empty");
                } else {
                    solAddHash.put("TITLE", keyvalue.trim());
                }
            } else if (keyname.equalsIgnoreCase("content") || keyname.equalsIgnoreCase("description")) {
                if (keyvalue == null || "".equals(keyvalue.trim())) {
                    throw new Exception("Solution content is empty");
                } else {
                    solAddHash.put("DESCRIPTION", keyvalue.trim());
                }
            } else if (keyname.equalsIgnoreCase("topic")) {
                solFieldID = solUtil.getTopicID(keyvalue, departmentID);
                if (solFieldID == null) {
                    throw new Exception("Solution topic '" + keyvalue + "' does not exists");
                }
                solAddHash.put("TOPICID", solFieldID.toString());
            } else if (keyname.equalsIgnoreCase("status")) {
                solFieldID = solUtil.getSolutionStatusId(keyvalue);
                // An unknown status name falls back to the id of the "UnApproved" status.
                solFieldID = (solFieldID != null) ? solFieldID : solUtil.getSolutionStatusId("UnApproved");
                solAddHash.put("STATUSID", solFieldID);
            } else if (keyname.equalsIgnoreCase("isPublic")) {
                // Only "yes" or "true", in any case and after trimming, make the solution public;
                // any other value or null gives "false".
                keyvalue = (keyvalue == null || (!"yes".equalsIgnoreCase(keyvalue.trim()) && !"true".equalsIgnoreCase(keyvalue.trim()))) ? "false" : "true";
                solAddHash.put("ISPUBLIC", keyvalue);
            } else if (keyname.equalsIgnoreCase("keywords")) {
                solAddHash.put("KEYWORDS", keyvalue.trim());
            } else if (keyname.equalsIgnoreCase("creator")) {
                // A name that does not resolve to a technician falls back to the importing user,
                // so creator never rejects a row.
                solFieldID = (Long) APIUtil.checkRequestProperty("supportRep", keyvalue, departmentID);
                solFieldID = (solFieldID != null) ? solFieldID : userID;
                solAddHash.put("CREATOR", solFieldID);

            } else if (keyname.equalsIgnoreCase("lastUpdator")) {
                solFieldID = (Long) APIUtil.checkRequestProperty("supportRep", keyvalue, departmentID);
                solFieldID = (solFieldID != null) ? solFieldID : userID;
                solAddHash.put("LASTUPDATOR", solFieldID);
            } else if (keyname.indexOf("UDF_LONG") >= 0) {
                // A non-numeric UDF_LONG value is logged and left out, not passed on, so the row
                // is not rejected for it.
                try {
                    solAddHash.put(keyname, new Long(keyvalue).toString());
                } catch (Exception num) {
                    logger.log(Level.SEVERE, "Exception in UDF_LONG " + num);
                }
            } else if (keyname.indexOf("UDF_CHAR") >= 0) {
                solAddHash.put(keyname, keyvalue);

            } else if (keyname.indexOf("UDF_DATE") >= 0) {
                keyvalue = APIUtil.getDateValue(keyvalue.trim(), dateFormat);
                solAddHash.put(keyname, keyvalue);
            } else if (keyname.equalsIgnoreCase("createdDate")) {
                // Date strings are only collected here and parsed after the loop, so the checks
                // between them see all three at once.
                dateMap.put("createdDate", keyvalue);
            } else if (keyname.equalsIgnoreCase("updatedDate")) {
                dateMap.put("lastUpdatedDate", keyvalue);
            } else if (keyname.equalsIgnoreCase("expiryDate")) {
                dateMap.put("expiryDate", keyvalue);
            }
        }
        String createdTimeStr = (String) dateMap.get("createdDate");
        String updatedTimeStr = (String) dateMap.get("lastUpdatedDate");
        String expiryDateStr = (String) dateMap.get("expiryDate");
        Long createdTime = null;
        Long updatedTime = null;
        Long expiryDate = null;
        Long currentTime = new Long(System.currentTimeMillis());
        try {
            // A parse with the row's format that throws is retried with a fixed fallback pattern;
            // a null or zero result then falls back to the current time.
            createdTime = (Long) ((createdTimeStr != null && (!createdTimeStr.equals("")) && (!createdTimeStr.equals("-"))) ? ServiceDeskUtil.dateInLong(createdTimeStr, dateFormat) : createdTime.longValue());
        } catch (Exception e1) {
            createdTime = ServiceDeskUtil.dateInLong(createdTimeStr, "MMM dd yyyy, HH:mm a");
        }
        createdTime = (createdTime != null && !createdTime.equals(0L)) ? createdTime : currentTime;
        try {
            updatedTime = (Long) ((updatedTimeStr != null && (!updatedTimeStr.equals("")) && (!updatedTimeStr.equals("-"))) ? ServiceDeskUtil.dateInLong(updatedTimeStr, dateFormat) : updatedTime.longValue());
        } catch (Exception e1) {
            updatedTime = ServiceDeskUtil.dateInLong(updatedTimeStr, "MMM dd yyyy, HH:mm a");
        }
        // A missing last-updated date defaults to the created time, and an updated time earlier
        // than the created time rejects the row.
        updatedTime = (updatedTime != null && !updatedTime.equals(0L)) ? updatedTime : createdTime;
        if (updatedTime < createdTime) {
            throw new Exception("Last Updated Date is prior to Created Date");
        }
        if (expiryDateStr != null && !"".equals(expiryDateStr) && !expiryDateStr.equals("-")) {
            try {
                // The expiry is reduced to a day in "dd MMM yyyy", with the same fallback pattern
                // on failure, and then pushed to 23:59:59 so the solution stays valid through that
                // whole day.
                expiryDateStr = DateTime.changeDateFormat(expiryDateStr, dateFormat, "dd MMM yyyy");
            } catch (Exception e1) {
                expiryDateStr = DateTime.changeDateFormat(expiryDateStr, "MMM dd yyyy, HH:mm a", "dd MMM yyyy");
            }
            if (expiryDateStr != null && !"".equals(expiryDateStr)) {
                expiryDateStr = expiryDateStr + ", 23:59:59";
                expiryDate = new Long(ServiceDeskUtil.dateInLong(expiryDateStr, "dd MMM yyyy, HH:mm:ss"));
                // A result of 0 or -1 is treated as no date; otherwise the expiry mode is set to
                // "ondate", and an expiry earlier than the created time rejects the row.
                if (expiryDate != null && !expiryDate.equals(0L) && !expiryDate.equals(-1L)) {
                    solAddHash.put("EXPIRE", "ondate");
                    if (expiryDate < createdTime) {
                        throw new Exception("Expiry Date is prior to Created Date");
                    }
                }
            }
        }
        solAddHash.put("CREATEDTIME", createdTime);
        solAddHash.put("LASTUPDATEDTIME", updatedTime);
        // EXPIREDATEINLONG stays null when no usable expiry date was given.
        solAddHash.put("EXPIREDATEINLONG", expiryDate);
        return solAddHash;
    }
}
