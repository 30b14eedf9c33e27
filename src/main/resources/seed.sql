-- Seed rows that the jobs need to start and that the code looks up by name or id.
-- Login: name administrator, password administrator. AaaPassword.PASSWORD holds the lowercase hex
-- SHA-256 of the UTF-8 bytes of (password + AaaPassword.SALT).

-- Departments: the configuration department that the code finds by name, and the default one.
INSERT INTO Department (DEPARTMENTID, DEPARTMENTNAME, ISDELETED, ISPORTALENABLED, ISAUTOCC, CREATEDBY, CREATEDDATE) VALUES
    (1, 'SCPConfigDept', FALSE, FALSE, FALSE, 1, 1700000000000),
    (2, 'Support', FALSE, TRUE, FALSE, 1, 1700000000000);
INSERT INTO DefaultDepartment (DEPARTMENTID) VALUES (2);
INSERT INTO DefaultConfigValue (CONFIGID, DEPARTMENTID, ENABLESLAESC, ISENABLED, SHOWSOLCOMMENTS, SHOWSOLRATING, SOL_COMMENTS_SORTTYPE, CURRENCY) VALUES
    (1, 2, TRUE, TRUE, TRUE, TRUE, 'DESC', '$');
INSERT INTO RequestAging (DEPARTMENTID, ALLOWCONTACTCLOSE, ALLOWAUTOCLOSE, REQUESTCLOSINGDAYS, ALLOWFCRPOPUP) VALUES (2, TRUE, FALSE, 0, FALSE);
INSERT INTO Department_ReplyAddress (DEPARTMENTID, SENDER_NAME, REPLY_ADDRESS) VALUES (2, 'Support', 'support@localhost');
INSERT INTO SurveyConfigValue (CONFIGID, DEPARTMENTID, SENDER, ISSURVEYENABLED) VALUES (1, 2, 'Support', FALSE);
-- Hours of operation: round the clock, every day.
INSERT INTO HoursOfOperation (DEPARTMENTID, STARTTIME, ENDTIME) VALUES (2, '00:00:00', '23:59:59');
INSERT INTO DaysOfOperation (DEPARTMENTID, WEEKDAY, ISWORKING, STARTTIME, ENDTIME) VALUES
    (2, 'SUNDAY', TRUE, '00:00:00', '23:59:59'), (2, 'MONDAY', TRUE, '00:00:00', '23:59:59'),
    (2, 'TUESDAY', TRUE, '00:00:00', '23:59:59'), (2, 'WEDNESDAY', TRUE, '00:00:00', '23:59:59'),
    (2, 'THURSDAY', TRUE, '00:00:00', '23:59:59'), (2, 'FRIDAY', TRUE, '00:00:00', '23:59:59'),
    (2, 'SATURDAY', TRUE, '00:00:00', '23:59:59');

-- Login framework: password rule and profiles, roles.
INSERT INTO AaaPasswordRule (PASSWDRULE_ID, NAME, MIN_LENGTH, MAX_LENGTH, LOGINNAME_INDEPNDT) VALUES (1, 'Normal', 1, 100, FALSE);
INSERT INTO AaaPasswordProfile (PASSWDPROFILE_ID, UPDATE_INTERVAL, NUMOF_OLDPASSWD, CHPASSWD_ONFL, EXP_AFTER, EXPEW_THRES, LOGIN_AFTEREXP) VALUES
    (1, -1, 0, FALSE, -1, -1, -1),
    (2, -1, 0, FALSE, -1, -1, -1);
INSERT INTO AaaAccAdminProfile (ACCOUNTPROFILE_ID, ALLOWED_BADLOGIN) VALUES (1, -1), (2, -1);
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES
    (1, 'GlobalAdmin', 'Administers every department'),
    (2, 'SDAdmin', 'Administers the support desk'),
    (3, 'DepartmentAdmin', 'Administers one department'),
    (4, 'SCPSalesRep', 'Account manager'),
    (5, 'SDGuest', 'Contact');
-- Permissions the screens check; the support-desk administrator role implies each of them.
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES
    (10, 'AddCannedResponse', 'Permission'),
    (11, 'AddRequestNotes', 'Permission'),
    (12, 'CanCloseRequest', 'Permission'),
    (13, 'CreateAccounts', 'Permission'),
    (14, 'CreateActivities', 'Permission'),
    (15, 'CreateProducts', 'Permission'),
    (16, 'CreateReports', 'Permission'),
    (17, 'CreateRequests', 'Permission'),
    (18, 'CreateSolutions', 'Permission'),
    (19, 'DelOtherUserCannedRespone', 'Permission'),
    (20, 'DeleteAccounts', 'Permission'),
    (21, 'DeleteActivities', 'Permission'),
    (22, 'DeleteCannedResponse', 'Permission'),
    (23, 'DeleteProducts', 'Permission'),
    (24, 'DeleteReports', 'Permission'),
    (25, 'DeleteRequestNotes', 'Permission'),
    (26, 'DeleteRequests', 'Permission'),
    (27, 'DeleteSolutions', 'Permission'),
    (28, 'EditCannedResponse', 'Permission'),
    (29, 'EditOtherUserCannedRespone', 'Permission'),
    (30, 'EditOtherUserNotes', 'Permission'),
    (31, 'EditRequestNotes', 'Permission'),
    (32, 'ForwardingRequest', 'Permission'),
    (33, 'ModifyAccounts', 'Permission'),
    (34, 'ModifyProducts', 'Permission'),
    (35, 'ModifyReports', 'Permission'),
    (36, 'ModifyRequests', 'Permission'),
    (37, 'ModifyServiceContract', 'Permission'),
    (38, 'ModifySolutions', 'Permission'),
    (39, 'ReplyToRequest', 'Permission'),
    (40, 'SolutionsApprove', 'Permission'),
    (41, 'ViewAccounts', 'Permission'),
    (42, 'ViewProducts', 'Permission'),
    (43, 'ViewRequests', 'Permission'),
    (44, 'ViewServiceContract', 'Permission'),
    (45, 'ViewReports', 'Permission'),
    (46, 'ViewOtherUserScheduleReports', 'Permission'),
    (47, 'ViewUnscopedReq', 'Permission'),
    (48, 'ViewSolutions', 'Permission'),
    (49, 'CreateServiceContract', 'Permission'),
    (50, 'ViewActivities', 'Permission'),
    (51, 'ModifyActivites', 'Permission');
INSERT INTO AaaImpliedRole (IMPLIEDROLE_ID, ROLE_ID) VALUES (45, 2), (46, 2), (47, 2), (48, 2), (49, 2), (50, 2), (51, 2);
INSERT INTO AaaImpliedRole (IMPLIEDROLE_ID, ROLE_ID) VALUES (10, 2), (11, 2), (12, 2), (13, 2), (14, 2), (15, 2), (16, 2), (17, 2), (18, 2), (19, 2), (20, 2), (21, 2), (22, 2), (23, 2), (24, 2), (25, 2), (26, 2), (27, 2), (28, 2), (29, 2), (30, 2), (31, 2), (32, 2), (33, 2), (34, 2), (35, 2), (36, 2), (37, 2), (38, 2), (39, 2), (40, 2), (41, 2), (42, 2), (43, 2), (44, 2);
-- The administrator role that the technician screen assigns (DepartmentAdmin) implies the support-desk administrator role and its permissions.
INSERT INTO AaaImpliedRole (IMPLIEDROLE_ID, ROLE_ID) SELECT IMPLIEDROLE_ID, 3 FROM AaaImpliedRole WHERE ROLE_ID = 2 UNION SELECT 2, 3;

-- The administrator: user, contact details, login, account, password and roles.
INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME, DESCRIPTION) VALUES (1, 'administrator', 1700000000000, 'Administrator');
INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME, DESCRIPTION) VALUES (2, 'System', 1700000000000, 'The user that background work acts as');
INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) VALUES (1, 'ACTIVE', 1700000000000);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (1, 'administrator@localhost');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (1, 1);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'administrator');

-- The installation's own organization (the first AaaOrganization row), its address and contact details.
INSERT INTO AaaOrganization (ORG_ID, NAME, CREATEDTIME) VALUES (1, 'My Company', 1700000000000);
INSERT INTO AaaPostalAddress (POSTALADDR_ID) VALUES (1);
INSERT INTO AaaOrgPostalAddr (ORG_ID, POSTALADDR_ID) VALUES (1, 1);
INSERT INTO AaaContactInfo (CONTACTINFO_ID) VALUES (2);
INSERT INTO AaaOrgContactInfo (ORG_ID, CONTACTINFO_ID) VALUES (1, 2);
INSERT INTO PurchaseConfigValue (DISPLAYLOGOINPO) VALUES (FALSE);
INSERT INTO Presence (USER_ID, STATUS) VALUES (1, FALSE);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, ACCOUNTPROFILE_ID, CREATEDTIME) VALUES (1, 1, 2, 1700000000000);
INSERT INTO AaaAccountStatus (ACCOUNT_ID, EXPIREAT, UPDATEDTIME) VALUES (1, -1, 1700000000000);
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, PASSWDRULE_ID, PASSWDPROFILE_ID, CREATEDTIME) VALUES
    (1, 'f575284b5bd8d299b94a35e68ba5a9df96b318188116ce2c391d75c16bfe7185', '1700000000000', 1, 2, 1700000000000);
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (1, 1);
INSERT INTO AaaPasswordStatus (PASSWORD_ID, UPDATEDTIME) VALUES (1, 1700000000000);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 3);
INSERT INTO SDUser (USERID, STATUS, JOBTITLE) VALUES (1, 'ACTIVE', 'Administrator');
INSERT INTO SDUserProfile (USERID, KEYBOARD_SHORCUTS_ENABLED) VALUES (1, FALSE);
INSERT INTO HelpDeskCrew (TECHNICIANID, COSTPERHOUR, ENABLETELEPHONY) VALUES (1, 0, FALSE);
INSERT INTO GlobalAdmin (SUPPORTREPID) VALUES (1);
INSERT INTO DepartmentUser (DEPARTMENTUSERID, USERID, DEPARTMENTID, USERTYPE) VALUES (1, 1, 2, 'SupportRep');
INSERT INTO User_DepartmentRoles (USER_DEPARTMENTROLESID, DEPARTMENTUSERID, ROLEID, DEPARTMENTID) VALUES (1, 1, 3, 2);
INSERT INTO User_Department (USERID, DEPARTMENTID) VALUES (1, 2);

-- Request statuses (INTERNALNAME is what the code and its SQL compare), priorities, modes, levels,
-- impact, categories and the default request template of the default department.
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, DEPARTMENTID, STATUSDESCRIPTION, ISDELETED) VALUES
    (1, 'Open', 'Open', TRUE, FALSE, 2, 'The request is being worked on', FALSE),
    (2, 'Onhold', 'Onhold', TRUE, TRUE, 2, 'The request waits; its clock is stopped', FALSE),
    (3, 'Resolved', 'Resolved', FALSE, FALSE, 2, 'The request has a resolution', FALSE),
    (4, 'Closed', 'Closed', FALSE, FALSE, 2, 'The request is closed', FALSE);
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYORDER, PRIORITYDESCRIPTION, DEPARTMENTID, PRIORITYCOLOR, ISDELETED) VALUES
    (1, 'Low', 1, 'Low priority', 2, '#666666', FALSE),
    (2, 'Normal', 2, 'Normal priority', 2, '#006600', FALSE),
    (3, 'High', 3, 'High priority', 2, '#ff6600', FALSE),
    (4, 'Urgent', 4, 'Urgent', 2, '#ff0000', FALSE);
INSERT INTO ModeDefinition (MODEID, MODENAME, MODEDESCRIPTION, DEPARTMENTID, ISDELETED) VALUES
    (1, 'E-Mail', 'Request sent by e-mail', 2, FALSE),
    (2, 'Phone Call', 'Request taken on the phone', 2, FALSE),
    (3, 'Web Form', 'Request made through the web form', 2, FALSE),
    (4, 'API', 'Request made through the API', 2, FALSE);
INSERT INTO LevelDefinition (LEVELID, LEVELNAME, LEVELDESCRIPTION, DEPARTMENTID, ISDELETED) VALUES
    (1, 'Tier 1', 'First level support', 2, FALSE),
    (2, 'Tier 2', 'Second level support', 2, FALSE);
INSERT INTO ImpactDefinition (IMPACTID, NAME, DESCRIPTION, ISDELETED) VALUES
    (1, 'Low', 'Affects one user', FALSE),
    (2, 'High', 'Affects many users', FALSE);
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, CATEGORYDESCRIPTION, DEPARTMENTID, ISDELETED) VALUES
    (1, 'General', 'General questions', 2, FALSE);
-- The default request template; its DESCRIPTION is the default description a job sheet starts with or restores.
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, DEPARTMENTID, ISDEFAULT, ISDELETED, SHOWTOSUPPORTREP, SHOWTOREQUESTER, SHOWTOACCOUNTMANAGER, COMMENTS, CREATEDBY, CREATEDTIME, DESCRIPTION) VALUES
    (1, 'Default Request', 2, TRUE, FALSE, TRUE, TRUE, TRUE, 'The default request form', 1, 1700000000000, 'Work done:');
-- Topic group -1 stands for all topics: new accounts are given it (Account_TopicGroup).
INSERT INTO TopicGroupDefinition (TOPICGROUPID, TOPICGROUPNAME) VALUES (-1, 'SCPDefaultTemplate');
-- The template's description and resolution fields, which an edit of the template fills.
INSERT INTO RequestTemplate_Customizer (CUSTOMIZERID, TEMPLATEID, FIELD_NAME, MANDATORY_REQ, MANDATORY_TECH, MANDATORY_ACC, DEFAULT_VALUE_TECH, DEFAULT_VALUE_ACC, DEFAULT_VALUE_REQ) VALUES
    (1, 1, 'description', FALSE, FALSE, FALSE, '', '', ''),
    (2, 1, 'resolution', FALSE, FALSE, FALSE, '', '', '');
-- Its form layout: the requester and status on the left, priority and category on the right.
INSERT INTO RequestTemplate_Customizer (CUSTOMIZERID, TEMPLATEID, FIELD_NAME, FIELDVIEW_REQ, INDEX_REQ, FIELDVIEW_TECH, INDEX_TECH, MANDATORY_REQ, MANDATORY_TECH, MANDATORY_ACC, DEFAULT_VALUE_TECH, DEFAULT_VALUE_ACC, DEFAULT_VALUE_REQ) VALUES
    (3, 1, 'requestername', 'L100', 1, 'L100', 1, TRUE, TRUE, TRUE, '', '', ''),
    (4, 1, 'status', 'L101', 2, 'L101', 2, FALSE, FALSE, FALSE, '', '', ''),
    (5, 1, 'priority', 'R100', 3, 'R100', 3, FALSE, FALSE, FALSE, '', '', ''),
    (6, 1, 'category', 'R101', 4, 'R101', 4, FALSE, FALSE, FALSE, '', '', '');

-- Fixed lists of other modules that the code finds by name.
INSERT INTO ActivityStatus (STATUSID, STATUSNAME) VALUES (1, 'Not Started'), (2, 'In Progress'), (3, 'On Hold'), (4, 'Completed');
INSERT INTO ActivityPriority (PRIORITYID, PRIORITYNAME) VALUES (1, 'Low'), (2, 'Normal'), (3, 'High');
INSERT INTO Sol_StatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'UnApproved'), (2, 'Approval Pending'), (3, 'Approved'), (4, 'Rejected');
-- The modules of the header search that SearchNAction remembers for each user (UserSearchModules).
INSERT INTO SearchModules (MODULEID, MODULENAME) VALUES (1, 'Request'), (2, 'ArchivedRequest'), (3, 'Solution'), (4, 'Account'), (5, 'Contact'), (6, 'Contract');
INSERT INTO ServiceContractStatus (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Active', FALSE), (2, 'Expired', TRUE);
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied');
INSERT INTO RateTypeDefinition (RATETYPEID, RATETYPENAME, DEPARTMENTID, RATETYPEDESCRIPTION) VALUES (1, 'sdp.ratetype.normalrate.name', 2, 'Normal rate');
-- The time zones that a user or a business unit may choose: a Java zone id and its offset from GMT in milliseconds.
INSERT INTO TimeZoneDefinition (TIMEZONEID, TIMEZONECODE, GMTOFFSET, DISPLAYNAME) VALUES
    (1, 'Pacific/Honolulu', -36000000, '(GMT-10:00) Pacific/Honolulu'),
    (2, 'America/Anchorage', -32400000, '(GMT-09:00) America/Anchorage'),
    (3, 'America/Los_Angeles', -28800000, '(GMT-08:00) America/Los_Angeles'),
    (4, 'America/Denver', -25200000, '(GMT-07:00) America/Denver'),
    (5, 'America/Chicago', -21600000, '(GMT-06:00) America/Chicago'),
    (6, 'America/New_York', -18000000, '(GMT-05:00) America/New_York'),
    (7, 'America/Sao_Paulo', -10800000, '(GMT-03:00) America/Sao_Paulo'),
    (8, 'Atlantic/Azores', -3600000, '(GMT-01:00) Atlantic/Azores'),
    (9, 'UTC', 0, '(GMT+00:00) UTC'),
    (10, 'Europe/London', 0, '(GMT+00:00) Europe/London'),
    (11, 'Europe/Paris', 3600000, '(GMT+01:00) Europe/Paris'),
    (12, 'Europe/Athens', 7200000, '(GMT+02:00) Europe/Athens'),
    (13, 'Africa/Cairo', 7200000, '(GMT+02:00) Africa/Cairo'),
    (14, 'Europe/Moscow', 10800000, '(GMT+03:00) Europe/Moscow'),
    (15, 'Asia/Tehran', 12600000, '(GMT+03:30) Asia/Tehran'),
    (16, 'Asia/Dubai', 14400000, '(GMT+04:00) Asia/Dubai'),
    (17, 'Asia/Karachi', 18000000, '(GMT+05:00) Asia/Karachi'),
    (18, 'Asia/Kolkata', 19800000, '(GMT+05:30) Asia/Kolkata'),
    (19, 'Asia/Kathmandu', 20700000, '(GMT+05:45) Asia/Kathmandu'),
    (20, 'Asia/Dhaka', 21600000, '(GMT+06:00) Asia/Dhaka'),
    (21, 'Asia/Bangkok', 25200000, '(GMT+07:00) Asia/Bangkok'),
    (22, 'Asia/Shanghai', 28800000, '(GMT+08:00) Asia/Shanghai'),
    (23, 'Asia/Singapore', 28800000, '(GMT+08:00) Asia/Singapore'),
    (24, 'Asia/Tokyo', 32400000, '(GMT+09:00) Asia/Tokyo'),
    (25, 'Australia/Adelaide', 34200000, '(GMT+09:30) Australia/Adelaide'),
    (26, 'Australia/Sydney', 36000000, '(GMT+10:00) Australia/Sydney'),
    (27, 'Pacific/Noumea', 39600000, '(GMT+11:00) Pacific/Noumea'),
    (28, 'Pacific/Auckland', 43200000, '(GMT+12:00) Pacific/Auckland');
ALTER TABLE TimeZoneDefinition ALTER COLUMN TIMEZONEID RESTART WITH 100;

-- Notification rules of the default department, one a NOTIFICATIONTYPE that the code reads, all off;
-- each has its own (empty) list of people to notify.
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (1), (2), (3), (4), (5), (6), (7), (8), (9), (10), (11), (12), (13), (14), (15), (16), (17), (18), (19), (20), (21), (22), (23), (24), (25), (26), (27), (28), (29), (30), (31), (32), (33), (34), (35), (36), (37), (38), (39), (40), (41), (42), (43), (44), (45), (46), (47), (48), (49), (50);
INSERT INTO NotificationContent (NOTIFICATIONTYPE, DISPLAYNAME, DEPARTMENTID, ISENABLED, ESCALATETOID, SUBJECT, CONTENT) VALUES
    ('AccManagerAck_E-Mail', 'AccManagerAck e-mail', 2, FALSE, 1, '[Request ##$RequestId##] : $Title', '$Description'),
    ('AccManagerAck_Thread_E-Mail', 'AccManagerAck Thread e-mail', 2, FALSE, 2, '[Request ##$RequestId##] : $Title', '$Description'),
    ('AccManagerInfo_E-Mail', 'AccManagerInfo e-mail', 2, FALSE, 3, '[Request ##$RequestId##] : $Title', '$Description'),
    ('AccManagerUpdate_E-Mail', 'AccManagerUpdate e-mail', 2, FALSE, 4, '[Request ##$RequestId##] : $Title', '$Description'),
    ('AcknowledgeUserSolution', 'AcknowledgeUserSolution', 2, FALSE, 5, 'AcknowledgeUserSolution', '$Description'),
    ('CCClosedReq_E-Mail', 'CCClosedReq e-mail', 2, FALSE, 6, '[Request ##$RequestId##] : $Title', '$Description'),
    ('CCContactReply_E-Mail', 'CCContactReply e-mail', 2, FALSE, 7, '[Request ##$RequestId##] : $Title', '$Description'),
    ('CCNewReq_E-Mail', 'CCNewReq e-mail', 2, FALSE, 8, '[Request ##$RequestId##] : $Title', '$Description'),
    ('CCSupportRepReply_E-Mail', 'CCSupportRepReply e-mail', 2, FALSE, 9, '[Request ##$RequestId##] : $Title', '$Description'),
    ('CCUpdateReq_E-Mail', 'CCUpdateReq e-mail', 2, FALSE, 10, '[Request ##$RequestId##] : $Title', '$Description'),
    ('Email_To_Event_Creator', 'Email To Event Creator', 2, FALSE, 11, 'Email To Event Creator', '$Description'),
    ('Email_To_Event_Participants', 'Email To Event Participants', 2, FALSE, 12, 'Email To Event Participants', '$Description'),
    ('IntimateSUReOpenReq_E-Mail', 'IntimateSUReOpenReq e-mail', 2, FALSE, 13, '[Request ##$RequestId##] : $Title', '$Description'),
    ('MoveRequest_E-Mail', 'MoveRequest e-mail', 2, FALSE, 14, '[Request ##$RequestId##] : $Title', '$Description'),
    ('NotifyAdd_UpdateSolution', 'NotifyAdd UpdateSolution', 2, FALSE, 15, 'NotifyAdd UpdateSolution', '$Description'),
    ('Notify_NewApprovedSolution', 'Notify NewApprovedSolution', 2, FALSE, 16, 'Notify NewApprovedSolution', '$Description'),
    ('PrimaryContactAck_E-Mail', 'PrimaryContactAck e-mail', 2, FALSE, 17, '[Request ##$RequestId##] : $Title', '$Description'),
    ('PrimaryContactAck_Thread_E-Mail', 'PrimaryContactAck Thread e-mail', 2, FALSE, 18, '[Request ##$RequestId##] : $Title', '$Description'),
    ('PrimaryContactInfo_E-Mail', 'PrimaryContactInfo e-mail', 2, FALSE, 19, '[Request ##$RequestId##] : $Title', '$Description'),
    ('PrimaryContactUpdate_E-Mail', 'PrimaryContactUpdate e-mail', 2, FALSE, 20, '[Request ##$RequestId##] : $Title', '$Description'),
    ('QueueReqTechNotify_E-Mail', 'QueueReqTechNotify e-mail', 2, FALSE, 21, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequestOnAssign_E-Mail', 'RequestOnAssign e-mail', 2, FALSE, 22, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequestOnHold_E-Mail', 'RequestOnHold e-mail', 2, FALSE, 23, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequestResolved_E-Mail', 'RequestResolved e-mail', 2, FALSE, 24, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequesterAck_E-Mail', 'RequesterAck e-mail', 2, FALSE, 25, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequesterAck_Thread_E-Mail', 'RequesterAck Thread e-mail', 2, FALSE, 26, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequesterInfo_E-Mail', 'RequesterInfo e-mail', 2, FALSE, 27, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequesterLogin_E-Mail', 'RequesterLogin e-mail', 2, FALSE, 28, 'RequesterLogin e-mail', '$Description'),
    ('RequesterUpdate_E-Mail', 'RequesterUpdate e-mail', 2, FALSE, 29, '[Request ##$RequestId##] : $Title', '$Description'),
    ('Task_Assign', 'Task Assign', 2, FALSE, 30, 'Task Assign', '$Description'),
    ('TechIntimation_E-Mail', 'TechIntimation e-mail', 2, FALSE, 31, '[Request ##$RequestId##] : $Title', '$Description'),
    ('TechIntimation_NewRegis_E-Mail', 'TechIntimation NewRegis e-mail', 2, FALSE, 32, '[Request ##$RequestId##] : $Title', '$Description'),
    ('TechIntimation_OfflineRep_E-Mail', 'TechIntimation OfflineRep e-mail', 2, FALSE, 33, '[Request ##$RequestId##] : $Title', '$Description'),
    ('TechIntimation_SMS', 'TechIntimation SMS', 2, FALSE, 34, '[Request ##$RequestId##] : $Title', '$Description'),
    ('TechIntimation_SurveyRes_E-Mail', 'TechIntimation SurveyRes e-mail', 2, FALSE, 35, '[Request ##$RequestId##] : $Title', '$Description'),
    ('Technician_E-Mail', 'Technician e-mail', 2, FALSE, 36, '[Request ##$RequestId##] : $Title', '$Description'),
    ('Technician_SMS', 'Technician SMS', 2, FALSE, 37, '[Request ##$RequestId##] : $Title', '$Description'),
    ('Technician_Thread_E-Mail', 'Technician Thread e-mail', 2, FALSE, 38, '[Request ##$RequestId##] : $Title', '$Description'),
    ('UnpickedQueueReqTechNotify_E-Mail', 'UnpickedQueueReqTechNotify e-mail', 2, FALSE, 39, '[Request ##$RequestId##] : $Title', '$Description'),
    ('User_Thread_E-Mail', 'User Thread e-mail', 2, FALSE, 40, '[Request ##$RequestId##] : $Title', '$Description'),
    ('Registration_E-Mail', 'Registration e-mail', 2, FALSE, 41, 'Registration e-mail', '$Description'),
    ('ReqTechNotify_E-Mail', 'ReqTechNotify e-mail', 2, FALSE, 42, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequestForward_E-Mail', 'RequestForward e-mail', 2, FALSE, 43, '[Request ##$RequestId##] : $Title', '$Description'),
    ('RequestReply_E-Mail', 'RequestReply e-mail', 2, FALSE, 44, '[Request ##$RequestId##] : $Title', '$Description'),
    ('REQREPLY', 'REQREPLY', 2, FALSE, 45, '[Request ##$RequestId##] : $Title', '$Description'),
    ('Event_Reminder_Notify', 'Event reminder', 2, FALSE, 46, 'Reminder: $EventTitle', '$EventDescription'),
    ('Task_Reminder_Notify', 'Task reminder', 2, FALSE, 47, 'Reminder: $TaskTitle', '$TaskDescription'),
    ('SolutionExpire_E-Mail', 'SolutionExpire e-mail', 2, FALSE, 48, 'Solution expires: $Title', '$Description'),
    ('EventReminder_Notify', 'Request task reminder', 2, FALSE, 49, 'Reminder: $ReminderDescription', 'Due $ReminderDate: $ReminderDescription'),
    ('TaskReminder_Notify', 'Task details reminder', 2, FALSE, 50, 'Task reminder', 'Open $TaskLink');
-- The mail of a note that its writer asks to send (WorkOrder.do addNote, the API's note): $Notes is the note.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, DISPLAYNAME, DEPARTMENTID, ISENABLED, SUBJECT, CONTENT) VALUES
    ('AddingNote_E-Mail', 'AddingNote e-mail', 2, TRUE, '[Request ##$RequestId##] : Note added on $Title', '$Notes');
-- Templates of the mails that are sent without a rule of their own (password reset, API key, announcement, account
-- association, approvals), and the rules that the code only asks whether they are on.
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (51), (52), (53), (54), (55), (56), (57), (58);
INSERT INTO NotificationContent (NOTIFICATIONTYPE, DISPLAYNAME, DEPARTMENTID, ISENABLED, ESCALATETOID, SUBJECT, CONTENT) VALUES
    ('ForgetPasswd_Notify', 'Forgot password', 2, TRUE, 51, 'Reset your password', 'Dear $ContactName, to reset the password of the login $Name open $Link'),
    ('APIKey_Notify', 'API key', 2, TRUE, 52, 'API key of $UserName', 'The API key of $UserName is $SrepApiKey'),
    ('Announcement_Notify', 'Announcement', 2, TRUE, 53, 'Announcement: $AnnouncementTitle', '$AnnouncementDescription'),
    ('AutoAssociation_Notify', 'Account association', 2, TRUE, 54, 'Contact associated with an account', '$ContactName ($EmailId) is associated with the account of the mail domain'),
    ('ApproveAction_Request', 'Approval action', 2, TRUE, 55, '[Request ##$RequestId##] : $Title', 'The approval of the request $RequestId is acted on: $Title'),
    ('Notify_ApproveSolution', 'Solution for approval', 2, TRUE, 56, 'Solution for approval: $SolutionTitle', '$SolutionContent'),
    ('EMail_Requester_On_Login_Info', 'Login details of a contact', 2, FALSE, 57, 'Your login details', 'Dear $FullName, your login name is $LoginName and your password is $Password'),
    ('EMail_Tech_On_UnpickedReqInQ', 'Unpicked request in a queue', 2, FALSE, 58, '[Request ##$RequestId##] : $Title', '$Description');

-- Mail protocols and their default ports (mail server settings); the login-screen hint flag.
INSERT INTO MailPortDetails (PORTID, EMAILTYPE, PORT) VALUES (1, 'POP3', 110), (2, 'IMAP', 143), (3, 'POP3S', 995), (4, 'IMAPS', 993), (5, 'SMTPS', 465), (6, 'SMTP', 25);
ALTER TABLE MailPortDetails ALTER COLUMN PORTID RESTART WITH 100;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LoginInfo', 'Show_LoginInfo_In_LoginScreen', 'true');
-- Identity columns go on after the ids given above.
-- The attachment folder that the settings screen changes; unset means the server home.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('FileAttachment', 'Attachment_Path', NULL);
-- Whether the request flags (HAS_CCLIST and the like) have been filled from their tables; the migration task sets it.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('HAS_COLUMNS', 'Migration', 'false');
-- The local password of users imported from the directory, as the AD screen saves it when none is chosen: a random one each.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ADImport', 'LocalAuthPassword', 'Random Password');
ALTER TABLE Department ALTER COLUMN DEPARTMENTID RESTART WITH 100;
ALTER TABLE DefaultConfigValue ALTER COLUMN CONFIGID RESTART WITH 100;
ALTER TABLE AaaPasswordRule ALTER COLUMN PASSWDRULE_ID RESTART WITH 100;
ALTER TABLE AaaPasswordProfile ALTER COLUMN PASSWDPROFILE_ID RESTART WITH 100;
ALTER TABLE AaaAccAdminProfile ALTER COLUMN ACCOUNTPROFILE_ID RESTART WITH 100;
ALTER TABLE AaaRole ALTER COLUMN ROLE_ID RESTART WITH 100;
ALTER TABLE AaaUser ALTER COLUMN USER_ID RESTART WITH 100;
ALTER TABLE AaaContactInfo ALTER COLUMN CONTACTINFO_ID RESTART WITH 100;
ALTER TABLE AaaOrganization ALTER COLUMN ORG_ID RESTART WITH 100;
ALTER TABLE AaaLogin ALTER COLUMN LOGIN_ID RESTART WITH 100;
ALTER TABLE AaaAccount ALTER COLUMN ACCOUNT_ID RESTART WITH 100;
ALTER TABLE AaaPassword ALTER COLUMN PASSWORD_ID RESTART WITH 100;
ALTER TABLE DepartmentUser ALTER COLUMN DEPARTMENTUSERID RESTART WITH 100;
ALTER TABLE User_DepartmentRoles ALTER COLUMN USER_DEPARTMENTROLESID RESTART WITH 100;
ALTER TABLE StatusDefinition ALTER COLUMN STATUSID RESTART WITH 100;
ALTER TABLE PriorityDefinition ALTER COLUMN PRIORITYID RESTART WITH 100;
ALTER TABLE ModeDefinition ALTER COLUMN MODEID RESTART WITH 100;
ALTER TABLE LevelDefinition ALTER COLUMN LEVELID RESTART WITH 100;
ALTER TABLE ImpactDefinition ALTER COLUMN IMPACTID RESTART WITH 100;
ALTER TABLE CategoryDefinition ALTER COLUMN CATEGORYID RESTART WITH 100;
ALTER TABLE RequestTemplate_List ALTER COLUMN TEMPLATEID RESTART WITH 100;
ALTER TABLE RequestTemplate_Customizer ALTER COLUMN CUSTOMIZERID RESTART WITH 100;
ALTER TABLE ActivityStatus ALTER COLUMN STATUSID RESTART WITH 100;
ALTER TABLE ActivityPriority ALTER COLUMN PRIORITYID RESTART WITH 100;
ALTER TABLE Sol_StatusDefinition ALTER COLUMN STATUSID RESTART WITH 100;
ALTER TABLE ServiceContractStatus ALTER COLUMN STATUSID RESTART WITH 100;
ALTER TABLE ApprovalStatusDefinition ALTER COLUMN STATUSID RESTART WITH 100;
ALTER TABLE RateTypeDefinition ALTER COLUMN RATETYPEID RESTART WITH 100;
ALTER TABLE SurveyConfigValue ALTER COLUMN CONFIGID RESTART WITH 100;
ALTER TABLE EscalateToMediator ALTER COLUMN ESCALATETOID RESTART WITH 100;
-- Business rule triggers: on a new request and on an edited one (the last-updated ones are made on demand).
INSERT INTO TriggerActions (ACTION) VALUES ('REQ_CREATE'), ('REQ_EDIT');
-- Custom-report catalogue: the requests module on WorkOrder and the columns a report or filter may show.
INSERT INTO Report_Modules (MODULE_ID, PARENT_ID, BASE_SMID, MODULE_NAME) VALUES (1, NULL, 1, 'sdp.header.requests');
INSERT INTO ReportSubModules (SUBMODULE_ID, TABLE_NAME, MODULE_ID, ONE2MANYRELATION, SUBMODULE_NAME) VALUES (1, 'WorkOrder', 1, FALSE, 'sdp.header.requests');
INSERT INTO RDTDefinition (TYPE_ID, TYPE_NAME) VALUES (1, 'CHAR'), (2, 'LONG'), (6, 'DATE');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, DATA_TYPE, COLUMN_NAME, DISPLAY_NAME, ORDERID, DISPLAY_STATUS, MAP2SUBMODULE, PICKSTATUS) VALUES
    (1, 1, 2, 'WORKORDERID', 'Request ID', 1, TRUE, -1, FALSE),
    (2, 1, 1, 'TITLE', 'Subject', 2, TRUE, -1, FALSE),
    (3, 1, 6, 'CREATEDTIME', 'Created Time', 3, TRUE, -1, FALSE);
-- The other request columns that a request filter looks up (CustomFilterAction.matchColumnIds), each in the table that holds it.
INSERT INTO ReportSubModules (SUBMODULE_ID, TABLE_NAME, MODULE_ID, ONE2MANYRELATION, SUBMODULE_NAME) VALUES
    (2, 'CategoryDefinition', 1, FALSE, 'Category'), (3, 'SubCategoryDefinition', 1, FALSE, 'Subcategory'), (4, 'ItemDefinition', 1, FALSE, 'Item'),
    (5, 'AaaOrganization', 1, FALSE, 'Account'), (6, 'AaaContactInfo', 1, FALSE, 'Contact'), (7, 'QueueDefinition', 1, FALSE, 'Group'),
    (8, 'LevelDefinition', 1, FALSE, 'Level'), (9, 'ModeDefinition', 1, FALSE, 'Mode'), (10, 'AaaUser', 1, FALSE, 'Requester'),
    (11, 'PriorityDefinition', 1, FALSE, 'Priority'), (12, 'StatusDefinition', 1, FALSE, 'Status'),
    (13, 'WorkOrderStates', 1, FALSE, 'Request state'), (14, 'WorkOrder_Account', 1, FALSE, 'Request account'),
    (15, 'AaaOrganization', 1, FALSE, 'Sub-account'), (16, 'WorkOrder_Queue', 1, FALSE, 'Request group'),
    (17, 'AaaUser', 1, FALSE, 'Technician'), (18, 'AaaUserContactInfo', 1, FALSE, 'Requester contact');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, DATA_TYPE, COLUMN_NAME, DISPLAY_NAME, ORDERID, DISPLAY_STATUS, MAP2SUBMODULE, PICKSTATUS) VALUES
    (4, 1, 6, 'COMPLETEDTIME', 'Completed Time', 4, TRUE, -1, FALSE),
    (5, 1, 6, 'DUEBYTIME', 'Due By Time', 5, TRUE, -1, FALSE),
    (6, 2, 1, 'CATEGORYNAME', 'Category', 6, TRUE, -1, FALSE),
    (7, 5, 1, 'NAME', 'sdp.reports.custom.accountname', 7, TRUE, -1, FALSE),
    (8, 15, 1, 'NAME', 'sdp.common.subaccount', 8, TRUE, -1, FALSE),
    (9, 3, 1, 'NAME', 'sdp.reports.custom.subcategory', 9, TRUE, -1, FALSE),
    (10, 4, 1, 'NAME', 'sdp.reports.custom.categoryitem', 10, TRUE, -1, FALSE),
    (11, 6, 1, 'EMAILID', 'sdp.reports.custom.contact.email', 11, TRUE, -1, FALSE),
    (12, 7, 1, 'QUEUENAME', 'Group', 12, TRUE, -1, FALSE),
    (13, 8, 1, 'LEVELNAME', 'Level', 13, TRUE, -1, FALSE),
    (14, 9, 1, 'MODENAME', 'Mode', 14, TRUE, -1, FALSE),
    (15, 17, 1, 'FIRST_NAME', 'sdp.reportcols.mod1.techname', 15, TRUE, -1, FALSE),
    (16, 10, 1, 'FIRST_NAME', 'sdp.reportcols.mod1.requestername', 16, TRUE, -1, FALSE),
    (17, 11, 1, 'PRIORITYNAME', 'Priority', 17, TRUE, -1, FALSE),
    (18, 12, 1, 'STATUSNAME', 'Status', 18, TRUE, -1, FALSE);
-- The links that join those submodules to the request (CoreReportDesigner): a column whose MAP2SUBMODULE names a
-- submodule meets the first key column of that submodule's table; links are not listed (DISPLAY_STATUS FALSE).
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, DATA_TYPE, COLUMN_NAME, DISPLAY_NAME, ORDERID, DISPLAY_STATUS, MAP2SUBMODULE, PICKSTATUS) VALUES
    (19, 1, 2, 'WORKORDERID', 'WORKORDERID', 19, FALSE, 13, FALSE), (20, 13, 2, 'CATEGORYID', 'CATEGORYID', 20, FALSE, 2, FALSE),
    (21, 13, 2, 'SUBCATEGORYID', 'SUBCATEGORYID', 21, FALSE, 3, FALSE), (22, 13, 2, 'ITEMID', 'ITEMID', 22, FALSE, 4, FALSE),
    (23, 1, 2, 'WORKORDERID', 'WORKORDERID', 23, FALSE, 14, FALSE), (24, 14, 2, 'ACCOUNTID', 'ACCOUNTID', 24, FALSE, 5, FALSE),
    (25, 14, 2, 'SUBACCOUNTID', 'SUBACCOUNTID', 25, FALSE, 15, FALSE), (26, 10, 2, 'USER_ID', 'USER_ID', 26, FALSE, 18, FALSE),
    (27, 18, 2, 'CONTACTINFO_ID', 'CONTACTINFO_ID', 27, FALSE, 6, FALSE), (28, 1, 2, 'WORKORDERID', 'WORKORDERID', 28, FALSE, 16, FALSE),
    (29, 16, 2, 'QUEUEID', 'QUEUEID', 29, FALSE, 7, FALSE), (30, 13, 2, 'LEVELID', 'LEVELID', 30, FALSE, 8, FALSE),
    (31, 1, 2, 'MODEID', 'MODEID', 31, FALSE, 9, FALSE), (32, 1, 2, 'REQUESTERID', 'REQUESTERID', 32, FALSE, 10, FALSE),
    (33, 13, 2, 'OWNERID', 'OWNERID', 33, FALSE, 17, FALSE), (34, 13, 2, 'PRIORITYID', 'PRIORITYID', 34, FALSE, 11, FALSE),
    (35, 13, 2, 'STATUSID', 'STATUSID', 35, FALSE, 12, FALSE);
-- Module 13, the requests of all business units (CustomFilter.do?mid=13), has the same submodules, columns and links.
INSERT INTO Report_Modules (MODULE_ID, PARENT_ID, BASE_SMID, MODULE_NAME) VALUES (13, NULL, 21, 'sdp.header.allbu');
INSERT INTO ReportSubModules (SUBMODULE_ID, TABLE_NAME, MODULE_ID, ONE2MANYRELATION, SUBMODULE_NAME)
    SELECT SUBMODULE_ID + 20, TABLE_NAME, 13, ONE2MANYRELATION, SUBMODULE_NAME FROM ReportSubModules WHERE MODULE_ID = 1;
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, DATA_TYPE, COLUMN_NAME, DISPLAY_NAME, ORDERID, DISPLAY_STATUS, MAP2SUBMODULE, PICKSTATUS)
    SELECT COLUMN_ID + 40, SUBMODULE_ID + 20, DATA_TYPE, COLUMN_NAME, DISPLAY_NAME, ORDERID, DISPLAY_STATUS,
    CASE WHEN MAP2SUBMODULE = -1 THEN -1 ELSE MAP2SUBMODULE + 20 END, PICKSTATUS FROM ReportColumnDetails WHERE SUBMODULE_ID < 20;
INSERT INTO ReportCriteria (CRITERIA_ID, CRITERIA_NAME) VALUES (1, 'is'), (2, 'is not'), (3, 'contains'), (4, 'does not contain'),
    (5, 'starts with'), (6, 'ends with'), (7, 'greater than'), (8, 'less than'), (20, 'is before'), (21, 'is after'),
    (22, 'is on or before'), (23, 'is on or after'), (24, 'is on'), (25, 'is not on');
ALTER TABLE Report_Modules ALTER COLUMN MODULE_ID RESTART WITH 100;
ALTER TABLE ReportSubModules ALTER COLUMN SUBMODULE_ID RESTART WITH 100;
ALTER TABLE ReportColumnDetails ALTER COLUMN COLUMN_ID RESTART WITH 100;
ALTER TABLE ReportCriteria ALTER COLUMN CRITERIA_ID RESTART WITH 100;
ALTER TABLE RDTDefinition ALTER COLUMN TYPE_ID RESTART WITH 100;
-- Events at which the field and form rules of a request template run.
INSERT INTO RuleEventTypes (RULETYPEID, RULETYPE) VALUES (1, 'onFormLoad'), (2, 'onFieldChange'), (3, 'onFormSubmit');
-- The tabs of the header in their default order; a user's own order is kept in UserTabOrder.
INSERT INTO TabDefinition (TABID, TABNAME, TABORDER) VALUES (1, 'Home', 1), (2, 'Requests', 2), (3, 'Solutions', 3), (4, 'Contacts', 4),
    (5, 'Accounts', 5), (6, 'Contracts', 6), (7, 'Products', 7), (8, 'Dashboards', 8), (9, 'Timesheets', 9);
ALTER TABLE TabDefinition ALTER COLUMN TABID RESTART WITH 100;
-- The support plan types that contracts and support plans are costed by.
INSERT INTO SupportPlanTypeDefinition (SUPPORTPLANTYPEID, SUPPORTPLANTYPENAME) VALUES (1, 'Hour Based'), (2, 'Incident Based'), (3, 'Fixed');
ALTER TABLE SupportPlanTypeDefinition ALTER COLUMN SUPPORTPLANTYPEID RESTART WITH 100;
-- The business units whose requests are uploaded to the reports service: all of them.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('zreports', 'business_units', 'all');
-- The chart types that dashboard widgets are drawn as, and two request widgets to place on a dashboard.
INSERT INTO GraphType (GRAPHTYPEID, GRAPHTYPE) VALUES (1, 'AngularFusionChart'), (2, 'Pie2DFusionChart'), (3, 'Pie3DFusionChart'),
    (4, 'StackedBar3DFusionChart'), (5, 'StackedBar2DFusionChart'), (6, 'Bar3DFusionChart'), (7, 'MSColumn3D'), (8, 'MSLine2D');
INSERT INTO WidgetDefinition (WIDGETID, WIDGETNAME, WIDGETDISPLAYNAME, MODULE, DESCRIPTION) VALUES
    (1, 'RequestsByPriority', 'Open requests by priority', 'Request', 'The open requests of the business unit by priority'),
    (2, 'RequestsByCategory', 'Open requests by category', 'Request', 'The open requests of the business unit by category');
INSERT INTO WidgetToGraph (WIDGETID, GRAPHTYPEID) VALUES (1, 2), (2, 2);
INSERT INTO WidgetSource (WIDGETID, WIDGETSOURCE) VALUES (1, 'Graph'), (2, 'Graph');
-- The system's dashboard across business units (created by 0) with the requests of today per business unit, and
-- the default dashboard of every user until one picks another.
INSERT INTO WidgetDefinition (WIDGETID, WIDGETNAME, WIDGETDISPLAYNAME, MODULE, DESCRIPTION) VALUES
    (3, 'BUInboundRequests', 'Requests of today by business unit', 'AllBU', 'The requests created today in each business unit');
INSERT INTO WidgetToGraph (WIDGETID, GRAPHTYPEID) VALUES (3, 2);
INSERT INTO WidgetSource (WIDGETID, WIDGETSOURCE) VALUES (3, 'Graph');
ALTER TABLE WidgetDefinition ALTER COLUMN WIDGETID RESTART WITH 100;
INSERT INTO DashBoardDefinition (DASHBOARDID, CREATEDBY, DASHBOARDNAME, DESCRIPTION, ISPUBLIC) VALUES (1, 0, 'ALL BU Dashboard', 'Requests across business units', TRUE),
    (2, 2, 'Requests', 'The open requests of the business unit', TRUE);
INSERT INTO DefaultDashboards (DASHBOARDID) VALUES (2);
ALTER TABLE DashBoardDefinition ALTER COLUMN DASHBOARDID RESTART WITH 100;
INSERT INTO WidgetAssociation (ASSOCIATIONID, DASHBOARDID, NAME, WIDGETID, DESCRIPTION) VALUES (1, 1, 'Requests of today by business unit', 3, 'The requests created today in each business unit'),
    (2, 2, 'Open requests by priority', 1, 'The open requests of the business unit by priority'),
    (3, 2, 'Open requests by category', 2, 'The open requests of the business unit by category');
ALTER TABLE WidgetAssociation ALTER COLUMN ASSOCIATIONID RESTART WITH 100;
INSERT INTO WidgetLevel (ASSOCIATIONID, LEVEL) VALUES (1, 0), (2, 0), (3, 1);
-- The telephony servers that can be configured, with their default ports (Asterisk manager, Avaya TSAPI); both off.
INSERT INTO TelephonyService (SERVICEID, SERVICENAME, ENABLESERVICE, PORT) VALUES (1, 'Asterisk', FALSE, 5038), (2, 'Avaya', FALSE, 450);
ALTER TABLE TelephonyService ALTER COLUMN SERVICEID RESTART WITH 100;
-- The daily period of the Active Directory synchronization; the AD settings screen schedules ADSyncronizationTemplate on it.
INSERT INTO Schedule (SCHEDULE_NAME, ADMIN_STATUS) VALUES ('ADSyncronizationSchedule', 'Enabled');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 24, 'Hours' FROM Schedule WHERE SCHEDULE_NAME = 'ADSyncronizationSchedule';
-- The default columns of the requests list of department 2 (listviews.properties RequestsView), which the
-- column settings list, save and read back (CustomSettingsAction); DISPLAYNAME is a bundle key.
INSERT INTO ACColumnConfiguration (CONFIGNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VISIBLE) VALUES
    ('RequestsView_2', 0, 'WOID', 'sdp.requests.common.requestid', TRUE),
    ('RequestsView_2', 1, 'Title', 'sdp.requests.common.title', TRUE),
    ('RequestsView_2', 2, 'Requester', 'sdp.requests.common.reqname', TRUE),
    ('RequestsView_2', 3, 'Owner', 'sdp.requests.common.technician', TRUE),
    ('RequestsView_2', 4, 'Category', 'sdp.requests.common.category', TRUE),
    ('RequestsView_2', 5, 'Priority', 'sdp.requests.common.priority', TRUE),
    ('RequestsView_2', 6, 'Status', 'sdp.requests.common.status', TRUE),
    ('RequestsView_2', 7, 'DueBy', 'sdp.requests.common.duedate', TRUE),
    ('RequestsView_2', 8, 'CreatedDate', 'sdp.requests.common.createddate', TRUE);
INSERT INTO ACTableColumns (VIEWNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VISIBLE)
    SELECT CONFIGNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VISIBLE FROM ACColumnConfiguration WHERE CONFIGNAME = 'RequestsView_2';
-- The same columns under the view names that a saved request filter takes its display columns from (CustomFilterAction.matchColumnIds).
INSERT INTO ACColumnConfiguration (CONFIGNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VISIBLE)
    SELECT V.NAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VISIBLE FROM ACColumnConfiguration, (VALUES ('RequestsView'), ('AllBURequestsView')) V(NAME)
    WHERE CONFIGNAME = 'RequestsView_2';
