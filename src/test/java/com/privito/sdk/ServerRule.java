package com.privito.sdk;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.banner.EndpointMap;

import org.junit.rules.ExternalResource;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdServer;

/**
 * Test helper: a test's stand-in ad server on an inventory of src/test/resources/inventory with the
 * example inventory behind it (or on the example inventory alone), the SDK's handshake pointed at it,
 * and the example app's and device's lists emptied.
 */
public class ServerRule extends ExternalResource {

    private final String inventory;
    private AdServer server;

    public ServerRule(String inventory) {
        this.inventory = inventory;
    }

    public ServerRule() {
        this(null);
    }

    @Override
    protected void before() throws Throwable {
        // These lists are static, so they outlive a test; they are cleared first so that
        // assertions see this test's entries only.
        ExampleActivity.events.clear();
        Run.activities.clear();
        Run.opened.clear();
        // With an inventory name, that folder answers first and example/inventory answers the
        // rest; without one, example/inventory answers alone.
        server = (inventory == null ? new AdServer(Paths.get("example/inventory"))
                : new AdServer(Paths.get("src/test/resources/inventory", inventory), Paths.get("example/inventory"))).start();
        // Every handshake goes to this server, so the SDK's later requests land in its log.
        EndpointMap.setHandshakeUrl(server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String baseUrl() {
        return server.baseUrl();
    }

    public List<AdServer.Request> requests(String pathPrefix) {
        return server.requests(pathPrefix);
    }

    /**
     * True once any request whose path starts with the prefix has reached the server.
     */
    public boolean requested(String pathPrefix) {
        return !server.requests(pathPrefix).isEmpty();
    }

    public static boolean logged(String event) {
        return ExampleActivity.events.contains(event);
    }

    /**
     * Waits up to 10000 ms for the condition; false means it never held within that time.
     */
    public static boolean until(BooleanSupplier condition) {
        return Run.until(condition, 10000);
    }
}
