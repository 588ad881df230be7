package com.lorrorex.aem.connector.core.services.translationrules;

import lombok.Value;

/**
 * How a property takes part in translation: its text is translated, or it receives the destination language.
 */
@Value
public class PropertyTranslatability {

    public static final PropertyTranslatability NONE = new PropertyTranslatability(false, false, false);

    boolean translate;
    boolean updateDestinationLanguage;
    boolean inherit;
}
