package com.lorratec.log.factory.resolver.enums;

/**
 * A sub-category of a {@link LoggerCategory}: its name is appended to the category name to make
 * the logger name, e.g. "tm.mpr" + "vrt" gives the logger "tm.mpr.vrt".
 */
@FunctionalInterface
public interface LoggerSubCategory {

	/**
	 * @return the short name added after the category name.
	 */
	String getSubCategoryName();
}
