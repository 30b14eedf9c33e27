/*
 * Serves the reply history screen: execute either loads one notification's details for a
 * single-reply page or lists notifications within a date window. For the list,
 * getCriteriaForReplyHistory turns a view type such as today, thisweek or lastmonth into
 * NOTIFICATIONDATE bounds and an optional SENDERID filter. It relies on getThisweekday,
 * getDaysForMonth and checkDay to move week boundaries across month and year ends. The criteria
 * feed a notify select query whose table model is paged and stored on the request. getHashForReply
 * flattens one notification, its description, sender, recipient and recipient list into a
 * Hashtable with string keys for the view page.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.workorder.form.ReplyHistoryForm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReplyHistoryAction extends Action {
	private Logger logger = Logger.getLogger(ReplyHistoryAction.class.getName());
	/**
	 * Forwards to ViewPage when a ViewReply parameter is present, and otherwise builds the list
	 * model and forwards to ListViewPage. The sender being listed defaults to the session's userID
	 * and is replaced by the form's support rep id when that id is non-empty.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ReplyHistoryForm rhf = (ReplyHistoryForm) form;
		String repId = rhf.getSupportRepId();
		Long id = (Long) request.getSession().getAttribute("userID");
		Long searchId = id;
		String viewId = request.getParameter("ViewID");
		String viewMode = request.getParameter("ViewReply");
		// Any value of ViewReply, even an empty one, selects the single-reply path. If loading the
		// reply throws, the error is only logged and the method falls through to the list view.
		if (viewMode != null) {
			Hashtable ht = null;
			try {
				// Without a ViewID the page is still forwarded to, just without REPLY_DETAILS.
				if (viewId != null) {
					ht = getHashForReply(viewId);
					if (ht != null) {
						request.setAttribute("REPLY_DETAILS", ht);
					}
				}
				return mapping.findForward("ViewPage");
			} catch (Exception e) {
				logger.log(Level.INFO, "ERROR WHILE FERCH DATA TO VIEW A SINGLE REPLY :: {0}" ,e);

			}

		}
		// new Long throws NumberFormatException for non-numeric text, and that exception leaves
		// execute.
		if (repId != null && !(repId.equals(""))) {
			searchId = new Long(repId);
		}
		String viewType = rhf.getViewType();
		// A missing view type means today's window.
		if (viewType == null) {
			viewType = "today";
		}
		
		CVTableModelImpl model = null;
		try {
			AdminSelectQueryUtil asqu = AdminSelectQueryUtil.getInstance();
			Criteria crit = getCriteriaForReplyHistory(viewType, searchId);
			SelectQuery sqImpl = asqu.getNotifySelectQuery(crit);			
			model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqImpl);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured when view reply history :::{0}", e);
			// The failure is rethrown after logging, so no ReplyModel is set.
			throw e;
		}
		request.setAttribute("ReplyModel", model);
		// The FROM_INDEX and TO_INDEX request attributes take precedence; the fromIndex and
		// toIndex parameters are read only when FROM_INDEX is absent.
		String fromIndex = (String) request.getAttribute("FROM_INDEX");
		String toIndex = (String) request.getAttribute("TO_INDEX");
		if (fromIndex == null) {
			fromIndex = request.getParameter("fromIndex");
			toIndex = request.getParameter("toIndex");
		}
		if (fromIndex != null) {
			model.showRange(new Long(fromIndex), new Long(toIndex));
		}else{
                          // With no bounds given, the model is shown again over its own current
                          // start and end indexes.
                          model.showRange(model.getStartIndex(),model.getEndIndex());
                  } 
		// Three choices, 10, 25 and 50, are exposed to the page as optionsList.
		ArrayList list = new ArrayList();
		list.add(new Integer(10));
		list.add(new Integer(25));
		list.add(new Integer(50));
		request.setAttribute("optionsList", list);
		return mapping.findForward("ListViewPage");
	}

	/**
	 * Sets one calendar to the window's first day at 00:00:00 and another to its last day at
	 * 23:59:59, then compares NOTIFICATIONDATE against their millisecond times. For all, no date
	 * criteria is made, and the result is null when no sender id is given either. Any other
	 * unrecognised view type leaves both calendars at the current time.
	 */
	public Criteria getCriteriaForReplyHistory(String viewType, Long id) throws Exception {
		Calendar cal = new GregorianCalendar();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weeks here start on Sunday.
		int date = cal.get(Calendar.DAY_OF_WEEK);
		Date dt1 = null;
		Date dt2 = null;
		// Calendar.set with six fields keeps the milliseconds of the current time.
		Calendar cal1 = new GregorianCalendar();
		Calendar cal2 = new GregorianCalendar();
		if (viewType.equals("today")) {
			cal2.set(year, month, day, 23, 59, 59);
			cal1.set(year, month, day, 0, 0, 0);
		} else if (viewType.equals("thisweek")) {
			day = getThisweekday(day, date);
			// A week start before day 1 lies in the previous month, so adding that month's length
			// to the zero or negative day gives its real date. month is 0-based, so month + 1 is
			// the 1-based value getDaysForMonth expects. Example: Tuesday the 2nd gives 2 - 2 = 0,
			// which in a 31-day previous month becomes day 31.
			if (day < 1) {
				if (--month < 0) {
					month = Calendar.DECEMBER;
					year--;
				}
				day = getDaysForMonth(1, month + 1, year) + day;
			}
			// End of the week: six days after its first day, rolled into the next month if needed
			int day2 = day + 6;
			int month2 = month;
			int year2 = year;
			// Only a day2 of 28 or more can pass the month's end. month2 is 0-based, so month2 + 1
			// is the current month in 1-based terms. When checkDay reports an overflow, that
			// month's length is subtracted and month2 moves on. Example: a week starting on the
			// 27th of a 30-day month gives day2 33, which becomes day 3 of the next month.
			if (day2 >= 28) {
				if (checkDay(day2, month2 + 1, year2)) {
					month2 = month2 + 1;
					logger.log(Level.FINE, " -------> day "+day2);
					logger.log(Level.FINE, " -------> next month "+month2);					
					if (month2 > 12) {
						month2 = 1;
						year2 = year2 + 1;
						logger.log(Level.FINE, " -------> month "+month2);
						logger.log(Level.FINE, " -------> next year "+year2);						
					}
					int prevMonth = month2;
					int prevYear = year2;
					if (prevMonth == 0) {
						prevMonth = 12;
						prevYear = prevYear - 1;
					}
					day2 = day2 - getDaysForMonth(1, prevMonth, prevYear);
				}
			}
			// When month2 reaches 12 after December, the default lenient calendar rolls it into
			// January of the following year.
			cal2.set(year2, month2, day2, 23, 59, 59);
			cal1.set(year, month, day, 0, 0, 0);

		} else if (viewType.equals("lastweek")) {
			day = getThisweekday(day, date);
			// Last week starts seven days before this week's Sunday, followed by the same wrap
			// into the previous month and the same end-of-week roll. Example: Monday the 3rd gives
			// 2, then -5, which in a 30-day previous month becomes day 25.
			day = day - 7;
			if (day < 1) {
				if (--month < 0) {
					month = Calendar.DECEMBER;
					year--;
				}
				day = getDaysForMonth(1, month + 1, year) + day;
			}
			int day2 = day + 6;
			int month2 = month;
			int year2 = year;
			if (day2 >= 28) {
				if (checkDay(day2, month2 + 1, year2)) {
					month2 = month2 + 1;
					logger.log(Level.FINE, " -------> day "+day2);
					logger.log(Level.FINE, " -------> next month "+month2);					
					if (month2 > 12) {
						month2 = 1;
						year2 = year2 + 1;
						logger.log(Level.FINE, " -------> month "+month2);
						logger.log(Level.FINE, " -------> next year "+year2);						
					}
					int prevMonth = month2;
					if (prevMonth == 0) {
						prevMonth = 12;
					}
					day2 = day2 - getDaysForMonth(1, prevMonth, year2);
				}
			}
			cal1.set(year, month, day, 0, 0, 0);
			cal2.set(year2, month2, day2, 23, 59, 59);
		} else if (viewType.equals("thismonth")) {
			// This month runs from the 1st to the end of today, not to the month's last day.
			cal1.set(year, month, 1, 0, 0, 0);
			cal2.set(year, month, day, 23, 59, 59);
		} else if (viewType.equals("lastmonth")) {
			// January steps back to December of the previous year, and the window then covers that
			// whole month up to the last day given by getDaysForMonth.
			month--;
			if (month < 0) {
				month = Calendar.DECEMBER;
				year--;
			}
			day = getDaysForMonth(1, month + 1, year);
			cal1.set(year, month, 1, 0, 0, 0);
			cal2.set(year, month, day, 23, 59, 59);
		}
		dt1 = cal1.getTime();
		dt2 = cal2.getTime();
		long timeBigin = dt1.getTime();
		long timeEnd = dt2.getTime();
		Criteria crit = null;
		// Both comparisons are strict, so a notification stamped exactly at a bound is left out.
		if (!viewType.equals("all")) {
			Criteria crit1 = new Criteria(new Column("Notification", "NOTIFICATIONDATE"), new Long(timeBigin), QueryConstants.GREATER_THAN);
			Criteria crit2 = new Criteria(new Column("Notification", "NOTIFICATIONDATE"), new Long(timeEnd), QueryConstants.LESS_THAN);
			crit = crit1.and(crit2);
		} 

		// A sender id narrows the results to that SENDERID, joined with the date criteria when one
		// exists.
		if (id != null && !(id.equals(0))) {
			Criteria crit3 = new Criteria(new Column("Notification", "SENDERID"), id, QueryConstants.EQUAL);
			if (crit != null) {
				crit = crit.and(crit3);
			} else {
				crit = crit3;
			}
		}

		return crit;

	}

	// Day of month of the first day of the current week
	public int getThisweekday(int day, int date) throws Exception {
		// Subtracts the days elapsed since Sunday. The result is zero or negative when the week
		// began in the previous month, which the callers correct.
		day = day - (date - 1);
		return day;
	}

	/**
	 * Returns the length of a 1-based month, with February at 29 in leap years. The calendar built
	 * here serves only for isLeapYear, which decides from its year argument. A month outside 1 to
	 * 12 is logged and gets 31.
	 */
	public int getDaysForMonth(int day, int month, int year) {
		GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);
		if ((month == 2) && (!(grC.isLeapYear(year)))) {
			return 28;
		} else if ((month == 2) && (grC.isLeapYear(year))) {
			return 29;
		}
		if ((month == 1) || (month == 3) || (month == 5) || (month == 7) || (month == 8) || (month == 10) || (month == 12)) {
			return 31;
		}
		if ((month == 4) || (month == 6) || (month == 9) || (month == 11)) {
			return 30;
		}
		logger.log(Level.INFO, "oUT SIDE THE LOOP SO RETURN 31");
		return 31;

	}

	/**
	 * Reports whether day lies past the end of the given 1-based month; for example checkDay(33,
	 * 4, year) is true because April has 30 days.
	 */
	public boolean checkDay(int day, int month, int year) {
		if (getDaysForMonth(day, month, year) < day) {
			return true;
		}
		return false;
	}

	/**
	 * Loads one notification by its id and copies fields of each related table into string keys,
	 * plus one numbered pair per recipient. The left joins keep the notification even when it has
	 * no recipients or no description. Keys are added only for tables present in the result, so
	 * the map stays empty when nothing matches.
	 */
	public Hashtable getHashForReply(String id) throws Exception {
		Hashtable ht = new Hashtable();
		Criteria crit = new Criteria(new Column("Notification", "NOTIFICATIONID"),id, QueryConstants.EQUAL);		
		SelectQuery sq = AdminSelectQueryUtil.getInstance().getNotifySelectQuery(crit);
		Join join = new Join("Notification","Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
		sq.addJoin(join);
		Join join1 = new Join("Notification","NotificationToDescription", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
		sq.addJoin(join1);
		sq.addSelectColumn(new Column("Notification_Recipients","NOTIFICATIONID"));
		sq.addSelectColumn(new Column("Notification_Recipients","RECIPIENT_EMAIL"));
		sq.addSelectColumn(new Column("Notification_Recipients","TO_CC_BCC"));
		sq.addSelectColumn(new Column("NotificationToDescription","*"));
                sq.addSelectColumn(new Column("Sender_info","*"));
                sq.addSelectColumn(new Column("Recipient_info","*"));
                sq.addSelectColumn(new Column("Sender_Add","CONTACTINFO_ID","Sender_contact_id"));
                sq.addSelectColumn(new Column("Recipient_Add","CONTACTINFO_ID","Recipient_contact_id"));
		// The query runs through the persistence remote obtained from ResourcesUtil.
		DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		if (dob != null && dob.containsTable("Notification")) {
			Row row_notify = dob.getRow("Notification");
			Long notify_id = (Long) row_notify.get("NOTIFICATIONID");
			Long notify_date = (Long) row_notify.get("NOTIFICATIONDATE");
			String notify_title = (String) row_notify.get("NOTIFICATIONTITLE");
			String notify_type = (String) row_notify.get("NOTIFICATIONTYPE");
			ht.put("NOTIFY_ID", notify_id.toString());
			// Values are null-checked before put because Hashtable rejects null values with a
			// NullPointerException.
			if (notify_date != null) {
				ht.put("NOTIFY_DATE", notify_date.toString());
			}
			if (notify_title != null) {
				ht.put("NOTIFY_TITLE", notify_title);
			}
			if (notify_type != null) {
				ht.put("NOTIFY_TYPE", notify_type);
			}
		}
                if (dob != null && dob.containsTable("NotificationToDescription")) {
                        Row row_notifyDesc = dob.getRow("NotificationToDescription");
                        String notify_desc = (String) row_notifyDesc.get("NOTIFICATIONDESCRIPTION");
                        if(notify_desc != null){
                            ht.put("NOTIFY_DESCRIPTION", notify_desc);
                        }
                }
                if (dob != null && dob.containsTable("Sender")){
                        Row row_sender = dob.getRow("Sender");
                        Long sender_id = (Long)row_sender.get("SenderId");
                        String sender_name = (String)row_sender.get("Sender_Name");
                        ht.put("SENDER_ID", sender_id.toString());
                        ht.put("SENDER_NAME", sender_name);
                }
                if (dob != null && dob.containsTable("Sender_Add")){
                        Row row_sender = dob.getRow("Sender_Add");
                        String sender_mail = (String)row_sender.get("Sender_Email");
                        if(sender_mail != null){
                            ht.put("SENDER_EMAIL", sender_mail);
                        }
                }
		if(dob != null && dob.containsTable("Recipient")){
                        Row row_recipient = dob.getRow("Recipient");
                        Long recipient_id = (Long)row_recipient.get("RecipientId");
                        String recipient_name = (String)row_recipient.get("Recipient_Name");
                        ht.put("RECIPIENT_ID",recipient_id.toString());
                        ht.put("RECIPIENT_NAME",recipient_name);
                }
                if(dob != null && dob.containsTable("Recipient_Add")){
                        Row row_recipient = dob.getRow("Recipient_Add");
                        String recipient_mail = (String)row_recipient.get("Recipient_Email");
                        if(recipient_mail != null){
                                ht.put("RECIPIENT_EMAIL",recipient_mail);
                        }
                }
		// Recipients are numbered from 1 in iteration order. Two rows give MAIL_ID_1, MAIL_TYPE1,
		// MAIL_ID_2 and MAIL_TYPE2, and TOTAL_MAILS then holds the Integer 2, one less than the
		// final counter.
		if (dob != null && dob.containsTable("Notification_Recipients")) {
			Iterator iter = dob.getRows("Notification_Recipients");
			String mail_ids = null;
			String mail_type = null;
			String mailid_row = null;
			String mailtype_row = null;
			int i = 1;
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				mail_ids = (String) row.get("RECIPIENT_EMAIL");
				mail_type = (String) row.get("TO_CC_BCC");
				mailid_row = "MAIL_ID_" + i;
				mailtype_row = "MAIL_TYPE" + i;
				ht.put(mailid_row, mail_ids);
				ht.put(mailtype_row, mail_type);
				i++;
			}
			ht.put("TOTAL_MAILS", (i - 1));

		}
		return ht;
	}
}
