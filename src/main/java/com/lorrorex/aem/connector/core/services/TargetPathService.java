package com.lorrorex.aem.connector.core.services;

import com.lorrorex.aem.connector.core.dto.TargetPathResolution;

import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Derives the language-copy paths of a source path.
 */
public interface TargetPathService {

    TargetPathResolution resolve(String sourcePath, List<String> languages, ResourceResolver resolver);
}
