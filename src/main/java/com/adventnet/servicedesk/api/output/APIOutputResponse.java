/*
 * Turns successful API results into HTTP responses in either XML or JSON. Each Show method follows
 * the same steps. It logs the call through APIUtil.updateAPIAccessLog, then gets a base document
 * from APIUtil.updateTagInformation that carries a status, a status code and an optional message,
 * and adds its data under the document's "result" element. For "xml" the data is built as DOM
 * elements, mostly "form" elements whose name attribute holds a field key. For any other format
 * the base document is serialized, converted by org.json.XML into a JSONObject, and the data is
 * put under response.result. Every path ends in one of the two writeToHttpResponse overloads,
 * which set the content type, apply optional JSONP wrapping and close the writer.
 */
package com.adventnet.servicedesk.api.output;

import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Declares no fields of its own, so each method builds its output only from its arguments, in a
 * DOM document and JSON objects created for that call.
 */
public class APIOutputResponse extends APIResponse
{

	/*This function used to write the particular output format 
	 * 
	 */
	public void writeToHttpResponse(HttpServletRequest request, HttpServletResponse response,
			Document xmldoc, String respFormat) {
		// Only "xml" and "json", in any letter case, set a content type. Any other value leaves
		// the content type unset but still takes the JSON branch below, because that branch is a
		// plain else.
		if("xml".equalsIgnoreCase(respFormat))
		{
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
		}else if("json".equalsIgnoreCase(respFormat))
		{
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
		}

		try{
			// The writer is obtained after setCharacterEncoding because the servlet API fixes the
			// writer's encoding when getWriter is called; moving this line earlier would lose the
			// UTF-8 setting.
			PrintWriter pout = response.getWriter();
			if("xml".equalsIgnoreCase(respFormat))
			{
				pout.write(APIUtil.getDocumentAsString(xmldoc));
			}else{
				org.json.XML xml=new org.json.XML();
				// The whole document goes through org.json.XML, so the root element becomes the
				// single top-level key and each child element becomes a nested key or value.
				JSONObject json=xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				String callback = request.getParameter("callback");

				// The callback is trimmed and accepted only if it consists of word characters, "$"
				// and "."; for example " cb.fn " produces cb.fn({...}), while "cb();x" fails the
				// match and plain JSON is written instead.
				if(callback != null && callback.trim().matches("[\\w$.]+")){ //jsonp
					callback = callback.trim();
					String jsonResponse=callback+"("+json.toString()+")";
					pout.write(jsonResponse);
				}else
				{
					// Without an accepted callback the JSON text is streamed straight into the
					// writer, with no wrapping.
					json.write(pout);
				}
			}
			// Closing the writer flushes and ends the response body, so callers cannot add output
			// after this method returns.
			pout.close();
		}catch(Exception e){
			// Failures from getWriter, serialization or conversion are only printed; the caller
			// gets no signal, and the client may receive an empty or partial body.
			e.printStackTrace();
		}	 		   
	}

	/**
	 * Overload used by the JSON paths of the Show methods, which pass an already built JSONObject;
	 * it also accepts a Document. For "xml" the argument must be a Document, otherwise the cast
	 * throws, the outer catch prints it and nothing is written.
	 */
	public void writeToHttpResponse(HttpServletRequest request, HttpServletResponse response,
			Object xmldocObj, String respFormat) {
		if("xml".equalsIgnoreCase(respFormat))
		{
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
		}else if("json".equalsIgnoreCase(respFormat))
		{
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
		}

		try{
			PrintWriter pout = response.getWriter();
			if("xml".equalsIgnoreCase(respFormat))
			{
				Document xmldoc = (Document)xmldocObj;
				pout.write(APIUtil.getDocumentAsString(xmldoc));
			}else{
				// The callback is read before the inner try so that both the Document path and the
				// JSONObject fallback use the same value.
				String callback = request.getParameter("callback");
				try
				{
					// The Document case is tried first. When xmldocObj is a JSONObject, this cast
					// throws ClassCastException and control moves to the catch below, which treats
					// the object as finished JSON.
					Document xmldoc = (Document)xmldocObj;
					org.json.XML xml=new org.json.XML();
					JSONObject json=xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));

					if(callback != null && callback.trim().matches("[\\w$.]+")){ //jsonp
						callback = callback.trim();
						String jsonResponse=callback+"("+json.toString()+")";
						pout.write(jsonResponse);
					}else
					{
						json.write(pout);
					}
				}catch(Exception e)
				{
					// Reached for a JSONObject argument, and also for any other failure in the
					// conversion above. If the argument is neither a Document nor a JSONObject,
					// this cast throws and only the outer catch prints it.
					JSONObject json = (JSONObject)xmldocObj;
					if(callback != null && callback.trim().matches("[\\w$.]+")){ //jsonp
						callback = callback.trim();
						String jsonResponse=callback+"("+json.toString()+")";
						pout.write(jsonResponse);
					}else
					{
						json.write(pout);
					}
				}
			}
			pout.close();
		}catch(Exception e){
			e.printStackTrace();
		}	 		   
	}

	/*This function used to generate successfull request view/get/Update.
	 * 
	 */
	public void ShowRequests(Map struct,HttpServletRequest request, HttpServletResponse response, Vector woVector,String respFormat )
	{
		// Same as the six-argument version, with no status message.
		ShowRequests(struct,request,response,woVector,respFormat,null);
	}

	/*This function used to generate successfull request view/get/Update.
	 * 
	 */
	public void ShowRequests(Map struct,HttpServletRequest request, HttpServletResponse response, Vector woVector,String respFormat, String message)
	{
		// The access log entry with status 200 is written before the body is built, so a later
		// failure still leaves a success entry in the log.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		// Passing null asks updateTagInformation to create the document; the returned document is
		// the one every later step uses.
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",message);
		if("xml".equalsIgnoreCase(respFormat))
		{		
			// Takes the first "result" element found anywhere in the document. The XML branch has
			// no try block, so if that element is absent, the appendChild call below throws
			// straight to the caller.
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element requests = xmldoc.createElement("requests");
			result.appendChild(requests);
			{
				for(int i=0; i<woVector.size(); i++)
				{
					Element requestcontent = xmldoc.createElement("request");
					requests.appendChild(requestcontent);
					// Each vector element must be a HashMap with String keys and String values, or
					// the casts fail. For example, {"subject":"Printer","status":null} yields
					// <request><form name="subject">Printer</form><form name="status"/></request>,
					// with fields in HashMap iteration order.
					HashMap woHash = (HashMap)woVector.get(i);
					Set keys = woHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)woHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						// A null value leaves the form element empty instead of skipping it, so
						// every key of the map still appears in the XML.
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						requestcontent.appendChild(valueElement);
					}	
				}			
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{

			try {
				org.json.XML xml=new org.json.XML();
				// The base document is converted to JSON here and the request list is merged into
				// it, so the outer JSON shape follows the elements that updateTagInformation
				// produced.
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				// optJSONObject returns null when the key is missing or its value is not an
				// object. In that case the put further down throws, the catch prints it, and
				// nothing is written.
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject requests = new JSONObject();	
				for(int i=0; i<woVector.size(); i++)
				{
					JSONObject requestValues = new JSONObject();
					HashMap woHash = (HashMap)woVector.get(i);
					Set keys = woHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)woHash.get(key);
						String keystr = (String)key;		
						if(val != null){
							requestValues.put(keystr, val);
						}
						else{
							// Null values become "" so every key stays present; org.json's put
							// with a null value would remove the key instead.
							requestValues.put(keystr, "");
						}

					}
					// append stores a JSONArray under "request" even for a single element, so
					// clients always receive an array. With an empty vector nothing is appended,
					// and "requests" stays an empty object.
					requests.append("request", requestValues);
				} 
				// put replaces any "requests" key already present in the converted result object.
				resultObj2.put("requests", requests); 
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}

	}




	/*This function used to generate successfull contact view/get/Update.
	 * 
	 */
	public void ShowContacts(Map struct,HttpServletRequest request, HttpServletResponse response, Vector contactVector,String respFormat )
	{
		// Builds the same layout as ShowRequests, using "contacts" as the container and "contact"
		// for each entry, with no message. Each vector element must be a HashMap of Strings.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{	
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element contacts = xmldoc.createElement("contacts");
			result.appendChild(contacts);
			{
				for(int i=0; i<contactVector.size(); i++)
				{
					Element contact = xmldoc.createElement("contact");
					contacts.appendChild(contact);
					HashMap contactHash = (HashMap)contactVector.get(i);
					Set keys = contactHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)contactHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						contact.appendChild(valueElement);
					}	
				}			
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}
		else{

			try {
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				// The JSON branch builds one object per map, with null values mapped to "", and
				// appends it under "contact".
				JSONObject contacts = new JSONObject();	
				for(int i=0; i<contactVector.size(); i++)
				{
					
					HashMap contactHash = (HashMap)contactVector.get(i);
					Set keys = contactHash.keySet();
					Iterator keyIter = keys.iterator();
					JSONObject contact = new JSONObject();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)contactHash.get(key);
						String keystr = (String)key;		
						if(val != null){
							contact.put(keystr, val);
						}
						else{
							contact.put(keystr, "");
						}

					}
					// Because append is used, "contact" is always a JSONArray, even when the
					// vector holds one map.
					contacts.append("contact", contact);
				} 
					
			    resultObj2.put("contacts", contacts);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}

	}






	/*This function used to generate successfull account view/get/Update.
	 * 
	 */
	public void ShowAccounts(Map struct,HttpServletRequest request, HttpServletResponse response, Vector accountVector,String respFormat )
	{
		// Builds the same layout as ShowRequests, using "accounts" as the container and "account"
		// for each entry. Null field values appear as empty elements in XML and as "" in JSON.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{	
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element accounts = xmldoc.createElement("accounts");
			result.appendChild(accounts);
			{
				for(int i=0; i<accountVector.size(); i++)
				{
					Element account = xmldoc.createElement("account");
					accounts.appendChild(account);
					HashMap accountHash = (HashMap)accountVector.get(i);
					Set keys = accountHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)accountHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						account.appendChild(valueElement);
					}	
				}			
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{
			try {
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject accounts = new JSONObject();	
				for(int i=0; i<accountVector.size(); i++)
				{
					
					HashMap accountHash = (HashMap)accountVector.get(i);
					Set keys = accountHash.keySet();
					Iterator keyIter = keys.iterator();
					JSONObject account = new JSONObject();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)accountHash.get(key);
						String keystr = (String)key;		
						if(val != null){
							account.put(keystr, val);
						}
						else{
							account.put(keystr, "");
						}

					}
					// Because append is used, "account" is always a JSONArray, even when the
					// vector holds one map.
					accounts.append("account", account);
				} 
					
			    resultObj2.put("accounts", accounts);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e)
			{
				e.printStackTrace();
			}


		}

	}






	/*This function used to generate successfull product view/get/Update.
	 * 
	 */
	public void ShowProducts(Map struct,HttpServletRequest request, HttpServletResponse response, Vector productVector,String respFormat )
	{
		// Builds the same layout as ShowRequests, using "products" as the container and "product"
		// for each entry. The vector elements must be HashMaps of Strings.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{		
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element products = xmldoc.createElement("products");
			result.appendChild(products);
			{
				for(int i=0; i<productVector.size(); i++)
				{
					Element product = xmldoc.createElement("product");
					products.appendChild(product);
					HashMap productHash = (HashMap)productVector.get(i);
					Set keys = productHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)productHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						product.appendChild(valueElement);
					}	
				}			
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{

			try {
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject products = new JSONObject();	
				for(int i=0; i<productVector.size(); i++)
				{
					
					HashMap productHash = (HashMap)productVector.get(i);
					Set keys = productHash.keySet();
					Iterator keyIter = keys.iterator();
					JSONObject product = new JSONObject();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)productHash.get(key);
						String keystr = (String)key;		
						if(val != null){
							product.put(keystr, val);
						}
						else{
							product.put(keystr, "");
						}

					}
					// Because append is used, "product" is always a JSONArray, even when the
					// vector holds one map.
					products.append("product", product);
				} 
					
			    resultObj2.put("products", products);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}

	}






	/*This function used to generate successfull solution view/get/Update.
	 * 
	 */
	public void ShowSolutions(Map struct,HttpServletRequest request, HttpServletResponse response, JSONObject solJson,String respFormat )
	{
		// The module defaults to "solution" and switches to "solutionComment" when getJSONArray
		// throws, which happens if the "solution" key is missing or its value is not an array.
		String module = "solution";
		try{
			// The returned array is not kept; the call only tests which key solJson carries.
			solJson.getJSONArray("solution");
		}catch(Exception e)
		{
			module = "solutionComment";
		}
		// If neither key holds an array, showMouduleOutput's own getJSONArray throws, and only a
		// stack trace is printed.
		showMouduleOutput(struct, request, response, solJson, respFormat,module);
	}

	/**
	 * Generic renderer. jsonObj must hold a JSONArray under the module key, and the container name
	 * is module plus "s". For example, module "solution" gives
	 * <solutions><solution>...</solution></solutions> in XML and result.solutions in JSON.
	 */
	public void showMouduleOutput(Map struct, HttpServletRequest request,HttpServletResponse response, JSONObject jsonObj, String respFormat,String module)
	{
		try
		{
			// The whole body sits inside one try, so any failure, such as a missing module key or
			// a non-object array element, ends with a printed stack trace and no output.
			APIUtil.updateAPIAccessLog(struct,request,200);
			Document xmldoc=null;
			xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
			JSONArray jsonArr = jsonObj.getJSONArray(module);
			// An empty array hands off to ShowSuccessMessage with a message built from the module
			// name, for example "No solutions exists.". The document built above is then not used,
			// and the access log call above has already run.
			if(jsonArr.length() == 0)
			{
				APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, "No "+module+"s exists.");
				return;
			}
			if("xml".equalsIgnoreCase(respFormat))
			{		
				Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
				Element solutions = xmldoc.createElement(module+"s");
				result.appendChild(solutions);
				for(int i=0; i<jsonArr.length(); i++)
				{
					Element element = xmldoc.createElement(module);
					solutions.appendChild(element);
					// Each array element must be a JSONObject; any other entry makes this cast
					// throw.
					JSONObject json = (JSONObject)jsonArr.get(i);
					Iterator keyIter = json.keys();
					while(keyIter.hasNext())
					{
						String key =(String)keyIter.next();
						// org.json stores a JSON null as JSONObject.NULL, whose toString is
						// "null", so such a field is written as that text.
						Object val = json.get(key);
						String keystr = key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							if(val instanceof JSONObject)
							{
								// A nested object becomes an element named by its key, placed
								// under the entry and holding one form per nested field. The empty
								// form for the same key is still appended after it by the line
								// below. For example, "author":{"name":"a"} gives <author><form
								// name="name">a</form></author><form name="author"/>.
								Element child = xmldoc.createElement(key);
								element.appendChild(child);
								JSONObject json1 = (JSONObject)val;
								Iterator keyIter1 = json1.keys();
								while(keyIter1.hasNext())
								{
									String key1 =(String)keyIter1.next();
									Object val1 = json1.get(key1);
									Element valueElement1 = xmldoc.createElement("form");
									valueElement1.setAttribute("name", key1);
									// Nested values are written through toString, so deeper
									// objects or arrays appear as their JSON text inside the form.
									valueElement1.appendChild(xmldoc.createTextNode(val1.toString()));
									child.appendChild(valueElement1);
								}
								
							}else{
							valueElement.appendChild(xmldoc.createTextNode(val.toString()));}
						}
						element.appendChild(valueElement);
					}	
				}			
			
				writeToHttpResponse(request,response,xmldoc,respFormat);
			}else{

				
					org.json.XML xml=new org.json.XML();
					JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
					JSONObject resultObj1 = resultObj.optJSONObject("response");
					JSONObject resultObj2 = resultObj1.optJSONObject("result");
					// The JSON branch puts the caller's whole jsonObj under module plus "s", so
					// the array keeps its own key inside, as in result.solutions =
					// {"solution":[...]}, together with any other keys jsonObj carries.
					resultObj2.put(module+"s", jsonObj);
					writeToHttpResponse(request,response,resultObj,respFormat);
				

			}
		}catch(Exception e)
		{
				e.printStackTrace();
		}

	}

	
	
	
	/*This function used to generate successfull solution view/get/Update.
	 * 
	 */
	public void ShowSolutions(Map struct,HttpServletRequest request, HttpServletResponse response, Vector solutionVector,String respFormat )
	{
		// Vector-based variant that builds the same layout as ShowRequests, using "solutions" as
		// the container and "solution" for each entry. It does not handle empty input specially,
		// unlike the JSONObject variant.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{		
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element solutions = xmldoc.createElement("solutions");
			result.appendChild(solutions);
			{
				for(int i=0; i<solutionVector.size(); i++)
				{
					Element solution = xmldoc.createElement("solution");
					solutions.appendChild(solution);
					HashMap solutionHash = (HashMap)solutionVector.get(i);
					Set keys = solutionHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)solutionHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						solution.appendChild(valueElement);
					}	
				}			
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{

			try {
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject solutions = new JSONObject();	
				for(int i=0; i<solutionVector.size(); i++)
				{
					
					HashMap solutionHash = (HashMap)solutionVector.get(i);
					Set keys = solutionHash.keySet();
					Iterator keyIter = keys.iterator();
					JSONObject solution = new JSONObject();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)solutionHash.get(key);
						String keystr = (String)key;		
						if(val != null){
							solution.put(keystr, val);
						}
						else{
							solution.put(keystr, "");
						}

					}
					// Because append is used, "solution" is always a JSONArray, even when the
					// vector holds one map.
					solutions.append("solution", solution);
				} 
					
			    resultObj2.put("solutions", solutions);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}

	}


	//	 Used for Construction of Time Entries


	public void ShowTimeEntries(Map struct,HttpServletRequest request, HttpServletResponse response, HashMap woHash,String respFormat,String message)
	{
		// woHash maps section names to HashMaps. In the section "timeEntries", each inner value is
		// a Vector of String maps; in every other section, each inner value is a String. The
		// message goes into the status part of the document.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",message);
		if("xml".equalsIgnoreCase(respFormat))
		{
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Set keys=woHash.keySet();
			Iterator keyIter=keys.iterator();
			while(keyIter.hasNext())
			{
				Object key=keyIter.next();
				HashMap val=(HashMap)woHash.get(key);
				String keystr=(String)key;
				// In XML, each section becomes an element named by its key, placed directly under
				// result.
				Element timeentries=xmldoc.createElement(keystr);
				result.appendChild(timeentries);
				Set keys1=val.keySet();
				Iterator keyIter1=keys1.iterator();
				while(keyIter1.hasNext())
				{
					Object key1=keyIter1.next();
					String keystr1=(String)key1;
					// The test is on the outer section key, so every inner value under
					// "timeEntries" must be a Vector and every inner value elsewhere must be a
					// String, or the casts throw.
					if(keystr.equals("timeEntries"))
					{
						Vector val1=(Vector)val.get(key1);
						for(int i=0;i<val1.size();i++)
						{

							// Each map in the vector becomes its own element named by the inner
							// key. For example, {"timeEntries":{"timeEntry":[m1,m2]}} yields
							// <timeEntries><timeEntry>m1 fields</timeEntry><timeEntry>m2
							// fields</timeEntry></timeEntries>.
							Element timeentry=xmldoc.createElement(keystr1);
							timeentries.appendChild(timeentry);	
							HashMap woHash1=(HashMap)val1.get(i);

							Set keys2=woHash1.keySet();
							Iterator keyIter2=keys2.iterator();
							while(keyIter2.hasNext())
							{
								Object key2=keyIter2.next();
								String val2=(String)woHash1.get(key2);
								String keystr2=(String)key2;

								Element valueElement = xmldoc.createElement("form");
								valueElement.setAttribute("name", keystr2);
								if (val2!=null){
									valueElement.appendChild(xmldoc.createTextNode(val2));}
								timeentry.appendChild(valueElement);
							}
						}
					}
					else
					{	
						String val3=(String)val.get(key1);
						Element valueElem=xmldoc.createElement("form");
						valueElem.setAttribute("name",keystr1);
						if (val3!=null)
						{
							valueElem.appendChild(xmldoc.createTextNode(val3));
						}
						timeentries.appendChild(valueElem);    
					}
				}       
			}    
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{
			try{
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				Set keys=woHash.keySet();
				Iterator keyIter=keys.iterator();
				// The JSON branch uses two fixed buckets. Entries from "timeEntries" go into
				// timeentries, and String fields from every other section are merged into total,
				// so same-named fields in different sections overwrite one another there.
				JSONObject timeentries = new JSONObject();
				JSONObject total = new JSONObject();
				while(keyIter.hasNext())
				{
					Object key=keyIter.next();
					HashMap val=(HashMap)woHash.get(key);
					String keystr=(String)key;
					
					Set keys1=val.keySet();
					Iterator keyIter1=keys1.iterator();
					while(keyIter1.hasNext())
					{
						Object key1=keyIter1.next();
						String keystr1=(String)key1;
						if(keystr.equals("timeEntries"))
						{
							Vector val1=(Vector)val.get(key1);
							for(int i=0;i<val1.size();i++)
							{

								
								JSONObject timeentry = new JSONObject();
								HashMap woHash1=(HashMap)val1.get(i);

								Set keys2=woHash1.keySet();
								Iterator keyIter2=keys2.iterator();
								while(keyIter2.hasNext())
								{
									Object key2=keyIter2.next();
									String val2=(String)woHash1.get(key2);
									String keystr2=(String)key2;

									if(val2 != null){

										timeentry.put(keystr2,val2);
									}
									else
									{
										timeentry.put(keystr2,"");
									}

								}
								// append builds one array per inner key, for example
								// timeEntries.timeEntry = [{...},{...}], even when there is only
								// one entry.
								timeentries.append(keystr1,timeentry);
							}
						}
						else
						{	
							String val3=(String)val.get(key1);
							// Null fields are left out of total, while null fields inside time
							// entries become "" above.
							if(val3 != null){
								total.put(keystr1,val3);
							}
						}
					}       
				}
				// Both keys are always set; when woHash has no matching sections they hold empty
				// objects.
				resultObj2.put("total", total); 
				resultObj2.put("timeEntries", timeentries);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}


	public void ShowRequestNotes(Map struct,HttpServletRequest request, HttpServletResponse response, HashMap woHash,String respFormat)
	{
		// Uses the same two-level layout as ShowTimeEntries, with "notes" as the section whose
		// inner values are Vectors of String maps; every other section holds String values.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Set keys=woHash.keySet ();
			Iterator keyIter=keys.iterator();
			while(keyIter.hasNext())
			{
				Object key=keyIter.next();
				HashMap val=(HashMap)woHash.get(key);
				String keystr=(String)key;
				// Each section becomes an element named by its key, directly under result, and the
				// section's contents go inside it.
				Element notes=xmldoc.createElement(keystr);
				result.appendChild(notes);
				Set keys1=val.keySet();
				Iterator keyIter1=keys1.iterator();
				while(keyIter1.hasNext())
				{
					Object key1=keyIter1.next();
					String keystr1=(String)key1;
					if(keystr.equals("notes"))
					{
						Vector val1=(Vector)val.get(key1);
						for(int i=0;i<val1.size();i++)
						{

							// One element per note map, named by the inner key, holding a form for
							// each field of that map.
							Element note=xmldoc.createElement(keystr1);
							notes.appendChild(note);	
							HashMap woHash1=(HashMap)val1.get(i);

							Set keys2=woHash1.keySet();
							Iterator keyIter2=keys2.iterator();
							while(keyIter2.hasNext())
							{
								Object key2=keyIter2.next();
								String val2=(String)woHash1.get(key2);
								String keystr2=(String)key2;

								Element valueElement = xmldoc.createElement("form");
								valueElement.setAttribute("name", keystr2);
								valueElement.appendChild(xmldoc.createTextNode(val2));
								note.appendChild(valueElement);
							}
						}
					}
					else
					{	
						String val3=(String)val.get(key1);
						Element valueElem=xmldoc.createElement("form");
						valueElem.setAttribute("name",keystr1);
						valueElem.appendChild(xmldoc.createTextNode(val3));
						notes.appendChild(valueElem);    
					}
				}       
			}    
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{
			try{
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject notes = new JSONObject();
				JSONObject reqDetails = new JSONObject();
				Set keys=woHash.keySet ();
				Iterator keyIter=keys.iterator();
				while(keyIter.hasNext())
				{
					Object key=keyIter.next();
					HashMap val=(HashMap)woHash.get(key);
					String keystr=(String)key;
					Set keys1=val.keySet();
					Iterator keyIter1=keys1.iterator();
					while(keyIter1.hasNext())
					{
						Object key1=keyIter1.next();
						String keystr1=(String)key1;
						if(keystr.equals("notes"))
						{
							Vector val1=(Vector)val.get(key1);
							for(int i=0;i<val1.size();i++)
							{
								JSONObject note = new JSONObject();
								HashMap woHash1=(HashMap)val1.get(i);

								Set keys2=woHash1.keySet();
								Iterator keyIter2=keys2.iterator();
								while(keyIter2.hasNext())
								{
									Object key2=keyIter2.next();
									String val2=(String)woHash1.get(key2);
									String keystr2=(String)key2;
									// org.json's put removes a key when the value is null, so null
									// note fields are absent from the JSON object rather than
									// shown as "".
									note.put(keystr2,val2);
								}
								// append gives an array per inner key, even for a single note.
								notes.append(keystr1,note);
							}
						}
						else
						{	
							// Fields from every section other than "notes" are merged into one
							// requestDetails object; a null value drops the key for the same
							// reason as above.
							String val3=(String)val.get(key1);
							reqDetails.put(keystr1,val3);    
						}
					}       
				} 
				// The JSON names are fixed as "notes" and "requestDetails", while the XML branch
				// names elements after the section keys, so the two formats match only when the
				// sections carry those names.
				resultObj2.put("notes", notes);
				resultObj2.put("requestDetails", reqDetails);
				writeToHttpResponse(request,response,resultObj,respFormat);

			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}


	/*This function used to generate successfull message on call to any operation
	 * 
	 */
	public void ShowSuccessMessage(Map struct,HttpServletRequest request, HttpServletResponse response,String respFormat,String message)
	{
		// Status-only response. No result data is added, and the base document is written as
		// built, in either format, through the Document overload.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",message);
		writeToHttpResponse(request,response,xmldoc,respFormat);
	}

	/*This function used to show the authentication details and permissions
	 * 
	 */
	public void ShowAuthDetails(Map struct,HttpServletRequest request, HttpServletResponse response,Vector woVector,String respFormat)
	{
		Document xmldoc=null;
		// This method logs and tags with code 7000 instead of 200, and uses a fixed success
		// message.
		APIUtil.updateAPIAccessLog(struct,request,7000);
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","7000","Authentication Successfull.");
		if("xml".equalsIgnoreCase(respFormat))
		{		
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			for(int i=0; i<woVector.size(); i++)
			{
				// In XML, each vector entry gets its own <details> element directly under result.
				Element requestcontent = xmldoc.createElement("details");
				result.appendChild(requestcontent);
				String val = null;
				String perVal="true";
				HashMap woHash = (HashMap)woVector.get(i);
				Set keys = woHash.keySet();
				Iterator keyIter = keys.iterator();
				while(keyIter.hasNext())
				{
					Object key = keyIter.next();
					if(key.equals("permissions")){
						// The "permissions" entry must be a Vector. Each element's toString
						// becomes a form name with the text "true"; for example, [view, edit]
						// gives <permissions><form name="view">true</form><form
						// name="edit">true</form></permissions>.
						Vector permissionVec = (Vector) woHash.get(key);
						Element requesterpermissions = xmldoc.createElement(key.toString());
						requestcontent.appendChild(requesterpermissions);
						for (int j=0; j < permissionVec.size(); j++)
						{
							Element valueElement = xmldoc.createElement("form");
							valueElement.setAttribute("name", permissionVec.get(j).toString());
							valueElement.appendChild(xmldoc.createTextNode(perVal));
							requesterpermissions.appendChild(valueElement);
						}
					}else{
						val = (String)woHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						requestcontent.appendChild(valueElement);
					}
				}	
			}			
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{
			try
			{
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				// The JSON branch merges every vector entry into one details object and one
				// permissions object. With several entries, later maps overwrite earlier values
				// for the same key, unlike the separate <details> elements in XML.
				JSONObject details = new JSONObject();
				JSONObject roles = new JSONObject();
				String perVal="true";
				for(int i=0; i<woVector.size(); i++)
				{
					HashMap woHash = (HashMap)woVector.get(i);
					Set keys = woHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = null;
						if(key.equals("permissions")){
							Vector permissionVec = (Vector) woHash.get(key);
							for (int j=0; j < permissionVec.size(); j++)
							{
								// The permission flag is stored as the string "true", not a
								// boolean, so JSON clients receive a quoted value.
								roles.put(permissionVec.get(j).toString(), perVal);
							}
						}else{
							val = (String)woHash.get(key);
							String keystr = (String)key;	
							// A null field value removes or omits the key in org.json, so such
							// fields are missing from details.
							details.put(keystr, val);
						}
					}	
				}
				// The permissions object is attached after the loop, so it is always present and
				// is empty when no map held a "permissions" entry.
				details.put("permissions",roles);
				resultObj2.put("details", details);
				writeToHttpResponse(request,response,resultObj,respFormat);

			}catch(Exception e){
				e.printStackTrace();

			}


		}
	}



	/*This function used to Show BUListDetails
	 * 
	 */
	public void ShowBUListDetails(Map struct,HttpServletRequest request, HttpServletResponse response,HashMap buHash,String respFormat,String module)
	{
		// buHash is a flat map of String values. module names the container, used as the XML
		// element name and as the JSON key under result.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			// module is used verbatim as an element name, so it must be a valid XML name, or
			// createElement throws to the caller.
			Element departments = xmldoc.createElement(module);
			result.appendChild(departments);
			Set keys = buHash.keySet();
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext())
			{
				Object key = keyIter.next();
				String val = (String)buHash.get(key);
				String keystr = key.toString();
				Element valueElement = xmldoc.createElement("form");
				valueElement.setAttribute("name", keystr);
				valueElement.appendChild(xmldoc.createTextNode(val));
				departments.appendChild(valueElement);
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{

			try{
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				// Only the JSON branch treats "Filters" specially: it writes an array of
				// single-field objects, each tagged with a running order number.
				if(module!=null &&"Filters".equals(module)){
					JSONArray detailsArray =new JSONArray();
					Set keys = buHash.keySet();
					Iterator keyIter = keys.iterator();
					int i=1;
					while(keyIter.hasNext())
					{
						JSONObject preJson=new JSONObject();
						Object key = keyIter.next();
						String val = (String)buHash.get(key);
						String keystr = key.toString();
						preJson.put(keystr,val);
						// order counts from 1 in buHash iteration order. For example, two entries
						// give [{"k1":"v1","order":1},{"k2":"v2","order":2}]. A HashMap iterates
						// in no defined order unless the caller passes a LinkedHashMap.
						preJson.put("order",i);
						i++;
						detailsArray.put(preJson);  

					}
					resultObj2.put(module, detailsArray);
					writeToHttpResponse(request,response,resultObj,respFormat);
				}else{    
					JSONObject datails = new JSONObject();
					Set keys = buHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)buHash.get(key);
						String keystr = key.toString();
						// Every other module gets a flat object of the same pairs, and null values
						// are dropped by put.
						datails.put(keystr,val);
					}
					resultObj2.put(module, datails);
					writeToHttpResponse(request,response,resultObj,respFormat);}
			}catch(Exception e){
				e.printStackTrace();
			}



		}
	}

	/*This function used to Show ChangeBUDetails
	 * 
	 */
	public void ShowChangeBUDetails(Map struct,HttpServletRequest request, HttpServletResponse response,Hashtable buHash,String respFormat)
	{
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		// The message is fixed and reports a business unit change, whatever buHash holds.
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200","Business Unit changed Sucessfully.");
		if("xml".equalsIgnoreCase(respFormat))
		{
			String perVal="true";
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element details = xmldoc.createElement("details");
			result.appendChild(details);
			Set keys = buHash.keySet();
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext())
			{
				Object key = keyIter.next();
				String val = null;
				String keystr = key.toString();
				// Permissions are handled as in ShowAuthDetails. Hashtable allows no null keys or
				// values, so every other value here is a non-null String.
				if(keystr.equals("permissions")){
					Vector permissionVec = (Vector) buHash.get(key);
					Element requesterpermissions = xmldoc.createElement(key.toString());
					details.appendChild(requesterpermissions);
					for (int i=0; i < permissionVec.size(); i++)
					{
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", permissionVec.get(i).toString());
						valueElement.appendChild(xmldoc.createTextNode(perVal));
						requesterpermissions.appendChild(valueElement);
					}
				}else{
					val = (String)buHash.get(key);
					Element valueElement = xmldoc.createElement("form");
					valueElement.setAttribute("name", keystr);
					valueElement.appendChild(xmldoc.createTextNode(val));
					details.appendChild(valueElement);
				}
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{
			try{
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				// In JSON the permission names become keys of one object, each with the string
				// "true", nested under details.
				JSONObject permissions = new JSONObject();
				JSONObject details = new JSONObject();
				String perVal="true";
				Set keys = buHash.keySet();
				Iterator keyIter = keys.iterator();
				while(keyIter.hasNext())
				{
					Object key = keyIter.next();
					String val = null;
					String keystr = key.toString();
					if(keystr.equals("permissions")){
						Vector permissionVec = (Vector) buHash.get(key);
						for (int i=0; i < permissionVec.size(); i++)
						{
						    permissions.put(permissionVec.get(i).toString(),perVal);

						}
					}else{
						val = (String)buHash.get(key);
						details.put(keystr, val);
					}
				}
			    // permissions is added after the loop, so it is present, possibly empty, even when
			    // buHash has no "permissions" entry.
			    details.put("permissions", permissions);
				resultObj2.put("details", details);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e){
				e.printStackTrace();

			}
		}
	}

	/*This function used to Show Recent Item Details
	 * 
	 */
	public void ShowRecentItemDetails(Map struct,HttpServletRequest request, HttpServletResponse response,HashMap recHash,String respFormat)
	{
		// recHash maps each key to a Hashtable of String fields describing one recent item. The
		// key is written only in the JSON branch.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200","Recent Items are displayed below .");
		if("xml".equalsIgnoreCase(respFormat))
		{
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element details = xmldoc.createElement("recentItems");
			result.appendChild(details);
			Set keys = recHash.keySet();       
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext())
			{
				// In XML there is one <recentItem> per entry, and only the item's own fields
				// appear; the map key is not written.
				Element recItems = xmldoc.createElement("recentItem");
				details.appendChild(recItems);
				Object key = keyIter.next();
				Hashtable recItemHash = (Hashtable) recHash.get(key);
				String keyStr =  key.toString();
				Set keys1 = recItemHash.keySet();
				Iterator keyIter1 = keys1.iterator();
				while(keyIter1.hasNext())
				{
					Object key1 = keyIter1.next();
					String val1 = (String)recItemHash.get(key1);
					String keyStr1 = key1.toString();
					Element valueElement = xmldoc.createElement("form");
					valueElement.setAttribute("name", keyStr1);
					valueElement.appendChild(xmldoc.createTextNode(val1));
					recItems.appendChild(valueElement);
				}     
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{

			try {
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject items = new JSONObject();
				int i=1;
				Set keys = recHash.keySet();       
				Iterator keyIter = keys.iterator();
				while(keyIter.hasNext())
				{
					Object key = keyIter.next();
					Hashtable recItemHash = (Hashtable) recHash.get(key);
					String keystr =  key.toString();

					JSONObject item = new JSONObject();
					// The JSON branch records the map key as a string "order". It is put before
					// the item's fields, so a field named "order" inside the item replaces it.
					item.put("order",keystr);
					Set keys1 = recItemHash.keySet();
					Iterator keyIter1 = keys1.iterator();
					while(keyIter1.hasNext())
					{
						Object key1 = keyIter1.next();
						String val1 = (String)recItemHash.get(key1);
						String keyStr1 = key1.toString();
						item.put(keyStr1,val1);

					}
					// append makes recentItem an array, even for a single item.
					items.append("recentItem", item);
					i++;
				}
				resultObj2.put("recentItems", items);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e){
				e.printStackTrace();
				
			}

		}

	}


	/*This function used to Show FieldListDetails
	 * 
	 */
	public void ShowFieldListDetails(Map struct,HttpServletRequest request, HttpServletResponse response,Hashtable fieldMap,String respFormat )
	{
		// Writes a single flat fieldList container, with one form per entry in XML and one key per
		// entry in JSON.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element details = xmldoc.createElement("fieldList");
			result.appendChild(details);
			Set keys = fieldMap.keySet();
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext())
			{
				Object key = keyIter.next();
				String val = (String)fieldMap.get(key);
				String keystr = key.toString();
				Element valueElement = xmldoc.createElement("form");
				valueElement.setAttribute("name", keystr);
				// fieldMap is a Hashtable, which holds no null values, so each form gets a
				// non-null text node.
				valueElement.appendChild(xmldoc.createTextNode(val));
				details.appendChild(valueElement);
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{
			
			try{
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject details = new JSONObject();
				Set keys = fieldMap.keySet();
				Iterator keyIter = keys.iterator();
				while(keyIter.hasNext())
				{
					Object key = keyIter.next();
					String val = (String)fieldMap.get(key);
					String keystr = key.toString();
					details.put(keystr, val);
				}
				resultObj2.put("fieldList", details);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e){
				e.printStackTrace();

			}

		}
	}


	/*This function used to Get RequestResolution
	 * 
	 */
	public void ShowRequestResolution(Map struct,HttpServletRequest request, HttpServletResponse response, Vector woVector,String respFormat )
	{
		// All maps in woVector are merged into one resolutionDetails container rather than one
		// element per map.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);
		if("xml".equalsIgnoreCase(respFormat))
		{		
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element requests = xmldoc.createElement("resolutionDetails");
			result.appendChild(requests);
			{
				for(int i=0; i<woVector.size(); i++)				{

					HashMap woHash = (HashMap)woVector.get(i);
					Set keys = woHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)woHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						// XML appends every field of every map as a form under the same element,
						// so a key repeated across maps appears once for each map.
						requests.appendChild(valueElement);	
					}	
				}			
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{

			try{
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject resdetails = new JSONObject();
				for(int i=0; i<woVector.size(); i++)				{

					HashMap woHash = (HashMap)woVector.get(i);
					Set keys = woHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)woHash.get(key);
						String keystr = (String)key;		
						// In JSON, put keeps only the last value for a repeated key and drops null
						// values.
						resdetails.put(keystr, val);
					}
				}
			    resultObj2.put("resolutionDetails", resdetails);
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e){
				e.printStackTrace();

			}

		}

	}


	
	/*This function used to generate successfull contract view/get/Update.
	 * 
	 */
	public void ShowContract(Map struct,HttpServletRequest request, HttpServletResponse response, Vector conVector,String respFormat, String message)
	{
		// Builds the same layout as ShowRequests, using "contracts" as the container and
		// "contract" for each entry, and passes the optional message into the status part.
		APIUtil.updateAPIAccessLog(struct,request,200);
		Document xmldoc=null;
		xmldoc=APIUtil.updateTagInformation(xmldoc,request,"Success","200",message);
		if("xml".equalsIgnoreCase(respFormat))
		{		
			Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
			Element requests = xmldoc.createElement("contracts");
			result.appendChild(requests);
			{
				for(int i=0; i<conVector.size(); i++)
				{
					Element requestcontent = xmldoc.createElement("contract");
					requests.appendChild(requestcontent);
					HashMap conHash = (HashMap)conVector.get(i);
					Set keys = conHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)conHash.get(key);
						String keystr = (String)key;			
						Element valueElement = xmldoc.createElement("form");
						valueElement.setAttribute("name", keystr);
						if(val != null){
							valueElement.appendChild(xmldoc.createTextNode(val));}
						requestcontent.appendChild(valueElement);
					}	
				}			
			}
			writeToHttpResponse(request,response,xmldoc,respFormat);
		}else{

			try {
				org.json.XML xml=new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				JSONObject resultObj2 = resultObj1.optJSONObject("result");
				JSONObject requests = new JSONObject();	
				for(int i=0; i<conVector.size(); i++)
				{
					JSONObject requestValues = new JSONObject();
					// The JSON branch casts to LinkedHashMap, so elements must be LinkedHashMaps
					// here and keys are read in insertion order. The XML branch casts to HashMap,
					// which also accepts a LinkedHashMap.
					LinkedHashMap conHash = (LinkedHashMap)conVector.get(i);
					Set keys = conHash.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext())
					{
						Object key = keyIter.next();
						String val = (String)conHash.get(key);
						String keystr = (String)key;		
						if(val != null){
							requestValues.put(keystr, val);
						}
						else{
							requestValues.put(keystr, "");
						}

					}
					// Because append is used, "contract" is always a JSONArray, even when the
					// vector holds one map.
					requests.append("contract", requestValues);
				} 
				resultObj2.put("contracts", requests); 
				writeToHttpResponse(request,response,resultObj,respFormat);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * responseObj maps plural module names to JSONArrays of flat objects. The XML branch reshapes
	 * them into elements, while the JSON branch passes them through unchanged.
	 */
	public void showSearchModuleResponse(Map struct, HttpServletRequest request,HttpServletResponse response, JSONObject responseObj, String respFormat)
	{
		try
		{
			APIUtil.updateAPIAccessLog(struct,request,200);
			Document xmldoc = null;
			xmldoc = APIUtil.updateTagInformation(xmldoc,request,"Success","200",null);

			if("xml".equalsIgnoreCase(respFormat))
			{
				Element result = (Element)xmldoc.getElementsByTagName("result").item(0);
				Iterator it = responseObj.keys();
				while(it.hasNext())
				{
					String moduleName = (String)it.next();
					Element modules = xmldoc.createElement(moduleName);
					result.appendChild(modules);
					// Every value in responseObj must be a JSONArray, or this cast throws and the
					// catch below only prints it.
					JSONArray responseArray = (JSONArray)responseObj.get(moduleName);
					int responeLen = responseArray.length();
					for(int i=0;i<responeLen;i++)
					{
						// The element name for each item drops the last character of the module
						// name, so "requests" becomes "request". A one-character name yields an
						// empty name, which createElement rejects, and an empty name makes
						// substring throw; both cases are printed by the catch.
						Element moduleContent = xmldoc.createElement(moduleName.substring(0, moduleName.length()-1));
						modules.appendChild(moduleContent);
						JSONObject respObj = (JSONObject) responseArray.get(i);
						Iterator it1 = respObj.keys();
						while(it1.hasNext()){
							String moduleKey = (String)it1.next();
							Element valueElement = xmldoc.createElement("form");
							valueElement.setAttribute("name", moduleKey);
							// Each field is read with getString and written as the form's text.
							valueElement.appendChild(xmldoc.createTextNode(respObj.getString(moduleKey)));
							moduleContent.appendChild(valueElement);
						}
					}
				}
				writeToHttpResponse(request,response,xmldoc,respFormat);
			}else{
				org.json.XML xml = new org.json.XML();
				JSONObject resultObj = xml.toJSONObject(APIUtil.getDocumentAsString(xmldoc));
				JSONObject resultObj1 = resultObj.optJSONObject("response");
				// The whole result is replaced by responseObj as given, without the per-item
				// reshaping of the XML branch. The status and statuscode keys are then set to
				// fixed values on the response object.
				resultObj1.put("result", responseObj);
				resultObj1.put("status", "Success");
				resultObj1.put("statuscode", "200");
				writeToHttpResponse(request,response,resultObj,respFormat);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Writes responseObj's JSON text as text/plain in UTF-8. It adds no access log entry, no base
	 * document and no JSONP wrapping, and the writer is not closed here.
	 */
	public void showCSIResponse(Map struct,HttpServletRequest request,HttpServletResponse response, JSONObject responseObj, String respFormat,String module){		
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		try{
			PrintWriter pout = response.getWriter();
			pout.write(responseObj.toString());
		}catch(Exception e)
		{
			// A failure in getWriter or in writing is only printed, and the response is left as it
			// was.
			e.printStackTrace();
		}


	}

}
