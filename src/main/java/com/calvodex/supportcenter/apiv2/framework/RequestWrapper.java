/*
 * Presents either a servlet request or a plain Map behind one request-like API, so callers can
 * read parameters and attributes without knowing which one backs them. The constructor keeps the
 * backing object only when it is one of those two types. For any other argument the field stays
 * null, and the accessors then return null, except the role check. For a Map, parameters and
 * attributes are the same entries, so a value stored with setAttribute is later read back by
 * getParameter as a string.
 */
package com.calvodex.supportcenter.apiv2.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestWrapper {
	/**
	 * Stays null when the constructor is given something other than a request or a Map.
	 */
	Object baseObject=null;
	String instance_Of=null;
	
	public RequestWrapper(Object baseObj) {
		if(baseObj instanceof HttpServletRequest){
			this.baseObject=baseObj;
			instance_Of="HttpServletRequest";
		}
		else if(baseObj instanceof Map){
			this.baseObject=baseObj;
			instance_Of="Map";
		}
	}
	
	
	
	public String getParameter(String param){
		if(this.baseObject instanceof HttpServletRequest){
			return ((HttpServletRequest) this.baseObject).getParameter(param);
		}
		else if(this.baseObject instanceof Map){
			// Map values are turned into strings by concatenation, so an Integer 5 gives "5". A
			// missing or null entry gives null rather than the text "null".
			return ((Map)this.baseObject).get(param)!=null?((Map)this.baseObject).get(param)+"":null;
		}
		return null;
	}
	
	/**
	 * For a Map backing, the result is always a String[] or null. A JSONArray yields its elements,
	 * a String[] is returned as is, and any other non-null value is wrapped as a single element.
	 */
	public Object[] getParameterValues(String param) throws JSONException{
		Object[] array=null;
		if(this.baseObject instanceof HttpServletRequest){
			array=((HttpServletRequest) this.baseObject).getParameterValues(param);
		}
		else if(this.baseObject instanceof Map){
			Object temp=((Map)this.baseObject).get(param);
	        // Each JSONArray element is read with getString, so an array ["a","b"] becomes
	        // {"a","b"}.
	        if(temp!=null && temp instanceof JSONArray){
			    List<String> list = new ArrayList<>();                                                 
			    JSONArray tempArray=(JSONArray) temp;
	        	for(int i=0;i<tempArray.length();i++){
	        		list.add(tempArray.getString(i));
	        	}
	        	return list.toArray(new String[0]);
	        }
	        // A scalar such as a Long 7 becomes the one-element array {"7"}.
	        if(temp!=null && !(temp instanceof String[])){
	        	array=new String[1];
	        	array[0]=temp.toString();
	        }
	        else if(temp!=null && temp instanceof String[]){
	        	array=(String[]) temp;
	        }
		}
		return array;
	}
	public Object getAttribute(String param){
		if(this.baseObject instanceof HttpServletRequest){
			return ((HttpServletRequest) this.baseObject).getAttribute(param);
		}
		else if(this.baseObject instanceof Map){
			return ((Map)this.baseObject).get(param);
		}
		return null;
	}
	
	
	public void setAttribute(String param,Object pramValue){
		if(this.baseObject instanceof HttpServletRequest){
			((HttpServletRequest) this.baseObject).setAttribute(param,pramValue);
		}
		else if(this.baseObject instanceof Map){
			((Map)this.baseObject).put(param,pramValue);
		}
	}
	
	/**
	 * Without a servlet request, the role is checked through the shared utility instead, and any
	 * exception there is reported as false.
	 */
	public Boolean isUserInRole(String role){
		if(this.baseObject instanceof HttpServletRequest){
			return ((HttpServletRequest) this.baseObject).isUserInRole(role);
		}
		try{
			return ServiceDeskUtil.getInstance().isUserContainsRole(role);
		}
		catch(Exception e){
			return false;
		}
	}
	public Enumeration getParameterNames(){
		if(this.baseObject instanceof HttpServletRequest){
			return ((HttpServletRequest) this.baseObject).getParameterNames();
		}
		else if(this.baseObject instanceof Map){
			// The Map's keys serve as parameter names, so every stored attribute is also listed as
			// a parameter.
			return Collections.enumeration(((Map)this.baseObject).keySet());
		}
		return null;
	}
	
	public Object getRealPath(String param){
		if(this.baseObject instanceof HttpServletRequest){
			return ((HttpServletRequest) this.baseObject).getRealPath(param);
		}
		else if(this.baseObject instanceof Map){
			// For a Map, the path argument is used as a plain key, so getRealPath("/") returns
			// whatever is stored under "/".
			return ((Map)this.baseObject).get(param);
		}
		return null;
	}
	
	public Object getBaseObj(){
		return this.baseObject;
	}
	
	

}
