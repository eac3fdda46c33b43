/*
 * Checks how failed HTTP calls reach their callers. getProfile sends a profile request through
 * HttpManager and waits until either callback sets answered, leaving any ResponseError in the
 * instance fields. Each profile test first points the static HttpManager.SERVER at a local JDK
 * HttpServer, or at a port where nothing listens. The upload test skips HttpManager and adds an
 * UploadFileRequest straight to a Volley queue.
 */
package com.norlador.microhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.http.volleyextention.toolbox.UploadFileRequest;
import com.norlador.microhealth.manager.HttpManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** How a failed request reaches its caller: through HttpManager an HTTP error and no answer at all; an upload with no file. */
@RunWith(RobolectricTestRunner.class)
public class HttpErrorPathsTest {
    /**
     * Starts null and changes only when onError runs. JUnit makes a new test instance per method,
     * so no value carries over between tests.
     */
    private ResponseError error;
    /**
     * Set by both callbacks, so the wait in getProfile ends whichever way the request finishes.
     */
    private boolean answered;

    private void getProfile() {
        // A fresh queue per call, built on SslHttpStack just as the requests under test are.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new SslHttpStack());
        new HttpManager().getProfile(queue, new IResponse<UserModel>() {
            @Override public void onSuccess(UserModel response) {
                answered = true;
            }

            @Override public void onError(ResponseError e) {
                error = e;
                answered = true;
            }
        });
        // Blocks until a callback has run, so the assertions read settled fields rather than
        // racing the Volley threads.
        AppTestSupport.waitFor(() -> answered);
    }

    @Test
    public void httpErrorGivesStatusAndRawBody() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "server broke".getBytes(StandardCharsets.UTF_8);
            // Answers every path with status 500 and a known plain body. The test expects that
            // status as statusCode and the raw body text as shortDetail.
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // SERVER is static, so every HttpManager call from here on goes to this local server.
            HttpManager.SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
            getProfile();
            assertEquals(500, error.statusCode);
            assertEquals("server broke", error.shortDetail);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void uploadOfAFileThatIsNotThereFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means a 200 with no body, so a "failed" result can only come from the
            // local file path.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // A one-element array so the two listener lambdas can write the outcome.
            String[] result = new String[1];
            Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new SslHttpStack()).add(new UploadFileRequest(Request.Method.POST,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upload", "/no/such/file", null, null,
                    response -> result[0] = "sent", e -> result[0] = "failed"));
            // Waits for whichever listener fires first.
            AppTestSupport.waitFor(() -> result[0] != null);
            assertEquals("failed", result[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noAnswerGivesNullError() throws Exception {
        // create already binds a free port, so the port can be read before anything is served.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpManager.SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
        // Stopping releases the port, so the request that follows gets no HTTP response at all.
        server.stop(0);
        getProfile();
        // With no response there is no status or body, and the caller is expected to see a null
        // error.
        assertNull(error);
    }
}
