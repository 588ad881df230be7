package com.lorrorex.aem.connector.core.services;

import org.apache.sling.api.resource.Resource;

/**
 * Reports a failed operation on the resource it concerns.
 */
public interface JobErrorHandler {

    void handle(String operation, Resource resource, Exception exception);
}
