/*
 * Supplies the audit logger sub-categories; each constant carries the lowercase name that
 * getSubCategoryName returns, e.g. CONFIG gives "config".
 */
package com.lorratec.audit.log;

import com.lorratec.log.factory.resolver.enums.LoggerSubCategory;

public enum AuditLoggerCategories implements LoggerSubCategory {
    SYSLOG("syslog"),
    CONFIG("config"),
    SERVICE("service");

    private final String subCategoryName;

    private AuditLoggerCategories(String subCategoryName) {
        this.subCategoryName = subCategoryName;
    }

    @Override
    public String getSubCategoryName() {
        return subCategoryName;
    }
}
