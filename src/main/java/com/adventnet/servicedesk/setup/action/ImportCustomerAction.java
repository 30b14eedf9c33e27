/*
 * Handles the first two steps of a CSV customer import. Without a step value it shows the file
 * input page and passes the product parameter through. With a step, it copies the upload into a
 * temporary file, reads the CSV headers, and loads the department's alias-name and field-type
 * tables for sales, customer and requester fields. The arrow parameter then chooses between the
 * product mapping page and the general mapping page, and both receive the file name, path,
 * encoding and headers as request attributes.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.admin.util.CSVCustomerUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.setup.form.ImportCustomerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Struts action for importing customers from a CSV file.
 */
public class ImportCustomerAction extends Action {
	private static Logger logger = Logger.getLogger(ImportCustomerAction.class.getName());
	/**
	 * Size in bytes of both the copy buffer and the BufferedInputStream's internal buffer.
	 */
	private static final int BUF_LEN = 1024;

	/**
     * Shows the file input page when no step is given; otherwise stores the
     * uploaded CSV file, reads its headers and forwards to the field mapping page.
     */
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        System.out.println("Inside ImportCustomerAction");

        ImportCustomerForm iuf = (ImportCustomerForm) form;
        String fileName,filePath;
        String step = iuf.getStep();
        System.out.println("step is : " + step);
        String fileEncoding = iuf.getFileEncoding();
        String importe= request.getParameter("product");
        System.out.println("product is : "+ importe);
        Long depID = ServiceDeskUtil.getInstance().getDepartmentID(request); 

        if(step==null){
        	request.setAttribute("importe",importe);
            return mapping.findForward("GetInputFile");
        }
        FormFile file = iuf.getTheFile();
        // Keeps only the last segment of the client's file name for display, because the upload
        // may carry a full local path.
        fileName = baseName(file.getFileName());
        // The temp file is created in the working directory, but only its bare name is kept. Every
        // later open of filePath, here and on the mapping pages, therefore resolves against the
        // working directory again.
        filePath=File.createTempFile("import", ".csv", new File(".")).getName();
        String arrow = request.getParameter("arrow");
        System.out.println("The arrow Value is "+arrow);
       
        InputStream stream = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
        	stream = file.getInputStream();
            fos = new FileOutputStream(filePath);
            bis = new BufferedInputStream(stream, BUF_LEN);
            
            byte[] bufr = new byte[BUF_LEN];
            int c = 0;
            int br = 0;
            
            // Copies the upload in chunks of at most BUF_LEN bytes until read returns -1 at end of
            // stream.
            while ((c = bis.read(bufr, 0, BUF_LEN)) != -1) 
            {
	            System.out.println("iterating... while");
	            fos.write(bufr, 0, c);
	            br += c;
            }
        } catch (Exception etn) {
            System.out.println("Exception in accessing streams");
            etn.printStackTrace();
            throw etn;
        } finally {
        	// Closing the BufferedInputStream also closes the stream it wraps, so the raw stream
        	// is closed directly only when the wrapper was never created.
        	if (fos != null) fos.close();
            if (bis != null) bis.close();
            else if (stream != null) stream.close();
        }
       
        // Read the headers from the uploaded CSV file.
        FileInputStream fis1 = new FileInputStream(new File(filePath));
        Vector headers = null;
        try {
            // If the headers cannot be read, the failure message is put on both the session and
            // the request, and the user goes back to the file input page.
            headers =  CSVUtil.getInstance().getHeadersFromCSV(fis1,fileEncoding);
        } catch (Exception etn) {
        	fis1.close();
                String failureMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contacts.importcsv.failurefile");
                ServiceDeskUtil.getInstance().addFailureMessageToSession(request, failureMessage, true);
                logger.log(Level.SEVERE, failureMessage, etn);
            request.setAttribute("operation_failed", failureMessage);
            return mapping.findForward("GetInputFile");
        } finally {
        	if(fis1 != null){
                fis1.close();
            }
        }
 
        System.out.println("fileName is : "+fileName);
        System.out.println("headers are : "+headers);
        request.setAttribute("fileName",fileName);
        request.setAttribute("fileEncoding", fileEncoding);
        request.setAttribute("filePath",filePath);
        request.setAttribute("headers",headers);
        Hashtable salesAliasName = CSVCustomerUtil.getInstance().getSalesAliasName(depID);
        request.setAttribute("salesAliasName", salesAliasName);
        Hashtable salesFieldType = CSVCustomerUtil.getInstance().getSalesFieldType(depID);
        request.setAttribute("salesFieldType", salesFieldType);
        Hashtable customerAliasName = CSVCustomerUtil.getInstance().getCustomerAliasName(depID);
        request.setAttribute("customerAliasName", customerAliasName);
        Hashtable customerFieldType = CSVCustomerUtil.getInstance().getCustomerFieldType(depID);
        request.setAttribute("customerFieldType", customerFieldType);
        Hashtable requesterAliasName = CSVCustomerUtil.getInstance().getRequesterAliasName(depID);
        request.setAttribute("requesterAliasName", requesterAliasName);
        Hashtable requesterFieldType = CSVCustomerUtil.getInstance().getRequesterFieldType(depID);
        request.setAttribute("requesterFieldType", requesterFieldType);
        // An arrow value of 1 selects the product field mapping and any other number selects the
        // general mapping. A missing or non-numeric value makes the Integer constructor throw
        // NumberFormatException.
        if(new Integer(arrow).intValue() == 1){
        return mapping.findForward("MapProductFields");
        }else{
        return mapping.findForward("MapFields");
        }
    }

    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int idx = Math.max(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')), name.lastIndexOf(':'));
        return name.substring(idx + 1);
    }
}
