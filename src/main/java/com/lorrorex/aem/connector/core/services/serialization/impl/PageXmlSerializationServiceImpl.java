package com.lorrorex.aem.connector.core.services.serialization.impl;

import com.lorrorex.aem.connector.core.services.serialization.XmlContentSerializer;
import com.lorrorex.aem.connector.core.services.translationrules.TranslationRulesService;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.w3c.dom.Document;

/**
 * {@link XmlContentSerializer} for Page Content.
 * Reuses the serialize/deserialize template from {@link AbstractContentXmlSerializationService}.
 */
@Component(service = XmlContentSerializer.class)
public class PageXmlSerializationServiceImpl
    extends AbstractContentXmlSerializationService
    implements XmlContentSerializer {

    private static final String CONTENT_TYPE_PAGE = "page";

    @Reference
    private TranslationRulesService translationRulesService;

    public PageXmlSerializationServiceImpl() {
    }

    PageXmlSerializationServiceImpl(TranslationRulesService translationRulesService) {
        this.translationRulesService = translationRulesService;
    }

    @Override
    public boolean supports(Resource resource, String contentType) {
        // A blank type is accepted like "page"; any other non-blank type is declined.
        if (StringUtils.isNotBlank(contentType) && !CONTENT_TYPE_PAGE.equals(contentType)) {
            return false;
        }
        // Experience Fragments are cq:Page resources too, but are handled by their own serializer
        return resolvePageRoot(resource).isPresent()
            && resolveExperienceFragmentRoot(resource).isEmpty();
    }

    @Override
    public Document serialize(Resource resource, String contentType) {
        // resourcePath keeps the error message from failing on a null resource.
        Resource pageRoot = resolvePageRoot(resource)
            .orElseThrow(() -> new IllegalArgumentException(
                "Resource is not under a cq:Page: " + resourcePath(resource)));
        // Only the jcr:content subtree is serialized, while the page root is passed along as the
        // reference resource.
        Resource contentRoot = pageRoot.getChild(JcrConstants.JCR_CONTENT);
        if (contentRoot == null) {
            throw new IllegalArgumentException(
                "Page has no jcr:content node: " + pageRoot.getPath());
        }

        // Unlike fragments, no per-element translatability map is passed, so only the Translation
        // Rules apply.
        return serializeContent(contentRoot, pageRoot, "page-content", contentType);
    }

    @Override
    public void deserialize(Document document, Resource resource, String destinationLanguage) {
        Resource pageRoot = resolvePageRoot(resource)
            .orElseThrow(() -> new IllegalArgumentException(
                "Resource is not under a cq:Page: " + resourcePath(resource)));
        // Only entries under a "page-content" root are applied.
        deserializeContent(document, pageRoot, destinationLanguage, Set.of("page-content"));
    }

    @Override
    protected TranslationRulesService translationRulesService() {
        return translationRulesService;
    }

    /**
     * Walks {@code resource} and its ancestors until it finds a {@code cq:Page} root.
     *
     * @param resource resource inside a Page.
     * @return the nearest enclosing {@code cq:Page} resource, or empty if none exists.
     */
    static Optional<Resource> resolvePageRoot(Resource resource) {
        // A null resource yields empty. The resource itself counts, so the nearest enclosing
        // cq:Page is returned.
        for (Resource current = resource; current != null; current = current.getParent()) {
            if (isPage(current)) {
                return Optional.of(current);
            }
        }
        return Optional.empty();
    }

    /**
     * Looks up the Experience Fragment root enclosing {@code resource}.
     *
     * @param resource resource inside an Experience Fragment.
     * @return the Experience Fragment root resource, or empty if none exists.
     */
    private static Optional<Resource> resolveExperienceFragmentRoot(Resource resource) {
        // The fragment lookup signals "not inside" with IllegalArgumentException, which is mapped
        // to empty.
        try {
            return Optional.of(XfXmlSerializationServiceImpl.resolveExperienceFragmentRoot(resource));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    /**
     * Determines whether {@code resource} itself is a cq:Page.
     *
     * @param resource resource to test.
     * @return true if resource's primary type is {@code cq:Page}.
     */
    static boolean isPage(Resource resource) {
        // Only the jcr:primaryType is checked. A missing type is treated as not a page.
        return resource != null && "cq:Page".equals(resource.getValueMap().get(
            JcrConstants.JCR_PRIMARYTYPE, String.class));
    }

    private static String resourcePath(Resource resource) {
        return resource != null ? resource.getPath() : null;
    }
}
