/*
 * Names the logger sub-categories "mpr", "vrt" and "4d" through LoggerSubCategory; each constant
 * stores its string and returns it unchanged.
 */
package telvetro.om.image.mpr.enums;

import com.lorratec.log.factory.resolver.enums.LoggerSubCategory;

/**
 * logger工厂加载器的loggerName枚举类型
 *
 */
public enum MprLoggerSubCategory implements LoggerSubCategory {

    MPR_MPR("mpr"),

    VRT("vrt"),

    FOUR_D("4d");

    private String subCategoryName;

    MprLoggerSubCategory(String loggerName){
        this.subCategoryName = loggerName;
    }

    @Override
    public String getSubCategoryName() {
        return this.subCategoryName;
    }
}
