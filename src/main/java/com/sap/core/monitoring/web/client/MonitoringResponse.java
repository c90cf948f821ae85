package com.sap.core.monitoring.web.client;

/**
 * The outcome of a call to the monitoring web-services: the HTTP status (-1 when none was
 * obtained), the deserialized response entity, if any, and the error message, if any.
 * 
 * @param <T>
 *            the type of the response entity.
 */
public class MonitoringResponse<T> {

    private int status;
    private T entity;
    private String errorMessage;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
