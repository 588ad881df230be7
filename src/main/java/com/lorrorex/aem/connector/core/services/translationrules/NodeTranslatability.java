package com.lorrorex.aem.connector.core.services.translationrules;

/**
 * Whether a node's subtree takes part in translation.
 */
public enum NodeTranslatability {
    TRANSLATABLE,
    NON_TRANSLATABLE
}
