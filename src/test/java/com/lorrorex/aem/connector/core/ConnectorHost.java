// Stands in for the content management host, which cannot be had here: see README.md. It starts aem-mock on a
// real Oak repository, loads content, starts the platform server stand-in and registers every component of
// the bundle as the host would. The tests and the example both run the bundle through it.
package com.lorrorex.aem.connector.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorex.aem.connector.core.services.impl.CrowdinClientFactoryImpl;
import com.lorrorex.aem.connector.core.services.impl.CrowdinDownloadServiceImpl;
import com.lorrorex.aem.connector.core.services.impl.JobErrorHandlerImpl;
import com.lorrorex.aem.connector.core.services.impl.LanguageCopyServiceImpl;
import com.lorrorex.aem.connector.core.services.impl.ReferenceUpdateServiceImpl;
import com.lorrorex.aem.connector.core.services.impl.ServiceUserResolverProviderImpl;
import com.lorrorex.aem.connector.core.services.impl.TargetPathServiceImpl;
import com.lorrorex.aem.connector.core.services.impl.TranslationDownloaderImpl;
import com.lorrorex.aem.connector.core.services.impl.TranslationRepositoryImpl;
import com.lorrorex.aem.connector.core.services.impl.TranslationStatusServiceImpl;
import com.lorrorex.aem.connector.core.services.impl.XliffConversionServiceImpl;
import com.lorrorex.aem.connector.core.services.serialization.impl.AssetXmlSerializationServiceImpl;
import com.lorrorex.aem.connector.core.services.serialization.impl.CfXmlSerializationServiceImpl;
import com.lorrorex.aem.connector.core.services.serialization.impl.PageXmlSerializationServiceImpl;
import com.lorrorex.aem.connector.core.services.serialization.impl.WebXmlConversionServiceImpl;
import com.lorrorex.aem.connector.core.services.serialization.impl.XfXmlSerializationServiceImpl;
import com.lorrorex.aem.connector.core.services.serialization.impl.XmlSerializationServiceImpl;
import com.lorrorex.aem.connector.core.services.translationrules.TranslationRulesServiceImpl;
import com.lorrorex.platform.PlatformServer;

import io.wcm.testing.mock.aem.junit5.AemContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.sling.testing.mock.sling.ResourceResolverType;

public final class ConnectorHost extends AemContext implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Every component of the bundle, each after the services it references. */
    private static final List<Class<?>> COMPONENTS = List.of(
        TranslationRulesServiceImpl.class, PageXmlSerializationServiceImpl.class,
        XfXmlSerializationServiceImpl.class, CfXmlSerializationServiceImpl.class,
        AssetXmlSerializationServiceImpl.class, XmlSerializationServiceImpl.class,
        WebXmlConversionServiceImpl.class, XliffConversionServiceImpl.class, CrowdinClientFactoryImpl.class,
        JobErrorHandlerImpl.class, TranslationStatusServiceImpl.class, CrowdinDownloadServiceImpl.class,
        ServiceUserResolverProviderImpl.class, TranslationRepositoryImpl.class, LanguageCopyServiceImpl.class,
        TargetPathServiceImpl.class, ReferenceUpdateServiceImpl.class, TranslationDownloaderImpl.class);

    private final PlatformServer platform;

    /**
     * Starts the host on a data folder: {@code content.json} (absolute repository paths to subtrees),
     * {@code translations/} (served by the platform stand-in) and an optional {@code config.json}
     * (component class name to configuration properties).
     */
    public ConnectorHost(Path data) throws IOException {
        super(ResourceResolverType.JCR_OAK);
        setUpContext();
        Iterator<Map.Entry<String, JsonNode>> subtrees = MAPPER.readTree(data.resolve("content.json").toFile()).fields();
        while (subtrees.hasNext()) {
            Map.Entry<String, JsonNode> subtree = subtrees.next();
            load().json(new ByteArrayInputStream(MAPPER.writeValueAsBytes(subtree.getValue())), subtree.getKey());
        }
        platform = PlatformServer.start(0, data.resolve("translations"));
        Path configFile = data.resolve("config.json");
        JsonNode config = Files.exists(configFile) ? MAPPER.readTree(configFile.toFile()) : MAPPER.createObjectNode();
        for (Class<?> component : COMPONENTS) {
            Map<String, Object> properties = new HashMap<>();
            config.path(component.getName()).fields().forEachRemaining(property -> properties.put(property.getKey(),
                property.getValue().isArray() ? MAPPER.convertValue(property.getValue(), String[].class)
                    : MAPPER.convertValue(property.getValue(), Object.class)));
            if (component == CrowdinClientFactoryImpl.class) {
                properties.put("apiUrl", platform.getBaseUrl());
            }
            registerInjectActivateService(component, properties);
        }
    }

    @Override
    public void close() {
        platform.close();
        tearDownContext();
    }
}
