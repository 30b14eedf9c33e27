/*
 * Serves the event screens of the activity module as a Struts action, choosing a branch from the
 * "action" request parameter. The branches add an attendee comment, view, edit or delete an event,
 * change or delete a reminder, or prefill a link to a request, contract, account or contact. Any
 * action that no branch handles, and any branch that does not return early, ends at the
 * create-event form. Results go to the JSP views as request attributes, mostly JSONObjects, and
 * two branches write their reply straight to the response. The private helpers read rows from
 * DataObjects, count and group participants by response id, and put localized labels from the
 * resource bundle into the JSON.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Struts action whose instance fields hold only the shared helper singletons set in the
 * constructor; all per-request data is kept in locals and request attributes.
 */
public class EventDefAction extends Action {

    private static Logger logger = Logger.getLogger( EventDefAction.class.getName() );
    private ActivityUtil actUtil = null;
    private ResourcesUtil resourceUtil = null;
    private ServiceDeskUtil sdUtil = null;
    private DBUtilities dbUtil = null;
    private SDAuthorizationUtil sdAuth = null;

    /**
     * Each helper comes from its getInstance(), and any exception there is thrown on, so the
     * action cannot be built without all five helpers.
     */
    public EventDefAction() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
        resourceUtil = ResourcesUtil.getInstance();
        actUtil = ActivityUtil.getInstance();
        dbUtil = DBUtilities.getInstance();
        sdAuth = SDAuthorizationUtil.getInstance();
    }

    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
            throws Exception {
        try {
            // The status map is stored as "defaultViews" before dispatch; if loading it fails, the
            // error is only logged and the request goes on without that attribute.
            TreeMap<String, String> views = this.actUtil.getAllActivityStatus( request );
            request.setAttribute( "defaultViews", views );
        } catch( Exception e ) {
            logger.log( Level.SEVERE, "Exception while getting the contract views : {0}", e );
        }
        // Set before any branch runs, so every forward, including AuthError and the list view,
        // receives the localized tab title.
        request.setAttribute( "tabName", this.resourceUtil.getResourceBundle( request ).getString( "scp.activity.task.header" ) );
        JSONObject addEventElements = new JSONObject();
        // A null or unknown action matches no branch below and falls through to the create-event
        // form at the end.
        String action = request.getParameter( "action" );
        logger.log( Level.INFO, "Inside Event Action.........   {0}", action );
        HttpSession session = request.getSession();
        String uType = ( String ) session.getAttribute( "userType" );
        // Requesters are sent to the newEvent forward before any user or department id is looked
        // up and before any permission check.
        if( "Requester".equals( uType ) ) {
            return mapping.findForward( "newEvent" );
        }
        // These two ids are used by every branch below: userID for the visibility and ownership
        // checks, and deptID when building the form elements.
        Long userID = sdUtil.getLoggedInUserID( request );
        Long deptID = sdUtil.getDepartmentID( request );

        if( "addComment".equals( action ) ) {
            response.setHeader( "Content-Type", "text/html;charset=UTF-8" );
            String eventID = request.getParameter( "eventID" );
            // new Long throws NumberFormatException for a missing or non-numeric eventID, and that
            // exception leaves execute.
            Long actId = new Long( eventID );
            boolean isEventVisible = actUtil.isEventVisible( actId, userID );
            if( isEventVisible ) {
                String comment = null;
                String eventId = request.getParameter( "eventID" );
                String responseId = request.getParameter( "res_ID" );
                // The comment is taken from the raw query string, not from getParameter. Each pair
                // that starts with "comment" is decoded as UTF-8, and the last one found wins. For
                // example "eventID=5&res_ID=2&comment=See%20you" gives "See you", and "comment="
                // gives an empty string.
                String[] commentEN = request.getQueryString().split( "&" );
                for( String commentEN1 : commentEN ) {
                    if( commentEN1.startsWith( "comment" ) ) {
                        comment = java.net.URLDecoder.decode( commentEN1.split( "=", -1 )[1], "UTF-8" );
                    }
                }
                // Only an empty comment becomes "-"; when no comment pair is present, comment
                // stays null and is stored as such.
                if( "".equals( comment ) ) {
                    comment = "-";
                }
                // The keys event_id, response_id, response and user_id are what addEventResponse
                // reads; a non-numeric res_ID makes new Long throw here.
                JSONObject inputJson = new JSONObject();
                inputJson.put( "event_id", new Long( eventId ) );
                inputJson.put( "response_id", new Long( responseId ) );
                inputJson.put( "response", comment );
                inputJson.put( "user_id", userID );
                JSONObject outputJson = this.actUtil.addEventResponse( inputJson );
                // response_dataobject supplies the participant rows that are counted and grouped
                // below, and added_dataobject supplies the single row shown as this user's
                // response.
                DataObject resDobj = ( DataObject ) outputJson.get( "response_dataobject" );
                DataObject dObj = ( DataObject ) outputJson.get( "added_dataobject" );
                JSONObject json = ( JSONObject ) outputJson.get( "participants_json" );
                // The localized response text is added first, and the header counts are then added
                // to the same JSON object that becomes "HeaderInfo".
                json = addCommentI18DataInResponse( json, request );
                JSONObject resJson = getResopnseTypeCount( json, resDobj, null, request );
                // These two calls only set the "ParticipantsList" and "ResInfo" request attributes
                // that the refresh view reads.
                getEvent_participnatsToRefresh( resDobj, request );
                getThisResponseInfo( dObj, request );
                request.setAttribute( "HeaderInfo", resJson );
                return mapping.findForward( "refreshRefreshList" );
            } else {
                // A user who cannot see the event gets the list view with noActMsg "Denied"
                // instead of a response being saved.
                JSONObject json = new JSONObject();
                json.put( "noActMsg", "Denied" );
                request.setAttribute( "ActJson", json );
                return mapping.findForward( "eventListView" );
            }
        } else if( "viewEvent".equals( action ) ) {
            // Viewing needs the ViewActivities permission before the event id is read.
            if( !SDAuthorizationUtil.getInstance().isUserPermitted( request, "ViewActivities" ) ) {
                return mapping.findForward( "AuthError" );
            } else {
                String actId = request.getParameter( "activityId" );
                // When activityId is absent, this branch ends without returning, and control
                // reaches the CreateActivities check and the create form at the end of execute.
                if( actId != null ) {
                    Long eventId = new Long( actId );
                    DataObject viewEventDO = null;
                    Criteria privacyCrit = new Criteria( Column.getColumn( "EventDefinition", "EVENT_ID" ), eventId, QueryConstants.EQUAL );
                    String privacy = ( String ) dbUtil.getResultObject( "EventDefinition", privacyCrit, "PRIVACY" );
                    // This call passes an extra true flag, unlike the two-argument visibility
                    // checks in the other branches.
                    boolean isEventVisible = this.actUtil.isEventVisible( eventId, userID, true );
                    // Access is refused only when the user cannot see the event and its privacy is
                    // not "Public"; a Public event is shown to anyone who holds ViewActivities.
                    if( !isEventVisible && !"Public".equals( privacy ) ) {
                        JSONObject json = new JSONObject();
                        json.put( "noActMsg", "Denied" );
                        request.setAttribute( "ActJson", json );
                        return mapping.findForward( "eventListView" );
                    }
                    // The event id is also used as ACTIVITYID, so the ActivityDefinition row and
                    // the EventDefinition row share one id.
                    Criteria crit = new Criteria( Column.getColumn( "ActivityDefinition", "ACTIVITYID" ), eventId, QueryConstants.EQUAL );
                    SelectQueryImpl sqi = this.actUtil.getEventSelectQuery( crit );
                    viewEventDO = DataAccess.get( sqi );
                    if( viewEventDO.getRow( "ActivityDefinition", crit ) != null ) {
                        Row activityDefinitionRow = viewEventDO.getRow( "ActivityDefinition" );
                        Long db_deptID = ( Long ) activityDefinitionRow.get( "DEPARTMENTID" );
                        // If the user may not work in the event's department, the event is removed
                        // from their recent items and the list view is shown.
                        if( !this.sdUtil.requestDepartmentSession( request, db_deptID ) ) {
                            this.sdUtil.deleteFromRecentItems( "Events", actId, userID );
                            return mapping.findForward( "eventListView" );
                        }
                        // The visit is recorded in the recent items under "Events" with the
                        // event's department before the details are built.
                        this.sdUtil.updateRecentItemsList( eventId, "Events", request, db_deptID );
                        // Only the request attributes set by this call are used; it fills
                        // "eventDetails" and "ParticipantsList".
                        getEventJSONObject( request, eventId, viewEventDO );
                        request.setAttribute( "ActivityView", "Activity" );
                        request.setAttribute( "ViewEventRequired", "viewEventId" );
                        return mapping.findForward( "viewEvent" );
                    } else {
                        // A missing event is removed from recent items, and the list view gets
                        // noActMsg "NotFound" with the all-events heading.
                        this.sdUtil.deleteFromRecentItems( "Events", eventId, userID );
                        JSONObject json = new JSONObject();
                        json.put( "noActMsg", "NotFound" );
                        json.put( "actBigHdr", this.resourceUtil.getResourceBundle( request ).getString( "sdp.events.allevents" ) );
                        request.setAttribute( "ActJson", json );
                        return mapping.findForward( "eventListView" );
                    }
                }
            }
        } else if( "editEvent".equals( action ) ) {
            // Editing checks the permission string "ModifyActivites" as spelled here; the event
            // view uses the same string to hide the edit link.
            if( !SDAuthorizationUtil.getInstance().isUserPermitted( request, "ModifyActivites" ) ) {
                return mapping.findForward( "AuthError" );
            } else {
                String activityId = request.getParameter( "activityId" );
                Long actId = new Long( activityId );
                boolean isEventVisible = this.actUtil.isEventVisible( actId, userID );
                if( isEventVisible ) {
                    Criteria crit = new Criteria( Column.getColumn( "ActivityDefinition", "ACTIVITYID" ), actId, QueryConstants.EQUAL );
                    // The added CREATEDBY condition limits the edit form to the creator: for
                    // anyone else the query returns no ActivityDefinition row and the request is
                    // denied at the else below.
                    crit = crit.and( new Criteria( Column.getColumn( "ActivityDefinition", "CREATEDBY" ), userID, QueryConstants.EQUAL ) );
                    SelectQueryImpl sqi = this.actUtil.getEventSelectQuery( crit );
                    // setCriteria sets crit as the query's criteria, so the creator condition is
                    // what the query runs with.
                    sqi.setCriteria( crit );
                    DataObject dObj = DataAccess.get( sqi );
                    // An empty result covers both an unknown id and an event created by someone
                    // else; each case ends in "Denied".
                    if( dObj.containsTable( "ActivityDefinition" ) ) {
                        JSONObject valObj = getEventValues4Edit( dObj, userID, request );
                        // The current weekday, formatted for this user with the pattern "EEE" and
                        // lowercased, becomes the key "#" plus that text and is looked up in the
                        // edit values.
                        String currentDay = ServiceDeskUtil.getTimeAsString( userID, Long.valueOf( System.currentTimeMillis() ), "EEE", "-" );
                        currentDay = currentDay.toLowerCase();
                        boolean isCurrentDaySelected = Boolean.valueOf( valObj.has( "#" + currentDay ) );
                        String isRec = ( String ) valObj.get( "recSelB" );
                        request.setAttribute( "editEvent", valObj );
                        addEventElements = this.actUtil.getKeysNElements4Event( addEventElements, request, userID, deptID );
                        // For recSelB "2", when today's weekday is not among the event's saved
                        // values, "#" plus today's weekday is set to false. It is put after
                        // getKeysNElements4Event so that it replaces whatever that call stored
                        // under the same key.
                        if( "2".equals( isRec ) && isCurrentDaySelected != true ) {
                            addEventElements.put( "#" + currentDay, false );
                        }
                        request.setAttribute( "eventElements", addEventElements );
                        request.setAttribute( "ActivityView", "Activity" );
                        return mapping.findForward( "newEvent" );
                    } else {
                        JSONObject json = new JSONObject();
                        json.put( "noActMsg", "Denied" );
                        request.setAttribute( "ActJson", json );
                        return mapping.findForward( "eventListView" );
                    }
                } else {
                    JSONObject json = new JSONObject();
                    json.put( "noActMsg", "Denied" );
                    request.setAttribute( "ActJson", json );
                    return mapping.findForward( "eventListView" );
                }
            }
        } else if( "delEvent".equals( action ) ) {
            // Deleting needs DeleteActivities; the id comes from "actId" here, not from
            // "activityId".
            if( !SDAuthorizationUtil.getInstance().isUserPermitted( request, "DeleteActivities" ) ) {
                return mapping.findForward( "AuthError" );
            } else {
                String activityId = request.getParameter( "actId" );
                Long actId = new Long( activityId );
                String delType = request.getParameter( "delType" );
                // deleteEvent reports whether the user was allowed to delete. The list view is
                // shown either way, with "Denied" added only when that result is false.
                boolean delPermission = this.actUtil.deleteEvent( actId, userID, delType );
                if( !delPermission ) {
                    JSONObject json = new JSONObject();
                    json.put( "noActMsg", "Denied" );
                    request.setAttribute( "ActJson", json );
                }
                return mapping.findForward( "eventListView" );
            }
        } else if( "changeReminder".equals( action ) ) {
            // After a visibility check, changeReminder writes the JSON from updateReminder
            // straight to the response as "text/json". It then returns the forward looked up under
            // a null name instead of a view.
            String actId = request.getParameter( "actId" );
            boolean isEventVisible = this.actUtil.isEventVisible( new Long( actId ), userID );
            if( isEventVisible ) {
                JSONObject json = actUtil.updateReminder( request );
                response.setContentType( "text/json" );
                PrintWriter out = response.getWriter();
                out.print( json );
                out.close();
                return mapping.findForward( null );
            } else {
                JSONObject json = new JSONObject();
                json.put( "noActMsg", "Denied" );
                request.setAttribute( "ActJson", json );
                return mapping.findForward( "eventListView" );
            }
        } else if( "delReminder".equals( action ) ) {
            String actId = request.getParameter( "actId" );
            boolean isEventVisible = this.actUtil.isEventVisible( new Long( actId ), userID );
            if( isEventVisible ) {
                // The reply body is the boolean from deleteActReminder printed as plain text,
                // "true" or "false".
                boolean isDeleted = this.actUtil.deleteActReminder( actId, userID );
                response.setContentType( "text/plain" );
                PrintWriter out = response.getWriter();
                out.print( isDeleted );
                out.close();
                return mapping.findForward( null );
            } else {
                JSONObject json = new JSONObject();
                json.put( "noActMsg", "Denied" );
                request.setAttribute( "ActJson", json );
                return mapping.findForward( "eventListView" );
            }
        } else if( "reqEventIntegration".equals( action ) ) {
            // Each integration branch stores "_mSearch" as a module prefix 1 to 4, a dash and the
            // id, plus the linked record's title as "moduleTxt". Control then falls through to the
            // create form. For example, requestID 42 gives "_mSearch" = "1-42" and the request's
            // TITLE.
            String woId = request.getParameter( "requestID" );
            Criteria crit = new Criteria( Column.getColumn( "WorkOrder", "WORKORDERID" ), woId, QueryConstants.EQUAL );
            String woTitle = ( String ) dbUtil.getResultObject( "WorkOrder", crit, "TITLE" );
            addEventElements.put( "_mSearch", "1-" + woId );
            addEventElements.put( "moduleTxt", woTitle );
        } else if( "contractEventIntegration".equals( action ) ) {
            String contractId = request.getParameter( "contractID" );
            Criteria crit = new Criteria( Column.getColumn( "ServiceCTR", "CONTRACTID" ), contractId, QueryConstants.EQUAL );
            String contractName = ( String ) dbUtil.getResultObject( "ServiceCTR", crit, "CONTRACTNAME" );
            addEventElements.put( "_mSearch", "2-" + contractId );
            addEventElements.put( "moduleTxt", contractName );
        } else if( "accountEventIntegration".equals( action ) ) {
            String accountId = request.getParameter( "customerID" );
            Criteria crit = new Criteria( Column.getColumn( "Customer", "CUSTOMER_ID" ), accountId, QueryConstants.EQUAL );
            // The account name comes from AaaOrganization, left-joined to Customer on CUSTOMER_ID
            // = ORG_ID and filtered by the customer id.
            SelectQueryImpl sqi = new SelectQueryImpl( new Table( "Customer" ) );
            Join join = null;
            join = new Join( "Customer", "AaaOrganization", new String[]{"CUSTOMER_ID"},
                    new String[]{"ORG_ID"}, Join.LEFT_JOIN );
            sqi.addJoin( join );
            sqi.addSelectColumn( Column.getColumn( "AaaOrganization", "ORG_ID" ) );
            sqi.addSelectColumn( Column.getColumn( "AaaOrganization", "NAME" ) );
            sqi.setCriteria( crit );
            DataObject acDObj = DataAccess.get( sqi );
            // With a null criteria, NAME is read from the fetched AaaOrganization data rather than
            // from a matched row.
            String acName = ( String ) acDObj.getValue( "AaaOrganization", "NAME", ( Criteria ) null );
            addEventElements.put( "_mSearch", "3-" + accountId );
            addEventElements.put( "moduleTxt", acName );
        } else if( "contactEventIntegration".equals( action ) ) {
            String contactId = request.getParameter( "contactId" );
            Criteria crit = new Criteria( Column.getColumn( "AaaUser", "USER_ID" ), contactId, QueryConstants.EQUAL );
            String contactName = ( String ) dbUtil.getResultObject( "AaaUser", crit, "FIRST_NAME" );
            addEventElements.put( "_mSearch", "4-" + contactId );
            addEventElements.put( "moduleTxt", contactName );
        }
        // Every path that reaches this point, whether an integration branch, an unknown action or
        // a view with no id, needs CreateActivities to get the form.
        if( !SDAuthorizationUtil.getInstance().isUserPermitted( request, "CreateActivities" ) ) {
            return mapping.findForward( "AuthError" );
        } else {
            // The elements built so far, including any "_mSearch" and "moduleTxt", are passed in
            // so that getKeysNElements4Event adds the form keys to the same object.
            addEventElements = this.actUtil.getKeysNElements4Event( addEventElements, request, userID, deptID );
            request.setAttribute( "eventElements", addEventElements );
            request.setAttribute( "ActivityView", "Activity" );
            return mapping.findForward( "newEvent" );
        }
    }

    /**
     * Groups the Event_Participants rows of dObj by RESPONSE_ID 1 to 4 and publishes the groups as
     * "ParticipantsList". All four keys are present even when a group is empty, and rows with any
     * other response id are left out. Each participant's first name costs one extra query.
     */
    private void getEvent_participnatsToRefresh( DataObject dObj, HttpServletRequest request )
            throws Exception {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        Integer responseId;
        // The response ids 1, 2, 3 and 4 are the fixed groups; the Integer keys of the map come
        // from this list.
        for( int j = 1; j <= 4; j++ ) {
            arrayList.add( j );
        }
        HashMap<Integer,LinkedHashMap<Long,EventParticipants>> hashMap =new HashMap<Integer,LinkedHashMap<Long,EventParticipants>>();
        Iterator it;
        for(Iterator iterator =arrayList.iterator();iterator.hasNext();) {
            responseId=(Integer)iterator.next();
            // The int is widened to long because RESPONSE_ID is compared against a Long value.
            long longResponseId = responseId.intValue();
            Criteria crit = new Criteria( Column.getColumn( "Event_Participants", "RESPONSE_ID" ), new Long( longResponseId ), QueryConstants.EQUAL );
            it = dObj.getRows( "Event_Participants", crit );
            LinkedHashMap<Long,EventParticipants> linkedHashMap = new LinkedHashMap<Long,EventParticipants>();
            while( it.hasNext() ) {	
                Row event_Part_Row = ( Row ) it.next();
                Long userIdInEvent_Part = ( Long ) event_Part_Row.get( "USERID" );
                EventParticipants eventParticipants=new EventParticipants();
                Criteria crit1 = new Criteria( Column.getColumn( "AaaUser", "USER_ID" ), userIdInEvent_Part, QueryConstants.EQUAL );
                eventParticipants.name = ( String ) dbUtil.getResultObject( "AaaUser", crit1, "FIRST_NAME" );
                eventParticipants.comment=( String ) event_Part_Row.get( "RES_COMMENTS" );
                // The map is keyed by user id and keeps row order, so a second row for the same
                // user in a group replaces the first row's value but keeps its position.
                linkedHashMap.put(userIdInEvent_Part, eventParticipants);
            }
            hashMap.put(responseId, linkedHashMap);
        }
        request.setAttribute("ParticipantsList", hashMap);
    }

    /**
     * Counts participant rows by response id and writes four localized tab headers plus the bare
     * labels into json, which it also returns. Both callers pass null for crit.
     */
    private JSONObject getResopnseTypeCount( JSONObject json, DataObject obj, Criteria crit,
            HttpServletRequest request ) throws Exception {
        int attendCount = 0;
        int notAttendCount = 0;
        int mayAttendCount = 0;
        int noResCount = 0;
        Iterator it = obj.getRows( "Event_Participants", crit );
        while( it.hasNext() ) {
            Row event_Part_Row = ( Row ) it.next();
            Long responseId = ( Long ) event_Part_Row.get( "RESPONSE_ID" );
            // RESPONSE_ID is a Long, so the literal needs the L suffix: Long.equals(Integer) would
            // be false even for equal numbers.
            if( responseId.equals( 2L ) ) {
                attendCount++;
            } else if( responseId.equals( 3L ) ) {
                notAttendCount++;
            } else if( responseId.equals( 4L ) ) {
                mayAttendCount++;
            } else {
                // Response id 1, and any id other than 2, 3 or 4, counts as not responding.
                noResCount++;
            }
        }
        Integer attendCnt = attendCount;
        Integer noAttendCnt = notAttendCount;
        Integer mayAttendCnt = mayAttendCount;
        Integer noResCnt = noResCount;

        String attendText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.event.attending" );
        String notAttendText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.event.notAttending" );
        String mayAttendText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.event.mayAttending" );
        String noResText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.event.notResponding" );

        // Each header is the label followed by the count in parentheses; a label text of
        // "Attending" with 3 matching rows gives "Attending(3)".
        String attendTabText = attendText + "(" + attendCnt.toString() + ")";
        String notAttendTabText = notAttendText + "(" + noAttendCnt.toString() + ")";
        String mayAttendTabText = mayAttendText + "(" + mayAttendCnt.toString() + ")";
        String noResponseTabText = noResText + "(" + noResCnt.toString() + ")";

        json.put( "atndHdr", attendTabText );
        json.put( "notAtndHdr", notAttendTabText );
        json.put( "mayAtndHdr", mayAttendTabText );
        json.put( "noResHdr", noResponseTabText );

        // The "@"-prefixed keys carry the labels without counts, next to the counted headers.
        json.put( "@atnd", attendText );
        json.put( "@notAtnd", notAttendText );
        json.put( "@mayAtnd", mayAttendText );
        json.put( "@noRes", noResText );
        return json;
    }

    /**
     * Builds the detail JSON for the event view from viewEventDO and sets it as "eventDetails". It
     * also sets "ParticipantsList" through getEvent_participnatsToRefresh. If the DataObject is
     * null or has no EventDefinition table, it returns an empty object and sets neither attribute.
     */
    private JSONObject getEventJSONObject( HttpServletRequest request, Long actId, DataObject viewEventDO ) throws Exception {
        JSONObject json = new JSONObject();
        ArrayList<Long> list = new ArrayList<Long>();
        Long userId = sdUtil.getLoggedInUserID( request );
        if( viewEventDO != null && viewEventDO.containsTable( "EventDefinition" ) ) {
            Row actRow = viewEventDO.getRow( "ActivityDefinition" );
            String title = ( String ) actRow.get( "TITLE" );
            String description = ( String ) actRow.get( "DESCRIPTION" );
            Long createdOn = ( Long ) actRow.get( "CREATEDTIME" );
            Long createdId = ( Long ) actRow.get( "CREATEDBY" );
            String createdTime = ServiceDeskUtil.getTimeAsString( userId, createdOn, "" );
            Integer relatedTo = ( Integer ) actRow.get( "ASSOCIATED_KEY" );
            // "actCR" is the table name under which the creator's AaaUser row appears in this
            // DataObject; its USER_ID decides later whether the viewer is the creator.
            Row createdByRow = viewEventDO.getRow( "actCR" );
            String createdBy = ( String ) createdByRow.get( "FIRST_NAME" );
            Long creatorId = ( Long ) createdByRow.get( "USER_ID" );
            Row eventRow = viewEventDO.getRow( "EventDefinition" );
            Long startTime = ( Long ) eventRow.get( "STARTTIME" );
            String startDate = ServiceDeskUtil.getTimeAsString( userId, startTime, "" );
            Long endTime = ( Long ) eventRow.get( "ENDTIME" );
            // The end date shows the localized "not set" text unless ENDTIME is present and
            // non-zero.
            String endDate = resourceUtil.getResourceBundle( request ).getString( "scp.activity.endDateNotSet" );
            if( endTime != null && endTime != 0 ) {
                endDate = ServiceDeskUtil.getTimeAsString( userId, endTime, "" );
            }
            String location = ( String ) eventRow.get( "LOCATION" );
            // Only empty strings are replaced with "-"; a null location or description is left as
            // null.
            if( "".equals( location ) ) {
                location = "-";
            }
            if( "".equals( description ) ) {
                description = "-";
            }
            // A non-null PARENT_ID marks a recurring event, and only then is the Rec_Info row
            // read.
            Long parentId = ( Long ) viewEventDO.getValue( "ActivityDefinition", "PARENT_ID", ( Criteria ) null );
            String recInfo = "";
            if( parentId != null ) {
                Row recInfoRow = viewEventDO.getRow( "Rec_Info" );
                String pattern = ( String ) recInfoRow.get( "PATTERN" );
                String rangeInfo = ( String ) recInfoRow.get( "RANGE_INFO" );
                HashMap map = new HashMap();
                map.put( "RecPattern", pattern );
                map.put( "RecRange", rangeInfo );
                // The map given to getStartTimeListForRecAct below is the one that
                // getDummyHashForRecFinalDate returns for this DataObject and start time.
                map = actUtil.getDummyHashForRecFinalDate( viewEventDO, startTime );
                // The first character of PATTERN chooses the label: '1' daily, '2' weekly, '3'
                // monthly. Any other character keeps the yearly defaults set just above.
                char recType = pattern.charAt( 0 );
                String recrType = resourceUtil.getResourceBundle( request ).getString( "scp.activity.task.yearly" );
                String recTxt = resourceUtil.getResourceBundle( request ).getString( "sdp.admin.csv.year" );
                if( recType == '1' ) {
                    recrType = resourceUtil.getResourceBundle( request ).getString( "scp.activity.task.daily" );
                    recTxt = resourceUtil.getResourceBundle( request ).getString( "sdp.home.day" );
                } else if( recType == '2' ) {
                    recrType = resourceUtil.getResourceBundle( request ).getString( "scp.activity.task.weekly" );
                    recTxt = resourceUtil.getResourceBundle( request ).getString( "sdp.home.week" );
                } else if( recType == '3' ) {
                    recrType = resourceUtil.getResourceBundle( request ).getString( "scp.activity.task.monthly" );
                    recTxt = resourceUtil.getResourceBundle( request ).getString( "sdp.admin.csv.month" );
                }
                // A RANGE_INFO starting with '0' keeps the open-ended recurrence text; any other
                // first character replaces it with the text that names the last occurrence date.
                char rangeType = rangeInfo.charAt( 0 );
                String eventTxt = resourceUtil.getResourceBundle( request ).getString( "sdp.events.event" );
                recInfo = MessageFormat.format( resourceUtil.getResourceBundle( request ).getString( "scp.activity.rec.till.worldEnds" ), eventTxt, recrType.toLowerCase() );
                if( rangeType != '0' ) {
                    // The occurrence start times arrive as one comma-separated string of
                    // millisecond values, and the last entry is the final date. For "100,200,300",
                    // 300 is formatted as finalDt.
                    String startDateList = this.actUtil.getStartTimeListForRecAct( map );
                    String[] startDateListArr = startDateList.split( "," );
                    int noOfTimes = startDateListArr.length;
                    Long finalDtLn = new Long( startDateListArr[noOfTimes - 1] );
                    String finalDt = ServiceDeskUtil.getTimeAsString( userId, finalDtLn, "" );
                    // The middle placeholder is filled with an empty string, and the result is
                    // wrapped in parentheses.
                    recInfo = MessageFormat.format( resourceUtil.getResourceBundle( request ).getString( "scp.activity.event.repeatEventEvery" ), recTxt, "", finalDt );
                    recInfo = "(" + recInfo + ")";
                }
            }
            // The heading reads as the localized id label, " : ", the id, " - " and the title;
            // event 17 titled "Review" ends in "17 - Review".
            String headerTitle = resourceUtil.getResourceBundle( request ).getString( "sdp.common.id" ) + " : " + actId.toString()
                    + " - " + title;
            json.put( "hdTle", headerTitle );
            json.put( "titleTxt", title );
            json.put( "location", location );
            json.put( "crBy", createdBy );
            json.put( "crOn", createdTime );
            // An empty map from getRelatedModule leaves "assTo" as "-" and adds none of the
            // association keys.
            HashMap<String, Object> moduleInfoMap = actUtil.getRelatedModule( relatedTo, request, actId );
            String module = "-";
            if( !moduleInfoMap.isEmpty() ) {
                module = ( String ) moduleInfoMap.get( "ModuleName" );
                String moduleTitle = ( String ) moduleInfoMap.get( "ModuleTitle" );
                String moduleLink = ( String ) moduleInfoMap.get( "ModuleLink" );
                json.put( "assTxt", moduleTitle );
                json.put( "assSep", "-" );
                json.put( "_assTxt", moduleLink );
            }
            json.put( "assTo", module );
            json.put( "start", startDate );
            json.put( "due", endDate );
            json.put( "rec", recInfo );
            json.put( "desc", description );
            json = actUtil.getRemViewNEditInfo( viewEventDO, json, request, userId );
            String responseHeader;
            // The creator gets an edit link back to this action's editEvent branch, such as
            // "EventDef.do?action=editEvent&activityId=17". Anyone else gets the edit and delete
            // controls hidden.
            if( creatorId.equals( userId ) ) {
                responseHeader = resourceUtil.getResourceBundle( request ).getString( "scp.activity.yourRespToEventForCreator" );
                json.put( "#isCreator", "1" );
                String urlEdit = "EventDef.do?action=editEvent&activityId=" + actId;
                json.put( "_edit", urlEdit );
            } else {
                responseHeader = resourceUtil.getResourceBundle( request ).getString( "scp.activity.yourRespToEvent" );
                json.put( "#isCreator", "0" );
                json.put( "!edit", "hide" );
                json.put( "!del", "hide" );
            }
            // These permission checks come after the creator test, so they can hide edit or delete
            // even for the creator.
            if( !SDAuthorizationUtil.getInstance().isUserPermitted( request, "ModifyActivites" ) ) {
                json.put( "!edit", "hide" );
            }
            if( !SDAuthorizationUtil.getInstance().isUserPermitted( request, "DeleteActivities" ) ) {
                json.put( "!del", "hide" );
            }
            // The response header is wrapped in a strong tag here, so the view receives ready-made
            // markup.
            json.put( "resHdr", "<strong>" + responseHeader + "</strong>" );
            String privacy = ( String ) eventRow.get( "PRIVACY" );
            Criteria crit = new Criteria( Column.getColumn( "Event_Participants", "EVENT_ID" ), actId, QueryConstants.EQUAL );
            crit = crit.and( new Criteria( Column.getColumn( "Event_Participants", "USERID" ), userId, QueryConstants.EQUAL ) );
            String privacyView = "scp.activity.event.public";
            // Any privacy value other than "Private" shows the public label.
            if( "Private".equals( privacy ) ) {
                privacyView = "scp.activity.event.private";

            }
            json.put( "privacy", resourceUtil.getResourceBundle( request ).getString( privacyView ) );
            // This is the viewer's own participant row. responseDO stays null when the viewer is
            // not invited, and it is used only in the participant branch below.
            Row event_ParticipantRow = viewEventDO.getRow( "Event_Participants", crit );
            List tables = new ArrayList();
            tables.add( "Event_Participants" );
            DataObject responseDO = event_ParticipantRow == null ? null : viewEventDO.getDataObject( tables, event_ParticipantRow );
            // The counts and groups cover every participant row, not just the viewer's.
            json = getResopnseTypeCount( json, viewEventDO, null, request );
            getEvent_participnatsToRefresh( viewEventDO, request );
            // The ids are gathered so that the viewer's membership can be tested with Long
            // equality below.
            Iterator it = viewEventDO.getRows( "Event_Participants" );
            while( it.hasNext() ) {
                Row participantsRow = ( Row ) it.next();
                Long participantsId = ( Long ) participantsRow.get( "USERID" );
                list.add( participantsId );
            }
            if( list.contains( userId ) ) {
                // getParticipantReponseObject supplies "#resId", and it is mapped to the same
                // localized texts that addCommentI18DataInResponse uses. Any id other than 2, 3 or
                // 4 leaves the text empty.
                json = actUtil.getParticipantReponseObject( responseDO, json );
                Long resId = ( Long ) json.get( "#resId" );
                String responseTypeText = "";
                if( resId.equals( 2L ) ) {
                    responseTypeText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.attendingEvent" );
                } else if( resId.equals( 4L ) ) {
                    responseTypeText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.mayAttendEvent" );
                } else if( resId.equals( 3L ) ) {
                    responseTypeText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.notAttendingEvent" );
                }
                json.put( "resType", responseTypeText );
                json.put( "cmntTxt", resourceUtil.getResourceBundle( request ).getString( "sdp.solution.notificationfeilds.solstatuscomment" ) );
                json.put( "editRes", resourceUtil.getResourceBundle( request ).getString( "sdp.servicecontract.viewcon.edit" ) );
            } else {
                // Viewers who are not participants have the reminder and add-response controls
                // hidden.
                json.put( "!remTitleTxt", "hide" );
                json.put( "!viewRem", "hide" );
                json.put( "!addRes", "hide" );
            }

            json.put( "#actId", actId );
            request.setAttribute( "eventDetails", json );
        }
        return json;
    }

    /**
     * Prefills the edit form from the EventDefinition row, the shared activity fields and the
     * participant rows. The result becomes the "editEvent" attribute.
     */
    private JSONObject getEventValues4Edit( DataObject dObj, Long userID, HttpServletRequest request ) throws Exception {
        JSONObject valObj = new JSONObject();
        Row eventRow = dObj.getRow( "EventDefinition" );
        Long actId = ( Long ) eventRow.get( "EVENT_ID" );
        // ALLDAYEVENT, NOTIFYINVITEES and UPDATEINVITEERES are unboxed into primitives, so each
        // must be non-null in the row.
        boolean allDay = ( Boolean ) eventRow.get( "ALLDAYEVENT" );
        Long startTime = ( Long ) eventRow.get( "STARTTIME" );
        Long dueTime = ( Long ) eventRow.get( "ENDTIME" );
        String location = ( String ) eventRow.get( "LOCATION" );
        String privacy = ( String ) eventRow.get( "PRIVACY" );
        boolean notifyAll = ( Boolean ) eventRow.get( "NOTIFYINVITEES" );
        boolean notifyMe = ( Boolean ) eventRow.get( "UPDATEINVITEERES" );
        // The date uses the pattern dd-MM-yyyy and the time HH:mm, both formatted for this user.
        String startDate = ServiceDeskUtil.getTimeAsString( userID, startTime, "dd-MM-yyyy", "-" );
        String stTime = ServiceDeskUtil.getTimeAsString( userID, startTime, "HH:mm", "-" );
        valObj.put( "#mailAll", notifyAll );
        valObj.put( "#mailMe4Res", notifyMe );
        valObj.put( "#allDay", allDay );
        valObj.put( "eventStartDate", startDate );
        String dueDate = "";
        // With no end time, or an end time of 0, the end date stays empty and the end time stays
        // "00:00 AM".
        String dueByTime = "00:00 AM";
        if( dueTime != null && dueTime != 0 ) {
            dueDate = ServiceDeskUtil.getTimeAsString( userID, dueTime, "dd-MM-yyyy", "-" );
            dueByTime = ServiceDeskUtil.getTimeAsString( userID, dueTime, "HH:mm", "-" );
        }
        valObj.put( "eventEndDate", dueDate );
        // All-day events get no time values; the "*" keys instead carry "none" for both time
        // fields.
        if( !allDay ) {
            valObj.put( "strtTm", stTime );
            valObj.put( "duTm", dueByTime );
        } else {
            valObj.put( "*sTime", "none" );
            valObj.put( "*endTime", "none" );
        }
        valObj.put( "location", location );
        // Exactly one of "#private" or "#public" is set, and any privacy value other than
        // "Private" counts as public.
        if( "Private".equals( privacy ) ) {
            valObj.put( "#private", true );
        } else {
            valObj.put( "#public", true );
        }
        // The fields shared by all activities are added by getActValues4Edit on the same object,
        // with its flag set to false.
        valObj = actUtil.getActValues4Edit( dObj, userID, valObj, false );
        String inviteesId = "";
        Iterator it = dObj.getRows( "Event_Participants" );
        ArrayList<Long> userIdList = new ArrayList<Long>();
        // Builds the invitee id string and the id list from the same rows; ids 5 and 9 give "5,9,"
        // before the trailing comma is cut below.
        while( it.hasNext() ) {
            Row userRow = ( Row ) it.next();
            Long userId = ( Long ) userRow.get( "USERID" );
            userIdList.add( userId );
            inviteesId += userId.toString() + ",";
        }
        inviteesId = inviteesId.substring( 0, inviteesId.length() - 1 );
        valObj.put( "inviteesId", inviteesId );
        // 8 selects the participants whose ids are in the list
        Criteria crit = new Criteria( Column.getColumn( "DepartmentUser", "USERID" ), userIdList.toArray(), QueryConstants.IN );
        JSONArray participantsJson = getTechnicianEmailIdAndName( crit );
        valObj.put( "^participantlist", participantsJson );
        valObj.put( "actId", actId.toString() );
        String header = resourceUtil.getResourceBundle( request ).getString( "scp.activity.event.editEvent" );
        valObj.put( "@bbotHdr", header );
        return valObj;
    }

    /**
     * Returns one {id, text} entry for each AaaUser row matching crit and an ACTIVE SDUser status.
     * The inner joins to the contact-info tables drop users who have no contact-info link.
     */
    private JSONArray getTechnicianEmailIdAndName( Criteria crit ) throws Exception {
        SelectQuery sq = new SelectQueryImpl( new Table( "AaaUser" ) );
        Join join = new Join( "AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN );
        sq.addJoin( join );
        join = new Join( "SDUser", "DepartmentUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN );
        sq.addJoin( join );
        join = new Join( "AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN );
        sq.addJoin( join );
        join = new Join( "AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN );
        sq.addJoin( join );
        sq.addSelectColumn( Column.getColumn( "AaaContactInfo", "CONTACTINFO_ID" ) );
        sq.addSelectColumn( Column.getColumn( "AaaContactInfo", "EMAILID" ) );
        sq.addSelectColumn( Column.getColumn( "AaaUser", "USER_ID" ) );
        sq.addSelectColumn( Column.getColumn( "AaaUser", "FIRST_NAME" ) );
        sq.addSelectColumn( Column.getColumn( "AaaUserContactInfo", "*" ) );
        // Because the caller's condition is on the left-joined DepartmentUser table, users with no
        // DepartmentUser row do not satisfy it either.
        crit = crit.and( new Criteria( Column.getColumn( "SDUser", "STATUS" ), "ACTIVE", QueryConstants.EQUAL, false ) );
        sq.setCriteria( crit );
        DataObject dob = DataAccess.get( sq );
        Iterator it = dob.getRows( "AaaUser" );
        JSONArray array = new JSONArray();
        while( it.hasNext() ) {
            Row row = ( Row ) it.next();
            JSONObject json = new JSONObject();
            Long userID = ( Long ) row.get( "USER_ID" );
            // The contact-info rows are looked up inside the fetched DataObject, so no extra query
            // runs per user.
            Row aaaUserContactInfo = dob.getRow( "AaaUserContactInfo", new Criteria( Column.getColumn( "AaaUserContactInfo", "USER_ID" ), userID, QueryConstants.EQUAL ) );
            Long contactInfoId = ( Long ) aaaUserContactInfo.get( "CONTACTINFO_ID" );
            Row aaaContactInfo = dob.getRow( "AaaContactInfo", new Criteria( Column.getColumn( "AaaContactInfo", "CONTACTINFO_ID" ), contactInfoId, QueryConstants.EQUAL ) );
            String tech;
            // Without an email the text is just the first name; with one it becomes the name, " <
            // ", the email and " > ".
            if( aaaContactInfo.get( "EMAILID" ) == null ) {
                tech = ( String ) row.get( "FIRST_NAME" );
            } else {
                tech = ( String ) row.get( "FIRST_NAME" ) + " < " + ( String ) aaaContactInfo.get( "EMAILID" ) + " > ";
            }
            json.put( "id", userID );
            json.put( "text", tech );
            array.put( json );
        }
        return array;
    }

    /**
     * Sets "ResInfo" from the first Event_Participants row of dObj. Response id 2 maps to
     * attending and 3 to not attending; every other id, including 1, gets the "may attend" text.
     */
    private void getThisResponseInfo( DataObject dObj, HttpServletRequest request )
            throws Exception {
        JSONObject json = new JSONObject();
        Row eventResRow = dObj.getRow( "Event_Participants" );
        String comment = ( String ) eventResRow.get( "RES_COMMENTS" );
        Long resId = ( Long ) eventResRow.get( "RESPONSE_ID" );
        String resText;
        if( resId.equals( 2L ) ) {
            resText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.attendingEvent" );
        } else if( resId.equals( 3L ) ) {
            resText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.notAttendingEvent" );
        } else {
            resText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.mayAttendEvent" );
        }
        json.put( "cmntView", comment );
        json.put( "resType", resText );
        request.setAttribute( "ResInfo", json );
    }

    /**
     * Adds the localized response text for "#resId" in json, along with the comment and edit
     * labels, and returns the same object. An id other than 2, 3 or 4 gets an empty text, and a
     * missing "#resId" makes json.get throw.
     */
    private JSONObject addCommentI18DataInResponse( JSONObject json, HttpServletRequest request )
            throws Exception {
        Long resId = ( Long ) json.get( "#resId" );
        String responseTypeText = "";
        if( resId.equals( 2L ) ) {
            responseTypeText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.attendingEvent" );
        } else if( resId.equals( 4L ) ) {
            responseTypeText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.mayAttendEvent" );
        } else if( resId.equals( 3L ) ) {
            responseTypeText = resourceUtil.getResourceBundle( request ).getString( "scp.activity.notAttendingEvent" );
        }
        json.put( "resType", responseTypeText );
        json.put( "cmntTxt", resourceUtil.getResourceBundle( request ).getString( "sdp.solution.notificationfeilds.solstatuscomment" ) );
        json.put( "editRes", resourceUtil.getResourceBundle( request ).getString( "sdp.servicecontract.viewcon.edit" ) );
        return json;
    }
}
