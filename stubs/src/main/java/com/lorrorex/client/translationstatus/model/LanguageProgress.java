// Stand-in of the translation platform's API client: see README.md.
package com.lorrorex.client.translationstatus.model;

/**
 * How far one language of a file is translated and approved, in percent.
 */
public class LanguageProgress {

    private final String languageId;
    private final int translationProgress;
    private final int approvalProgress;

    public LanguageProgress(String languageId, int translationProgress, int approvalProgress) {
        this.languageId = languageId;
        this.translationProgress = translationProgress;
        this.approvalProgress = approvalProgress;
    }

    public String getLanguageId() {
        return languageId;
    }

    public int getTranslationProgress() {
        return translationProgress;
    }

    public int getApprovalProgress() {
        return approvalProgress;
    }
}
