/*
 * Publishes the translation rules built from OSGi configuration. activate runs on activation and
 * again on every configuration change, each time replacing the stored rules with a new
 * TranslationRules object, which getTranslationRules then hands to every caller; a caller still
 * holding an earlier object keeps the earlier rules.
 */
package com.lorrorex.aem.connector.core.services.translationrules;

import java.util.Arrays;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * The translation rules as OSGi configuration.
 */
@Component(service = TranslationRulesService.class)
@Designate(ocd = TranslationRulesServiceImpl.Config.class)
public class TranslationRulesServiceImpl implements TranslationRulesService {

    @ObjectClassDefinition(name = "Translation connector - translation rules")
    public @interface Config {

        /**
         * A configured list replaces these defaults rather than adding to them.
         */
        @AttributeDefinition(name = "Translatable properties", description = "Property names whose text is translated")
        String[] translatableProperties() default {
            "jcr:title", "jcr:description", "text", "title", "alt", "dc:title", "dc:description"};

        @AttributeDefinition(name = "Language properties", description = "Property names set to the destination language")
        String[] languageProperties() default {"jcr:language"};

        /**
         * With the empty default no resource type is excluded until one is configured.
         */
        @AttributeDefinition(name = "Non-translatable resource types",
            description = "sling:resourceType values whose node and subtree are not translated")
        String[] nonTranslatableResourceTypes() default {};
    }

    /**
     * Null until activate has run.
     */
    private TranslationRules translationRules;

    @Activate
    @Modified
    protected void activate(Config config) {
        // Arrays.asList only wraps the arrays; TranslationRules makes its own copies.
        translationRules = new TranslationRules(Arrays.asList(config.translatableProperties()),
            Arrays.asList(config.languageProperties()), Arrays.asList(config.nonTranslatableResourceTypes()));
    }

    @Override
    public TranslationRules getTranslationRules() {
        return translationRules;
    }
}
