/*
 * Holds the industry code constant that identifies the AI content module.
 */
package com.telnelin.aicontent;

/**
 * AI内容生产行业模块常量。
 */
public final class AiContentModule {

    /** 行业编码。 */
    public static final String INDUSTRY_CODE = "AI_CONTENT";

    private AiContentModule() {
    }
}
