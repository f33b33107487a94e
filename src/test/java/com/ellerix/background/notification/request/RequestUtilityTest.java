/*
 * Tests how RequestUtility.sendPost turns an HTTP exchange into a Response, using real servers on
 * loopback. The three targets are the DCoreServer stub, a bare HttpServer that answers without a
 * body, and a port with nothing listening. Each test checks which of code, getResult and getError
 * is filled.
 */
package com.ellerix.background.notification.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DCoreServer;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilityTest {
    private final RequestUtility requestUtility = new RequestUtility();

    @Test
    public void sendPostAnswersTheCodeWithResultOrError() throws Exception {
        // The DCoreServer handler runs on the HTTP server's thread, so the record is synchronized;
        // it gets one line per handled request.
        List<String> record = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free port. Bob's password contains &, = and %, which would split or
        // corrupt the form body unless sendPost encodes the values.
        DCoreServer server = new DCoreServer(0, Arrays.asList("alice:secret", "bob:p&q=1%"), record::add);
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("Account", "alice");
            params.put("Password", "secret");
            RequestUtility.Response ok = requestUtility.sendPost(server.url() + "/login", params);
            assertEquals(200, ok.getCode());
            assertTrue(ok.getResult().getText().contains("\"Account\":\"alice\""));
            assertNull(ok.getError());
            // The server logs the form as a TreeMap with Password masked, so keys appear sorted
            // and the password shows as ***.
            assertEquals("/login {Account=alice, Password=***} -> 200", record.get(0));

            // sendPost without parameters; the server answers /log with "Logged" whatever the
            // body.
            assertEquals("Logged", requestUtility.sendPost(server.url() + "/log").getResult().getText());

            params.put("Password", "wrong");
            // A wrong password makes the server answer 401 with plain text, which must land in
            // getError while getResult stays null.
            RequestUtility.Response refused = requestUtility.sendPost(server.url() + "/login", params);
            assertEquals(401, refused.getCode());
            assertEquals("Wrong account or password", refused.getError().getText());
            assertNull(refused.getResult());

            params.put("Account", "bob");
            params.put("Password", "p&q=1%");
            assertEquals(200, requestUtility.sendPost(server.url() + "/login", params).getCode());
        } finally {
            // Stopping in finally frees the port and the server thread even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    public void answerWithoutBodyIsAnEmptyError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 204 with no body. The test expects getError to carry the
            // empty text, not getResult, even though 204 is a success code.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            RequestUtility.Response response = requestUtility.sendPost("http://localhost:" + server.getAddress().getPort() + "/poll");
            assertEquals(204, response.getCode());
            assertEquals("", response.getError().getText());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noAnswerLeavesCodeMinusOneAndNothingElse() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        RequestUtility.Response response = requestUtility.sendPost("http://localhost:" + port + "/login", new HashMap<>());
        // With no connection there is no status, so the code stays -1 and neither body is set.
        assertEquals(-1, response.getCode());
        assertNull(response.getResult());
        assertNull(response.getError());
    }
}
