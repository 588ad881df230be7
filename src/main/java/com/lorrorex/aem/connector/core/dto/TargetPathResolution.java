package com.lorrorex.aem.connector.core.dto;

import java.util.Map;

import lombok.Value;

/**
 * The language-copy paths of one source path, by language id; empty when the path could not be resolved.
 */
@Value
public class TargetPathResolution {
    boolean resolved;
    Map<String, TargetPathEntry> targetPaths;
}
