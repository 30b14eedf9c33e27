/*
 * Handles the screen that links a product to an account (an organization row) for the current
 * department. Each request first needs the ViewProducts permission. It then runs at most one of
 * five operations: delete a link, load one for edit or view, save a new one, update one, or
 * prefill defaults from a chosen product. A shared tail then loads the sales user-defined fields,
 * the account name and the product list into request attributes and forwards to
 * DisplayAssociationForm, unless a permission check failed. The two public helpers turn the form's
 * strings into a Customer_Product row, persist it with its Sales_Fields values and refresh the
 * customer's index entry.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.AssociateCustProductForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts keeps one instance of an Action and lets concurrent requests share it, so per-request
 * data is held only in locals; the static logger is the class's only field.
 */
public class AssociateCustProductAction extends Action 
{
	private static Logger logger = Logger.getLogger(AssociateCustProductAction.class.getName());
	/**
	 * The branches are tested in this order: action=delPage, action=editPage or viewPage, save,
	 * update, then a product id other than "0", and only the first match runs. For example, a
	 * request with action=editPage and a save value loads the row and does not save it.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{		
			// This is the base gate for every operation; delete, save and update each check a
			// stronger permission inside their own branch.
			if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ViewProducts"))
			{
				return mapping.findForward("AuthError");
			}

				logger.log(Level.INFO, "*****************************************************************");
				logger.log(Level.INFO, "Inside AssociateCustProductAction ......... ");

				AssociateCustProductForm aCustProdForm = (AssociateCustProductForm)form;
				logger.log(Level.INFO, "custId : "+aCustProdForm.getCustId());
				logger.log(Level.INFO, "prodId : "+aCustProdForm.getProdId());
				logger.log(Level.INFO, "soldDate : "+aCustProdForm.getSoldDate());
				logger.log(Level.INFO, "warrantyYears : "+aCustProdForm.getWarrantyYears());
				logger.log(Level.INFO, "warrantyMonths : "+aCustProdForm.getWarrantyMonths());
				logger.log(Level.INFO, "noOfUnits : "+aCustProdForm.getNoOfUnits());
				logger.log(Level.INFO, "unitPrice : "+aCustProdForm.getUnitPrice());
				logger.log(Level.INFO, "taxRate : "+aCustProdForm.getTaxRate());
				logger.log(Level.INFO, "discount : "+aCustProdForm.getDiscount());
				logger.log(Level.INFO, "netPrice : "+aCustProdForm.getNetPrice());
				logger.log(Level.INFO, "save : "+aCustProdForm.getSave());


				// Save and update hold the submitted button values; a non-null value selects the
				// matching branch below.
				String save = aCustProdForm.getSave();
				String update = aCustProdForm.getUpdate();

				// Identifies one Customer_Product row; the delete and edit branches query by it,
				// and the edit branch puts it back on the request.
				String custProdId = request.getParameter("custProdId");
				logger.log(Level.INFO, "custProdId from parameter :: "+custProdId);
				
				// Reads the same custProdId parameter, so the sales UDF record id equals the
				// Customer_Product id; the tail uses it to choose between stored UDF values and
				// blank field definitions.
				String salesId =request.getParameter("custProdId");
				logger.log(Level.INFO, "salesId from parameter :: "+salesId);
				request.setAttribute("salesId", salesId);
				String action = request.getParameter("action");				
				logger.log(Level.INFO, "action :: "+action);
				String custid = request.getParameter("custid");
				//here we got custid - which needs to be set to the form .. 
				String cid = aCustProdForm.getCustId();
				String pid = aCustProdForm.getProdId();
				
				// The request's custid takes precedence; the form's value fills in only when the
				// parameter is absent. The delete and edit branches later replace it with the
				// CUSTOMER_ID of the stored row.
				if(custid == null && cid != null)
				{
					logger.log(Level.INFO, "assigning custid as cid : "+cid);
					custid = cid;
				}

				logger.log(Level.INFO, "Before entering the selection section");
				// userID is used only to format the sold date for display; departmentID scopes the
				// product lists, UDF definitions, column aliases and index entries.
				Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				if(action != null && action.equals("delPage"))
				{
					if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"DeleteProducts"))
					{
						return mapping.findForward("AuthError");
					}
					logger.log(Level.INFO, "For Deleting the product info of a Account");
					// The row is read before it is deleted so that its CUSTOMER_ID is still
					// available; the tail needs it to reload the account name after the row is
					// gone. elementAt(0) expects at least one matching row.
					Column col = Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID");
					Criteria ct = new Criteria(col, custProdId, QueryConstants.EQUAL);
					logger.log(Level.INFO, "ct of customer_product from del page :: "+ct);
					Vector custProdVec = DBUtilities.getInstance().getResultAsVectorOfHashtable("Customer_Product", ct);
					logger.log(Level.INFO, "custProdVec : "+custProdVec);
					Hashtable cphash = (Hashtable)custProdVec.elementAt(0);
					logger.log(Level.INFO, "cpHash :: "+cphash);
					Long cii = (Long)cphash.get("CUSTOMER_ID");
					custid = cii+"";
					logger.log(Level.INFO, "custid in delete :: "+custid);
					// Deletes with the same criteria used for the read, then refreshes the
					// customer's Account_Product index entry under the department.
					ResourcesUtil.getInstance().getPersistenceRemote().delete(ct);
					ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account_Product", "Update", cii, departmentID);
					request.setAttribute("prod_deleted", "success");
				}
				
				else if("editPage".equals(action) || "viewPage".equals(action))
				{
				// Copies every stored column of the link into the form so that the view can show
				// it for editing or read-only viewing.
				logger.log(Level.INFO, "For Editing the product info of a Account");
				Column col = Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID");
				Criteria ct = new Criteria(col, custProdId, QueryConstants.EQUAL);
				Vector custProdVec = DBUtilities.getInstance().getResultAsVectorOfHashtable("Customer_Product", ct);
				Hashtable cphash = (Hashtable)custProdVec.elementAt(0);
				logger.log(Level.INFO, "cpHash :: "+cphash);
				Long cii = (Long)cphash.get("CUSTOMER_ID");
				custid = cii+"";
				logger.log(Level.INFO, "custid issi :: "+custid);
				// PRODUCT_ID is read as Integer while CUSTOMER_ID is read as Long; these casts
				// must match the column types, or a ClassCastException follows.
				Integer pii = (Integer)cphash.get("PRODUCT_ID");
				aCustProdForm.setProdId(pii+"");
				//here the product list has to be loaded and this has to be set in the request.
				TreeMap tmp = DBUtilities.getInstance().getProductList(departmentID, new String[]{pii.toString()});
				logger.log(Level.INFO, "PRODUCT_LIST : "+tmp);
				request.setAttribute("PRODUCT_LIST", tmp);
				//setting the SOLD_DATE :
				Long ds = (Long)cphash.get("SOLD_DATE");
				if(ds != null)
				{
					// SOLD_DATE is stored as a long and shown as yyyy-MM-dd, the same pattern the
					// save and update helpers parse back, so the value round-trips through the
					// form.
					String solddateStr = ServiceDeskUtil.getTimeAsString(userID, ds, "yyyy-MM-dd", "-");
					aCustProdForm.setSoldDate(solddateStr);
				}
				
				//REQ: Setting of the WARRANTY_PERIOD
				Integer w_p = (Integer)cphash.get("WARRANTY_PERIOD");
				int w_y = 0;
				int w_m = 0;
				if(w_p != null)
				{
					// The warranty is stored as total months and split for the form; for example,
					// 30 becomes 30/12 = 2 years and 30%12 = 6 months. The save and update helpers
					// rebuild it as years*12+months.
					int wp = w_p.intValue();
					w_y = wp / 12;
					w_m = wp % 12;
					aCustProdForm.setWarrantyYears(w_y+"");
					aCustProdForm.setWarrantyMonths(w_m+"");
				}
				
				//REQ: Setting of the no of units
				Double n_u = (Double)cphash.get("NO_OF_UNITS");
				// Null columns leave the form field untouched, so whatever value the form already
				// holds is shown.
				if(n_u != null)
				{
					aCustProdForm.setNoOfUnits(n_u.toString());
				}
				
				//REQ: Setting of the unit price
				Double u_p = (Double)cphash.get("UNIT_PRICE");
				if(u_p != null)
				{
					aCustProdForm.setUnitPrice(u_p.toString());
				}
				
				//REQ: Setting of the tax rate;
				Double t_r = (Double)cphash.get("TAX_RATE");
				if(t_r != null)
				{
					aCustProdForm.setTaxRate(t_r.toString());
				}
				
				//REQ: Setting of the discount
				Double dis = (Double)cphash.get("DISCOUNT");
				if(dis != null)
				{
					aCustProdForm.setDiscount(dis.toString());
				}
				
				//REQ: Setting of the net price
				Double n_p = (Double)cphash.get("NET_SP");
				if(n_p != null)
				{
					aCustProdForm.setNetPrice(n_p.toString());
				}

				//REQ: Setting the Comments on the form
				String com1=(String)cphash.get("COMMENTS");
				logger.log(Level.INFO,"Comments on form set {0}",com1);
				if(com1 != null)
				{
					aCustProdForm.setComments(com1);
					logger.log(Level.INFO,"Comments on set if {0}",com1);
				}	

				// These two attributes put the view into update mode for this row, so its
				// submission reaches the update branch with the same id.
				request.setAttribute("update_prod_info", "yes");
				request.setAttribute("custProdId", custProdId);
				//Adding the UDF fields and values to be displayed on the sales details if any
				if(custProdId!=null)
				{
					// Loads the stored Sales_Fields values of this link into the form, which must
					// also be a UDFForm for the cast to succeed; nothing is loaded when the
					// department defines no sales fields.
					Vector udfVector=ServiceDeskUtil.getInstance().getUserDefinedFields("Sales_Fields",departmentID);
					if(udfVector.size() >0)
					{
						ServiceDeskUtil.getInstance().setUDFColumValues("Sales_Fields",udfVector,new Long(custProdId),(UDFForm)form);
					}
				}
	            // Builds productUDFProps as a vector of up to three vectors: alias names, their
	            // Product_Fields column names, then the values of those columns. For example, two
	            // alias rows give two names and two columns, and one Product_Fields row adds two
	            // values in the same order; further rows append their values after those.
	            try
	            {
	              	Vector udfPdtedit = null;
	              	String editprodid = pii.toString();
	              	Vector vec = new Vector();
	              	PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
	              	System.out.println("Inside try");
	              	if(editprodid != null)
	              	{
	                      Vector columnVec=new Vector();
	                      Vector aliasNamevec=new Vector();
	                      Vector valuesVec=new Vector();
	                      DataObject ufdDO= ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID);
	                      Criteria c=new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"Product_Fields",QueryConstants.EQUAL);
	                      // Without a ColumnAliases table, vec stays empty, the Product_Fields
	                      // query is skipped and productUDFProps is not set.
	                      if(ufdDO.containsTable("ColumnAliases"))
	                      {
	                          Iterator it=ufdDO.getRows("ColumnAliases",c);
	                          while(it.hasNext())
	                          {
	                              Row row =(Row)it.next();
	                              aliasNamevec.add((String)row.get("ALIASNAME"));
	                              columnVec.add((String)row.get("COLUMNNAME"));
	                          }
	                          vec.add(aliasNamevec);
	                          vec.add(columnVec);
	                      }
	                      System.out.println("vec is >>>>>>>>>"+vec);
	                      // vec is never null here, so only the size decides: it is 0 or 2 at this
	                      // point.
	                      if(vec != null && vec.size() > 0)
	                      {
	                      	SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Product_Fields"));
	                      	sq1.addSelectColumn(Column.getColumn("Product_Fields", "*"));
	                      	Criteria criteria=new Criteria(Column.getColumn("Product_Fields","PRODUCTID"),new Long(editprodid),QueryConstants.EQUAL);
	                      	sq1.setCriteria(criteria);
	                      	DataObject ufdDO1= persistenceRemote.get(sq1);
	                      	Vector columnNames=(Vector)vec.get(1);
        					String colName="";
	                      
	                      	if(ufdDO1.containsTable("Product_Fields"))
	                      	{
	                          	Iterator it=ufdDO1.getRows("Product_Fields");
	                          	while(it.hasNext())
	                          	{
	                              	Row row =(Row)it.next();
	                              	for(int i=0;i<columnNames.size();i++)
									{
										colName=(String)columnNames.get(i);
										valuesVec.add(row.get(colName));
									}
		      					}
	                      	}
	                     	 // The values vector is appended even when no Product_Fields row
	                     	 // exists, so the view receives three entries whenever aliases were
	                     	 // found.
	                     	 vec.add(valuesVec);
		              	}
	            	}
	            	System.out.println("vec after is >>>>>>>>>"+vec);
	                if(vec.size() >0)
	                {
	                  request.setAttribute("productUDFProps",vec);            
	                }
	            }
				catch(Exception e)
					{
						
					// A failure here only adds a localized failure message and logs; the form data
					// loaded above still reaches the view.
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.addproduct.failure.udf"),true);
					logger.log(Level.INFO,"Error while fetching the Sales User Defined fields inside product additional field : ",e);
					}
				}

				else if(save != null)
				{
					// Saving a new link needs ModifyProducts on top of ViewProducts.
					if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifyProducts"))
					{
						return mapping.findForward("AuthError");
					}
					logger.log(Level.INFO, "Save is not null ...");
					// The helper returns true or throws, so the success flag is set whenever the
					// save completes.
					boolean isAdded = saveCustomerProductDetails(aCustProdForm);
					if(isAdded)
					{
						request.setAttribute("prod_associated", "success");
					}
				}
				else if(update != null)
				{
					if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifyProducts"))
					{
						return mapping.findForward("AuthError");
					}
					logger.log(Level.INFO, "Update is not null ...");
					// The update uses the department id from the request, while the save helper
					// looks its own department up.
					boolean isUpdated = updateCustomerProductDetails(aCustProdForm,departmentID);
					if(isUpdated)
					{
						request.setAttribute("prod_updated", "success");
					}
				}
				else if(pid != null && !pid.equals("0"))
				{
					// Runs when a product was picked but neither save nor update was pressed; it
					// fills the form with that product's defaults and re-renders.
					logger.log(Level.INFO, "inside pid ...");
					aCustProdForm.setProdId(pid);
					System.out.println("This is pid"+pid);
					// Carries the link id and the Update button state through the re-render, so
					// changing the product while editing an existing link keeps update mode.
					String cpid = aCustProdForm.getCustProdId();
					logger.log(Level.INFO, "pid cpid is ::-> "+cpid);
					if(cpid!=null)
					{
						request.setAttribute("custProdId", cpid);
					}
					String bt = aCustProdForm.getButtonType();
					logger.log(Level.INFO, "bt : "+bt);
					if(bt!=null && bt.equals("Update"))
					{
						request.setAttribute("update_prod_info", "yes");
					}
					
					// Product defaults come from the ComponentDefinition row whose COMPONENTID
					// equals the chosen product id.
					Column col = Column.getColumn("ComponentDefinition", "COMPONENTID");
					Criteria ct = new Criteria(col, pid, QueryConstants.EQUAL);
					
					Vector pdVec = DBUtilities.getInstance().getResultAsVectorOfHashtable("ComponentDefinition", ct);
					logger.log(Level.INFO, "pdVec : "+pdVec);
					// Only null is tested; elementAt(0) still expects at least one row.
					if(pdVec != null)
					{
						Hashtable pdHash = (Hashtable)pdVec.elementAt(0);
						logger.log(Level.INFO, "pdHash : "+pdHash);
		
						//REQ: If warranty set for the product then set it
						Integer w_p = (Integer)pdHash.get("WARRANTY_PERIOD");
						int w_y = 0;
						int w_m = 0;
						if(w_p != null)
						{
							// Same split as the edit branch; for example, a 14-month warranty
							// fills 1 year and 2 months.
							int wp = w_p.intValue();
							w_y = wp / 12;
							w_m = wp % 12;
							aCustProdForm.setWarrantyYears(w_y+"");
							aCustProdForm.setWarrantyMonths(w_m+"");
						}
						
						//REQ: If the product details contain price information then include it
						Double u_p = (Double)pdHash.get("UNIT_PRICE");
						if(u_p != null)
						{
							aCustProdForm.setUnitPrice(u_p+"");				
						}
					}
					else
					{
						logger.log(Level.INFO, "pdVec is null.  so could not set values");
					}
					try
					{
						// Builds productUDFProps exactly as the edit branch does, but for the
						// chosen product id.
						Vector vec=new Vector();
						PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
						System.out.println("Inside try");
						if(pid != null)
						{
							Vector columnVec=new Vector();
							Vector aliasNamevec=new Vector();
							Vector valuesVec=new Vector();
							DataObject ufdDO= ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID);
							Criteria c=new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"Product_Fields",QueryConstants.EQUAL);
							if(ufdDO.containsTable("ColumnAliases"))
							{
								Iterator it=ufdDO.getRows("ColumnAliases",c);
								while(it.hasNext())
								{
									Row row =(Row)it.next();
									aliasNamevec.add((String)row.get("ALIASNAME"));
									columnVec.add((String)row.get("COLUMNNAME"));
								}
								vec.add(aliasNamevec);
							vec.add(columnVec);
							}
							if(vec != null && vec.size() >0)
							{
								SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Product_Fields"));
								sq1.addSelectColumn(Column.getColumn("Product_Fields", "*"));
								// A non-numeric pid makes new Long throw; the catch below turns
								// that into a failure message and leaves productUDFProps unset.
								Criteria criteria=new Criteria(Column.getColumn("Product_Fields","PRODUCTID"),new Long(pid),QueryConstants.EQUAL);
								sq1.setCriteria(criteria);
								DataObject ufdDO1= persistenceRemote.get(sq1);
								Vector columnNames=(Vector)vec.get(1);
								String colName="";
								if(ufdDO1.containsTable("Product_Fields"))
							
								{
									Iterator it=ufdDO1.getRows("Product_Fields");
									while(it.hasNext())
									{
										Row row =(Row)it.next();
										for(int i=0;i<columnNames.size();i++)
										{
											colName=(String)columnNames.get(i);
											valuesVec.add(row.get(colName));
										}
									}
								}
								vec.add(valuesVec);
							}
						}
						System.out.println("vec after is >>>>>>>>>"+vec);
						if(vec.size() >0)
						{
						  request.setAttribute("productUDFProps",vec);
						}
						logger.log(Level.INFO,"vec in AssCustPr : "+vec);                    
					}
					catch(Exception e)
					{
						// As in the edit branch, the error is reported on the page and the rest of
						// the response is still built.
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.addproduct.failure.udf"),true);
						logger.log(Level.INFO,"Error while fetching the Sales User Defined fields inside product additional field : ",e);
					}		

				}

				//Adding UDF fields for sales
				try
				{
					// Runs after any branch that did not return. With a sales id, the field
					// definitions come with this link's stored values; without one, only the blank
					// definitions for the department are loaded.
					Vector udfFields=null;
					if(salesId!=null)
					{
						udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Sales_Fields",salesId,departmentID);
					}
					else
					{
						udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Sales_Fields", departmentID);
					}
					// The attribute is set only when at least one sales field exists, so the view
					// can treat its absence as no fields.
					if(udfFields.size() >0)
					{
						request.setAttribute("salesUDFProps",udfFields);
					}
				}
				catch(Exception e)
				{
						// Logged as SEVERE, unlike the product-field failures above, but handled
						// the same way on the page.
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.addproduct.failure.udf"),true);
						logger.log(Level.SEVERE,"Error while fetching the Sales User Defined fields : ",e);
				}
				
				// Writes the resolved account id back to the form so the rendered form carries it
				// on the next submission.
				aCustProdForm.setCustId(custid);
				Column col = Column.getColumn("AaaOrganization", "ORG_ID");
				Criteria ct = new Criteria(col, custid, QueryConstants.EQUAL);
				logger.log(Level.INFO, "criteria ct for org name :: "+ct);
				//account id made available to the JSP
				request.setAttribute("ACCOUNTID", custid);	
				// The account name comes from AaaOrganization, matching ORG_ID against custid as a
				// string.
				String custName = (String)DBUtilities.getInstance().getResultObject("AaaOrganization", ct, "NAME");
				logger.log(Level.INFO, "customer Name got is : "+custName);
				request.setAttribute("CUSTOMER_NAME", custName);
				// Edit and view already set a PRODUCT_LIST built with the current product id; this
				// guard keeps the default list from overwriting it.
				if(!"editPage".equals(action) && !"viewPage".equals(action))
				{
				TreeMap tmp = DBUtilities.getInstance().getProductList(departmentID, new String[]{});
				logger.log(Level.INFO, "PRODUCT_LIST : "+tmp);
				request.setAttribute("PRODUCT_LIST", tmp);
				}
		// Every path that passes the permission checks ends here and renders the same form.
		return mapping.findForward("DisplayAssociationForm");
	}
	
	
	/**
		This is the method which saves the details of the product details associated to a customer:
		*/
	public boolean saveCustomerProductDetails(AssociateCustProductForm af)
	throws Exception
	{	
		logger.log(Level.INFO, "Inside the addCustomerProductDetails section...");
		
		// Builds a new Customer_Product row from the form; custId is parsed as Long and prodId as
		// Integer, so empty or non-numeric ids throw NumberFormatException out of the method.
		String custId = af.getCustId();
		String prodId = af.getProdId();
		Row custProd = new Row("Customer_Product");
		custProd.set("CUSTOMER_ID", new Long(custId));
		logger.log(Level.INFO, "CUSTOMER_ID is set as : "+custId);
		custProd.set("PRODUCT_ID", new Integer(prodId));
		logger.log(Level.INFO, "PRODUCT_ID is set as : "+prodId);
		
		//REQ: Adding the sold date if it is not null
		String soldDate = af.getSoldDate();
		// A missing or empty sold date is stored as 0 instead of being left unset.
		if(soldDate != null && !soldDate.equals(""))
		{				
			Long sdLong = ServiceDeskUtil.dateInLong(soldDate, "yyyy-MM-dd");
			logger.log(Level.INFO, "sdLong :: "+sdLong);
			custProd.set("SOLD_DATE", sdLong);
			logger.log(Level.INFO, "SOLD_DATE is set as : "+sdLong);
		}
		else
		{	logger.log(Level.INFO, "Inside Else Part : ");
			custProd.set("SOLD_DATE", new Long("0"));
		}	

		//REQ: Adding the warranty period if it is not null
		String warrantyYears = af.getWarrantyYears();
		String warrantyMonths = af.getWarrantyMonths();
		// Combines the two fields into months; for example, years "2" and months "6" give 2*12+6 =
		// 30.
		if(warrantyYears != null || warrantyMonths != null)
		{			
			int wy = Integer.parseInt(warrantyYears)*12;
			int wm = Integer.parseInt(warrantyMonths);			
			int wp = wy + wm;
			custProd.set("WARRANTY_PERIOD", new Integer(wp));
			logger.log(Level.INFO, "WARRANTY_PERIOD is set as : "+wp);
		}

		//REQ: If the number of units is not null then set
		String noOfUnits = af.getNoOfUnits();
		logger.log(Level.INFO, "b4 noofunits : "+noOfUnits);
		// Each optional numeric field is set only when it is non-empty; new Double throws on
		// non-numeric text, so the save is abandoned before anything is written.
		if(noOfUnits!=null && !noOfUnits.equals(""))
		{
			logger.log(Level.INFO, "I am inside noOfUnits");
			custProd.set("NO_OF_UNITS", new Double(noOfUnits));
			logger.log(Level.INFO, "NO_OF_UNITS is set as : "+noOfUnits);
		}

		//REQ: If the unit price is not null set it
		String unitPrice = af.getUnitPrice();
		if(unitPrice != null && !unitPrice.equals(""))
		{
			custProd.set("UNIT_PRICE", new Double(unitPrice));
			logger.log(Level.INFO, "UNIT_PRICE is set as : "+unitPrice);
		}

		//REQ: If the tax rate is set then set it 
		String taxRate = af.getTaxRate();
		if(taxRate != null && !taxRate.equals(""))
		{
			custProd.set("TAX_RATE", new Double(taxRate));
			logger.log(Level.INFO, "TAX_RATE is set as : "+taxRate);
		}

		//REQ: If the discount is set then include it
		String discount = af.getDiscount();
		if(discount != null && !discount.equals(""))
		{
			custProd.set("DISCOUNT", new Double(discount));
			logger.log(Level.INFO, "DISCOUNT is set as : "+discount);
		}

		//REQ: If the net price is set then include it
		String netPrice = af.getNetPrice();
		if(netPrice != null && !netPrice.equals(""))
		{
			custProd.set("NET_SP", new Double(netPrice));
			logger.log(Level.INFO, "NET_SP is set as : "+netPrice);
		}

		//REQ: Setting the Comments if it is not null
		String comments = af.getComments();
		
		if(comments!=null && !comments.equals(""))
		{
			custProd.set("COMMENTS",comments);
			logger.log(Level.INFO,"Comments {0}",comments);

		}	
		logger.log(Level.INFO, "Adding to db - Operation ...");
		// The new row and any Sales_Fields row go into one DataObject, so they are added together
		// in the single add call below.
		DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();	
		logger.log(Level.INFO, "Before adding custProd to dataObject");
		dataObj.addRow(custProd);
		// The department comes from getPresentDepartmentID rather than from the request.
		Long departmentID = ServiceDeskUtil.getInstance().getPresentDepartmentID();
		Vector udfVector=ServiceDeskUtil.getInstance().getUserDefinedFields("Sales_Fields",departmentID);
		if(udfVector.size() >0)
		{
			// Passes the new row's CUSTOMER_PRODUCT_ID so the sales field values are keyed to this
			// link within the same DataObject; the last argument is true here and false in the
			// update helper.
			dataObj=ServiceDeskUtil.getInstance().insertUDFProps(af,dataObj,custProd.get("CUSTOMER_PRODUCT_ID"),udfVector,"Sales_Fields",true);
		}
		// A single add persists the row and its UDF values, after which the customer's
		// Account_Product index entry is refreshed.
		DataObject dj = ResourcesUtil.getInstance().getPersistenceRemote().add(dataObj);
		ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account_Product", "Update", new Long(custId),departmentID);
		logger.log(Level.INFO, "dj : "+dj);
		// Returns true whenever the method completes; any failure reaches the caller as an
		// exception.
		return true;
	}

	/**
		This is the method which updates the details of the product details associated to a customer
		*/
	public boolean updateCustomerProductDetails(AssociateCustProductForm af,Long departmentID)
	throws Exception
	{	
		// custProdId must hold a numeric id; both criteria parse it as Long.
		String custProdId = af.getCustProdId();
		String custId = af.getCustId();
		String prodId = af.getProdId();
		Criteria criteria = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"), new Long(custProdId), QueryConstants.EQUAL);
		// Checks whether sales field values already exist for this link, using the same id as
		// SALESID.
		Criteria scrt = new Criteria(Column.getColumn("Sales_Fields", "SALESID"), new Long(custProdId), QueryConstants.EQUAL);
		DataObject salesDo = ResourcesUtil.getInstance().getPersistenceRemote().get("Sales_Fields", scrt);
		logger.log(Level.INFO, "The data object given for add field "+salesDo);
		DataObject dj =null;
		// When Sales_Fields values exist, the fetch uses the customer product query with
		// PRODUCT_ID and SALESID added, so the DataObject holds both tables for the UDF update;
		// otherwise only the Customer_Product row is fetched.
		if(!salesDo.isEmpty() && salesDo.containsTable("Sales_Fields"))
		{
		SelectQuery prodata = AdminSelectQueryUtil.getInstance().getCustomerProductSelectQuery(criteria, departmentID);
			prodata.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
			prodata.addSelectColumn(Column.getColumn("Sales_Fields", "SALESID"));
			dj = ResourcesUtil.getInstance().getPersistenceRemote().get(prodata);
		}
		else
		{
		dj = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Product", criteria);
		}
		// This is the fetched row itself; changes made to it are applied through updateRow below.
		Row custProd = dj.getRow("Customer_Product");
		custProd.set("CUSTOMER_ID", new Long(custId));
		logger.log(Level.INFO, "CUSTOMER_ID is set as : "+custId);
		custProd.set("PRODUCT_ID", new Integer(prodId));
		logger.log(Level.INFO, "PRODUCT_ID is set as : "+prodId);
		
		//REQ: Updating the sold date if exists
		String soldDate = af.getSoldDate();
		// Only a null sold date keeps the stored value; any other string is converted with the
		// yyyy-MM-dd pattern.
		if(soldDate != null)
		{				
			long sdLong = ServiceDeskUtil.dateInLong(soldDate, "yyyy-MM-dd");//No I18N
			logger.log(Level.INFO, "sdLong :: "+sdLong);
			custProd.set("SOLD_DATE", new Long(sdLong));
			logger.log(Level.INFO, "SOLD_DATE is set as : "+sdLong);
		}

		//REQ: Warranty period					
		String warrantyYears = af.getWarrantyYears();
		String warrantyMonths = af.getWarrantyMonths();
		if(warrantyYears != null || warrantyMonths != null)
		{			
			// Same conversion as in the save helper; for example, 1 year and 3 months give 15.
			int wy = Integer.parseInt(warrantyYears)*12;
			int wm = Integer.parseInt(warrantyMonths);			
			int wp = wy + wm;
			custProd.set("WARRANTY_PERIOD", new Integer(wp));
			logger.log(Level.INFO, "WARRANTY_PERIOD is set as : "+wp);
		}

		//REQ: Setting the number of units if it is not null
		String noOfUnits = af.getNoOfUnits();
		// Empty optional fields keep their stored values, so this update cannot clear a price,
		// rate or comment.
		if(noOfUnits!=null && !noOfUnits.equals(""))
		{
			custProd.set("NO_OF_UNITS", new Double(noOfUnits));
			logger.log(Level.INFO, "NO_OF_UNITS is set as : "+noOfUnits);
		}

		//REQ:Setting the unit price if it is not null
		String unitPrice = af.getUnitPrice();
		if(unitPrice != null && !unitPrice.equals(""))
		{
			custProd.set("UNIT_PRICE", new Double(unitPrice));
			logger.log(Level.INFO, "UNIT_PRICE is set as : "+unitPrice);
		}

		//REQ: Setting the tax rate if exists
		String taxRate = af.getTaxRate();
		if(taxRate != null && !taxRate.equals(""))
		{
			custProd.set("TAX_RATE", new Double(taxRate));
			logger.log(Level.INFO, "TAX_RATE is set as : "+taxRate);
		}

		//REQ: If discount exists set it
		String discount = af.getDiscount();
		if(discount != null && !discount.equals(""))
		{
			custProd.set("DISCOUNT", new Double(discount));
			logger.log(Level.INFO, "DISCOUNT is set as : "+discount);
		}

		//REQ:If net price exists set it
		String netPrice = af.getNetPrice();
		if(netPrice != null && !netPrice.equals(""))
		{
			custProd.set("NET_SP", new Double(netPrice));
			logger.log(Level.INFO, "NET_SP is set as : "+netPrice);
		}
	
		//REQ: Setting the comments if it is is not null
		String comments = af.getComments();
		if(comments!=null && !comments.equals(""))
		{
			custProd.set("COMMENTS",comments);
			logger.log(Level.INFO,"Comments {0}",comments);
		}

		// The row is marked as updated before the UDF values are merged, so the DataObject passed
		// to insertUDFProps already carries the changed row.
		dj.updateRow(custProd);
		Vector udfVector=ServiceDeskUtil.getInstance().getUserDefinedFields("Sales_Fields",departmentID);
		if(udfVector.size() >0)
		{
			dj=ServiceDeskUtil.getInstance().insertUDFProps(af,dj,custProdId,udfVector,"Sales_Fields",false);
		}
		System.out.println("The product details after Service desk utils"+dj);
		// One update call writes the row and the sales field values, then the customer's index
		// entry is refreshed.
		ResourcesUtil.getInstance().getPersistenceRemote().update(dj);
		ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account_Product", "Update", new Long(custId),departmentID);

		// Like the save helper, it returns true on completion and reports failures only by
		// exception.
		return true;
	}



}
