/*
 * Holds the values of a help desk work order form as a mutable bean that extends UDFForm. Almost
 * every field is a String whose getter and setter store and return the value as given, with no
 * parsing or checks, so IDs, timestamps and flags all stay as text. Two primitive booleans and one
 * Boolean sit alongside the strings. setInitialValues is the only method with logic: it overwrites
 * a fixed subset of fields with default strings and flags and leaves every other field as it was.
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.servicedesk.UDFForm;

/**
 * Fields declared in this class start as null, or false for the two primitive flags, until a
 * setter or setInitialValues assigns them.
 */
public class WorkOrderForm extends UDFForm {

	private String workOrderID = null;
	
	public String getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(String workOrderID) {
		this.workOrderID = workOrderID;
	}
	
	private String status = null;
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	private String level = null;
	
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
	
	/**
	 * Timestamps are raw strings. setInitialValues puts "-1" into createdTime and completedTime
	 * but null into dueByDate, so code reading these must handle both a "-1" string and null.
	 */
	private String createdTime = null;
	
	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	
	private String dueByDate = null;
	
	public String getDueByDate() {
		return dueByDate;
	}

	public void setDueByDate(String dueByDate) {
		this.dueByDate = dueByDate;
	}
	
	/**
	 * setInitialValues does not touch frDueByDate, so it keeps whatever value it already had.
	 */
	private String frDueByDate = null;
	
	public String getFrDueByDate() {
		return frDueByDate;
	}
	
	public void setFrDueByDate(String frDueByDate) {
		this.frDueByDate = frDueByDate;
	}
	
	private String completedTime = null;
	
	public String getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(String completedTime) {
		this.completedTime = completedTime;
	}
        
        /**
         * Like frDueByDate, respondedTime is left unchanged by setInitialValues.
         */
        private String respondedTime = null;
	
	public String getRespondedTime() {
		return respondedTime;
	}

	public void setRespondedTime(String respondedTime) {
		this.respondedTime = respondedTime;
	}
	
	private String reqName = null;
	
	public String getReqName() {
		return reqName;
	}
	
	public void setReqName(String reqName) {
		this.reqName = reqName;
	}
	
	private String reqID = null;
	
	public String getReqID() {
		return reqID;
	}

	public void setReqID(String reqID) {
		this.reqID = reqID;
	}
	
	/**
	 * workstationID is one of the two fields that setInitialValues sets to "0" rather than "-1".
	 */
	private String workstationID = null;
	
	public String getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(String workstationID) {
		this.workstationID = workstationID;
	}
	
	private String contactNumber = null;
	
	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}
	
	private String location = null;
	
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	private String category = null;
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	private String subCategory = null;
	
	public String getSubCategory() {
		return subCategory;
	}
	
	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}
		
	/**
	 * The field is named subCategoryItem, but its accessors are getItem and setItem, so JavaBeans
	 * introspection sees the property as "item".
	 */
	private String subCategoryItem = null;
	
	public String getItem() {
		return subCategoryItem;
	}
	
	public void setItem(String subCategoryItem) {
		this.subCategoryItem = subCategoryItem;
	}
	
	private String priority = null;
	
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	private String title = null;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String description = null;
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	private String attachments = null;
	
	public String getAttachments() {
		return attachments;
	}
	
	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}
	
	private String attSize = null;
	
	public String getAttSize() {
		return attSize;
	}
	
	public void setAttSize(String attSize) {
		this.attSize = attSize;
	}
	
	/**
	 * addWO, updateWO and editWO are plain strings that setInitialValues leaves unchanged.
	 */
	private String addWO = null;
	
	public String getAddWO() {
		return addWO;
	}

	public void setAddWO(String addWO) {
		this.addWO = addWO;
	}
	
	private String updateWO = null;
	
	public String getUpdateWO() {
		return updateWO;
	}

	public void setUpdateWO(String updateWO) {
		this.updateWO = updateWO;
	}
	
	private String editWO = null;
	
	public String getEditWO() {
		return editWO;
	}

	public void setEditWO(String editWO) {
		this.editWO = editWO;
	}
	
	/**
	 * isCompleted is text, unlike isFcr further down, which is a Boolean.
	 */
	private String isCompleted = null;
	
	public String getIsCompleted() {
		return isCompleted; 
	}

	public void setIsCompleted(String isCompleted) {
		this.isCompleted = isCompleted;
	}
	
	private String modeID = null;
	
	public String getModeID() {
		return modeID;
	}

	public void setModeID(String modeID) {
		this.modeID = modeID;
	}
	
	private String attach = null;
	
	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}
	
	private String attPath = null;
	
	public String getAttPath() {
		return attPath;
	}

	public void setAttPath(String attPath) {
		this.attPath = attPath;
	}
	
	private String workstation = null;
	
	public String getWorkstation() {
		return workstation;
	}
	
	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}
	
	private String editPage = null;
	
	public String getEditPage() {
		return editPage;
	}
	
	public void setEditPage(String editPage) {
		this.editPage = editPage;
	}
	
	private String quickReq = null;
	
	public String getQuickReq() {
		return quickReq;
	}
	
	public void setQuickReq(String quickReq) {
		this.quickReq = quickReq;
	}
	
	private String technician = null;
	
	public String getTechnician() {
		return technician;
	}

	public void setTechnician(String technician) {
		this.technician = technician;
	}
	/**
	 * memo and group are public, so they can be read or written directly as well as through their
	 * accessors. group has no initializer but still defaults to null.
	 */
	public String memo = null;
	
	public String group;
	
	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
	
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	
	/**
	 * The field is template, but its accessors make the bean property "reqTemplate".
	 */
	private String template = null;
	
	public String getReqTemplate() {
		return this.template ;
	}

	public void setReqTemplate(String template) {
		this.template = template;
	}
	private String resolution = null;

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	
	private String createdByID;
	
	public String getCreatedByID() {
		return createdByID;
	}
	
	public void setCreatedByID(String createdByID) {
		this.createdByID = createdByID;
	}
	
	 /**
	  * spotEdit and apiEdit use get-style getters on a primitive boolean, which JavaBeans
	  * introspection accepts as well as the is-prefix. Both are reset to false by
	  * setInitialValues.
	  */
	 private boolean spotEdit;
	 public void setSpotEdit(boolean spotEdit) {
	        this.spotEdit = spotEdit;
	    }

	    public boolean getSpotEdit() {
	        return spotEdit;
	    }
	    
	     private boolean apiEdit;

		    public void setApiEdit(boolean apiedit) {
		        this.apiEdit = apiedit;
		    }

		    public boolean getApiEdit() {
		        return apiEdit;
		    }
	 
	    /**
	     * Resets a fixed set of fields through their setters. Fields it does not name, such as
	     * title, description, reqName, memo and everything declared after this method, keep their
	     * current values. A reused form therefore carries those values forward unless the caller
	     * clears them separately.
	     */
	    public void setInitialValues() {
	        // The same "-1" string goes into workOrderID, group, modeID, level, priority,
	        // category, subCategory, item, completedTime, createdTime and technician.
	        String val = "-1";
	        setWorkOrderID(val);
	        // status and workstationID get "0" instead of "-1", so a check for "-1" will not
	        // detect these two defaults.
	        setStatus("0");
	        setGroup(val);
	        setModeID(val);
	        setLevel(val);
	        setWorkstationID("0");
	        setPriority(val);
	        setCategory(val);
	        setSubCategory(val);
	        setItem(val);
	        // dueByDate is cleared to null rather than given a string sentinel, unlike createdTime
	        // and completedTime below.
	        setDueByDate(null);
	        setCompletedTime(val);
	        setCreatedTime(val);
	        setTechnician(val);
	        // Both edit flags go back to false, so an earlier spot or API edit state does not
	        // survive a reset.
	        setSpotEdit(false);
	        setApiEdit(false);
	      }
		/**
		 * From here on, none of the fields are reset by setInitialValues.
		 */
		private String prodId = null;

        public void setProdId(String pid) {
                this.prodId = pid;
        }

        public String getProdId() {
                return this.prodId;
        }
	
	private String customerName =null;
	public String getCustomerName () {
		return this.customerName ;
	}
	
	public void setCustomerName (String customerName) {
		this.customerName =customerName;
	}
	
	 private String email = null;

	    public String getEmail() {
	        return email;
	    }

	    public void setEmail(String email) {
	        this.email = email;
	    }
	  private String mobile = null;

	    public String getMobile() {
	        return mobile;
	    }

	    public void setMobile(String mobile) {
	        this.mobile = mobile;
	    }
	private String usertypename =null ;
	public String getUsertypename () {
		return this.usertypename ;
	}
	
	public void setUsertypename (String usertypename){
		this.usertypename =usertypename;
	}
	
	  private String accountName = null;

        public String getAccountName() {
                return accountName;
        }

        public void setAccountName(String accountName) {
                this.accountName = accountName;
        }
	    
   private String editAccountName = null;

       public String getEditAccountName() {
           return editAccountName;
       }
        public void setEditAccountName(String editAccountName) {
                this.editAccountName = editAccountName;
        }

        private String contractID = null;

       public String getContractID() {
           return contractID;
       }

       public void setContractID(String contractID) {
                this.contractID = contractID;
        }
       
        private String supportPlanID = null;

        public String getSupportPlanID() {
            return supportPlanID;
        }

        public void setSupportPlanID(String supportPlanID) {
            this.supportPlanID = supportPlanID;
        }
        
        private String supportPlanTypeID = null;

        public String getSupportPlanTypeID() {
            return supportPlanTypeID;
        }

        public void setSupportPlanTypeID(String supportPlanTypeID) {
            this.supportPlanTypeID = supportPlanTypeID;
        }
    /**
     * The contract cost per hour is kept as a string with no numeric check, so any parsing and its
     * failure cases belong to the caller.
     */
    private String contractcostperhour = null;

    public String getContractcostperhour() {
        return contractcostperhour;
    }

    public void setContractcostperhour(String contractcostperhour) {
                this.contractcostperhour = contractcostperhour;
        }
    private String fromModule = null;

    public String getFromModule() {
        return fromModule;
    }

    public void setFromModule(String fromModule) {
                this.fromModule = fromModule;
        }
    
    /**
     * tweetID and twitterId are separate fields whose names differ only in capitalisation, so
     * callers must pick the matching accessor.
     */
    private String tweetID = null;
    public String getTweetID() {
		return tweetID;
	}

	public void setTweetID(String tweetID) {
		this.tweetID = tweetID;
	}
	private String twitterId = null;
	public String getTwitterId() {
		return twitterId;
	}

	public void setTwitterId(String twitterId) {
		this.twitterId = twitterId;
	}
	/**
	 * The auto CC list is stored as one string and this class does not split it.
	 */
	private String autoCCList = null;
	 public void setAutoCCList(String autoCCList) {
		 this.autoCCList = autoCCList;
	 }
	 public String getAutoCCList() {
		return autoCCList;
	 }
	 
	 /**
	  * isFcr is a boxed Boolean and is null until setIsFcr runs. The setter takes a primitive
	  * boolean that is autoboxed, so once it has been set it cannot be put back to null through
	  * the setter. A caller that unboxes getIsFcr before any set gets a NullPointerException.
	  */
	 private Boolean isFcr = null;
		public void setIsFcr(boolean isFcr) {
			this.isFcr = isFcr;
		}
		public Boolean getIsFcr(){
			return this.isFcr;
		}
}
