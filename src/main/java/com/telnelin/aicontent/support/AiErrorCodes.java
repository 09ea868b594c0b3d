/*
 * Holds the integer error codes this module reports, one constant per failure kind, numbered
 * consecutively from 7101 to 7110.
 */
package com.telnelin.aicontent.support;

/** 本模块错误码。 */
public final class AiErrorCodes {
    /**
     * The private constructor keeps this a constants holder that is never instantiated.
     */
    private AiErrorCodes() {}

    public static final int WORKFLOW_NOT_FOUND   = 7101;
    public static final int NODE_STATE           = 7102;
    public static final int PROVIDER_NOT_CONFIGURED = 7103;
    public static final int GENERATE_FAILED      = 7104;
    public static final int REVIEW_ALREADY_DONE  = 7105;
    public static final int FILE_TYPE_UNSUPPORTED = 7106;
    public static final int STORAGE_NOT_CONFIGURED = 7107;
    public static final int CONTENT_BLOCKED       = 7108;
    public static final int AGREEMENT_REQUIRED    = 7109;
    public static final int NO_PERMISSION         = 7110;
}
