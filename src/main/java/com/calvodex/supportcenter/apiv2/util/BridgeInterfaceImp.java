/*
 * Implements APIV2BridgeInterface by passing reference-entity lookups, existence checks and
 * display JSON requests to the APIV2ReferEntityUtil singleton, and the allowed-includes list to
 * the declarations util, returning each result unchanged so nulls and exceptions reach the caller
 * as they are.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.supportcenter.apiv2.form.BaseForm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every call is delegated to the APIV2ReferEntityUtil singleton or to the declarations util, and
 * nothing is cached here.
 */
public class BridgeInterfaceImp implements APIV2BridgeInterface{
	
	@Override
	public DataObject addUserDetails(String fullName,String userType) throws Exception{
		return null;
	}
	
	@Override
	public JSONArray checkIfEntityExists(String entity,JSONArray entityIDs) throws Exception{
		// The result lists only the IDs with no matching row, and an entity without table details
		// gives an empty array.
		return APIV2ReferEntityUtil.getInstance().checkIfEntityExists(entity, entityIDs);
	}
	
	@Override
	public JSONObject getReferEntityDisplayJson(Long idValue,String referEntityType) throws Exception{
		return APIV2ReferEntityUtil.getInstance().getReferEntityDisplayJson(idValue, referEntityType);
	}
	
	@Override
	public  Long getReferEntityID(JSONObject referEntityJson,String type) throws Exception{
		// Null when the type has no entry in the refer-entity map.
		return APIV2ReferEntityUtil.getInstance().getReferEntityID(referEntityJson, type);
	}
	
	@Override
	public JSONObject getEntityDisplayJson(String entity,JSONArray entityIDs) throws Exception{
		return APIV2ReferEntityUtil.getInstance().getEntityDisplayJson(entity, entityIDs);
	}
	
	@Override
	public List getAllowedIncludesList() throws Exception{
		return APIV2Util.getInstance().getDeclarationsUtil().getAllowedIncludesList();
	}
	
	@Override
	public JSONArray getReferEntityAllowedValues(String referEntityType,BaseForm apiForm) throws Exception{
		// The util returns null for every type and form.
		return APIV2ReferEntityUtil.getInstance().getReferEntityAllowedValues(referEntityType, apiForm);
	}
}
