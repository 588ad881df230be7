package com.lorrorex.aem.connector.core.services.translationrules;

/**
 * Hands out the translation rules in force.
 */
public interface TranslationRulesService {

    TranslationRules getTranslationRules();
}
