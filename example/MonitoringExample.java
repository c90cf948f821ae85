/*
 * Runs one round of custom service checks and then one round of contact groups against a
 * monitoring service, printing the outcome of each call. It builds an Apache HttpClient with
 * basic-auth credentials taken from the arguments and wraps it in MonitoringBasicAuthClient. The
 * calls must stay in this order: each configuration is added before it is listed, updated or
 * deleted. The last step adds componentCheck, which already exists, so its output shows how the
 * service answers a duplicate.
 */
import java.net.URL;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;

import com.google.gson.Gson;
import com.sap.core.monitoring.web.client.MonitoringBasicAuthClient;
import com.sap.core.monitoring.web.client.MonitoringResponse;
import com.sap.core.monitoring.web.common.CustomChecksInfo;
import com.sap.core.monitoring.web.common.CustomGroupInfo;

/**
 * Runs every job of the client against a monitoring web service and prints each outcome.
 * Arguments: base URL (http://localhost:8080/), user (monitor) and password (secret).
 */
public class MonitoringExample {

    public static void main(String[] args) throws Exception {
        URL url = new URL(args.length > 0 ? args[0] : "http://localhost:8080/");
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host, port and realm that asks for
        // authentication.
        credentials.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(args.length > 1 ? args[1] : "monitor", args.length > 2 ? args[2] : "secret"));
        MonitoringBasicAuthClient client = new MonitoringBasicAuthClient(
                HttpClients.custom().setDefaultCredentialsProvider(credentials).build(), url);

        // A null appliance and component make a check apply to the whole space. spaceLevel sets
        // only the space, so the list calls use it as a filter and never store it.
        CustomChecksInfo spaceCheck = check("shop", null, null, "http", "homepage");
        CustomChecksInfo componentCheck = check("shop", "orders", "web", "cpu", "load");
        CustomChecksInfo spaceLevel = check("shop", null, null, null, null);
        print("add check on space", client.addCustomServiceConfiguration(spaceCheck));
        print("add check on component", client.addCustomServiceConfiguration(componentCheck));
        print("list checks on space", client.listCustomServiceConfiguration(spaceLevel));
        print("list checks on space recursively", client.listCustomServiceConfigurationRecursively(spaceLevel));
        print("update check on component", client.updateCustomServiceConfiguration(componentCheck));
        // The recursive listing after this delete is expected to show only componentCheck.
        print("delete check on space", client.deleteCustomServiceConfiguration(spaceCheck));
        print("list checks on space recursively", client.listCustomServiceConfigurationRecursively(spaceLevel));

        CustomGroupInfo spaceGroup = group("shop", null, null, "operators");
        CustomGroupInfo componentGroup = group("shop", "orders", "web", "web-team");
        print("add contact group on space", client.addContactConfiguration(spaceGroup));
        print("add contact group on component", client.addContactConfiguration(componentGroup));
        // spaceGroup serves both as a stored contact group and as the filter for listing the
        // space.
        print("list contact groups on space", client.listContactConfiguration(spaceGroup));
        print("list contact groups on space recursively", client.listContactConfigurationRecursively(spaceGroup));
        print("update contact group on component", client.updateContactConfiguration(componentGroup));
        print("delete contact group on space", client.deleteContactConfiguration(spaceGroup));
        print("list contact groups on space recursively", client.listContactConfigurationRecursively(spaceGroup));

        print("add check on component again", client.addCustomServiceConfiguration(componentCheck));
        // Closing releases the wrapped HttpClient; MonitoringBasicAuthClientTest expects a second
        // close to do nothing.
        client.close();
    }

    private static CustomChecksInfo check(String space, String appliance, String component, String template, String name) {
        CustomChecksInfo check = new CustomChecksInfo();
        check.setSpace(space);
        check.setAppliance(appliance);
        check.setComponent(component);
        check.setServiceTemplate(template);
        check.setServiceName(name);
        return check;
    }

    private static CustomGroupInfo group(String space, String appliance, String component, String contactGroup) {
        CustomGroupInfo group = new CustomGroupInfo();
        group.setSpace(space);
        group.setAppliance(appliance);
        group.setComponent(component);
        group.setContactGroup(contactGroup);
        return group;
    }

    /**
     * Prints the status, and the error message only when it is non-null. Entries are printed only
     * when the entity is an array, which is the case for list calls.
     */
    private static void print(String step, MonitoringResponse<?> response) {
        System.out.println(step + ": status " + response.getStatus()
                + (response.getErrorMessage() == null ? "" : ", errorMessage: " + response.getErrorMessage()));
        // The instanceof test is true for CustomChecksInfo[] and CustomGroupInfo[] because Java
        // arrays are covariant. It is false for a null entity, so such responses print just the
        // status line.
        if (response.getEntity() instanceof Object[]) {
            for (Object entry : (Object[]) response.getEntity()) {
                System.out.println("    " + new Gson().toJson(entry));
            }
        }
    }
}
