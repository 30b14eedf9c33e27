/*
 * Holds backup schedule settings as Struts form properties, with defaults for a new form: enabled,
 * full backup, at 0 hours and 0 minutes, days 1 and no mail recipient. Only the location and start
 * date accessors do more than store a value.
 */
package com.adventnet.servicedesk.setup.form;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.struts.action.ActionForm;

public class BackupScheduleForm extends ActionForm
{
    private String backupstatus = "enabled";
    public void setBackupstatus(String backupstatus)
    {
        this.backupstatus = backupstatus;
    }
    public String getBackupstatus()
    {
        return backupstatus;
    }
    
    private String mailto="";
    
    public void setMailto(String mailto)
    {
        this.mailto = mailto;
    }
    public String getMailto()
    {
        return mailto;
    }

    private String backupLocation=null;
    
    /**
     * Touches the file system on every call: a missing directory is created, and a relative value
     * such as backup, with working directory /opt/app/bin, is stored as /opt/app/bin/backup. If
     * anything throws, including on a null argument, the raw value is stored instead.
     */
    public void setBackupLocation(String backupLocation)
    {
    	try{
	    	File file = new File(backupLocation);
			if(!file.isDirectory())
				file.mkdirs();
			this.backupLocation = file.getCanonicalPath();
    	}
		catch(Exception e){
			System.out.println("\n Exception while getting Canonical Path for Backup schedule :"+e.toString());
			this.backupLocation = backupLocation; 
		}
    }
    public String getBackupLocation()
    {
    	// For working directory /opt/app/bin the default is /opt/app/backup; it is written to the
    	// field, so later calls reuse it.
    	if(backupLocation==null || backupLocation.trim().equals(""))
    	{
    		backupLocation = new File(System.getProperty("user.dir")).getParent()+File.separator+"backup";
    		try
    		{
    			File file = new File(backupLocation);
    			file.mkdirs();
    		}
    		catch(Exception e){e.printStackTrace();}
    	}
        return backupLocation;
    }
    
    private String hours = "0";
    public void setHours(String hours)
    {
        this.hours = hours;
    }
    public String getHours()
    {
        return hours;
    }
    
    private String minutes = "0";
    public void setMinutes(String minutes)
    {
        this.minutes = minutes;
    }
    public String getMinutes()
    {
        return minutes;
    }
    
    private String days = "1";
    public void setDays(String days)
    {
        this.days = days;
    }
    public String getDays()
    {
        return days;
    }
    
    
    private String backupStartDate = null;
    public void setBackupStartDate(String backupStartDate)
    {
    	this.backupStartDate = backupStartDate;
    }
    public String getBackupStartDate()
    {
		// Not stored: each call while the field is null formats the current time, in the default
		// time zone, as yyyy-MM-dd.
		if(backupStartDate == null){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			GregorianCalendar cal = new GregorianCalendar(Locale.US);
			Date date = new Date();
			cal.setTime(date);			
			return  format.format(cal.getTime());
		}
        return backupStartDate;
    }
    
    
    private String  backuptype = "fullbackup";
    
    /**
     * The accessors are named BackupType while the field is backuptype, so the form property is
     * backupType.
     */
    public void setBackupType(String backuptype)
    {
    	this.backuptype = backuptype;
    }
    public String getBackupType()
    {
        return backuptype;
    }
}
