/*
 * Opens a service resource resolver for subservice crowdin through the Sling resolver factory. The
 * user and permissions it gets come from the service user mapping, and each caller must close the
 * resolver it receives.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.services.ServiceUserResolverProvider;

import java.util.Map;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link ServiceUserResolverProvider}: the service resolver of subservice {@code crowdin}.
 */
@Component(service = ServiceUserResolverProvider.class)
public class ServiceUserResolverProviderImpl implements ServiceUserResolverProvider {

    private static final String SUBSERVICE = "crowdin";

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Override
    public ResourceResolver getCrowdinResolver() throws LoginException {
        // A LoginException from the factory, for example when no mapping exists for the
        // subservice, passes straight to the caller.
        return resourceResolverFactory.getServiceResourceResolver(
            Map.of(ResourceResolverFactory.SUBSERVICE, SUBSERVICE));
    }
}
