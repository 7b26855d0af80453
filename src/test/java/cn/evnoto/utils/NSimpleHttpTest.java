/*
 * Tests NSimpleHttp and Main against a JDK HttpServer on a free loopback port, which is started
 * once before all tests and stopped after them. The /echo context reflects each request's parts,
 * /text returns a fixed string in a chosen charset, and /none answers 204 with no body. Each test
 * calls the static helpers or the chained instance and compares the exact string that comes back.
 */
package cn.evnoto.utils;

import cn.evnoto.man.Main;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.message.BasicHeader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

/**
 * <p>Tests against an HttpServer on 127.0.0.1 that echoes "method|query|Content-Type|X-A|X-B|body"</p>
 */
public class NSimpleHttpTest {
    private static HttpServer server;
    private static String echo;
    private static String text;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back from getAddress after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            Headers h = ex.getRequestHeaders();
            // The "\A" delimiter makes the whole stream one token; an empty body yields no token,
            // so "" is used instead.
            Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // String.join writes a missing query or header as "null", which is what the expected
            // strings rely on.
            respond(ex, String.join("|", ex.getRequestMethod(), ex.getRequestURI().getRawQuery(),
                    h.getFirst("Content-Type"), h.getFirst("X-A"), h.getFirst("X-B"),
                    body.hasNext() ? body.next() : "").getBytes("UTF-8"));
        });
        // answers "中文" in the charset named by the query, declaring it; with no query, in UTF-8 declaring none
        server.createContext("/text", ex -> {
            String charset = ex.getRequestURI().getQuery();
            if (charset != null) ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset);
            respond(ex, "中文".getBytes(charset == null ? "UTF-8" : charset));
        });
        server.createContext("/none", ex -> {
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        echo = base + "/echo";
        text = base + "/text";
    }

    private static void respond(HttpExchange ex, byte[] data) throws IOException {
        // Headers with the exact byte count must be sent before the body is written.
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void mainPrintsTheBodyOfTheAddressGiven() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The capture uses UTF-8 so its bytes decode predictably, and the finally block restores
        // stdout even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Main.main(new String[]{echo});
        } finally {
            System.setOut(out);
        }
        // The expected output ends with the platform line separator after the echoed text.
        assertEquals("GET|null|null|null|null|" + System.lineSeparator(), printed.toString("UTF-8"));
    }

    @Test
    public void getSendsParamsInTheQuery() throws Exception {
        // Each pair is expected to end in "&"; in the second call "a b&" becomes a+b%26, 中 becomes
        // its UTF-8 bytes %E4%B8%AD, and the existing x=0 stays first.
        assertEquals("GET|a=1&|null|null|null|", NSimpleHttp.GET(echo, Collections.singletonMap("a", "1")));
        assertEquals("GET|x=0&a+b%26=%E4%B8%AD&|null|null|null|", NSimpleHttp.GET(echo + "?x=0", Collections.singletonMap("a b&", "中")));
    }

    @Test
    public void postSendsNothingFormOrJson() throws Exception {
        assertEquals("POST|null|null|null|null|", NSimpleHttp.POST(echo));
        // The 204 from /none carries no body, so an empty string is expected.
        assertEquals("", NSimpleHttp.POST(echo.replace("echo", "none")));
        assertEquals("POST|null|application/x-www-form-urlencoded|null|null|name=%E5%BC%A0+%E4%B8%89",
                NSimpleHttp.POST(echo, Collections.singletonMap("name", "张 三")));
        assertEquals("POST|null|application/json; charset=UTF-8|null|null|{\"a\":\"中\"}",
                NSimpleHttp.POST(echo, "{\"a\":\"中\"}"));
    }

    @Test
    public void addedHeadersAndContentTypeAreSent() throws Exception {
        String res = new NSimpleHttp()
                .addHeader(new BasicHeader("X-A", "1"))
                .addHeaders(Collections.singletonList(new BasicHeader("X-B", "2")))
                .setContentType("text/plain")
                .post(echo, "{}");
        // setContentType replaces the JSON content type that a string body otherwise gets.
        assertEquals("POST|null|text/plain|1|2|{}", res);
    }

    @Test
    public void responseIsDecodedByItsDeclaredCharsetElseUtf8() throws Exception {
        // The GBK bytes decode to the same text only if the declared charset is honoured; with no
        // declared charset, UTF-8 is expected.
        assertEquals("中文", NSimpleHttp.GET(text + "?GBK"));
        assertEquals("中文", NSimpleHttp.GET(text));
    }

    @Test(expected = NSimpleHttpException.class)
    public void failureIsWrappedInNSimpleHttpException() throws Exception {
        int port;
        // Binding and then closing the socket yields a port with nothing listening, so the request
        // should fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NSimpleHttp.GET("http://127.0.0.1:" + port + "/");
    }
}
