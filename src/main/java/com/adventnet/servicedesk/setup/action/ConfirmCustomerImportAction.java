/*
 * Runs the confirm step of a customer CSV import. When the form carries import data, it checks the
 * file path against the working directory and opens the file. It then passes the stream, the form,
 * its encoding and the request's department ID to CSVCustomerUtil, and puts the returned table on
 * the request for the view. Without import data it only forwards to the confirmation page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.admin.util.CSVCustomerUtil;
import com.adventnet.servicedesk.setup.form.ConfirmCustomerImportForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

public class ConfirmCustomerImportAction extends Action {

	private static Logger logger = Logger.getLogger(ConfirmCustomerImportAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception 
			{
		logger.log(Level.INFO,"Inside Customer confirm import");
		logger.log(Level.FINEST,"the form class : " + form.getClass());
		ConfirmCustomerImportForm cif = (ConfirmCustomerImportForm) form;
		String importData = cif.getImportData();
		String filePath   = cif.getFilePath();
		String fileEncoding = cif.getFileEncoding();
		String emailId = cif.getEmailId();
		logger.log(Level.FINEST,"filePath ::: "  + filePath);
		// The department ID is read before the branch, so it is looked up even when only the
		// confirmation page is shown.
		Long depID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		
		if(importData!=null)
		{
			// The flag is cleared before the import runs, so it is already null on the form if the
			// import throws.
			cif.setImportData(null);
			// A path that fails the check against the current working directory is rejected with
			// FileNotFoundException before any file is opened.
			if(!ServiceDeskUtil.getInstance().isInFolder(filePath, new File(".")))
			{
				throw new FileNotFoundException(filePath);
			}
			FileInputStream fis1     = new FileInputStream(new File(filePath));
			Vector headers = null;
			try
			{
				Hashtable htt = CSVCustomerUtil.getInstance().importCSVData(fis1, cif, fileEncoding, depID);
				// The view reads the import outcome from this request attribute.
				request.setAttribute("IMPORT_RESULT_HASH", htt);
			}
			catch (Exception etn) 
			{
				fis1.close();
				throw etn;
			}
			finally
			{
				if(fis1!=null)
				{
					fis1.close();
				}
			}
			return mapping.findForward("Success");
		}
		// A null importData means nothing has been confirmed yet, so the user sees the
		// confirmation page.
		return mapping.findForward("ImportConfirmation");
	}
}
