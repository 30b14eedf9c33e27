package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import support.WebAppHarness;

public class SupportZipUtilTest {

    @Test
    public void theSupportFileIsZippedAndItsLinkHandedToThePage() throws Exception {
        String page = new WebAppHarness().login().get("/servlet/SupportZipUtil").body();
        Matcher link = Pattern.compile("textWriter\\('(/support/administrator/\\w+_sd_logs\\.zip\\.gz)'\\)").matcher(page);
        assertTrue(page, link.find());
        File file = new File("home/applications/extracted/AdventNetSupportCenter.eear/AdventNetServiceDeskWC.ear/AdventNetServiceDesk.war" + link.group(1));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(new File(e.getName()).getName());
            }
        }
        assertTrue(entries.toString(), entries.containsAll(List.of("LicenseInfo.txt", "scp_did.txt", "ScheduleList.html", "TableDataCount.html", "buildInfo.xml")));
    }
}
