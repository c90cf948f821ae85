/*
 * Runs each public call of MonitoringBasicAuthClient over real HTTP. Before every test a new
 * MonitoringServiceStub starts on a free loopback port, so no entries or tokens carry over between
 * tests. Tests check the status codes, entities and error messages the client returns. Two tests
 * skip the stub: one connects to a closed port and one to a bare HttpCore server that sends
 * non-JSON. Another test expires the stub's tokens to check that the client retries.
 */
package com.sap.core.monitoring.web.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;
import com.sap.core.monitoring.web.common.CustomChecksInfo;
import com.sap.core.monitoring.web.common.CustomGroupInfo;

import monitoring.stub.MonitoringServiceStub;

/**
 * Runs each job of the client against the stand-in service of stubs/.
 */
public class MonitoringBasicAuthClientTest {

    /**
     * The JSON literals passed to check and group use unquoted names and single quotes, which
     * Gson's lenient parsing of string input accepts.
     */
    private static final Gson GSON = new Gson();

    private MonitoringServiceStub stub;
    /**
     * Each connect call overwrites this field, so it always holds the HttpClient behind the most
     * recent client. The close test uses it to inspect that client directly.
     */
    private CloseableHttpClient httpClient;
    private MonitoringBasicAuthClient client;

    @Before
    public void startStub() throws IOException {
        // These credentials must equal the ones set in connect; otherwise the stub answers 401 to
        // every request.
        stub = new MonitoringServiceStub("user", "password");
        // Port 0 makes the stub bind any free port, and start returns that port for the client
        // URL.
        client = connect(stub.start(0));
    }

    @After
    public void stopStub() {
        // The client is closed before the stub so that its connections are released while the
        // server is still up.
        client.close();
        stub.stop();
    }

    private MonitoringBasicAuthClient connect(int port) throws IOException {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("user", "password"));
        httpClient = HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
        return new MonitoringBasicAuthClient(httpClient, new URL("http://localhost:" + port + "/"));
    }

    private static CustomChecksInfo check(String json) {
        return GSON.fromJson(json, CustomChecksInfo.class);
    }

    private static CustomGroupInfo group(String json) {
        return GSON.fromJson(json, CustomGroupInfo.class);
    }

    @Test
    public void addsCustomChecksAndListsOneLevelOrRecursively() {
        // The first entry is space-level, with appliance and component null. The second is
        // component-level. Both are new, so each add is expected to return 201.
        assertEquals(201, client.addCustomServiceConfiguration(check("{space:'s', serviceTemplate:'t', serviceName:'n'}")).getStatus());
        assertEquals(201, client.addCustomServiceConfiguration(check("{space:'s', appliance:'a', component:'c', serviceName:'n'}")).getStatus());
        CustomChecksInfo spaceLevel = check("{space:'s'}");
        // Only the space-level entry is expected here. The one-level list keeps entries whose
        // appliance and component equal the filter's, and in {space:'s'} both are null.
        CustomChecksInfo[] listed = client.listCustomServiceConfiguration(spaceLevel).getEntity();
        assertEquals(1, listed.length);
        assertEquals("t", listed[0].getServiceTemplate());
        assertNull(listed[0].getAppliance());
        // The recursive list is expected to return both entries of space s, whatever their
        // appliance and component.
        assertEquals(2, client.listCustomServiceConfigurationRecursively(spaceLevel).getEntity().length);
    }

    @Test
    public void updatesOnlyAnExistingCustomCheck() {
        CustomChecksInfo check = check("{space:'s', appliance:'a', component:'c', serviceTemplate:'t', serviceName:'n'}");
        MonitoringResponse<?> missing = client.updateCustomServiceConfiguration(check);
        assertEquals(404, missing.getStatus());
        // The expected message gives the key fields in this order: space, appliance, component,
        // serviceTemplate, serviceName.
        assertEquals("No such configuration: [s, a, c, t, n]", missing.getErrorMessage());
        client.addCustomServiceConfiguration(check);
        // The same update gets 200 once the configuration exists.
        assertEquals(200, client.updateCustomServiceConfiguration(check).getStatus());
    }

    @Test
    public void deletesACustomCheckWithNullTemplateAndServiceName() {
        // serviceTemplate and serviceName are left null. Delete must still find the entry by its
        // full key with these nulls.
        CustomChecksInfo check = check("{space:'s', appliance:'a', component:'c'}");
        client.addCustomServiceConfiguration(check);
        assertEquals(200, client.deleteCustomServiceConfiguration(check).getStatus());
        // The check is reused as the filter. An empty result shows that the delete removed the
        // entry.
        assertEquals(0, client.listCustomServiceConfigurationRecursively(check).getEntity().length);
    }

    @Test
    public void addsContactGroupsAndListsOneLevelOrRecursively() {
        // As with custom checks, the first group is space-level and the second is component-level,
        // and each add is a new entry.
        assertEquals(201, client.addContactConfiguration(group("{space:'s', contactGroup:'g'}")).getStatus());
        assertEquals(201, client.addContactConfiguration(group("{space:'s', appliance:'a', component:'c', contactGroup:'h'}")).getStatus());
        CustomGroupInfo spaceLevel = group("{space:'s'}");
        CustomGroupInfo[] listed = client.listContactConfiguration(spaceLevel).getEntity();
        assertEquals(1, listed.length);
        assertEquals("g", listed[0].getContactGroup());
        assertEquals(2, client.listContactConfigurationRecursively(spaceLevel).getEntity().length);
    }

    @Test
    public void updatesOnlyAnExistingContactGroup() {
        CustomGroupInfo group = group("{space:'s', appliance:'a', component:'c', contactGroup:'g'}");
        MonitoringResponse<?> missing = client.updateContactConfiguration(group);
        assertEquals(404, missing.getStatus());
        // The contact key order is space, appliance, component, contactGroup.
        assertEquals("No such configuration: [s, a, c, g]", missing.getErrorMessage());
        client.addContactConfiguration(group);
        assertEquals(200, client.updateContactConfiguration(group).getStatus());
    }

    @Test
    public void deletesAContactGroupWithNullApplianceAndComponent() {
        // The group has a null appliance and component. The delete must match these nulls exactly.
        CustomGroupInfo group = group("{space:'s', contactGroup:'g'}");
        client.addContactConfiguration(group);
        assertEquals(200, client.deleteContactConfiguration(group).getStatus());
        assertEquals(0, client.listContactConfigurationRecursively(group).getEntity().length);
    }

    @Test
    public void closeShutsDownTheConnectionManagerAndASecondCloseDoesNothing() {
        // The second close must not throw. Afterwards the underlying HttpClient rejects any
        // request with IllegalStateException before connecting, so port 1 is never contacted.
        client.close();
        client.close();
        assertThrows(IllegalStateException.class, () -> httpClient.execute(new HttpGet("http://localhost:1/")));
    }

    @Test
    public void unreachableServerGivesStatusMinusOneAndTheExceptionMessage() throws IOException {
        // Binding port 0 and closing the socket straight away gives a loopback port that nothing
        // listens on, so the connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        MonitoringResponse<?> response = connect(socket.getLocalPort()).addCustomServiceConfiguration(check("{space:'s'}"));
        // When no HTTP response arrives, the client is expected to report status -1 and put the
        // exception's message in errorMessage.
        assertEquals(-1, response.getStatus());
        assertTrue(response.getErrorMessage(), response.getErrorMessage().contains("Connection refused"));
    }

    @Test
    public void bodyThatIsNotTheExpectedJsonGivesStatusMinusOne() throws IOException {
        HttpServer server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress())
                .registerHandler("*", (request, response, context) -> {
                    // The token header is set on every response, so obtaining a token succeeds and
                    // only the body can fail. The status defaults to 200.
                    response.setHeader("X-CSRF-TOKEN", "token");
                    response.setEntity(new StringEntity("not json"));
                }).create();
        server.start();
        try {
            MonitoringResponse<?> response = connect(server.getLocalPort()).listCustomServiceConfiguration(check("{space:'s'}"));
            assertEquals(-1, response.getStatus());
            // Gson fails because a list entity must start as an array, and its message names
            // BEGIN_ARRAY. The client is expected to report -1 even though HTTP returned 200.
            assertTrue(response.getErrorMessage(), response.getErrorMessage().contains("BEGIN_ARRAY"));
        } finally {
            server.shutdown(0, TimeUnit.SECONDS);
        }
    }

    /**
     * The timeout ends the test if the client keeps retrying without end.
     */
    @Test(timeout = 20000)
    public void expiredTokenIsFetchedAgainAndTheRequestRetriedEachTime() {
        CustomChecksInfo check = check("{space:'s'}");
        assertEquals(201, client.addCustomServiceConfiguration(check).getStatus());
        // After expireTokens the stub rejects the token the client holds with 403. The client is
        // expected to fetch a new token and repeat the list call.
        stub.expireTokens();
        assertEquals(1, client.listCustomServiceConfiguration(check).getEntity().length);
        // Expiring the tokens a second time checks that the retry also happens on a later call,
        // not just once.
        stub.expireTokens();
        assertEquals(200, client.deleteCustomServiceConfiguration(check).getStatus());
    }
}
