/*
 * Writes every live thread's name, id, state, lock and stack to threaddump0.txt in a log folder.
 * The folder is found relative to the working directory. Each call overwrites the previous dump.
 */
package com.adventnet.servicedesk.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/** Writes a dump of every thread's stack to server/default/log/threaddump0.txt for the support file. */
public class ThreadDumpAction {

    public static void dumpThreadInfo(ThreadMXBean bean) throws Exception {
        // The path is relative, starting from the parent of the working directory, so its place
        // depends on where the JVM started.
        File log = new File(".." + File.separator + "server" + File.separator + "default" + File.separator + "log");
        log.mkdirs();
        // FileWriter truncates an existing file; try-with-resources closes the writer even when
        // writing fails.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(log, "threaddump0.txt")))) {
            // Asks for monitor and synchronizer data only when supported, since dumpAllThreads
            // throws UnsupportedOperationException otherwise.
            for (ThreadInfo info : bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(), bean.isSynchronizerUsageSupported())) {
                out.print("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState());
                // The lock name is null unless the thread is blocked or waiting.
                if (info.getLockName() != null) {
                    out.print(" on " + info.getLockName());
                }
                out.println();
                for (StackTraceElement e : info.getStackTrace()) {
                    out.println("\tat " + e);
                }
                out.println();
            }
        }
    }
}
