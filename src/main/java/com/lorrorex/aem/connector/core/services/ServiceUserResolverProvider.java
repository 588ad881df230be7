package com.lorrorex.aem.connector.core.services;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Opens the connector's service resource resolver; the caller closes it.
 */
public interface ServiceUserResolverProvider {

    ResourceResolver getCrowdinResolver() throws LoginException;
}
