package com.lorrorex.aem.connector.core.dto;

import lombok.Value;

/**
 * The language-copy path of a source path in one language.
 */
@Value
public class TargetPathEntry {
    String path;
}
