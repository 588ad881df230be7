/*
 * Logs a failed operation with its stack trace. When the resource adapts to a modifiable value
 * map, it also writes errorOperation and errorMessage on it and commits through the resource's own
 * resolver.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.services.JobErrorHandler;

import lombok.extern.slf4j.Slf4j;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

/**
 * Implementation of {@link JobErrorHandler}: logs the failure and records it on the resource
 * ({@code errorOperation}, {@code errorMessage}); a null resource is only logged.
 */
@Slf4j
@Component(service = JobErrorHandler.class)
public class JobErrorHandlerImpl implements JobErrorHandler {

    @Override
    public void handle(String operation, Resource resource, Exception exception) {
        log.error("{} failed for {}", operation, resource == null ? null : resource.getPath(), exception);
        // A null resource, or one that cannot be adapted for writing, gives null here, and
        // handling ends after the log line.
        ModifiableValueMap properties = resource == null ? null : resource.adaptTo(ModifiableValueMap.class);
        if (properties == null) {
            return;
        }
        properties.put("errorOperation", operation);
        // String.valueOf stores the text "null" when the exception has no message.
        properties.put("errorMessage", String.valueOf(exception.getMessage()));
        try {
            resource.getResourceResolver().commit();
        } catch (PersistenceException e) {
            log.error("Could not record the failure of {} on {}", operation, resource.getPath(), e);
        }
    }
}
