package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;

import com.adventnet.authentication.LoginListener;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.h2.tools.RunScript;

/**
 * Start-up of the web app: points the home properties at the home folder, creates the database
 * from the schema and seed rows when it is empty, hands the scheduled tasks to the scheduler and
 * starts the threads that the code expects to run. After each login it puts the user, account,
 * business unit and roles into the session, where the actions read them.
 */
public class StartupListener implements ServletContextListener, LoginListener {

    private static final Logger LOGGER = Logger.getLogger(StartupListener.class.getName());

    public void contextInitialized(ServletContextEvent event) {
        File home = new File(System.getProperty("sd.home", "home")).getAbsoluteFile();
        System.setProperty("jboss.home.dir", home.getPath());
        System.setProperty("server.dir", home.getPath());
        System.setProperty("user.dir", new File(home, "bin").getPath());
        // a relative database path (db.url) lies in the home folder
        System.setProperty("h2.baseDir", home.getPath());
        // folders of the installation that the code writes into without creating them; it reaches them
        // through "../" from bin, the working directory that the start is run from (README)
        for (String folder : new String[] {"bin", "csv_files", "custom_scripts", "custom/customimages", "custom/users"}) {
            new File(home, folder).mkdirs();
        }
        try {
            createDatabase();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Database could not be created", e);
            throw new IllegalStateException(e);
        }
        // The scheduled tasks and the threads are handed on here.
        // The scheduler stand-in: JNDI answers its service, each workflow template names its Task
        // class, the data set's own tasks get their periodic schedules, and a timer runs what is due.
        if (System.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY) == null) {
            System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.adventnet.workengine.service.WorkEngineContextFactory");
        }
        try {
            com.adventnet.workengine.scheduler.Scheduler scheduler = com.adventnet.workengine.scheduler.Scheduler.getInstance();
            String[][] tasks = {
                {"MailFetchingTemplate", "com.adventnet.servicedesk.helpdesk.mail.task.MailFetchingTask"},
                {"DocumentIndexingTaskTemplate", "com.adventnet.servicedesk.lucene.task.DocumentIndexingTask"},
                {"ADSyncronizationTemplate", "com.adventnet.servicedesk.setup.task.ADSyncronizationTask"},
                {"ScheduleBackupTemplate", "com.adventnet.servicedesk.task.ScheduleBackup"},
                {"ScheduleCsvTemplate", "com.adventnet.servicedesk.task.ScheduleCsv"},
                {"ScheduledTaskReminderTemplate", "com.adventnet.servicedesk.tasks.ScheduledTaskDetailsReminder"},
                {"ActivityNotificationTemplate", "com.calvodex.supportcenter.activity.action.ActivityNotificationTask"},
                {"RecActivityTemplate", "com.calvodex.supportcenter.activity.util.RecurringActivitySchedule"},
                {"ZohoCrmSyncTemplate", "com.calvodex.supportcenter.service.ZohoCrmSyncSchedule"},
                {"HasColumnsMigrationTemplate", "com.calvodex.supportcenter.service.HasColumnsMigrationTask"},
                {"RequestAgingTemplate", "com.adventnet.servicedesk.task.RequestAgingTask"},
                {"FlushRecentItemsTemplate", "com.adventnet.servicedesk.tasks.FlushRecentItems"},
                {"LuceneThreadCheckerTemplate", "com.adventnet.servicedesk.lucene.task.LuceneThreadChecker"},
                {"SolutionExpireNotifTemplate", "com.calvodex.supportcenter.service.SolutionExpireNotifSchedule"},
                {"TaskScheduleReminderTemplate", "com.adventnet.servicedesk.helpdesk.workorder.task.ScheduledTaskReminder"},
                {"InvocationScheduleTemplate", "com.calvodex.supportcenter.service.InvocationSchedule"},
                {"MoveAttachmentTemplate", "com.calvodex.supportcenter.service.MoveAttachmentTask"},
                {"ReportScheduleTemplate", "com.adventnet.servicedesk.reports.task.ReportScheduleTask"},
            };
            for (String[] task : tasks) {
                scheduler.registerTask(task[0], task[1]);
            }
            scheduler.schedulePeriodic("HasColumnsMigrationSchedule", "HasColumnsMigrationTemplate", 300);
            scheduler.schedulePeriodic("RequestAgingSchedule", "RequestAgingTemplate", 86400);
            scheduler.schedulePeriodic("DocumentIndexingTaskSchedule", "DocumentIndexingTaskTemplate", 300);
            scheduler.schedulePeriodic("FlushRecentItemsSchedule", "FlushRecentItemsTemplate", 300);
            scheduler.schedulePeriodic("LuceneThreadCheckerSchedule", "LuceneThreadCheckerTemplate", 3600);
            scheduler.schedulePeriodic("SolutionExpireNotifSchedule", "SolutionExpireNotifTemplate", 86400);
            scheduler.schedulePeriodic("MoveAttachmentSchedule", "MoveAttachmentTemplate", 86400);
            scheduler.start(30);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Scheduled tasks could not be handed to the scheduler", e);
        }
    }

    public void loggedIn(HttpServletRequest request) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        sdUtil.getUserCredentials(request);
        request.getSession().setAttribute("accountID", AuthUtil.getUserCredential().getAccountId());
        sdUtil.setUserDepartmentInSession(request);
        sdUtil.setRolesInSession(request);
        sdUtil.setSCPConfigDeptInSession(request);
    }

    public void contextDestroyed(ServletContextEvent event) {
        com.adventnet.workengine.scheduler.Scheduler.getInstance().stop();
    }

    private static void createDatabase() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    return;
                }
            }
            for (String script : new String[] {"/schema.sql", "/seed.sql"}) {
                try (Reader in = new InputStreamReader(StartupListener.class.getResourceAsStream(script), StandardCharsets.UTF_8)) {
                    RunScript.execute(con, in);
                }
            }
            LOGGER.info("Database created from schema.sql and seed.sql");
        }
    }
}
