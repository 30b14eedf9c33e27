/*
 * Holds a custom filter form's submitted state as JavaBean properties that Struts fills from
 * same-named request parameters and that views read back through the getters. Filter-level values
 * (name, ID, a Long module ID, isPublic, divToShow, an array of filter IDs and one String per add,
 * update, cancel and delete button) sit beside fifteen numbered criterion rows, each made of
 * matchType, criteriaName, criteriaID, columnName, columnID and values. No method validates a
 * value or links one row to another. setFormValuesNull clears the filter-level Strings but leaves
 * module ID, filter IDs, delete button and every row as they were.
 */
package com.adventnet.servicedesk.workorder.form;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

public class CustomFilterForm extends CustomReportHandlerForm {

	/**
	 * filterName and filterID are kept as raw text; filterID is a String even though moduleID is a
	 * Long, so any numeric comparison has to parse it first.
	 */
	private String filterName ;
	private String filterID;
	private String divToShow;
	/**
	 * Struts calls a setter only for parameters present in the request, so a button field keeps
	 * its previous value (null on a fresh form) unless that button's parameter was sent;
	 * setFormValuesNull resets five of these six button fields, but not deleteButton.
	 */
	private String updateButton;
	private String updateAndAddNew;
	private String addButton;
	private String addAndAddNew;
	private String cancel;
	/**
	 * moduleID is the only Long property, so Struts converts its request text to a number before
	 * calling setModuleID; with no initializer it is null until set.
	 */
	private Long moduleID;
	private String isPublic;
	/**
	 * filterIds uses the C-style array declaration and receives every value of a repeated
	 * filterIds parameter, for example filterIds=4&filterIds=9 gives the array {"4", "9"}.
	 */
	private String filterIds[];
	private String deleteButton;
	/**
	 * The explicit null initializers on the row fields change nothing, since String fields already
	 * default to null; an unsent row therefore reads back as six nulls.
	 */
	private String matchType1 =null;
	
	/**
	 * Rows 1 to 15 repeat the same six fields with the row number as suffix, giving 90 row fields
	 * next to the 12 filter-level fields above.
	 */
	private String criteriaName1 =null;
	private String criteriaID1 =null;
	private String columnName1=null;
	private String columnID1 =null;
	private String values1 =null;
	
	private String matchType2 =null;
	private String criteriaName2 =null;
	private String criteriaID2 =null;
	private String columnName2=null;
	private String columnID2 =null;
	private String values2 =null;
	
	private String matchType3 =null;
	private String criteriaName3 =null;
	private String criteriaID3 =null;
	private String columnName3=null;
	private String columnID3 =null;
	private String values3 =null;
	
	private String matchType4 =null;
	private String criteriaName4 =null;
	private String criteriaID4 =null;
	private String columnName4=null;
	private String columnID4 =null;
	private String values4 =null;
	
	private String matchType5 =null;
	private String criteriaName5 =null;
	private String criteriaID5 =null;
	private String columnName5=null;
	private String columnID5 =null;
	private String values5 =null;
	
	private String matchType6 =null;
	private String criteriaName6 =null;
	private String criteriaID6 =null;
	private String columnName6=null;
	private String columnID6 =null;
	private String values6 =null;
	
	private String matchType7 =null;
	private String criteriaName7 =null;
	private String criteriaID7 =null;
	private String columnName7=null;
	private String columnID7 =null;
	private String values7 =null;
	
	private String matchType8 =null;
	private String criteriaName8 =null;
	private String criteriaID8 =null;
	private String columnName8=null;
	private String columnID8 =null;
	private String values8 =null;
	
	private String matchType9 =null;
	private String criteriaName9 =null;
	private String criteriaID9 =null;
	private String columnName9=null;
	private String columnID9 =null;
	private String values9 =null;
	
	private String matchType10 =null;
	private String criteriaName10 =null;
	private String criteriaID10 =null;
	private String columnName10=null;
	private String columnID10 =null;
	private String values10 =null;
	
	private String matchType11 =null;
	private String criteriaName11 =null;
	private String criteriaID11 =null;
	private String columnName11=null;
	private String columnID11 =null;
	private String values11 =null;
	
	private String matchType12 =null;
	private String criteriaName12 =null;
	private String criteriaID12 =null;
	private String columnName12=null;
	private String columnID12 =null;
	private String values12 =null;
	
	private String matchType13 =null;
	private String criteriaName13 =null;
	private String criteriaID13 =null;
	private String columnName13=null;
	private String columnID13 =null;
	private String values13 =null;
	
	private String matchType14 =null;
	private String criteriaName14 =null;
	private String criteriaID14 =null;
	private String columnName14=null;
	private String columnID14 =null;
	private String values14 =null;
	
	/**
	 * Row 15 is the last: a parameter such as matchType16 has no matching setter, so Struts skips
	 * it and the value is not kept.
	 */
	private String matchType15 =null;
	private String criteriaName15 =null;
	private String criteriaID15 =null;
	private String columnName15=null;
	private String columnID15 =null;
	private String values15 =null;
	
	
	/**
	 * The getters return fields as stored, with no defaults, so each returns null for a property
	 * never set.
	 */
	public String getFilterName(){
		return filterName;
	}
	
	public String getFilterID(){
		return filterID;
	}
	
	public String getDivToShow(){
		return divToShow;
	}
	
	public String getAddButton(){
		return addButton;
	}
	
	public String getAddAndAddNew(){
		return addAndAddNew;
	}
	
	public String getUpdateButton(){
		return updateButton;
	}
	
	public String getUpdateAndAddNew(){
		return updateAndAddNew;
	}
	
	public String getCancel(){
		return cancel;
	}
	/**
	 * getModuleID returns the Long wrapper, so unboxing a null result into a long throws
	 * NullPointerException.
	 */
	public Long getModuleID() {
		return moduleID;
	}

	public String getIsPublic() {
		return isPublic;
	}
	
	/**
	 * getFilterIds hands out the stored array itself, so writing into the returned array changes
	 * the form's state.
	 */
	public String[] getFilterIds(){
		return filterIds;
	}
	
	public String getDeleteButton(){
		return deleteButton;
	}
	
	
	/**
	 * Each setter stores its argument as given, with no trimming, validation or null check, so
	 * null and empty strings are stored as they arrive.
	 */
	public void setFilterName(String filterName){
		this.filterName = filterName;
	}
	
	public void setFilterID(String filterID){
		this.filterID = filterID;
	}
	
	/**
	 * setDivToShow names its parameter divName, but the JavaBean property it defines is still
	 * divToShow, so the request parameter must be divToShow.
	 */
	public void setDivToShow(String divName){
		this.divToShow = divName ;
	}
	
	public void setAddButton(String addButton){
		this.addButton =addButton;
	}
	
	public void setAddAndAddNew(String addAndAddNew){
		this.addAndAddNew  = addAndAddNew;
	}
	public void setUpdateButton(String updateButton){
		this.updateButton =updateButton;
	}
	
	public void setUpdateAndAddNew(String updateAndAddNew){
		this.updateAndAddNew  = updateAndAddNew;
	}
	
	public void setCancel(String cancel){
		this.cancel  = cancel;
	}

	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}
	
	public void setIsPublic(String isPublic){
		this.isPublic = isPublic;
	}
	
	/**
	 * setFilterIds keeps a reference to the caller's array rather than a copy, so later changes to
	 * that array show through getFilterIds.
	 */
	public void setFilterIds(String filterIds[]){
		this.filterIds = filterIds;
	}
	
	public void setDeleteButton(String deleteButton){
		this.deleteButton = deleteButton;
	}
	
	/**
	 * setFormValuesNull nulls nine fields: the name, ID, divToShow, isPublic and five button
	 * fields. For example, after a call getFilterName returns null but getMatchType1, getModuleID
	 * and getFilterIds still return their earlier values, so clearing a whole form also needs
	 * those set to null separately.
	 */
	public void setFormValuesNull(){
		filterName = null;
	    filterID = null;
	    divToShow = null;
	    updateButton = null;
	    updateAndAddNew = null;
	    addButton = null;
	    addAndAddNew = null;
	    cancel  = null;
	    isPublic = null;
	}
	
		/**
		 * Row 1 accessors: each setter and getter pair shares one field, and the JavaBean name
		 * matches the request parameter, so matchType1=x reaches setMatchType1 and getMatchType1
		 * then returns x.
		 */
		public void setMatchType1(String matchType1){
			this.matchType1 = matchType1;
		}    
		public String getMatchType1(){
			return matchType1;
		}  
		
		public void setCriteriaName1(String criteriaName1){
			this.criteriaName1 = criteriaName1;
		}    
		public String getCriteriaName1(){
			return criteriaName1;
		}    
		
		
		/**
		 * criteriaName1 and criteriaID1 are separate fields; nothing here keeps a name in step
		 * with its ID, so either can be set without the other.
		 */
		public void setCriteriaID1(String criteriaID1){
			this.criteriaID1 = criteriaID1;
		}    
		public String getCriteriaID1(){
			return criteriaID1;
		}   
	
		public void setColumnName1(String columnName1){
			this.columnName1 = columnName1;
		}    
		public String getColumnName1(){
			return columnName1;
		}  
	
	
		/**
		 * columnName1 and columnID1 are likewise independent, and both may be null when only part
		 * of a row was sent.
		 */
		public void setColumnID1(String columnID1){
			this.columnID1 = columnID1;
		}    
	
		public String getColumnID1(){
			return columnID1;
		} 
	
	
	
		/**
		 * values1 is a single String, unlike filterIds, so a row's values are held as one text
		 * value.
		 */
		public void setValues1(String values1){
			this.values1 = values1;
		}    
	
		public String getValues1(){
			return values1;
		}
		
	/**
	 * Row 2 mirrors row 1 with suffix 2; rows share no state, so setting matchType2 leaves
	 * matchType1 unchanged.
	 */
	public void setMatchType2(String matchType2){
			this.matchType2 = matchType2;
	}    
	public String getMatchType2(){
			return matchType2;
		}  
		
		public void setCriteriaName2(String criteriaName2){
			this.criteriaName2 = criteriaName2;
		}    
		public String getCriteriaName2(){
			return criteriaName2;
		}    
		
		
		public void setCriteriaID2(String criteriaID2){
			this.criteriaID2 = criteriaID2;
		}    
		public String getCriteriaID2(){
			return criteriaID2;
		}   
	
		public void setColumnName2(String columnName2){
			this.columnName2 = columnName2;
		}    
		public String getColumnName2(){
			return columnName2;
		}  
	
	
		public void setColumnID2(String columnID2){
			this.columnID2 = columnID2;
		}    
	
		public String getColumnID2(){
			return columnID2;
		} 
	
	
	
		public void setValues2(String values2){
			this.values2 = values2;
		}    
	
		public String getValues2(){
			return values2;
		}
		
	/**
	 * Row 3 follows the same pattern; because there is no indexed accessor, code reading all rows
	 * must call each numbered getter by name, 6 per row and 90 for all 15.
	 */
	public void setMatchType3(String matchType3){
			this.matchType3 = matchType3;
	}    
	public String getMatchType3(){
			return matchType3;
		}  
		
		public void setCriteriaName3(String criteriaName3){
			this.criteriaName3 = criteriaName3;
		}    
		public String getCriteriaName3(){
			return criteriaName3;
		}    
		
		
		public void setCriteriaID3(String criteriaID3){
			this.criteriaID3 = criteriaID3;
		}    
		public String getCriteriaID3(){
			return criteriaID3;
		}   
	
		public void setColumnName3(String columnName3){
			this.columnName3 = columnName3;
		}    
		public String getColumnName3(){
			return columnName3;
		}  
	
	
		public void setColumnID3(String columnID3){
			this.columnID3 = columnID3;
		}    
	
		public String getColumnID3(){
			return columnID3;
		} 
	
	
	
		public void setValues3(String values3){
			this.values3 = values3;
		}    
	
		public String getValues3(){
			return values3;
		}
		
	/**
	 * Row 4 accessors; a row's position matters only through its suffix, so on a fresh form a
	 * request that sends rows 1, 2 and 4 leaves every row 3 getter returning null.
	 */
	public void setMatchType4(String matchType4){
			this.matchType4 = matchType4;
	}    
	public String getMatchType4(){
			return matchType4;
		}  
		
		public void setCriteriaName4(String criteriaName4){
			this.criteriaName4 = criteriaName4;
		}    
		public String getCriteriaName4(){
			return criteriaName4;
		}    
		
		
		public void setCriteriaID4(String criteriaID4){
			this.criteriaID4 = criteriaID4;
		}    
		public String getCriteriaID4(){
			return criteriaID4;
		}   
	
		public void setColumnName4(String columnName4){
			this.columnName4 = columnName4;
		}    
		public String getColumnName4(){
			return columnName4;
		}  
	
	
		public void setColumnID4(String columnID4){
			this.columnID4 = columnID4;
		}    
	
		public String getColumnID4(){
			return columnID4;
		} 
	
	
	
		public void setValues4(String values4){
			this.values4 = values4;
		}    
	
		public String getValues4(){
			return values4;
		}
		
	/**
	 * Row 5 accessors; the getters return exactly the text stored, so comparing a matchType value
	 * to any expected constant is left to the caller.
	 */
	public void setMatchType5(String matchType5){
			this.matchType5 = matchType5;
	}    
	public String getMatchType5(){
			return matchType5;
		}  
		
		public void setCriteriaName5(String criteriaName5){
			this.criteriaName5 = criteriaName5;
		}    
		public String getCriteriaName5(){
			return criteriaName5;
		}    
		
		
		public void setCriteriaID5(String criteriaID5){
			this.criteriaID5 = criteriaID5;
		}    
		public String getCriteriaID5(){
			return criteriaID5;
		}   
	
		public void setColumnName5(String columnName5){
			this.columnName5 = columnName5;
		}    
		public String getColumnName5(){
			return columnName5;
		}  
	
	
		public void setColumnID5(String columnID5){
			this.columnID5 = columnID5;
		}    
	
		public String getColumnID5(){
			return columnID5;
		} 
	
	
	
		public void setValues5(String values5){
			this.values5 = values5;
		}    
	
		public String getValues5(){
			return values5;
		}
		
	/**
	 * Row 6 accessors; setFormValuesNull leaves these and every other row field untouched, so
	 * values from a previous submit stay here until a new row-6 parameter overwrites them.
	 */
	public void setMatchType6(String matchType6){
			this.matchType6 = matchType6;
	}    
	public String getMatchType6(){
			return matchType6;
		}  
		
		public void setCriteriaName6(String criteriaName6){
			this.criteriaName6 = criteriaName6;
		}    
		public String getCriteriaName6(){
			return criteriaName6;
		}    
		
		
		public void setCriteriaID6(String criteriaID6){
			this.criteriaID6 = criteriaID6;
		}    
		public String getCriteriaID6(){
			return criteriaID6;
		}   
	
		public void setColumnName6(String columnName6){
			this.columnName6 = columnName6;
		}    
		public String getColumnName6(){
			return columnName6;
		}  
	
	
		public void setColumnID6(String columnID6){
			this.columnID6 = columnID6;
		}    
	
		public String getColumnID6(){
			return columnID6;
		} 
	
	
	
		public void setValues6(String values6){
			this.values6 = values6;
		}    
	
		public String getValues6(){
			return values6;
		}
		
	/**
	 * Row 7 accessors; a repeated matchType7 parameter still ends in one stored String, since the
	 * property is not an array.
	 */
	public void setMatchType7(String matchType7){
			this.matchType7 = matchType7;
	}    
	public String getMatchType7(){
			return matchType7;
		}  
		
		public void setCriteriaName7(String criteriaName7){
			this.criteriaName7 = criteriaName7;
		}    
		public String getCriteriaName7(){
			return criteriaName7;
		}    
		
		
		public void setCriteriaID7(String criteriaID7){
			this.criteriaID7 = criteriaID7;
		}    
		public String getCriteriaID7(){
			return criteriaID7;
		}   
	
		public void setColumnName7(String columnName7){
			this.columnName7 = columnName7;
		}    
		public String getColumnName7(){
			return columnName7;
		}  
	
	
		public void setColumnID7(String columnID7){
			this.columnID7 = columnID7;
		}    
	
		public String getColumnID7(){
			return columnID7;
		} 
	
	
	
		public void setValues7(String values7){
			this.values7 = values7;
		}    
	
		public String getValues7(){
			return values7;
		}
		
	/**
	 * Row 8 accessors; renaming any of these methods changes which request parameter and view
	 * property binds to it, so the page must change with it.
	 */
	public void setMatchType8(String matchType8){
			this.matchType8 = matchType8;
	}    
	public String getMatchType8(){
			return matchType8;
		}  
		
		public void setCriteriaName8(String criteriaName8){
			this.criteriaName8 = criteriaName8;
		}    
		public String getCriteriaName8(){
			return criteriaName8;
		}    
		
		
		public void setCriteriaID8(String criteriaID8){
			this.criteriaID8 = criteriaID8;
		}    
		public String getCriteriaID8(){
			return criteriaID8;
		}   
	
		public void setColumnName8(String columnName8){
			this.columnName8 = columnName8;
		}    
		public String getColumnName8(){
			return columnName8;
		}  
	
	
		public void setColumnID8(String columnID8){
			this.columnID8 = columnID8;
		}    
	
		public String getColumnID8(){
			return columnID8;
		} 
	
	
	
		public void setValues8(String values8){
			this.values8 = values8;
		}    
	
		public String getValues8(){
			return values8;
		}
		
	/**
	 * Row 9 accessors; each is a plain assignment or return, so calling them in any order gives
	 * the same final state.
	 */
	public void setMatchType9(String matchType9){
			this.matchType9 = matchType9;
	}    
	public String getMatchType9(){
			return matchType9;
		}  
		
		public void setCriteriaName9(String criteriaName9){
			this.criteriaName9 = criteriaName9;
		}    
		public String getCriteriaName9(){
			return criteriaName9;
		}    
		
		
		public void setCriteriaID9(String criteriaID9){
			this.criteriaID9 = criteriaID9;
		}    
		public String getCriteriaID9(){
			return criteriaID9;
		}   
	
		public void setColumnName9(String columnName9){
			this.columnName9 = columnName9;
		}    
		public String getColumnName9(){
			return columnName9;
		}  
	
	
		public void setColumnID9(String columnID9){
			this.columnID9 = columnID9;
		}    
	
		public String getColumnID9(){
			return columnID9;
		} 
	
	
	
		public void setValues9(String values9){
			this.values9 = values9;
		}    
	
		public String getValues9(){
			return values9;
		}
	/**
	 * Row 10 accessors; a new property added to a row must follow the same get and set naming with
	 * the row suffix, or Struts will not bind it.
	 */
	public void setMatchType10(String matchType10){
			this.matchType10 = matchType10;
	}    
	public String getMatchType10(){
			return matchType10;
		}  
		
		public void setCriteriaName10(String criteriaName10){
			this.criteriaName10 = criteriaName10;
		}    
		public String getCriteriaName10(){
			return criteriaName10;
		}    
		
		
		public void setCriteriaID10(String criteriaID10){
			this.criteriaID10 = criteriaID10;
		}    
		public String getCriteriaID10(){
			return criteriaID10;
		}   
	
		public void setColumnName10(String columnName10){
			this.columnName10 = columnName10;
		}    
		public String getColumnName10(){
			return columnName10;
		}  
	
	
		public void setColumnID10(String columnID10){
			this.columnID10 = columnID10;
		}    
	
		public String getColumnID10(){
			return columnID10;
		} 
	
	
	
		public void setValues10(String values10){
			this.values10 = values10;
		}    
	
		public String getValues10(){
			return values10;
		}
		
		/**
		 * Row 11 accessors; none of these trims or checks its value, so a blank parameter is kept
		 * as sent.
		 */
		public void setMatchType11(String matchType11){
			this.matchType11 = matchType11;
	}    
	public String getMatchType11(){
			return matchType11;
		}  
		
		public void setCriteriaName11(String criteriaName11){
			this.criteriaName11 = criteriaName11;
		}    
		public String getCriteriaName11(){
			return criteriaName11;
		}    
		
		
		public void setCriteriaID11(String criteriaID11){
			this.criteriaID11 = criteriaID11;
		}    
		public String getCriteriaID11(){
			return criteriaID11;
		}   
	
		public void setColumnName11(String columnName11){
			this.columnName11 = columnName11;
		}    
		public String getColumnName11(){
			return columnName11;
		}  
	
	
		public void setColumnID11(String columnID11){
			this.columnID11 = columnID11;
		}    
	
		public String getColumnID11(){
			return columnID11;
		} 
	
	
	
		public void setValues11(String values11){
			this.values11 = values11;
		}    
	
		public String getValues11(){
			return values11;
		}
		
		/**
		 * Row 12 accessors; setting values12 to null is allowed and reads back as null, like any
		 * other row field.
		 */
		public void setMatchType12(String matchType12){
			this.matchType12 = matchType12;
	}    
	public String getMatchType12(){
			return matchType12;
		}  
		
		public void setCriteriaName12(String criteriaName12){
			this.criteriaName12 = criteriaName12;
		}    
		public String getCriteriaName12(){
			return criteriaName12;
		}    
		
		
		public void setCriteriaID12(String criteriaID12){
			this.criteriaID12 = criteriaID12;
		}    
		public String getCriteriaID12(){
			return criteriaID12;
		}   
	
		public void setColumnName12(String columnName12){
			this.columnName12 = columnName12;
		}    
		public String getColumnName12(){
			return columnName12;
		}  
	
	
		public void setColumnID12(String columnID12){
			this.columnID12 = columnID12;
		}    
	
		public String getColumnID12(){
			return columnID12;
		} 
	
	
	
		public void setValues12(String values12){
			this.values12 = values12;
		}    
	
		public String getValues12(){
			return values12;
		}
		
		/**
		 * Row 13 accessors; they read and write only row-13 fields, so the superclass state is
		 * never touched here.
		 */
		public void setMatchType13(String matchType13){
			this.matchType13 = matchType13;
	}    
	public String getMatchType13(){
			return matchType13;
		}  
		
		public void setCriteriaName13(String criteriaName13){
			this.criteriaName13 = criteriaName13;
		}    
		public String getCriteriaName13(){
			return criteriaName13;
		}    
		
		
		public void setCriteriaID13(String criteriaID13){
			this.criteriaID13 = criteriaID13;
		}    
		public String getCriteriaID13(){
			return criteriaID13;
		}   
	
		public void setColumnName13(String columnName13){
			this.columnName13 = columnName13;
		}    
		public String getColumnName13(){
			return columnName13;
		}  
	
	
		public void setColumnID13(String columnID13){
			this.columnID13 = columnID13;
		}    
	
		public String getColumnID13(){
			return columnID13;
		} 
	
	
	
		public void setValues13(String values13){
			this.values13 = values13;
		}    
	
		public String getValues13(){
			return values13;
		}
		
		/**
		 * Row 14 accessors; like the other rows, column and criteria IDs stay Strings here and are
		 * not converted.
		 */
		public void setMatchType14(String matchType14){
			this.matchType14 = matchType14;
	}    
	public String getMatchType14(){
			return matchType14;
		}  
		
		public void setCriteriaName14(String criteriaName14){
			this.criteriaName14 = criteriaName14;
		}    
		public String getCriteriaName14(){
			return criteriaName14;
		}    
		
		
		public void setCriteriaID14(String criteriaID14){
			this.criteriaID14 = criteriaID14;
		}    
		public String getCriteriaID14(){
			return criteriaID14;
		}   
	
		public void setColumnName14(String columnName14){
			this.columnName14 = columnName14;
		}    
		public String getColumnName14(){
			return columnName14;
		}  
	
	
		public void setColumnID14(String columnID14){
			this.columnID14 = columnID14;
		}    
	
		public String getColumnID14(){
			return columnID14;
		} 
	
	
	
		public void setValues14(String values14){
			this.values14 = values14;
		}    
	
		public String getValues14(){
			return values14;
		}
		
		/**
		 * Row 15 accessors, the last row the form can carry.
		 */
		public void setMatchType15(String matchType15){
			this.matchType15 = matchType15;
	}    
	public String getMatchType15(){
			return matchType15;
		}  
		
		public void setCriteriaName15(String criteriaName15){
			this.criteriaName15 = criteriaName15;
		}    
		public String getCriteriaName15(){
			return criteriaName15;
		}    
		
		
		public void setCriteriaID15(String criteriaID15){
			this.criteriaID15 = criteriaID15;
		}    
		public String getCriteriaID15(){
			return criteriaID15;
		}   
	
		public void setColumnName15(String columnName15){
			this.columnName15 = columnName15;
		}    
		public String getColumnName15(){
			return columnName15;
		}  
	
	
		public void setColumnID15(String columnID15){
			this.columnID15 = columnID15;
		}    
	
		public String getColumnID15(){
			return columnID15;
		} 
	
	
	
		public void setValues15(String values15){
			this.values15 = values15;
		}    
	
		/**
		 * getValues15 returns the stored text, or null when row 15's values parameter was never
		 * sent.
		 */
		public String getValues15(){
			return values15;
		}
}// EOC
