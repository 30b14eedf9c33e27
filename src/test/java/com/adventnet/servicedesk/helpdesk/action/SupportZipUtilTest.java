/*
 * Requests the support file page without and with a login, pulls the download path out of the
 * page's textWriter call and fetches that path. The test checks that an anonymous harness gets the
 * login form there. It then unpacks the logged-in user's download as a gzip stream holding a zip
 * and looks for the expected files by name.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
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
    public void theSupportFileIsZippedAndServedAtItsLinkToLoggedInUsersOnly() throws Exception {
        // Without a session the page carries no textWriter link.
        assertFalse(new WebAppHarness().get("/servlet/SupportZipUtil").body().contains("textWriter"));

        WebAppHarness user = new WebAppHarness().login();
        String page = user.get("/servlet/SupportZipUtil").body();
        // Captures the path under /support/administrator/ whose file name ends in _sd_logs.zip.gz.
        Matcher link = Pattern.compile("textWriter\\('(/support/administrator/\\w+_sd_logs\\.zip\\.gz)'\\)").matcher(page);
        assertTrue(page, link.find());
        // A fresh, unauthenticated harness is sent to the login form, found by its j_password
        // field.
        assertTrue(new WebAppHarness().get(link.group(1)).body().contains("j_password"));
        HttpResponse<byte[]> file = user.download(link.group(1));
        List<String> entries = new ArrayList<>();
        // The file is a zip wrapped in gzip, so gzip is unpacked first and the zip is read from
        // that stream.
        try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new ByteArrayInputStream(file.body())))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Only the part after the last '/' is kept, so "logs/LicenseInfo.txt" is matched
                // as "LicenseInfo.txt".
                entries.add(e.getName().substring(e.getName().lastIndexOf('/') + 1));
            }
        }
        // containsAll allows extra entries; the names are shown in the message on failure.
        assertTrue(entries.toString(), entries.containsAll(List.of("LicenseInfo.txt", "scp_did.txt", "ScheduleList.html", "TableDataCount.html", "buildInfo.xml")));
    }
}
