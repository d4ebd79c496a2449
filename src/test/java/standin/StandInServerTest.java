package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in's computed answers: the token gate refuses, lists page, searches filter. */
public class StandInServerTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String[] get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[] {String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    public void tokenCheckRefusesEveryToken() throws Exception {
        for (String token : new String[] {"0000", "1234", "Token%20Authorised"}) {
            String[] reply = get("/token/check?token=" + token);
            assertEquals("403", reply[0]);
            assertFalse(reply[1].contains("Token Authorised"));
        }
    }

    @Test
    public void tmdbListsPageAndSearchFilters() throws Exception {
        String page1 = get("/tmdb/3/movie/popular?page=1&language=en-US")[1];
        String page2 = get("/tmdb/3/movie/popular?page=2&language=en-US")[1];
        assertTrue(page1.startsWith("{\"page\":1,") && page1.contains("\"total_pages\":2,\"total_results\":25"));
        assertEquals(20, page1.split("\"id\":").length - 1);
        assertEquals(5, page2.split("\"id\":").length - 1);
        String search = get("/tmdb/3/search/movie?query=PAPER&page=1")[1];
        assertEquals(2, search.split("\"id\":").length - 1);
        assertTrue(search.contains("\"title\":\"Paper Kites\"") && search.contains("\"title\":\"Paper Moon Motel\""));
    }

    @Test
    public void catchUpListingPagesAndSearchFilters() throws Exception {
        assertEquals(4, get("/srstop/new-shows/1")[1].split("class=\"hgrid\"").length - 1);
        assertEquals(2, get("/srstop/new-shows/3")[1].split("class=\"hgrid\"").length - 1);
        assertFalse(get("/srstop/new-shows/4")[1].contains("hgrid"));
        assertEquals("[{\"title\":\"Night Shift\",\"permalink\":\"" + base + "/srstop/show/night-shift\",\"image\":\""
                + base + "/srstop/img/night-shift.jpg\"}]", get("/srstop/ajax/search.php?q=night+SHIFT&limit=50")[1]);
    }
}
