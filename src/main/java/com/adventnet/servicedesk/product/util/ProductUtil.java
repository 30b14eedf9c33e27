/*
 * Reads and writes product records for a service desk: product types, the products themselves with
 * their warranty and price, and the customer-product links built from Struts forms. Each write
 * builds Row objects, adds them to a DataObject, merges any user-defined fields through
 * ServiceDeskUtil.insertUDFProps, and then calls add or update on the remote persistence handle
 * from ResourcesUtil. Reads build SelectQuery objects, sometimes starting from
 * AdminSelectQueryUtil, and throw a ServiceDeskException with the ER_NO_DATA_EXISTS code when a
 * product is not found. saveProductInfo and getProductSearchVector both load products through the
 * private getProductDetails, so both depend on the current department from ServiceDeskUtil. The
 * class keeps no state of its own beyond a shared logger and a lazily created single instance.
 */
package com.adventnet.servicedesk.product.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.AssociateCustProductForm;
import com.adventnet.servicedesk.setup.form.ProductDefForm;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

/**
 * Stateless helper: every method works only on its arguments and the database, so the single
 * shared instance can serve all callers.
 */
public class ProductUtil {

    private static Logger logger = Logger.getLogger(ProductUtil.class.getName());
    /**
     * Starts as null and is filled on the first getInstance call; every later call returns that
     * same object.
     */
    private static ProductUtil productUtil = null;

    /**
     * The check and the assignment are not synchronized, so two threads making the first call at
     * the same moment can each create an instance; since the class holds no state, either one
     * works the same.
     */
    public static ProductUtil getInstance() throws Exception {
        if (productUtil == null) {
            productUtil = new ProductUtil();
        }
        return productUtil;
    }

    /**
     * Retrieves the product id / product name pairs of a department
     * 
     * @param departmentID -
     *            Department ID
     * @param varArg - a comma separated list of product ids that are included as well
     * @return Hashtable
     */
    public Hashtable getProductList(Long departmentID, String... varArg) throws Exception {
        // The base filter keeps the rows of the given department whose ISDELETED flag is false.
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"),
                departmentID, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"),
                Boolean.FALSE, QueryConstants.EQUAL));
        // Only the first extra argument is read; with none given, the department filter is the
        // whole condition.
        if (varArg.length > 0) {
            // Splits the id list on commas with no trimming, so "5,7" gives the values "5" and "7"
            // for the IN match.
            String[] pId = varArg[0].split(",");
            // The IN clause is OR-ed onto the department filter, so the listed ids are returned
            // even when they belong to another department or are flagged as deleted.
            cri = cri.or(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), pId, QueryConstants.IN));
        }
        // The result is keyed by COMPONENTID with COMPONENTNAME as the value, so a duplicate id
        // leaves only one entry.
        Hashtable hash = DBUtilities.getInstance().getKeyValueListAsHashtable("ComponentDefinition", cri,
                "COMPONENTID", "COMPONENTNAME");
        logger.log(Level.INFO, "ProductList from ProductUtil ::::  " + hash);
        return hash;
    }

    /**
     * Retrieves the id of product type
     * 
     * @param prodTypeName -
     *            product type name
     * @return productTypeId
     */
    public Integer getProductTypeId(String prodTypeName) throws Exception {
        // Matches the type name against COMPONENTTYPENAME and returns the COMPONENTTYPEID that
        // getResultObject yields, cast to Integer.
        Column col = Column.getColumn("ComponentType", "COMPONENTTYPENAME");
        Criteria ct = new Criteria(col, prodTypeName, QueryConstants.EQUAL, false);
        return (Integer) DBUtilities.getInstance().getResultObject("ComponentType", ct, "COMPONENTTYPEID");
    }

    /**
     * Retrieves the id of product
     * 
     * @param prodName -
     *            product name
     * @return productId
     */
    public Integer getProductId(String prodName) throws Exception {
        // Same lookup as getProductTypeId, but against ComponentDefinition: the product name is
        // matched and COMPONENTID is returned as an Integer.
        Column col = Column.getColumn("ComponentDefinition", "COMPONENTNAME");
        Criteria ct = new Criteria(col, prodName, QueryConstants.EQUAL, false);
        return (Integer) DBUtilities.getInstance().getResultObject("ComponentDefinition", ct, "COMPONENTID");
    }

    /**
     * This methods adds the product type information to the database.
     * 
     * @param form
     *            ActionForm
     * @param depID
     *            Long
     * @return DataObject
     */
    public DataObject addProductTypeInfo(ActionForm form, Long depID) throws Exception {

        // Entry and exit are logged under the source class name ProductTypeDefAction, not this
        // class, so a log filter for this class will not show them.
        logger.entering("ProductTypeDefAction", "addProductTypeInfo", new Object[] { form });

        // The form must be a SetUpCommonForm; any other ActionForm makes the cast throw
        // ClassCastException before anything is written.
        SetUpCommonForm f = (SetUpCommonForm) form;

        String name = f.getName();
        logger.log(Level.FINEST, "name : {0}", name);

        String description = f.getDescription();
        logger.log(Level.FINEST, "description : {0}", description);

        DataObject addModDO = null;

        // A fresh, empty DataObject is needed to carry the new row to the persistence layer.
        DataObject dobj1 = (ResourcesUtil.getInstance()).getPersistenceRemote().constructDataObject();

        // The new ComponentType row takes its name and description from the form and its
        // department from depID.
        Row r_productType = new Row("ComponentType");

        r_productType.set("COMPONENTTYPENAME", name);
        r_productType.set("DESCRIPTION", description);
        r_productType.set("DEPARTMENTID", depID);

        dobj1.addRow(r_productType);
        // The DataObject returned by add is what the caller gets back, not the local one that was
        // built.
        addModDO = (ResourcesUtil.getInstance()).getPersistenceRemote().add(dobj1);

        logger.exiting("ProductTypeDefAction", "addProductTypeInfo", addModDO);
        return addModDO;
    }
    /**
     * This methods adds the product information to the database.
     * 
     * @param form
     *            ActionForm
     * @param depID
     *            Long
     * @return DataObject
     */
    public DataObject addProductInfo(ActionForm form, Long depID) throws Exception {

        logger.entering("ProductDefAction", "addProductInfo", new Object[] { form });

        // The form must be a ProductDefForm, because its warranty, part number, code and price
        // getters are read below.
        ProductDefForm f = (ProductDefForm) form;

        String componentName = f.getName();
        logger.log(Level.INFO, "componentName : {0}", componentName);

        String description = f.getDescription();
        logger.log(Level.INFO, "description : {0}", description);

        String componentType = f.getComponentType();
        String partNo = f.getPartNo();
        logger.log(Level.INFO, "The part Number inside product Util is  :" + partNo);
        logger.log(Level.INFO, "The Description inside product Util is  :" + description);
        String wy = f.getWarrantyYears();
        String wm = f.getWarrantyMonths();

        System.out.println("The warranty years are " + wy);
        System.out.println("The warranty Months are " + wm);
        // Warranty is stored as a single month count: years are converted to months and added to
        // the months field.
        Integer warrantyPeriod = null;

        int wp = 0;
        int wq = 0;

        // A null or unparseable field counts as zero months and is logged, so a bad years value
        // does not stop the save; for years "2" and months "3" the total is 24 + 3 = 27, and for
        // years "abc" and months "3" it is 3.
        if (wy != null) {
            try {
                wp = (12 * (Integer.parseInt(wy)));
            } catch (Exception e) {
                wp = 0;
                logger.log(Level.INFO, "The datatype given for warrantyYear is not int : ", e);
            }
        }
        if (wm != null) {
            try {
                wq = (Integer.parseInt(wm));
            } catch (Exception e) {
                wq = 0;
                logger.log(Level.INFO, "The datatype given for warrantyMonths is not int : ", e);
            }
        }
        // Both parts default to 0, so a form with neither field set stores a warranty of 0.
        warrantyPeriod = new Integer(wp + wq);

        String prodCode = f.getProductCode();

        String unitPrice1 = f.getUnitPrice();

        String unitPrice = null;
        System.out.println("The UnitPrice is " + unitPrice1);
        // Thousands separators are removed before parsing, so "1,250.50" becomes "1250.50" and is
        // stored as 1250.5.
        if (unitPrice1 != null) {

            unitPrice = unitPrice1.replace(",", "");
        }

        DataObject addProdDO = null;

        DataObject dobj1 = (ResourcesUtil.getInstance()).getPersistenceRemote()
                .constructDataObject();

        Row componentRow = new Row("ComponentDefinition");

        componentRow.set("COMPONENTNAME", componentName);
        // The component type must be a numeric string; a null or non-numeric value makes the
        // Integer constructor throw and nothing is added.
        componentRow.set("COMPONENTTYPEID", new Integer(componentType));
        componentRow.set("PARTNO", partNo);
        componentRow.set("COMMENTS", description);
        componentRow.set("WARRANTY_PERIOD", warrantyPeriod);
        componentRow.set("PRODUCT_CODE", prodCode);
        System.out.println("Unit Price is :: -" + unitPrice + "-");
        // The price column is set only for a non-empty value, so a blank price field leaves
        // UNIT_PRICE unset on the new row.
        if ((!(unitPrice == null)) && (!unitPrice.equals(""))) {
            // The comma-free price must still parse as a Double; text such as "ten" throws
            // NumberFormatException here.
            componentRow.set("UNIT_PRICE", new Double(unitPrice));
        }
        componentRow.set("DEPARTMENTID", depID);

        dobj1.addRow(componentRow);
        System.out.println("This is the dataobject before service desk" + dobj1);
        // User-defined product fields are looked up per department; when the department defines
        // none, the row is saved without them.
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields",
                depID);
        System.out.println("This is the vector udfVector" + udfVector);
        if (udfVector.size() > 0) {
            // The new row's COMPONENTID is handed over as the link for the custom-field values,
            // and the true flag is passed for this insert path, while the update paths pass false.
            dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(f, dobj1,
                    componentRow.get("COMPONENTID"), udfVector, "Product_Fields", true);
        }
        System.out.println("This is the dataobject after service desk" + dobj1);
        // The component row and any custom-field rows are persisted in one add call on the
        // DataObject returned by insertUDFProps.
        addProdDO = (ResourcesUtil.getInstance()).getPersistenceRemote().add(dobj1);

        logger.exiting("ProductDefAction", "addProductInfo", addProdDO);
        return addProdDO;
    }
    /**
     * This method stores the details of the product to the database.
     * 
     * @param productID
     *            Integer
     * @param form
     *            ActionForm
     * @param depID
     *            Long
     * @return DataObject
     */
    public DataObject saveProductInfo(Integer productID, ActionForm form, Long depID)
            throws Exception {
        logger.entering("ProductDefAction", "saveProductInfo", new Object[] { productID, form });
        // Expects a ProductDefForm, like addProductInfo, and repeats its warranty and price
        // parsing so both paths store the same values.
        ProductDefForm f = (ProductDefForm) form;
        System.out.println("Inside the saveproduct form");
        String componentName = f.getName();
        logger.log(Level.INFO, "componentName : {0}", componentName);

        String description = f.getDescription();
        logger.log(Level.FINEST, "description : {0}", description);
        f.getManufacturer();
        String componentType = f.getComponentType();
        String partNo = f.getPartNo();

        String warrantyYears = f.getWarrantyYears();
        String warrantyMonths = f.getWarrantyMonths();

        int y = 0;

        int m = 0;

        // Same months rule as addProductInfo: years times 12 plus months, with any null or
        // unparseable part counted as zero.
        if (!(warrantyYears == null)) {
            try {
                y = (Integer.parseInt(warrantyYears)) * 12;
            } catch (Exception e) {
                y = 0;
                logger.log(Level.INFO, "The datatype given for warrantyYear is not int : ", e);
            }
        }
        if (!(warrantyMonths == null)) {
            try {
                m = (Integer.parseInt(warrantyMonths));
            } catch (Exception e) {
                m = 0;
                logger.log(Level.INFO, "The datatype given for warrantyMonths is not int : ", e);
            }
        }

        Integer warrantyPeriod = new Integer(y + m);
        String unitPrice1 = f.getUnitPrice();
        String unitPrice = null;

        // Commas are removed from the price just as when adding, so "1,250.50" is saved as 1250.5.
        if (unitPrice1 != null) {
            unitPrice = unitPrice1.replace(",", "");
        }

        String prodCode = f.getProductCode();
        // Loads the current product; if it is not found, getProductDetails throws and no update
        // happens.
        DataObject prodDO_before = getProductDetails(productID);
        logger.log(Level.INFO, "The product details before updation is {0}", prodDO_before);
        System.out.println("The product details before updation is_SYSTEM" + prodDO_before);
        // Fields are overwritten only when the loaded data has a ComponentDefinition table;
        // otherwise only custom fields, if any, go into the update.
        if (prodDO_before.containsTable("ComponentDefinition")) {
            prodDO_before.set("ComponentDefinition", "COMPONENTNAME", componentName);
            prodDO_before.set("ComponentDefinition", "WARRANTY_PERIOD", warrantyPeriod);
            prodDO_before.set("ComponentDefinition", "PRODUCT_CODE", prodCode);
            // A blank price leaves the stored UNIT_PRICE unchanged, while the other columns below
            // are always overwritten from the form.
            if ((!(unitPrice == null)) && (!unitPrice.equals(""))) {
                prodDO_before.set("ComponentDefinition", "UNIT_PRICE", new Double(unitPrice));
            }
            // As in addProductInfo, the type id must be numeric or the update stops with a
            // NumberFormatException.
            prodDO_before.set("ComponentDefinition", "COMPONENTTYPEID", new Integer(componentType));
            prodDO_before.set("ComponentDefinition", "PARTNO", partNo);
            prodDO_before.set("ComponentDefinition", "COMMENTS", description);
            prodDO_before.set("ComponentDefinition", "DEPARTMENTID", depID);
        }
        System.out.println("The product details after component table" + prodDO_before);
        // Custom-field values are merged into the same DataObject as the edited product row, keyed
        // by the existing productID, with the false flag used on update paths.
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields",
                depID);
        if (udfVector.size() > 0) {
            prodDO_before = ServiceDeskUtil.getInstance().insertUDFProps(f, prodDO_before,
                    productID, udfVector, "Product_Fields", false);
        }
        System.out.println("The product details after Service desk utils" + prodDO_before);
        // A single update call writes both the edited component row and the custom fields; its
        // result is returned.
        DataObject prodDO_after = (ResourcesUtil.getInstance()).getPersistenceRemote().update(
                prodDO_before);
        logger.exiting("ProductDefAction", "saveProductInfo", prodDO_after);
        return prodDO_after;
    }

    /**
     * <br>
     * This method saves the customer-product details to the DB
     * 
     * @param af
     *            AssociateCustProductForm
     * @param depID
     *            Long
     * @return boolean
     */
    public boolean saveCustomerProductDetails(AssociateCustProductForm af, Long depID)
            throws Exception {

        // Builds one Customer_Product row from the form and adds it together with any Sales_Fields
        // custom values.
        logger.log(Level.INFO, "Inside the addCustomerProductDetails section...");
        String custId = af.getCustId();
        String prodId = af.getProdId();

        System.out.println("The customer Id is  " + custId);
        System.out.println("The product Id is  " + prodId);

        // Nothing is written when no product id is given, yet the method still returns true.
        if (!(prodId == null)) {
            Row custProd = new Row("Customer_Product");
            // The customer id must be a numeric string; a null or non-numeric value throws
            // NumberFormatException and nothing is added.
            custProd.set("CUSTOMER_ID", new Long(custId));
            logger.log(Level.INFO, "CUSTOMER_ID is set as : " + custId);
            custProd.set("PRODUCT_ID", new Integer(prodId));
            logger.log(Level.INFO, "PRODUCT_ID is set as : " + prodId);

            String soldDate = af.getSoldDate();
            // SOLD_DATE defaults to 0 and is replaced only when the form gives a sold date.
            custProd.set("SOLD_DATE", new Long(0));
            if (!(soldDate == null)) {
                // The date text has to match the pattern "dd MMM yyyy, HH:mm:ss", which
                // DateTime.dateInLong turns into a long time value.
                long sdLong = DateTime.dateInLong(soldDate, "dd MMM yyyy, HH:mm:ss");
                custProd.set("SOLD_DATE", new Long(sdLong));
            }

            String warrantyYears = af.getWarrantyYears();
            String warrantyMonths = af.getWarrantyMonths();

            // Missing warranty fields become "0", so they add nothing to the total below.
            if (warrantyYears == null) {
                warrantyYears = "0";
            }
            if (warrantyMonths == null) {
                warrantyMonths = "0";
            }

            if (!(warrantyYears == null) || !(warrantyMonths == null)) {
                int wy = 0;
                int wm = 0;

                try {
                    // Same months rule as for products: years times 12 plus months, e.g. 1 year
                    // and 6 months give 18, and bad text counts as zero.
                    wy = (Integer.parseInt(warrantyYears)) * 12;
                } catch (Exception e) {
                    wy = 0;
                    logger.log(Level.INFO, "The datatype given for warrantyYear is not int : ", e);
                }

                try {
                    wm = Integer.parseInt(warrantyMonths);
                } catch (Exception e) {
                    wm = 0;
                    logger.log(Level.INFO, "The datatype given for warrantyMonths is not int : ", e);
                }

                int wp = wy + wm;
                custProd.set("WARRANTY_PERIOD", new Integer(wp));
                logger.log(Level.INFO, "WARRANTY_PERIOD is set as : " + wp);
            }

            String noOfUnits = af.getNoOfUnits();
            logger.log(Level.INFO, "b4 noofunits : " + noOfUnits);
            // Each numeric field below follows one rule: blank or null leaves the column unset, a
            // valid number is stored as a Double, and text that fails to parse is stored as 0.0.
            if (!(noOfUnits == null) && !(noOfUnits.equals(""))) {
                logger.log(Level.INFO, "I am inside noOfUnits");
                String numex = null;
                try {
                    // A value such as "2.5" is kept as 2.5, since units are stored as a Double and
                    // not as a whole number.
                    custProd.set("NO_OF_UNITS", new Double(noOfUnits));
                    logger.log(Level.INFO, "NO_OF_UNITS is set as : " + noOfUnits);
                } catch (Exception e) {
                    numex = "0";
                    custProd.set("NO_OF_UNITS", new Double(numex));
                    logger.log(Level.INFO, "The datatype given for noOfUnits is not int : ", e);
                }
            }
            String unitPrice = af.getUnitPrice();
            if (!(unitPrice == null) && !(unitPrice.equals(""))) {
                String charPrice = null;
                try {
                    custProd.set("UNIT_PRICE", new Double(unitPrice));
                    logger.log(Level.INFO, "UNIT_PRICE is set as : " + unitPrice);
                } catch (Exception e) {
                    charPrice = "0";
                    custProd.set("UNIT_PRICE", new Double(charPrice));
                    logger.log(Level.INFO, "The datatype given for unitPrice is not int : ", e);
                }
            }
            // For example, a tax rate of "abc" fails to parse and is saved as 0.0, while "" leaves
            // TAX_RATE unset.
            String taxRate = af.getTaxRate();
            if (!(taxRate == null) && !(taxRate.equals(""))) {
                String charTax = null;
                try {
                    custProd.set("TAX_RATE", new Double(taxRate));
                    logger.log(Level.INFO, "TAX_RATE is set as : " + taxRate);
                } catch (Exception e) {
                    charTax = "0";
                    custProd.set("TAX_RATE", new Double(charTax));
                    logger.log(Level.INFO, "TAX_RATE is set as : " + charTax);
                    logger.log(Level.INFO, "The datatype given for taxRate is not int : ", e);
                }
            }

            String discount = af.getDiscount();
            if (!(discount == null) && !(discount.equals(""))) {
                String charDiscount = null;
                try {
                    custProd.set("DISCOUNT", new Double(discount));
                    logger.log(Level.INFO, "DISCOUNT is set as : " + discount);
                } catch (Exception e) {
                    charDiscount = "0";
                    custProd.set("DISCOUNT", new Double(charDiscount));
                    logger.log(Level.INFO, "DISCOUNT is set as : " + charDiscount);
                    logger.log(Level.INFO, "The datatype given for discount is not int : ", e);
                }
            }

            // The form's net price is stored in the NET_SP column.
            String netPrice = af.getNetPrice();
            if (!(netPrice == null) && !(netPrice.equals(""))) {
                String charNetPri = null;
                try {
                    custProd.set("NET_SP", new Double(netPrice));
                    logger.log(Level.INFO, "NET_SP is set as : " + netPrice);
                } catch (Exception e) {
                    charNetPri = "0";
                    custProd.set("NET_SP", new Double(charNetPri));
                    logger.log(Level.INFO, "NET_SP is set as : " + charNetPri);
                    logger.log(Level.INFO, "The datatype given for netPrice is not int : ", e);
                }
            }

            // Comments are stored only when non-empty, so an empty string never overwrites the
            // column default.
            String comments = af.getComments();
            if (!(comments == null) && !(comments.equals(""))) {
                custProd.set("COMMENTS", comments);
                logger.log(Level.INFO, "Comments {0}", comments);
            }

            logger.log(Level.INFO, "Adding to db - Operation ...");

            DataObject dataObj = (ResourcesUtil.getInstance()).getPersistenceRemote()
                    .constructDataObject();
            logger.log(Level.INFO, "Before adding custProd to dataObject");
            // The row must be in the DataObject before insertUDFProps runs, since that call
            // receives and returns the whole DataObject.
            dataObj.addRow(custProd);
            // Custom fields for this link come from the Sales_Fields set of the department, not
            // from Product_Fields.
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Sales_Fields",
                    depID);
            if (udfVector.size() > 0) {
                // The new row's CUSTOMER_PRODUCT_ID links the custom values, and true is passed
                // because this is an insert.
                dataObj = ServiceDeskUtil.getInstance().insertUDFProps(af, dataObj,
                        custProd.get("CUSTOMER_PRODUCT_ID"), udfVector, "Sales_Fields",
                        true);
            }
            System.out.println("This is the dataobject after service desk" + dataObj);
            // One add call persists the Customer_Product row and any Sales_Fields rows together.
            DataObject dj = (ResourcesUtil.getInstance()).getPersistenceRemote().add(dataObj);
            logger.log(Level.INFO, "dj : " + dj);
        }
        return true;
    }
    /**
     * <br>
     * This method updates the customer-product details
     * 
     * @param af
     *            AssociateCustProductForm
     * @param departmentID
     *            Long
     * @return boolean
     */
    public boolean updateCustomerProductDetails(AssociateCustProductForm af, Long departmentID)
            throws Exception {

        // The customer-product id must be numeric, because it is turned into a Long for the lookup
        // below.
        String custProdId = af.getCustProdId();
        String custId = af.getCustId();
        String prodId = af.getProdId();

        System.out.println("The customerproduct Id inside updateCustomerProductDetails "
                + custProdId);
        System.out.println("The customer Id inside updateCustomerProductDetails " + custId);
        System.out.println("The product Id inside updateCustomerProductDetails " + prodId);

        // The row to change is found by CUSTOMER_PRODUCT_ID alone.
        Criteria criteria = new Criteria(Column.getColumn("Customer_Product",
                "CUSTOMER_PRODUCT_ID"), new Long(custProdId), QueryConstants.EQUAL);
        new Criteria(Column.getColumn("Customer_Product", "PRODUCT_ID"),
                prodId, QueryConstants.EQUAL);
        logger.log(Level.INFO, "The criteria inside updateCustomer : " + criteria);

        // AdminSelectQueryUtil supplies the department-scoped base query, and the columns needed
        // for the update are added to it here.
        SelectQuery prodata = AdminSelectQueryUtil.getInstance().getCustomerProductSelectQuery(criteria,
                departmentID);
        prodata.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_ID"));

        logger.log(Level.INFO, "The prodata inside updateCustomer : " + prodata);

        // The key columns are selected so the fetched row can be changed in place and written back
        // by update.
        prodata.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
        prodata.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));

        // When the department defines Sales_Fields, their key column is selected as well, so
        // existing custom values come back with the row.
        Vector udfVector1 = ServiceDeskUtil.getInstance().getUserDefinedFields("Sales_Fields",
                departmentID);
        if (udfVector1.size() > 0) {
            prodata.addSelectColumn(Column.getColumn("Sales_Fields", "SALESID"));
        }
        // If nothing matches, getRow below returns no row and the first set call fails, so the id
        // must belong to an existing link.
        DataObject dj = (ResourcesUtil.getInstance()).getPersistenceRemote().get(prodata);

        DataObject dOb1 = ResourcesUtil.getInstance().getPersistenceRemote()
                .constructDataObject();

        // The fetched row is refilled from the form. Any numeric field left blank on the form is
        // not set on it.
        Row custProd = dj.getRow("Customer_Product");
        // Customer and product ids are always overwritten and must both be numeric strings.
        custProd.set("CUSTOMER_ID", new Long(custId));
        logger.log(Level.INFO, "CUSTOMER_ID is set as : " + custId);
        custProd.set("PRODUCT_ID", new Integer(prodId));
        logger.log(Level.INFO, "PRODUCT_ID is set as : " + prodId);

        String soldDate = af.getSoldDate();
        // The sold date is reset to 0 whenever the form leaves it empty, so an update without a
        // date clears any stored date.
        custProd.set("SOLD_DATE", new Long(0));
        if (!(soldDate == null)) {
            long sdLong = DateTime.dateInLong(soldDate, "dd MMM yyyy, HH:mm:ss");
            custProd.set("SOLD_DATE", new Long(sdLong));
        }
        String warrantyYears = af.getWarrantyYears();
        String warrantyMonths = af.getWarrantyMonths();

        // Warranty is rebuilt the same way as when saving: null parts count as "0", and the total
        // is years times 12 plus months.
        if (warrantyYears == null) {
            warrantyYears = "0";
        }
        if (warrantyMonths == null) {
            warrantyMonths = "0";
        }

        if (!(warrantyYears == null) || !(warrantyMonths == null)) {
            int wy = 0;
            int wm = 0;

            try {
                wy = (Integer.parseInt(warrantyYears)) * 12;
            } catch (Exception e) {
                wy = 0;
                logger.log(Level.INFO, "The datatype given for warrantyYear is not int : ", e);
            }

            try {
                wm = Integer.parseInt(warrantyMonths);
            } catch (Exception e) {
                wm = 0;
                logger.log(Level.INFO, "The datatype given for warrantyMonths is not int : ", e);
            }

            int wp = wy + wm;
            custProd.set("WARRANTY_PERIOD", new Integer(wp));
            logger.log(Level.INFO, "WARRANTY_PERIOD is set as : " + wp);
        }
        // Numeric fields follow the save rules: blank keeps the stored value, valid text replaces
        // it, and unparseable text stores 0.0.
        String noOfUnits = af.getNoOfUnits();
        if (!(noOfUnits == null) && !(noOfUnits.equals(""))) {
            String numex = null;
            try {
                custProd.set("NO_OF_UNITS", new Double(noOfUnits));
                logger.log(Level.INFO, "NO_OF_UNITS is set as : " + noOfUnits);
            } catch (Exception e) {
                numex = "0";
                custProd.set("NO_OF_UNITS", new Double(numex));
                logger.log(Level.INFO, "The datatype given for noOfUnits is not int : ", e);
            }
        }
        String unitPrice = af.getUnitPrice();
        if (!(unitPrice == null) && !(unitPrice.equals(""))) {
            String charPrice = null;
            try {
                custProd.set("UNIT_PRICE", new Double(unitPrice));
                logger.log(Level.INFO, "UNIT_PRICE is set as : " + unitPrice);
            } catch (Exception e) {
                charPrice = "0";
                custProd.set("UNIT_PRICE", new Double(charPrice));
                logger.log(Level.INFO, "The datatype given for unitPrice is not int : ", e);
            }
        }
        String taxRate = af.getTaxRate();
        if (!(taxRate == null) && !(taxRate.equals(""))) {
            String charTax = null;
            try {
                custProd.set("TAX_RATE", new Double(taxRate));
                logger.log(Level.INFO, "TAX_RATE is set as : " + taxRate);
            } catch (Exception e) {
                charTax = "0";
                custProd.set("TAX_RATE", new Double(charTax));
                logger.log(Level.INFO, "TAX_RATE is set as : " + charTax);
                logger.log(Level.INFO, "The datatype given for taxRate is not int : ", e);
            }
        }

        String discount = af.getDiscount();
        if (!(discount == null) && !(discount.equals(""))) {
            String charDiscount = null;
            try {
                custProd.set("DISCOUNT", new Double(discount));
                logger.log(Level.INFO, "DISCOUNT is set as : " + discount);
            } catch (Exception e) {
                charDiscount = "0";
                custProd.set("DISCOUNT", new Double(charDiscount));
                logger.log(Level.INFO, "DISCOUNT is set as : " + charDiscount);

                logger.log(Level.INFO, "The datatype given for discount is not int : ", e);
            }
        }

        String netPrice = af.getNetPrice();
        if (!(netPrice == null) && !(netPrice.equals(""))) {
            String charNetPri = null;
            try {
                custProd.set("NET_SP", new Double(netPrice));
                logger.log(Level.INFO, "NET_SP is set as : " + netPrice);
            } catch (Exception e) {
                charNetPri = "0";
                custProd.set("NET_SP", new Double(charNetPri));
                logger.log(Level.INFO, "NET_SP is set as : " + charNetPri);
                logger.log(Level.INFO, "The datatype given for netPrice is not int : ", e);
            }
        }

        String comments = af.getComments();
        // An empty comment leaves the stored comment as it was.
        if (!(comments == null) && !(comments.equals(""))) {
            custProd.set("COMMENTS", comments);
            logger.log(Level.INFO, "Comments {0}", comments);
        }
        // Marks the changed row as updated in dj, so the later update call writes it.
        dj.updateRow(custProd);

        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Sales_Fields",
                departmentID);
        // Custom fields are written into the fetched DataObject dj, which also holds the
        // Customer_Product values set above, so one update of dj writes both.
        if (udfVector.size() > 0) {
            // The custom values are keyed by the form's customer-product id string, with the false
            // flag passed for an update.
            dj = ServiceDeskUtil.getInstance().insertUDFProps(af, dj, custProdId, udfVector,
                    "Sales_Fields", false);
        }
        System.out.println("The product details after Service desk utils" + dj);
        (ResourcesUtil.getInstance()).getPersistenceRemote().update(dj);

        (ResourcesUtil.getInstance()).getPersistenceRemote().update(dOb1);
        // Reports true whenever no exception was thrown.
        return true;
    }
    /**
     * Retrieves the product details
     * 
     * @param productID
     *            Integer
     * @return DataObject
     */
    private DataObject getProductDetails(Integer productID) throws Exception {

        // Used by saveProductInfo and getProductSearchVector; it returns the product only if it is
        // visible to the current department.
        logger.entering("ProductDefAction", "getProductDetails", productID);

        // The department comes from ServiceDeskUtil and not from an argument, so results depend on
        // that call's current context.
        Long departmentID = ServiceDeskUtil.getInstance().getPresentDepartmentID();
        Criteria criteria = null;
        Criteria criteria1 = null;

        criteria1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),
                productID, QueryConstants.EQUAL);

        SelectQuery prodata = AdminSelectQueryUtil.getInstance().getComponentSelectQuery(
                departmentID);
        // Any filter already on the component query is kept and AND-ed with the id match; if there
        // is none, the id match alone is used.
        criteria = prodata.getCriteria();
        if (criteria == null) {
            criteria = criteria1;
        } else {
            criteria = criteria.and(criteria1);
        }
        prodata.setCriteria(criteria);

        // Key and type columns are selected so the result can be edited and written back by
        // saveProductInfo.
        prodata.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        prodata.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        prodata.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        prodata.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        prodata.addSelectColumn(Column.getColumn("Product_Fields", "PRODUCTID"));
        // One query returns the product, its type and its custom-field row, all in one DataObject.
        DataObject prodDO = (ResourcesUtil.getInstance()).getPersistenceRemote().get(prodata);

        // A result counts as found if it has either the component table or the custom-field table.
        if (!(prodDO.isEmpty()) && (prodDO.containsTable("ComponentDefinition") || prodDO.containsTable("Product_Fields"))) {

            logger.exiting("ProductDefAction", "getProductDetails", prodDO);

            return prodDO;
        } else {
            // A missing product is reported with the ER_NO_DATA_EXISTS error code, which callers
            // can tell apart from other failures.
            ServiceDeskException sde = new ServiceDeskException("Product does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(
                    "ER_NO_DATA_EXISTS"));
            throw sde;
        }

    }

    /**
     * Returns every product type as a map from COMPONENTTYPEID to COMPONENTTYPENAME.
     */
    public Hashtable getAllComponentType() throws Exception {

        Hashtable allComponentType = new Hashtable();

        // A null criteria means no filter, so types of all departments are returned, and the empty
        // map made above is replaced by this result.
        allComponentType = DBUtilities.getInstance().getKeyValueListAsHashtable("ComponentType",
                null, "COMPONENTTYPEID", "COMPONENTTYPENAME");

        return allComponentType;

    }

    /**
     * Returns the product id when any service contract, request, archived request or customer uses
     * the product, and null when none does.
     */
    public Integer checkProductAssociationPresent(Integer proId, HttpServletRequest request)
            throws Exception {

        ServiceDeskUtil.getInstance().getDepartmentID(request);

        // The query starts at the product row, and the outer joins below bring in each table that
        // can refer to it.
        SelectQuery sq = new SelectQueryImpl(new Table("ComponentDefinition"));

        Criteria crit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),
                proId, QueryConstants.EQUAL);

        String[] joinCol1 = { "COMPONENTID" };
        String[] joinCol2 = { "COMPONENTID" };

        // Left joins keep the product row even when a table holds no match; unmatched tables then
        // do not show up in the result.
        Join join1 = new Join("ComponentDefinition", "ServiceCTR_Product", joinCol1, joinCol2,
                Join.LEFT_JOIN);
        sq.addJoin(join1);

        String[] joinCol3 = { "COMPONENTID" };
        String[] joinCol4 = { "PRODUCT_ID" };

        // Requests link by PRODUCT_ID, while contracts link by COMPONENTID, hence the different
        // join columns.
        Join join2 = new Join("ComponentDefinition", "WorkOrder_Product", joinCol3, joinCol4,
                Join.LEFT_JOIN);
        sq.addJoin(join2);

        String[] joinCol5 = { "COMPONENTID" };
        String[] joinCol6 = { "PRODUCT_ID" };

        Join join3 = new Join("ComponentDefinition", "Customer_Product", joinCol5, joinCol6,
                Join.LEFT_JOIN);
        sq.addJoin(join3);

        // Archived requests are checked too, so a product used only by old closed requests still
        // counts as in use.
        Join join4 = new Join("ComponentDefinition", "Arc_WorkOrder", new String[] { "COMPONENTID" },
                new String[] { "PRODUCT_ID" }, Join.LEFT_JOIN);
        sq.addJoin(join4);

        sq.setCriteria(crit);
        // Each joined table's key columns are selected so the table appears in the DataObject when
        // it has matching rows.
        sq.addSelectColumn(Column.getColumn("ServiceCTR_Product", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));

        sq.addSelectColumn(Column.getColumn("WorkOrder_Product", "WO_PRD_ID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Product", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Product", "PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));

        DataObject associationDO = (ResourcesUtil.getInstance()).getPersistenceRemote().get(sq);

        Integer associatedId = null;

        // Tables are checked in a fixed order: contracts, requests, customers, archived requests.
        // Every branch returns the same id, because each table is joined on it.
        if (associationDO.containsTable("ServiceCTR_Product")) {
            associatedId = (Integer) associationDO.getFirstValue("ServiceCTR_Product", "COMPONENTID");
        } else if (associationDO.containsTable("WorkOrder_Product")) {
            associatedId = (Integer) associationDO.getFirstValue("WorkOrder_Product", "PRODUCT_ID");
        } else if (associationDO.containsTable("Customer_Product")) {
        	associatedId = (Integer) associationDO.getFirstValue("Customer_Product", "PRODUCT_ID");
        }
        else if(associationDO.containsTable("Arc_WorkOrder")){
        	associatedId = (Integer) associationDO.getFirstValue("Arc_WorkOrder", "PRODUCT_ID");
    	}

        // A null result means no association was found.
        return associatedId;
    }
    /**
     * Builds the view names for the product list, mapping each view key to its label in the
     * request's language.
     */
    public TreeMap getAllProductViews(HttpServletRequest request) throws Exception {
        String utype = (String) request.getSession().getAttribute("userType");
        TreeMap viewList = new TreeMap(new CompareImpl());
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Only technicians get views; any other user type, or no user type in the session, gets an
        // empty map.
        if ("Technician".equals(utype)) {
            viewList.put("All_Products", bnd.getString("scp.product.allProducts"));
            viewList.put("Active_Products", bnd.getString("scp.product.activeProducts"));
            viewList.put("Inactive_Products", bnd.getString("scp.product.inActiveProducts"));
        }
        return viewList;
    }
    
    /**
     * Records an index entry for a product under the label "Product" with the given action and
     * department.
     */
    public void callEnterIndexDetails(DataObject compDO, String action, Long deptId,
            Integer compId) throws Exception {
        // When compDO is given, the id in its ComponentDefinition row replaces compId; otherwise
        // compId must be non-null.
        if (compDO != null) {
            Row compDefRow = compDO.getRow("ComponentDefinition");
            compId = (Integer) compDefRow.get("COMPONENTID");
        }
        // The Integer id is widened to Long before it is passed on.
        ServiceDeskUtil.getInstance().enterIndexDetails("ComponentDefinition", "Product", action,
                new Long(compId.intValue()), deptId);
    }
    /**
     * Loads one product with its type name, and its custom fields unless the first extra argument
     * is non-null.
     */
    public DataObject getProductDetail(Integer productID, Long departmentID, String... varArg) throws Exception {

        Criteria crit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),
                productID, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(new Table("ComponentDefinition"));

        String[] joinCol1 = { "COMPONENTTYPEID" };
        String[] joinCol2 = { "COMPONENTTYPEID" };
        // The inner join drops a product whose type row is missing, which then counts as not
        // found.
        Join join1 = new Join("ComponentDefinition", "ComponentType", joinCol1, joinCol2, Join.INNER_JOIN);
        sq.addJoin(join1);
        // A non-null first extra argument skips the custom-field join, and a null one is treated
        // the same as none.
        if (varArg.length > 0 && varArg[0] != null)// no need to fetch product additional fields when a varArg is given
        {
            logger.log(Level.INFO, "no need to get product additional fields for varArg--> woProdDetails");
        } else {
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields",
                    departmentID);
            if (udfVector.size() > 0) {
                String[] joinCol3 = { "COMPONENTID" };
                String[] joinCol4 = { "PRODUCTID" };
                Join join2 = new Join("ComponentDefinition", "Product_Fields", joinCol3, joinCol4,
                        Join.LEFT_JOIN);
                sq.addJoin(join2);
                // Custom fields are outer-joined, so a product with no custom values is still
                // returned.
                sq.addSelectColumn(Column.getColumn("Product_Fields", "*"));
            }
        }
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "MANUFACTURERNAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "WARRANTY_PERIOD"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PRODUCT_CODE"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "UNIT_PRICE"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "DEPARTMENTID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        // The id match is the only filter, so deleted products and other departments' products are
        // returned too, with ISDELETED among the columns.
        sq.setCriteria(crit);
        DataObject prodDO = (ResourcesUtil.getInstance()).getPersistenceRemote().get(sq);

        // An empty result, or one without ComponentDefinition, throws the same ER_NO_DATA_EXISTS
        // error as getProductDetails.
        if (!(prodDO.isEmpty()) && prodDO.containsTable("ComponentDefinition")) {
            return prodDO;
        } else {
            ServiceDeskException sde = new ServiceDeskException("Product does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(
                    "ER_NO_DATA_EXISTS"));
            throw sde;
        }
    }

    /**
     * Builds one page of product list rows from a list of ids, with startIndex counted from 1 and
     * lastIndex inclusive.
     */
    public Vector getProductSearchVector(ArrayList parentIDs, int startIndex, int lastIndex,
            HttpServletRequest request) throws Exception {

        Vector vec = new Vector();

        int totalCount = 0;

        // A null id list gives an empty page and a total of 0.
        if (parentIDs != null) {

            totalCount = parentIDs.size();

            int lastCount = lastIndex;

            // The page end is clamped to the list size: with 25 ids, startIndex 21 and lastIndex
            // 30, indexes 20 to 24 are read, giving 5 rows.
            if (totalCount < lastIndex) {
                lastCount = totalCount;
            }

            logger.log(Level.INFO, "startIndex " + startIndex);
            logger.log(Level.INFO, "lastIndex " + lastIndex);
            logger.log(Level.INFO, "lastCount " + lastCount);

            for (int i = startIndex - 1; i < lastCount; i++) {

                Hashtable productValues = new Hashtable();
                // Each id is parsed from its toString, so the list may hold Integers or numeric
                // strings.
                Integer productID = new Integer(parentIDs.get(i).toString());

                logger.log(Level.INFO, "contractID " + productID);

                // Every id is loaded with getProductDetails, so one missing or hidden product
                // throws and stops the whole page.
                DataObject prodDO = getProductDetails(productID);

                if (!(prodDO.isEmpty())) {
                    String productName = "";
                    String productType = "";
                    Integer warrantyPeriod = null;
                    Double unitPrice = null;
                    boolean isDel = false;
                    String comments = "";
                    // Defaults stay in place when a table is missing: empty name, empty type, no
                    // warranty, no price, not deleted.
                    if (prodDO.containsTable("ComponentDefinition")) {

                        productName = (String) prodDO.getFirstValue("ComponentDefinition",
                                "COMPONENTNAME");
                        warrantyPeriod = (Integer) prodDO.getFirstValue("ComponentDefinition",
                                "WARRANTY_PERIOD");
                        unitPrice = (Double) prodDO.getFirstValue("ComponentDefinition", "UNIT_PRICE");
                        isDel = (Boolean) prodDO.getFirstValue("ComponentDefinition", "ISDELETED");
                        comments = (String) prodDO.getFirstValue("ComponentDefinition", "COMMENTS");
                        if (comments == null) {
                            comments = "";
                        }
                    }
                    if (prodDO.containsTable("ComponentType")) {
                        productType = (String) prodDO.getFirstValue("ComponentType", "COMPONENTTYPENAME");

                    }
                    productValues.put("isDel", isDel);
                    productValues.put("comments", comments);
                    productValues.put("productID", productID);
                    productValues.put("productName", productName);
                    productValues.put("productType", productType);
                    // A missing warranty is shown as "-".
                    if (!("".equals(warrantyPeriod)) && warrantyPeriod != null) {
                        
                        String yrText = ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString("sdp.admin.productvendor.warranty.years");
                        String mnText = ResourcesUtil.getInstance().getResourceBundle(request)
                                .getString("sdp.admin.productvendor.listview.warranty.months");
                        // The stored months are split into years and months: 27 gives 2 years 3
                        // months, 6 gives only "6" plus the months label, 24 gives "2" plus the
                        // years label, and 0 keeps "-".
                        int years = warrantyPeriod / 12;
                        int months = warrantyPeriod % 12;
                        String strWarrantPeriod = "-";
                        if (years > 0 && months > 0) {
                            strWarrantPeriod = new Integer(years).toString() + " " + yrText + " "
                                    + new Integer(months).toString() + " " + mnText;
                        } else if (years <= 0 && months > 0) {
                            strWarrantPeriod = new Integer(months).toString() + " " + mnText;
                        } else if (warrantyPeriod != 0) {
                            strWarrantPeriod = new Integer(years).toString() + " " + yrText;
                        }
                        productValues.put("warrantyPeriod", strWarrantPeriod);
                    } else {
                        productValues.put("warrantyPeriod", "-");
                    }
                    // The price is shown with two decimals, so 1250.5 becomes "1250.50"; no price
                    // is shown as "-".
                    if (!("".equals(unitPrice)) && unitPrice != null) {
                        DecimalFormat df = new DecimalFormat("0.00");
                        productValues.put("unitPrice", df.format(unitPrice));
                    } else {
                        productValues.put("unitPrice", "-");
                    }
                    vec.add(productValues);
                }
            }
        }

        // The total is the size of the whole id list, not the page, so the view can work out the
        // page count.
        request.setAttribute("productTotalCount", totalCount);
        return vec;
    }
}
