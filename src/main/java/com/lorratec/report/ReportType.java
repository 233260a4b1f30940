package com.lorratec.report;

/**
 * enumeration of all possible types of report
 * 
 */
public enum ReportType
{
    // -- PDF --
    PDF,

    // -- CSV --
    CSV,

    /**
     * The lowercase name of the constant is the extension of the exported file.
     */
    DOC,

    // -- Excel --
    XLS;
}
