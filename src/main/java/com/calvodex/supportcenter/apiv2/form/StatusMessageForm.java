/*
 * Builds a localized status message from a key, its parameters and trailing concatenated parts,
 * resolving each piece through SDResourceBundle and falling back to the raw text when a lookup
 * throws. getMSGi8nValue first resolves the parameters in place, then formats the key with them,
 * then appends the concatenated parts.
 */
package com.calvodex.supportcenter.apiv2.form;

import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;

/** StatusMessageForm holds a status type and a localizable message key with its parameters */
public class StatusMessageForm
{
	
	private String statusType ="operation_success";
	public void setStatusType(String status)
	{
		this.statusType = status;
	}
	public String getStatusType()
	{
		return this.statusType ;
	}
	private String messageKey = null;
	public void setMessageKey( String messageKeyPram)
	{
		this.messageKey = messageKeyPram;	
	}
	public String getMessageKey()
	{
		return this.messageKey;
	}
	
	private Boolean loadMSG_IN_Dialog =  false	;
	public void setLoadMSG_IN_Dialog(Boolean flag)
	{
		this.loadMSG_IN_Dialog = flag;
	}
	public Boolean getLoadMSG_IN_Dialog()
	{
		return this.loadMSG_IN_Dialog;
	}
	List paramsList=null;
	public void setParamsList( List params )
	{
		this.paramsList = params;
	}
	public List getParamsList()
	{
		return this.paramsList ;
	}
	Object [] concatParams=null;
	public void setConcatParams(Object [] concatParams)
	{
		this.concatParams = concatParams;
	}
	public Object [] getConcatParams()
	{
		return this.concatParams;
	}

	/**
	 * If the key lookup throws, the key itself is used. Concatenated parts follow after one space:
	 * key "a" with concat params {"b"}, where both lookups fail, yields "a b".
	 */
	public String getMSGi8nValue(SDResourceBundle bnd) throws Exception
	{
		Object [] paramsArray = getParamsi8nValue(bnd);
		String returnString = null;

		String messageKey = getMessageKey();

		try
		{
			if ( paramsArray!=null )
			{
				returnString = bnd.getString( messageKey, paramsArray );
			}
			else
			{
				returnString = bnd.getString( messageKey);
			}
		}
		catch (Exception e)
		{
			returnString = messageKey;
		}


		Object [] concatParams = getConcatParams();
		if ( concatParams!=null )
		{
			returnString += getConcatParamsi8nValue( getConcatParams(),bnd );
		}

		return returnString;
	}



	/**
	 * Rewrites paramsList in place: String entries become their bundle values and ArrayList
	 * entries become one concatenated string, so a later call resolves the already-resolved text
	 * again. Returns null when no list is set.
	 */
	private Object [] getParamsi8nValue(SDResourceBundle bnd) throws Exception
	{

		Object [] paramsArray = null;

		List params = getParamsList( );

		if ( params != null )
		{
			for ( int j=0;j<params.size();j++ )
			{
				Object param = params.get( j );
				if( param instanceof String )
				{
					try
					{
						params.set( j,bnd.getString( (String) param ) );
					}
					catch ( Exception e )
					{
						params.set( j,(String) param );
					}
				}
				if( param instanceof ArrayList )
				{
					params.set( j,getConcatParamsi8nValue( ( (ArrayList) param ).toArray(),bnd ) );
				}
			}
			paramsArray = params.toArray();
		}
		return paramsArray;
	}



	private String getConcatParamsi8nValue( Object [] list,SDResourceBundle bnd) throws Exception
	{
		// The result always starts with one space, so a null array gives " ", and each element's
		// bundle value, or its toString when the lookup throws, is appended with no separator.
		String temp = " " ;
		if ( list == null )
		{
			return temp;
		}
		for ( Object list1 : list ) {
			String bundleStr;
			try
			{
				bundleStr= bnd.getString( list1.toString() );
			}
			catch ( Exception e )
			{
				bundleStr= list1.toString();
			}
			temp += bundleStr;
		}
		return temp;
	}

}
