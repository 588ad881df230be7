/*
 * Walks a resource subtree, asks the translation rules which nodes and string properties are
 * translatable, and writes each such property as an entry element under a single root element.
 * Each entry holds a nodePath relative to a source root, the property name and one value child per
 * string. The reverse path reads every entry back, resolves its nodePath under the same source
 * root, checks the rules again for that property, and writes the values, or the destination
 * language, into the node's modifiable map. A model map keyed by property name overrides the rules
 * in both directions wherever its value is TRUE.
 */
package com.lorrorex.aem.connector.core.services.serialization.impl;

import com.lorrorex.aem.connector.core.services.translationrules.NodeTranslatability;
import com.lorrorex.aem.connector.core.services.translationrules.PropertyTranslatability;
import com.lorrorex.aem.connector.core.services.translationrules.TranslationRules;
import com.lorrorex.aem.connector.core.services.translationrules.TranslationRulesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts selected properties of a JCR subtree to/from an XML {@link Document}.
 */
@Slf4j
abstract class AbstractContentXmlSerializationService {

    /**
     * Supplies the rules source; serializeContent and deserializeContent each fetch the rules from
     * it once per call, so a change in rules takes effect from the next call on.
     */
    protected abstract TranslationRulesService translationRulesService();

    /**
     * Serializes the translatable properties of {@code contentRoot} and its descendants.
     *
     * @throws IllegalArgumentException if {@code contentRoot} is {@code null}
     */
    protected Document serializeContent(Resource contentRoot, Resource sourceRoot, String rootElementName,
        String contentType) {
        // Delegates with an empty model map, so only the node and property rules decide which
        // properties are written.
        return this.serializeContent(contentRoot, sourceRoot, rootElementName, contentType, Collections.emptyMap());
    }

    protected Document serializeContent(Resource contentRoot, Resource sourceRoot, String rootElementName,
        String contentType, Map<String, Boolean> modelTranslatability) {
        // sourceRoot gets no such check; its path is read for the root attribute a few lines
        // below.
        if (contentRoot == null) {
            throw new IllegalArgumentException("Content root must not be null");
        }
        // A null map is treated like an empty one, so the lookups in shouldTranslate need no null
        // guard.
        Map<String, Boolean> effectiveModelTranslatability = modelTranslatability == null ? Collections.emptyMap() : modelTranslatability;
        try {
            Document document = newDocument();
            Element root = document.createElement(rootElementName);
            // Records the absolute source path, while the entries below hold only paths relative
            // to it.
            root.setAttribute("sourcePath", sourceRoot.getPath());
            if (StringUtils.isNotBlank(contentType)) {
                root.setAttribute("contentType", contentType);
            }
            document.appendChild(root);

            // Rules are fetched once and passed down the whole recursive walk, so every node in
            // one document is judged by the same rules.
            TranslationRules translationRules = this.translationRulesService().getTranslationRules();
            // Entries are appended depth first: a node's own properties, then each child subtree
            // in getChildren order.
            traverse(contentRoot, sourceRoot, document, root, translationRules, effectiveModelTranslatability);
            return document;
        } catch (ParserConfigurationException e) {
            // Wraps the checked exception, so callers see an unchecked failure when no XML builder
            // can be configured.
            throw new IllegalStateException("Failed to create XML document", e);
        }
    }

    /**
     * Deserializes XML entries and applies translated values to the resources under {@code sourceRoot}.
     */
    protected void deserializeContent(Document document, Resource sourceRoot, String destinationLanguage,
        Set<String> acceptedRootElementNames) {
        // Delegates with an empty model map, so each entry must pass the node and property rules
        // before it is applied.
        deserializeContent(document, sourceRoot, destinationLanguage, acceptedRootElementNames, Collections.emptyMap());
    }

    protected void deserializeContent(Document document, Resource sourceRoot, String destinationLanguage,
        Set<String> acceptedRootElementNames, Map<String, Boolean> modelTranslatability) {
        if (document == null) {
            throw new IllegalArgumentException("Document must not be null");
        }
        Element root = document.getDocumentElement();
        // A missing root, or one whose name is not in the accepted set, rejects the whole document
        // before any node is changed.
        if (root == null || !acceptedRootElementNames.contains(root.getNodeName())) {
            throw new IllegalArgumentException("Unexpected XML root element");
        }
        // An explicit language wins; a blank one falls back to the document's targetLanguage
        // attribute, which getAttribute returns as "" when absent.
        String effectiveDestinationLanguage = StringUtils.defaultIfBlank(
            destinationLanguage, root.getAttribute("targetLanguage"));
        TranslationRules translationRules = this.translationRulesService().getTranslationRules();
        Map<String, Boolean> effectiveModelTranslatability = modelTranslatability == null ? Collections.emptyMap() : modelTranslatability;
        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so entry elements nested anywhere under the root are each applied in turn.
        NodeList entries = root.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Node node = entries.item(i);
            if (node instanceof Element) {
                applyEntry(sourceRoot, (Element) node, translationRules, effectiveDestinationLanguage,
                    effectiveModelTranslatability);
            }
        }
    }

    private void traverse(Resource resource, Resource sourceRoot, Document document, Element rootElement,
        TranslationRules translationRules, Map<String, Boolean> modelTranslatability) {
        NodeTranslatability nodeTranslatability = getNodeTranslatability(resource, translationRules);
        // A NON_TRANSLATABLE node prunes its whole subtree; any other state that is not
        // TRANSLATABLE skips the node's own properties but still descends into its children.
        if (NodeTranslatability.NON_TRANSLATABLE == nodeTranslatability) {
            return;
        }

        if (NodeTranslatability.TRANSLATABLE == nodeTranslatability) {
            // Properties are listed from the value map, but each one is then checked again against
            // the JCR property itself in shouldTranslate.
            ValueMap properties = resource.getValueMap();
            for (String propertyName : properties.keySet()) {
                Object value = properties.get(propertyName);
                if (shouldTranslate(resource, propertyName, value, translationRules, modelTranslatability)) {
                    this.appendEntry(document, rootElement, sourceRoot, resource, propertyName, value);
                }
            }
        }
        for (Resource child : resource.getChildren()) {
            this.traverse(child, sourceRoot, document, rootElement, translationRules, modelTranslatability);
        }
    }


    /**
     * Protected so subclasses can change how an entry is built or where it is added; the base walk
     * calls it for each property that passes shouldTranslate.
     */
    protected void appendEntry(Document document, Element rootElement, Resource sourceRoot, Resource resource,
        String propertyName, Object value) {
        Element entry = buildEntryElement(document, sourceRoot, resource, propertyName, value);
        // The node's context and max-length properties, when non-blank after trimming, are copied
        // onto every entry taken from that node.
        copyOptionalCrowdinMetadata(resource.getValueMap(), entry);
        rootElement.appendChild(entry);
    }

    private Element buildEntryElement(Document document, Resource sourceRoot, Resource resource,
        String propertyName, Object value) {
        Element entry = document.createElement("entry");
        entry.setAttribute("nodePath", toRelativePath(sourceRoot, resource));
        entry.setAttribute("property", propertyName);
        String resourceType = resource.getResourceType();
        if (StringUtils.isNotBlank(resourceType)) {
            entry.setAttribute("resourceType", resourceType);
        }
        // Only String and String[] values yield value children; for entries from traverse,
        // shouldTranslate has already excluded every other type.
        appendValues(document, entry, value);
        return entry;
    }

    private static void copyOptionalCrowdinMetadata(ValueMap properties, Element entry) {
        String context = StringUtils.trimToNull(properties.get("crowdinContext", String.class));
        if (context != null) {
            entry.setAttribute("crowdinContext", context);
        }
        String maxLength = StringUtils.trimToNull(properties.get("crowdinMaxLength", String.class));
        if (maxLength != null) {
            entry.setAttribute("crowdinMaxLength", maxLength);
        }
    }

    private static void appendValues(Document document, Element entry, Object value) {
        if (value instanceof String[]) {
            // Every array item is written, blank ones included, so the item count and order
            // survive a round trip.
            for (String item : (String[]) value) {
                appendValue(document, entry, item);
            }
        } else if (value instanceof String) {
            appendValue(document, entry, (String) value);
        }
    }

    private static void appendValue(Document document, Element entry, String value) {
        Element valueElement = document.createElement("value");
        valueElement.setTextContent(value);
        entry.appendChild(valueElement);
    }

    private void applyEntry(Resource sourceRoot, Element entry, TranslationRules translationRules,
        String destinationLanguage, Map<String, Boolean> modelTranslatability) {
        // sourceRoot is checked per entry, so a null root fails only when the first Element entry
        // is reached, and a document without entries passes.
        Resource checkedSourceRoot = Objects.requireNonNull(sourceRoot, "Source root must not be null");
        String nodePath = entry.getAttribute("nodePath");
        String propertyName = entry.getAttribute("property");
        // getAttribute returns "" for a missing attribute, so blank covers both absent and empty;
        // an entry written for the source root itself carries nodePath "" and is skipped here.
        if (StringUtils.isBlank(nodePath) || StringUtils.isBlank(propertyName)) {
            log.warn("Skipping XML entry with missing nodePath or property");
            return;
        }

        Resource targetNode = resolveNode(checkedSourceRoot, nodePath);
        if (targetNode == null) {
            log.warn("Skipping XML entry - node not found: {}/{}", checkedSourceRoot.getPath(), nodePath);
            return;
        }

        // Rules are evaluated against the target node now rather than taken from the XML, so an
        // entry naming a property the rules exclude changes nothing.
        PropertyTranslatability propertyTranslatability = getImportTranslatability(
            targetNode, propertyName, translationRules, modelTranslatability);
        if (PropertyTranslatability.NONE.equals(propertyTranslatability)) {
            return;
        }

        ModifiableValueMap properties = targetNode.adaptTo(ModifiableValueMap.class);
        if (properties == null) {
            log.warn("Skipping XML entry - node is not modifiable: {}", targetNode.getPath());
            return;
        }

        // A property marked for language update receives the destination language instead of the
        // entry's values; with a blank language it falls through and the values are written like
        // any other.
        if (propertyTranslatability.isUpdateDestinationLanguage()
            && StringUtils.isNotBlank(destinationLanguage)) {
            properties.put(propertyName, destinationLanguage);
            return;
        }

        // Only value elements that are direct children of this entry are read.
        List<String> values = readValues(entry);
        // No values removes the property; a current String[] keeps array form even for one value;
        // otherwise one value is stored as a String, e.g. ["Hallo"] becomes "Hallo", and several
        // become an array.
        if (values.isEmpty()) {
            properties.remove(propertyName);
        } else if (isMultiValueProperty(targetNode, propertyName)) {
            properties.put(propertyName, values.toArray(new String[0]));
        } else if (values.size() == 1) {
            properties.put(propertyName, values.get(0));
        } else {
            properties.put(propertyName, values.toArray(new String[0]));
        }
    }

    /**
     * A missing property reads as null and so counts as single-valued.
     */
    private static boolean isMultiValueProperty(Resource resource, String propertyName) {
        Object existingValue = resource.getValueMap().get(propertyName);
        return existingValue instanceof String[];
    }

    private static List<String> readValues(Element entry) {
        NodeList valueNodes = entry.getElementsByTagName("value");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < valueNodes.getLength(); i++) {
            Node valueNode = valueNodes.item(i);
            // getElementsByTagName also finds value elements nested deeper; the parent check keeps
            // only direct children, matching what appendValue writes.
            if (valueNode.getParentNode() == entry) {
                values.add(valueNode.getTextContent());
            }
        }
        return values;
    }

    private static PropertyTranslatability getImportTranslatability(
        Resource resource, String propertyName, TranslationRules translationRules,
        Map<String, Boolean> modelTranslatability) {
        // A TRUE model entry skips the node rule and the JCR property lookup, so it applies even
        // where the property does not yet exist on the node.
        if (Boolean.TRUE.equals(modelTranslatability.get(propertyName))) {
            return new PropertyTranslatability(true, false, true);
        }
        // Import requires the target node itself to be TRANSLATABLE; its ancestors are not
        // checked.
        if (NodeTranslatability.TRANSLATABLE != getNodeTranslatability(resource, translationRules)) {
            return PropertyTranslatability.NONE;
        }
        javax.jcr.Node node = resource.adaptTo(javax.jcr.Node.class);
        if (node == null) {
            log.warn("Skipping property without JCR node adapter: {}/{}", resource.getPath(), propertyName);
            return PropertyTranslatability.NONE;
        }
        try {
            // Without the model override above, a property absent on the node is never created.
            if (!node.hasProperty(propertyName)) {
                return PropertyTranslatability.NONE;
            }
            PropertyTranslatability translatability = translationRules.translatabilityOf(node.getProperty(propertyName));
            // Anything with neither flag set becomes NONE, the value applyEntry tests for.
            return translatability.isTranslate() || translatability.isUpdateDestinationLanguage()
                ? translatability : PropertyTranslatability.NONE;
        } catch (RepositoryException e) {
            // Repository errors are logged and become NONE, so one failing property skips its
            // entry without stopping the rest of the document.
            log.warn("Failed to evaluate translation rules for property {}/{}",
                resource.getPath(), propertyName, e);
            return PropertyTranslatability.NONE;
        }
    }

    /**
     * The blank path maps back to sourceRoot, matching the "" that toRelativePath produces for the
     * root itself. Empty segments from leading or doubled slashes are skipped, so "a//b" resolves
     * like "a/b". A ".." segment resolves to nothing, so the path stays under sourceRoot.
     */
    private static Resource resolveNode(Resource sourceRoot, String relativePath) {
        if (StringUtils.isBlank(relativePath)) {
            return sourceRoot;
        }
        Resource current = sourceRoot;
        for (String segment : relativePath.split("/")) {
            if (StringUtils.isBlank(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                return null;
            }
            // getChild is called one segment at a time; "a/b" under /src reaches /src/a/b, or null
            // if either level is missing.
            current = current.getChild(segment);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private static String toRelativePath(Resource sourceRoot, Resource resource) {
        String sourcePath = sourceRoot.getPath();
        String resourcePath = resource.getPath();
        if (sourcePath.equals(resourcePath)) {
            return "";
        }
        // The trailing slash in the prefix test stops a sibling such as /content/site-b from
        // passing as a child of /content/site.
        if (!resourcePath.startsWith(sourcePath + '/')) {
            throw new IllegalArgumentException("Resource is not under source root: " + resourcePath);
        }
        // E.g. source /content/site and resource /content/site/page/par give "page/par".
        return resourcePath.substring(sourcePath.length() + 1);
    }

    private static NodeTranslatability getNodeTranslatability(Resource resource, TranslationRules translationRules) {
        // A resource without a JCR node counts as NON_TRANSLATABLE, which in traverse prunes its
        // whole subtree.
        javax.jcr.Node node = resource.adaptTo(javax.jcr.Node.class);
        if (node == null) {
            log.warn("Skipping resource without JCR node adapter: {}", resource.getPath());
            return NodeTranslatability.NON_TRANSLATABLE;
        }

        return translationRules.translatabilityOf(node);
    }

    private static boolean shouldTranslate(Resource resource, String propertyName, Object value,
        TranslationRules translationRules, Map<String, Boolean> modelTranslatability) {
        // The value check runs before the model override, so even a TRUE model entry cannot export
        // a blank string or an array of only blank items.
        if (!hasTranslatableValue(value)) {
            return false;
        }
        if (Boolean.TRUE.equals(modelTranslatability.get(propertyName))) {
            return true;
        }
        javax.jcr.Node node = resource.adaptTo(javax.jcr.Node.class);
        if (node == null) {
            log.warn("Skipping property without JCR node adapter: {}/{}", resource.getPath(), propertyName);
            return false;
        }
        try {
            if (!node.hasProperty(propertyName)) {
                return false;
            }
            Property property = node.getProperty(propertyName);
            // Export needs the translate flag; a property marked only for language update is not
            // written, yet applyEntry can still set it on import.
            return translationRules.translatabilityOf(property).isTranslate();
        } catch (RepositoryException e) {
            log.warn("Failed to evaluate translation rules for property {}/{}",
                resource.getPath(), propertyName, e);
            return false;
        }
    }

    private static boolean hasTranslatableValue(Object value) {
        if (value instanceof String) {
            return StringUtils.isNotBlank((String) value);
        }
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            // An empty array or one like {"", " "} is skipped; {"", "x"} passes, and both items
            // are then written.
            return ArrayUtils.isNotEmpty(values) && Arrays.stream(values).anyMatch(StringUtils::isNotBlank);
        }
        return false;
    }

    private static Document newDocument() throws ParserConfigurationException {
        // A new factory with default settings per document; the builder only creates an empty
        // in-memory document and never parses input.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.newDocument();
    }
}
