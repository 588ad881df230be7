package com.lorrorex.aem.connector.core.services.serialization.impl;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.ElementTemplate;
import com.adobe.cq.dam.cfm.FragmentTemplate;
import com.lorrorex.aem.connector.core.services.serialization.XmlContentSerializer;
import com.lorrorex.aem.connector.core.services.translationrules.TranslationRulesService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@link XmlContentSerializer} for Content Fragments below {@code /content/dam/}. On top of the shared
 * {@link AbstractContentXmlSerializationService} template it reads the translatability flags of the CF model
 * and handles the text of legacy renditions below {@code jcr:content/renditions}.
 */
@Slf4j
@Component(service = XmlContentSerializer.class)
public class CfXmlSerializationServiceImpl extends AbstractContentXmlSerializationService implements XmlContentSerializer {

    private static final String CONTENT_TYPE_CONTENT_FRAGMENT = "content-fragment";

    /**
     * Set either by OSGi injection, with the public no-arg constructor, or through the
     * package-private constructor. translationRulesService() hands it to the base class.
     */
    @Reference
    private TranslationRulesService translationRulesService;

    public CfXmlSerializationServiceImpl() {
    }

    CfXmlSerializationServiceImpl(TranslationRulesService translationRulesService) {
        this.translationRulesService = translationRulesService;
    }

    @Override
    public boolean supports(Resource resource, String contentType) {
        // An explicit "content-fragment" type always wins, and any other non-blank type is
        // refused. Only a blank or null type falls back to checking the resource's ancestry, so
        // "page" for a resource inside a fragment returns false.
        if (CONTENT_TYPE_CONTENT_FRAGMENT.equals(contentType)) {
            return true;
        }
        if (StringUtils.isNotBlank(contentType)) {
            return false;
        }
        return isUnderContentFragment(resource);
    }

    @Override
    public Document serialize(Resource resource, String contentType) {
        // Throws IllegalArgumentException for resources outside a fragment, so the lines below
        // always have a non-null root.
        Resource cfRoot = resolveContentFragmentRoot(resource);
        Resource contentRoot = cfRoot.getChild(JcrConstants.JCR_CONTENT);
        if (contentRoot == null) {
            throw new IllegalArgumentException(
                "Content Fragment has no jcr:content node: " + cfRoot.getPath());
        }

        // The "cf-content" root name here matches the set passed in deserialize.
        Document document = serializeContent(
            contentRoot, cfRoot, "cf-content", contentType,
            buildTranslatabilityMap(cfRoot));
        // Runs after the shared serialization, so rendition entries are added after the entries
        // that serializeContent wrote.
        appendLegacyRenditionEntries(document, cfRoot, contentRoot);
        return document;
    }

    @Override
    public void deserialize(Document document, Resource resource, String destinationLanguage) {
        Resource cfRoot = resolveContentFragmentRoot(resource);
        // Rendition text is written first; after that the whole document, with the same model map,
        // goes through deserializeContent.
        applyLegacyRenditionEntries(document, cfRoot);
        deserializeContent(
            document, cfRoot, destinationLanguage, Set.of("cf-content"),
            buildTranslatabilityMap(cfRoot));
    }

    @Override
    protected TranslationRulesService translationRulesService() {
        return translationRulesService;
    }

    /**
     * Looks up the Content Fragment model's per-element {@code translatable} flags, keyed by element name.
     * If the fragment cannot be adapted to {@link ContentFragment} or its model cannot be read, an empty map
     * is returned and only the Translation Rules apply.
     */
    static Map<String, Boolean> buildTranslatabilityMap(Resource cfRoot) {
        try {
            ContentFragment fragment = cfRoot.adaptTo(ContentFragment.class);
            if (fragment == null) {
                log.debug("ContentFragment adapter unavailable for {}, "
                    + "falling back to Translation Rules only", cfRoot.getPath());
                return Collections.emptyMap();
            }
            FragmentTemplate template = fragment.getTemplate();
            if (template == null) {
                return Collections.emptyMap();
            }
            Iterator<ElementTemplate> elements = template.getElements();
            if (elements == null) {
                return Collections.emptyMap();
            }
            Map<String, Boolean> result = new HashMap<>();
            while (elements.hasNext()) {
                ElementTemplate element = elements.next();
                // Elements with a null or blank name are skipped, since the name is the map key.
                if (element == null || StringUtils.isBlank(element.getName())) {
                    continue;
                }
                Map<String, Object> metaData = element.getMetaData();
                // An element without the key stays out of the map, so only the Translation Rules
                // decide for it.
                if (!metaData.containsKey("translatable")) {
                    continue;
                }
                Object value = metaData.get("translatable");
                // Boolean values are used as is. Other non-null values go through parseBoolean, so
                // "TRUE" gives true and "yes" gives false. A null value adds nothing.
                if (value instanceof Boolean) {
                    result.put(element.getName(), (Boolean) value);
                } else if (value != null) {
                    result.put(element.getName(), Boolean.parseBoolean(String.valueOf(value)));
                }
            }
            return result;
        } catch (RuntimeException e) {
            log.debug("Failed to read CF model translatability for {}, "
                + "falling back to Translation Rules only: {}", cfRoot.getPath(), e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Appends entries for legacy rendition text content that only exists below {@code jcr:content/renditions}.
     */
    private void appendLegacyRenditionEntries(Document document, Resource cfRoot, Resource contentRoot) {
        // A data child means structured element data exists, and the renditions are then ignored.
        // isContentFragment also treats this child as a fragment marker.
        if (contentRoot.getChild("data") != null) {
            return;
        }
        Resource renditions = contentRoot.getChild("renditions");
        if (renditions == null) {
            return;
        }
        // Each rendition is read through its own jcr:content. Renditions without one are skipped.
        for (Resource rendition : renditions.getChildren()) {
            Resource renditionContent = rendition.getChild(JcrConstants.JCR_CONTENT);
            if (renditionContent == null) {
                continue;
            }
            appendLegacyRenditionEntry(document, cfRoot, renditionContent);
        }
    }

    private void appendLegacyRenditionEntry(Document document, Resource cfRoot, Resource renditionContent) {
        ValueMap properties = renditionContent.getValueMap();
        if (!isTextMimeType(properties.get(JcrConstants.JCR_MIMETYPE, String.class))) {
            return;
        }
        String text = readRenditionText(properties);
        // Blank text, and text that could not be read (null), produce no entry.
        if (StringUtils.isBlank(text)) {
            return;
        }
        // The entry uses cfRoot, the rendition's jcr:content and property jcr:data, which are the
        // values that applyLegacyRenditionEntry later filters on.
        appendEntry(document, document.getDocumentElement(), cfRoot, renditionContent,
            JcrConstants.JCR_DATA, text);
    }

    private boolean isTextMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("text/");
    }

    private String readRenditionText(ValueMap properties) {
        // try-with-resources closes the stream. The bytes are decoded as UTF-8, matching the
        // encoding used when writing back.
        try (InputStream data = properties.get(JcrConstants.JCR_DATA, InputStream.class)) {
            return data == null ? null : IOUtils.toString(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Failed to read legacy rendition text: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Writes translated entries back to legacy rendition text content below {@code jcr:content/renditions}.
     */
    private void applyLegacyRenditionEntries(Document document, Resource cfRoot) {
        // getElementsByTagName matches entries at any depth, not only direct children of the root.
        NodeList entries = document.getDocumentElement().getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Node node = entries.item(i);
            if (node instanceof Element) {
                applyLegacyRenditionEntry(cfRoot, (Element) node);
            }
        }
    }

    private void applyLegacyRenditionEntry(Resource cfRoot, Element entry) {
        String nodePath = entry.getAttribute("nodePath");
        String property = entry.getAttribute("property");
        // Only jcr:data entries at rendition paths are handled here. All other entries are left to
        // deserializeContent.
        if (!JcrConstants.JCR_DATA.equals(property) || !isLegacyRenditionNodePath(nodePath)) {
            return;
        }

        // nodePath is resolved relative to the fragment root, e.g.
        // "jcr:content/renditions/original/jcr:content".
        Resource renditionContent = cfRoot.getChild(nodePath);
        if (renditionContent == null) {
            log.warn("Skipping legacy rendition entry - node not found: {}/{}", cfRoot.getPath(), nodePath);
            return;
        }

        // With several value elements only the first is written. An entry with none leaves the
        // rendition untouched.
        NodeList valueNodes = entry.getElementsByTagName("value");
        if (valueNodes.getLength() == 0) {
            return;
        }

        // Adaptation returns null when the node cannot be modified through this resolver.
        ModifiableValueMap properties = renditionContent.adaptTo(ModifiableValueMap.class);
        if (properties == null) {
            log.warn("Skipping legacy rendition entry - node is not modifiable: {}",
                renditionContent.getPath());
            return;
        }

        String text = valueNodes.item(0).getTextContent();
        // Replaces the binary with the UTF-8 bytes of the translation. No commit happens in this
        // method.
        properties.put(JcrConstants.JCR_DATA,
            new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * "jcr:content/renditions/original/jcr:content" passes.
     * "jcr:content/renditions/../x/jcr:content" fails on its ".." segment, and
     * "jcr:content/data/jcr:content" fails the prefix check.
     */
    private boolean isLegacyRenditionNodePath(String nodePath) {
        return StringUtils.isNotBlank(nodePath)
            && nodePath.startsWith("jcr:content/renditions/")
            && nodePath.endsWith("/" + JcrConstants.JCR_CONTENT)
            && !ArrayUtils.contains(nodePath.split("/"), "..");
    }

    /**
     * Walks {@code resource} and its ancestors until it finds a Content Fragment root.
     *
     * @param resource a resource inside a Content Fragment
     * @return the Content Fragment root resource
     * @throws IllegalArgumentException if not a descendant of a Content Fragment
     */
    static Resource resolveContentFragmentRoot(Resource resource) {
        if (resource == null) {
            throw new IllegalArgumentException("Resource must not be null");
        }
        // The resource itself is checked first, then each parent in turn, so the nearest enclosing
        // fragment is returned.
        for (Resource current = resource; current != null; current = current.getParent()) {
            if (isContentFragment(current)) {
                return current;
            }
        }
        throw new IllegalArgumentException(
            "Resource is not under a Content Fragment: " + resource.getPath());
    }

    private static boolean isUnderContentFragment(Resource resource) {
        try {
            // The exception is turned into a boolean, so supports never throws for resources
            // outside a fragment or for null.
            resolveContentFragmentRoot(resource);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static boolean isContentFragment(Resource resource) {
        // The checks run from cheapest to most specific: primary type, then path, then
        // jcr:content. Any one of the three markers below is enough.
        if (!isDamAsset(resource)) {
            return false;
        }
        if (!resource.getPath().startsWith("/content/dam/")) {
            return false;
        }
        Resource content = resource.getChild(JcrConstants.JCR_CONTENT);
        if (content == null) {
            return false;
        }
        ValueMap properties = content.getValueMap();
        // contentFragment defaults to false when absent. A non-blank cq:model or a data child also
        // qualifies the asset.
        return properties.get("contentFragment", Boolean.FALSE)
            || StringUtils.isNotBlank(properties.get("cq:model", String.class))
            || content.getChild("data") != null;
    }

    private static boolean isDamAsset(Resource resource) {
        return resource != null
            && "dam:Asset".equals(resource.getValueMap().get(JcrConstants.JCR_PRIMARYTYPE, String.class));
    }
}
