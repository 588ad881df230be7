/*
 * Holds three name sets taken from configuration and answers two questions: whether a node's
 * subtree is left out, judged by its sling:resourceType, and how a property takes part, judged by
 * its name alone.
 */
package com.lorrorex.aem.connector.core.services.translationrules;

import java.util.Collection;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * The translation rules in force: which properties are translated, which receive the destination language,
 * and which resource types are left out with their subtree.
 */
public class TranslationRules {

    private static final String SLING_RESOURCE_TYPE = "sling:resourceType";

    private final Set<String> translatableProperties;
    private final Set<String> languageProperties;
    private final Set<String> nonTranslatableResourceTypes;

    public TranslationRules(Collection<String> translatableProperties, Collection<String> languageProperties,
        Collection<String> nonTranslatableResourceTypes) {
        // Set.copyOf makes unmodifiable copies that drop duplicates; a null collection or a null
        // name throws NullPointerException.
        this.translatableProperties = Set.copyOf(translatableProperties);
        this.languageProperties = Set.copyOf(languageProperties);
        this.nonTranslatableResourceTypes = Set.copyOf(nonTranslatableResourceTypes);
    }

    public NodeTranslatability translatabilityOf(Node node) {
        try {
            // A node without sling:resourceType is always translatable; otherwise only an exact
            // match against the listed types excludes it, and a repository error is rethrown
            // unchecked.
            return node.hasProperty(SLING_RESOURCE_TYPE)
                && nonTranslatableResourceTypes.contains(node.getProperty(SLING_RESOURCE_TYPE).getString())
                ? NodeTranslatability.NON_TRANSLATABLE : NodeTranslatability.TRANSLATABLE;
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot read the resource type of a node", e);
        }
    }

    public PropertyTranslatability translatabilityOf(Property property) throws RepositoryException {
        String name = property.getName();
        // Translatable names are checked first, so a name in both sets is translated and never
        // gets the destination language; any other name gets the shared NONE.
        if (translatableProperties.contains(name)) {
            return new PropertyTranslatability(true, false, true);
        }
        if (languageProperties.contains(name)) {
            return new PropertyTranslatability(false, true, true);
        }
        return PropertyTranslatability.NONE;
    }
}
