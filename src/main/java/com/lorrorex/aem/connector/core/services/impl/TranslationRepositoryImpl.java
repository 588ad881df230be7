/*
 * Sets imported to true on the item node at translationRequestPath/items/itemId. It opens its own
 * service resolver for this one change and commits before returning.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.services.ServiceUserResolverProvider;
import com.lorrorex.aem.connector.core.services.TranslationRepository;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link TranslationRepository}; each change is committed through its own service resolver.
 */
@Component(service = TranslationRepository.class)
public class TranslationRepositoryImpl implements TranslationRepository {

    @Reference
    private ServiceUserResolverProvider resolverProvider;

    @Override
    public void markContentItemImported(String translationRequestPath, String itemId)
        throws LoginException, PersistenceException {
        // Try-with-resources closes the resolver even when the lookup or the commit fails, and any
        // uncommitted change is dropped along with it.
        try (ResourceResolver resolver = resolverProvider.getCrowdinResolver()) {
            String itemPath = translationRequestPath + "/items/" + itemId;
            Resource item = resolver.getResource(itemPath);
            ModifiableValueMap properties = item == null ? null : item.adaptTo(ModifiableValueMap.class);
            if (properties == null) {
                // A missing item, or one the service user cannot modify, is reported as a
                // PersistenceException rather than being skipped.
                throw new PersistenceException("Translation item not found or not modifiable: " + itemPath);
            }
            properties.put("imported", true);
            resolver.commit();
        }
    }
}
