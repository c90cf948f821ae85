package com.sap.core.monitoring.web.common;

/**
 * A custom service check configuration, sent and received as JSON on the monitoring/service
 * endpoint. Space, appliance and component say where the check applies.
 */
public class CustomChecksInfo {

    private String space;
    private String appliance;
    private String component;
    private String serviceTemplate;
    private String serviceName;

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

    public String getServiceTemplate() {
        return serviceTemplate;
    }

    public void setServiceTemplate(String serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
