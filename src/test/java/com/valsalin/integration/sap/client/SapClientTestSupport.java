/*
 * Starts a loopback HTTP server when the class loads and points each SAP URL setting of the Spring
 * test context at it, as the server's base address plus the setting's own name. Tests queue status
 * and body pairs, call a client, then check the recorded calls by index. The answer queue and the
 * call list are static and shared by every subclass, and both are emptied before each test, so
 * each test starts with no answers and no calls.
 */
package com.valsalin.integration.sap.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the client tests: a Spring context that scans the client package, as a caller's app
 * does, with every valsalin.integration.sap URL pointing at a loopback HTTP fixture. The fixture
 * answers the bodies queued with {@link #answer}, in order ({"d":{"results":[]}} when none is
 * left), and records each request in {@link #CALLS}, its URL named by the setting it came from.
 */
@SpringBootTest(classes = SapClientTestSupport.ClientContext.class)
public abstract class SapClientTestSupport {

    @ComponentScan("com.valsalin.integration.sap.client")
    @EnableConfigurationProperties
    static class ClientContext {
    }

    /**
     * One recorded request: url is the request path without its leading slash, which is the name
     * of the setting it came from; path is the PATH header, ifMatch the If-Match header and body
     * the request body decoded as UTF-8.
     */
    public record Call(String method, String url, String path, String ifMatch, String body) {
    }

    /**
     * A copy-on-write list, so the server's handler thread can append while the test thread reads.
     */
    protected static final List<Call> CALLS = new CopyOnWriteArrayList<>();

    /**
     * Each entry is {status, body}, taken from the head in the order answer queued them.
     */
    private static final Deque<Object[]> ANSWERS = new ConcurrentLinkedDeque<>();

    private static final HttpServer SERVER = startFixture();

    private static HttpServer startFixture() {
        try {
            // Port 0 lets the system choose a free port, which sapSettings reads back.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                CALLS.add(new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1),
                        exchange.getRequestHeaders().getFirst("PATH"),
                        exchange.getRequestHeaders().getFirst("If-Match"), body));
                // With nothing queued the fixture answers 200 with an empty OData result list, so
                // a call a test did not plan for still gets a readable body.
                Object[] answer = ANSWERS.isEmpty() ? new Object[]{200, "{\"d\":{\"results\":[]}}"} : ANSWERS.poll();
                byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                // An empty body is declared with length -1, meaning no body follows; otherwise the
                // exact byte count is sent.
                exchange.sendResponseHeaders((int) answer[0], bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            return server;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @DynamicPropertySource
    static void sapSettings(DynamicPropertyRegistry registry) {
        String baseUrl = "http://127.0.0.1:" + SERVER.getAddress().getPort() + "/";
        for (String name : List.of("customerUrl", "customerProductUrl", "customerPriceUrl", "selectCustomerCreditUrl",
                "selectCustomerAccountUrl", "productUrl", "createOrderUrl", "cancelOrderUrl", "selectOrderUrl",
                "signForOrderUrl", "productMovementUrl")) {
            registry.add("valsalin.integration.sap." + name, () -> baseUrl + name);
        }
        registry.add("valsalin.integration.sap.userName", () -> "tester");
        registry.add("valsalin.integration.sap.password", () -> "secret");
    }

    @BeforeEach
    void resetFixture() {
        ANSWERS.clear();
        CALLS.clear();
    }

    protected static void answer(int status, String body) {
        ANSWERS.add(new Object[]{status, body});
    }

    protected static void answer(String body) {
        answer(200, body);
    }

    /**
     * Runs the call with the JVM's default time zone at UTC+8 (Asia/Shanghai), then restores it.
     */
    protected static <T> T inShanghai(Callable<T> call) throws Exception {
        // The old zone is restored in finally, so a failing call does not leave later tests
        // running in the shifted zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            return call.call();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Wraps rows as an OData answer: {"d":{"__count":"count","results":[rows]}}.
     */
    protected static String results(int count, String rows) {
        // results(2, "{...}") gives {"d":{"__count":"2","results":[{...}]}}, with the count sent
        // as a string.
        return "{\"d\":{\"__count\":\"" + count + "\",\"results\":[" + rows + "]}}";
    }
}
