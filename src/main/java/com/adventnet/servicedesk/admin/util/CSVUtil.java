/*
 * Reads just the header row of a CSV stream and returns its fields, decoded either with a named
 * charset or with the platform default, then closes the reader.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.util.CSVReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.logging.Logger;

public class CSVUtil {
	
	private static Logger logger = Logger.getLogger(CSVUtil.class.getName());
	private static CSVUtil csvUtil = null;

	public static CSVUtil getInstance() throws Exception{
		if(csvUtil == null){
			csvUtil = new CSVUtil();
		}
		return csvUtil;
	}

    /**
     * filEnc must name a charset the platform supports, or the InputStreamReader constructor
     * throws before anything is read.
     */
    public Vector getHeadersFromCSV(InputStream stream,String filEnc) throws Exception{
    	System.out.println("Getting the fileEnc : "+filEnc);
    	CSVReader reader = new CSVReader(new InputStreamReader(stream,filEnc));
    	Vector headers = new Vector();
    	headers.addAll(reader.getAllFieldsInLine());
    	reader.close();
    	return headers;
    }
    public Vector getHeadersFromCSV(InputStream stream) throws Exception{
    	CSVReader reader = new CSVReader(new InputStreamReader(stream));
    	Vector headers = new Vector();
    	headers.addAll(reader.getAllFieldsInLine());
    	reader.close();
    	return headers;
    }

}
