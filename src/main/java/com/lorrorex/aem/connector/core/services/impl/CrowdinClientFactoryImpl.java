/*
 * OSGi component that keeps one API connection, built from its URL and token settings, and wraps
 * it in a new status or translations API object on every call. Activation and each configuration
 * change replace the connection field. API objects handed out earlier keep the connection they
 * were built with, while later ones use the new settings.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.services.CrowdinClientFactory;
import com.lorrorex.client.core.http.ApiConnection;
import com.lorrorex.client.translations.TranslationsApi;
import com.lorrorex.client.translationstatus.TranslationStatusApi;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * Implementation of {@link CrowdinClientFactory}, set up from OSGi configuration.
 */
@Component(service = CrowdinClientFactory.class)
@Designate(ocd = CrowdinClientFactoryImpl.Config.class)
public class CrowdinClientFactoryImpl implements CrowdinClientFactory {

    /**
     * Metatype definition of the two settings; the token is typed as a password, so configuration
     * tools mask its value.
     */
    @ObjectClassDefinition(name = "Translation connector - platform API client")
    public @interface Config {

        @AttributeDefinition(name = "API URL", description = "Base URL of the translation platform's API")
        String apiUrl();

        @AttributeDefinition(name = "Token", description = "API token, sent as a bearer header",
            type = org.osgi.service.metatype.annotations.AttributeType.PASSWORD)
        String token();
    }

    private ApiConnection connection;

    /**
     * Runs on activation and again on each configuration change, so a new URL or token takes
     * effect without restarting the component.
     */
    @Activate
    @Modified
    protected void activate(Config config) {
        connection = new ApiConnection(config.apiUrl(), config.token());
    }

    @Override
    public TranslationStatusApi getTranslationStatusApi() {
        return new TranslationStatusApi(connection);
    }

    @Override
    public TranslationsApi getTranslationsApi() {
        return new TranslationsApi(connection);
    }
}
