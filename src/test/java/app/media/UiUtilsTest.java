package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.ScreenTest.idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import config.BlockList;
import common.AppData;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void catchUpLinksAreKeptOnlyForKnownHostersAndNotDenied() {
        assertTrue(UiUtils.matchesSupportedHost(XmlTemplates.baseUrl + "/hoster/mixdrop.html"));
        assertTrue(UiUtils.matchesSupportedHost("https://streamtape.com/e/abc"));
        assertTrue(UiUtils.matchesSupportedHost("https://www.voe.sx"));
        assertFalse(UiUtils.matchesSupportedHost("https://unknown.example/video/1"));
        assertTrue(UiUtils.matchesPattern(BlockList.patterns, "https://www.youtube.com/watch?v=x"));
        assertFalse(UiUtils.matchesPattern(BlockList.patterns, XmlTemplates.baseUrl + "/hoster/mixdrop.html"));
    }

    @Test
    public void fetchHostsIgnoresAnAnswerThatIsNotAnObject() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("[\"not\",\"an\",\"object\"]"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            AppData.debridHosts = new ArrayList<>(Arrays.asList("a.com", "b.net"));

            DebridHostsLoader.fetchHosts(server.url("/hosts").toString(), 0);
            server.takeRequest();
            for (int i = 0; i < 10; i++) {
                idle();
                Thread.sleep(50);
            }
            assertEquals(Arrays.asList("a.com", "b.net"), AppData.debridHosts);
        }
    }
}
