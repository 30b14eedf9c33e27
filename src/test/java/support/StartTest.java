/*
 * Smoke test: an unauthenticated GET of the root, with redirects followed, answers 200 and a page
 * containing "Support Center".
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class StartTest {

    @Test
    public void servesTheHomePage() throws Exception {
        HttpResponse<String> page = new WebAppHarness().get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Support Center"));
    }
}
