package com.lorrorex.aem.connector.core.services.serialization.impl;

import com.lorrorex.aem.connector.core.services.ContentType;
import com.lorrorex.aem.connector.core.services.serialization.XmlContentSerializer;
import com.lorrorex.aem.connector.core.services.translationrules.TranslationRulesService;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.w3c.dom.Document;

/**
 * {@link XmlContentSerializer} for Experience Fragments: the whole fragment with all its variations.
 * Reuses the serialize/deserialize template from {@link AbstractContentXmlSerializationService}.
 */
@Component(service = XmlContentSerializer.class)
public class XfXmlSerializationServiceImpl
    extends AbstractContentXmlSerializationService
    implements XmlContentSerializer {

    private static final String XF_ROOT_ELEMENT = "xf-content";
    private static final String XF_PATH_PREFIX = "/content/experience-fragments/";
    private static final String XF_RESOURCE_TYPE = "cq/experience-fragments/components/experiencefragment";

    @Reference
    private TranslationRulesService translationRulesService;

    @Override
    public boolean supports(Resource resource, String contentType) {
        // An explicit type is accepted without checking the resource; a blank type needs an enclosing fragment.
        if (ContentType.EXPERIENCE_FRAGMENT.getValue().equals(contentType)) {
            return true;
        }
        if (StringUtils.isNotBlank(contentType)) {
            return false;
        }
        try {
            resolveExperienceFragmentRoot(resource);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public Document serialize(Resource resource, String contentType) {
        // The fragment page itself is the content root, so the variation pages below it are walked too.
        Resource xfRoot = resolveExperienceFragmentRoot(resource);
        return serializeContent(xfRoot, xfRoot, XF_ROOT_ELEMENT, contentType);
    }

    @Override
    public void deserialize(Document document, Resource resource, String destinationLanguage) {
        deserializeContent(document, resolveExperienceFragmentRoot(resource), destinationLanguage,
            Set.of(XF_ROOT_ELEMENT));
    }

    @Override
    protected TranslationRulesService translationRulesService() {
        return translationRulesService;
    }

    /**
     * Walks {@code resource} and its ancestors until it finds the Experience Fragment root: a {@code cq:Page}
     * below {@code /content/experience-fragments/} whose {@code jcr:content} has the fragment resource type.
     *
     * @throws IllegalArgumentException if {@code resource} is not inside an Experience Fragment
     */
    static Resource resolveExperienceFragmentRoot(Resource resource) {
        for (Resource current = resource; current != null; current = current.getParent()) {
            Resource content = current.getChild(JcrConstants.JCR_CONTENT);
            if (current.getPath().startsWith(XF_PATH_PREFIX) && PageXmlSerializationServiceImpl.isPage(current)
                && content != null && content.isResourceType(XF_RESOURCE_TYPE)) {
                return current;
            }
        }
        throw new IllegalArgumentException("Resource is not under an Experience Fragment: "
            + (resource != null ? resource.getPath() : null));
    }
}
