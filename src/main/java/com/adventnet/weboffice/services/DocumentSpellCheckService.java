/*
 * Spell-checks document text posted to a Struts action and returns the misspelled words with their
 * suggestions as a JavaScript-style array in a request attribute. The action reads the content
 * parameter, trims and URL-decodes it, strips img tags, and then opens an OpenOffice-format
 * English dictionary from a zip file. Words are filtered and checked through SpellCheckUtil, the
 * token "nbsp" is dropped, and each remaining word that has suggestions becomes an escaped entry.
 * On success it forwards to "success". Any exception is logged and null is returned instead.
 */
package com.adventnet.weboffice.services;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.weboffice.util.SpellCheckUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.OpenOfficeSpellDictionary;
import org.dts.spell.dictionary.SpellDictionary;

public class DocumentSpellCheckService extends Action {
	private static Logger logger = Logger.getLogger("spell checker -->>documentspellcheckservice");

	public ActionForward execute(ActionMapping actionMap,ActionForm actionForm,HttpServletRequest httpReq,HttpServletResponse httpRes) throws Exception
    {
		try
        {
            // Only the exact value "public" skips the credential lookup. Otherwise a credential is
            // required, and if it is null the account-id call throws into the outer catch.
            String publicEditor = httpReq.getParameter("publicEditor");
            Long accountId = null;
            Credential credential = null;
            if(publicEditor != null && publicEditor.equals("public"))
            {
                logger.log(Level.FINER,"PublicEditor: {0}",publicEditor);
            }
            else
            {
                credential = AuthUtil.getUserCredential();
                long accountIdLong = credential.getAccountId();
                accountId = new Long(accountIdLong);
            }
            
            //unicode workaround
            httpReq.setCharacterEncoding("UTF-8");
            String content = httpReq.getParameter("SPELL_CHECK_DOCUMENT_CONTENT");

	        if(content!= null){
	          content = content.trim();
	        }

		    // Decoding turns "+" into spaces and %XX sequences into characters. A missing content
		    // parameter leaves content null here, which ends in the outer catch.
		    content = URLDecoder.decode(content); 

          content = removeImages(content);
          
		// Resolved against user.dir (the bin folder under the install root, which the start-up sets),
		// giving ../dict/en_US.zip. The dictionary is opened again on each request.
		String dictFile = new File(System.getProperty("user.dir"), ".."+File.separator+"dict"+ File.separator +"en_US.zip").getPath();
		// A new zip handle is opened on each request and is closed in the finally block, even when
		// checking throws.
		ZipFile dictZip = new ZipFile(dictFile);
		try
		{
		SpellDictionary dict = new OpenOfficeSpellDictionary(dictZip,false);
					
			synchronized(dict)
			{
				SpellChecker sc = new SpellChecker(dict);
				SpellCheckUtil sp = new SpellCheckUtil(dict);
				ArrayList words = sp.filterWords(content);
				ArrayList badWords = sp.spellCheck(words);
				    
				int bsize = badWords.size();
				
	                        ArrayList al = new ArrayList();

				for (int i = 0; i < bsize; i++) 
                     	        {
					// Each bad-word entry is a list whose first element is the misspelled word.
					ArrayList errorWord = (ArrayList)badWords.get(i);
		                        String errorString = (String)errorWord.get(0);

                                	if(!"nbsp".equals(errorString) ) 
                                	{
                                            al.add(errorString);
            	                        }
                     		}
				
		                String dictLanguage = "en-US";
	                       // The output always begins with a dictionary-language entry, so
	                       // finalString is never empty and trimming its trailing comma at the end
	                       // is always valid.
	                       String ZOHO_DICTIONARY_LANGUAGE = "[\"ZOHO_DICTIONARY_LANGUAGE\",[\""+dictLanguage+"\"]],";
		              String finalString = "";
	                      finalString = ZOHO_DICTIONARY_LANGUAGE;
                      int alSiz = al.size();

		for (int i = 0; i < alSiz; i++) 
		{
                	String errorToken = (String)al.get(i);
				
	                List suggestion = null;
                       	
				// A failure while getting suggestions is logged, and only that word is skipped, so
				// one bad lookup does not abort the whole response.
				try
				{
				suggestion = dict.getSuggestions(errorToken);
                        	} catch (Exception cme) {
					logger.log(Level.INFO,"Concurrent Modification Exception :{0}",cme);
				continue;
			  	}	
			if (suggestion != null)	
			{
				int len = suggestion.size();
				StringBuilder sugStr = new StringBuilder("");
	                         for (int cntr = 0; cntr < len; cntr++) 
				 {
				  sugStr.append("\"");
				  sugStr.append(escapeJsString(suggestion.get(cntr).toString()));
				  sugStr.append("\"");
				  sugStr.append(",");

        		         }
				int sugStrlen = sugStr.length();
				// Words with a null or empty suggestion list are left out entirely. For example,
				// "teh" with the suggestions the and ten adds ["teh",["the","ten"]], to the
				// string.
				if (sugStrlen > 0) 
				{
                		        sugStr.setLength(sugStrlen -1);
                                	sugStr.insert(0,"[");
					        sugStr.append("]");
	                                finalString = finalString + "[\"" + escapeJsString(errorToken) + "\"," + sugStr + "],";
				}
			}
			}


	Boolean isNewEditor = Boolean.FALSE;
        String newEditor = httpReq.getParameter("NEW_EDITOR");
        // parseBoolean yields true only for "true" in any case, and a missing parameter yields
        // false.
        isNewEditor = Boolean.parseBoolean(newEditor);
        // Every entry ends in a comma, so dropping the last character and wrapping the rest gives
        // a well-formed array. With no errors the result is just the language entry inside
        // brackets.
        finalString = finalString.substring(0,finalString.length()-1);
        finalString   ="["+finalString+"]";
		
        httpReq.setAttribute("spellCheck_suggestions",finalString);
        httpReq.setAttribute("newEditor",isNewEditor);

        }
		}
		finally
		{
			dictZip.close();
		}

            ActionForward af = actionMap.findForward("success");
            return af;
         }
        catch(Exception exp)
        {
			logger.log(Level.INFO,"Exception :{0}",exp);
			exp.printStackTrace();
		}  
	return null;
    }
	
	/**
	 * Deletes each "<img" through the next ">", so "a<img src=x>b" becomes "ab". The search
	 * resumes at the same index because the text has shifted left. An unclosed tag stops the loop
	 * and is kept. The match is case-sensitive, so "<IMG" stays in the text.
	 */
	private String removeImages(String contentStr) throws Exception{
		String strToCheck = "<img";
		if (contentStr.indexOf(strToCheck) > -1) {
			StringBuffer contentBuffer = new StringBuffer(contentStr);
			int imageTagStartIndex = contentBuffer.indexOf(strToCheck);
			while(imageTagStartIndex > -1){
				int imageTagEndIndex = contentBuffer.indexOf(">",imageTagStartIndex);
				if (imageTagEndIndex < 0) {
					break;
				}
				contentBuffer.replace(imageTagStartIndex, imageTagEndIndex+1, "");
				imageTagStartIndex = contentBuffer.indexOf(strToCheck, imageTagStartIndex);
			}
			contentStr = contentBuffer.toString();
		}
		
		return contentStr;
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&' || c == '/'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}    
}
