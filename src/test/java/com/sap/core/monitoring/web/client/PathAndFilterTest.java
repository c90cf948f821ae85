/*
 * Tests two static helpers of MonitoringBasicAuthClient without any network access: building the
 * request Path, and the exact-match filters for checks and contact groups.
 */
package com.sap.core.monitoring.web.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.gson.Gson;
import com.sap.core.monitoring.web.common.CustomChecksInfo;
import com.sap.core.monitoring.web.common.CustomGroupInfo;

public class PathAndFilterTest {

    private static final Gson GSON = new Gson();

    @Test
    public void pathEncodesEachElementNotTheEndpointAndEndsWithSeparator() {
        // Trace: "s" is kept, null becomes _null, "a b" is form-encoded to "a+b", and "x/y"
        // becomes "x%2Fy", so the slash cannot split a segment. The endpoint itself is not
        // encoded, and a separator ends the path.
        assertEquals("monitoring/service/s/_null/a+b/x%2Fy/",
                new MonitoringBasicAuthClient.Path("monitoring/service", "s", null, "a b", "x/y").getPath());
        // A null element array leaves just the endpoint and the trailing separator.
        assertEquals("alerting/contact/", new MonitoringBasicAuthClient.Path("alerting/contact", (String[]) null).getPath());
    }

    @Test
    public void filterKeepsExactMatchesOnSpaceApplianceAndComponentWhereNullMatchesOnlyNull() {
        CustomChecksInfo[] checks = GSON.fromJson("[{space:'s', serviceName:'n'}, {space:'s', appliance:'a', serviceName:'n'},"
                + " {space:'s', appliance:'a', component:'c'}, {space:'t', appliance:'a'}]", CustomChecksInfo[].class);
        CustomChecksInfo filter = GSON.fromJson("{space:'s', appliance:'a', serviceName:'other'}", CustomChecksInfo.class);
        // Only checks[1] matches. checks[0] fails because its appliance is null, checks[2] because
        // its component is 'c', and checks[3] because its space is 't'. serviceName plays no part:
        // 'other' differs from 'n'.
        assertArrayEquals(new Object[] { checks[1] }, MonitoringBasicAuthClient.filterCustomChecks(checks, filter));
        filter.setAppliance(null);
        // With the appliance null, only checks[0] has both appliance and component null.
        assertArrayEquals(new Object[] { checks[0] }, MonitoringBasicAuthClient.filterCustomChecks(checks, filter));
        // A null input array gives an empty result, not null.
        assertEquals(0, MonitoringBasicAuthClient.filterCustomChecks(null, filter).length);

        CustomGroupInfo[] contacts = GSON.fromJson("[{space:'s', contactGroup:'g'}, {space:'s', component:'c', contactGroup:'g'},"
                + " {space:'t', component:'c'}]", CustomGroupInfo[].class);
        CustomGroupInfo contactFilter = GSON.fromJson("{space:'s', component:'c'}", CustomGroupInfo.class);
        // contacts[0] fails because its component is null, and contacts[2] because its space is
        // 't'.
        assertArrayEquals(new Object[] { contacts[1] }, MonitoringBasicAuthClient.filterContactConfigurations(contacts, contactFilter));
        contactFilter.setComponent(null);
        assertArrayEquals(new Object[] { contacts[0] }, MonitoringBasicAuthClient.filterContactConfigurations(contacts, contactFilter));
        assertEquals(0, MonitoringBasicAuthClient.filterContactConfigurations(null, contactFilter).length);
    }
}
