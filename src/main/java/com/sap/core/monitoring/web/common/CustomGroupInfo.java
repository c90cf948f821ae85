package com.sap.core.monitoring.web.common;

/**
 * A contact group configuration, sent and received as JSON on the alerting/contact endpoint.
 * Space, appliance and component say where the contact group is alerted.
 */
public class CustomGroupInfo {

    private String space;
    private String appliance;
    private String component;
    private String contactGroup;

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public String getAppliance() {
        return appliance;
    }

    public void setAppliance(String appliance) {
        this.appliance = appliance;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getContactGroup() {
        return contactGroup;
    }

    public void setContactGroup(String contactGroup) {
        this.contactGroup = contactGroup;
    }
}
