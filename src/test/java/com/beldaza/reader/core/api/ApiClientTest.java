/*
 * Checks the request format the app's service classes send and how they read error replies, using
 * a local HTTP server. The handler stores the method, raw path, raw query, body and X-Signature
 * header of the last request in fields, then answers with the status and reply the test has set.
 * Setup creates the installation keys, starts the server on a free port and points ApiUrls at it.
 * Each test calls a service and then compares the stored fields with the expected values.
 */
package com.beldaza.reader.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.ServerErrorException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The shop API contract as the app keeps it: the path prefix, form bodies, the request signature
 * and the mapping of error replies. A server on this machine records what arrives and answers
 * with the status the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Robolectric's application context, used both for the services under test and for building
     * the expected path prefix.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The handler thread writes these and the test reads them. They hold only the most recent
     * request, so each assertion must follow the call it checks.
     */
    private String method, path, query, body, signature;
    /**
     * Both values are read on every request, so a test can change them between calls. The defaults
     * give a success reply with an empty JSON object.
     */
    private int status = 200;
    private String reply = "{}";

    @Before
    public void startServer() throws IOException {
        // The keys must exist before prefix() reads the installation id and before any request is
        // signed.
        InstallationKeys.init(context);
        // Port 0 lets the system choose a free port, so parallel runs do not clash. A backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                method = exchange.getRequestMethod();
                // The raw forms keep their percent-encoding. This lets the signature check rebuild
                // exactly the bytes that were sent.
                path = exchange.getRequestURI().getRawPath();
                query = exchange.getRequestURI().getRawQuery();
                // The body is read in full before the reply, so it is recorded even for requests
                // that send none.
                body = IOUtil.readText(exchange.getRequestBody());
                signature = exchange.getRequestHeaders().getFirst("X-Signature");
                // The length header is the UTF-8 byte count, not the character count, so non-ASCII
                // replies are not cut short.
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // Uses the port the server actually bound, which is only known after creation.
        ApiUrls.setBaseUrl("http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String prefix() {
        ShopConfig config = ShopConfig.getInstance(context);
        // Builds "/api/v2/<shop name>/<locale language>/user/android/<installation id>". Every
        // request path is expected to start with this.
        return "/api/v2/" + config.getShopName() + "/" + config.getCurrentLocale().getLanguage() + "/user/android/" + InstallationKeys.getInstallationId();
    }

    @Test
    public void postsFormBodiesAndSignsWithTheInstallationKey() throws Exception {
        // The assertions read the fields straight after this call, so the call must finish its
        // request before it returns.
        LibraryService.setLibraryFiled("9780000000001", true, context);
        assertEquals("POST", method);
        assertEquals(prefix() + "/user/library", path);
        // The body is decoded first so the expectation can be written as plain text. On the wire
        // it is a form field.
        assertEquals("libraryFiledOperations={ operations: { \"9780000000001\": { filed: true } } }", URLDecoder.decode(body, "UTF-8"));

        ShopService.setPin(context, "12 34");
        assertEquals("POST", method);
        assertEquals(prefix() + "/pin", path);
        // The query is compared raw, so the space in "12 34" must arrive form-encoded as '+'.
        assertEquals("newPin=12+34", query);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(InstallationKeys.getPublicKeyEncoded()));
        verifier.initVerify(key);
        // The signed text is the path, a newline, the query, a newline and the body, each exactly
        // as received.
        verifier.update((path + "\n" + query + "\n" + body).getBytes("UTF-8"));
        // The header holds the signature as Base64 without line breaks, checked against the
        // installation's public key.
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)));
    }

    @Test
    public void errorRepliesBecomeServerErrorOrHttpExceptions() {
        // A 500 reply with a JSON body carrying detail and message must become a
        // ServerErrorException that exposes both fields.
        status = 500;
        reply = "{\"detail\":\"UserNotFound\",\"message\":\"no such user\"}";
        try {
            new UserService(context).unlink();
            fail();
        } catch (ServerErrorException e) {
            assertEquals("UserNotFound", e.getDetail());
            assertEquals("no such user", e.getMessage());
        }
        status = 404;
        reply = "not here";
        // The ServerErrorException catch comes first. A 404 with a non-JSON body therefore fails
        // the test if it is mapped to that type, even if that type extends HttpException.
        try {
            new UserService(context).unlink();
            fail();
        } catch (ServerErrorException e) {
            fail();
        } catch (HttpException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
