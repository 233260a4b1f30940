package com.lorratec.log.factory;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.log.factory.resolver.enums.LoggerSubCategory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Gives the slf4j loggers of the suite (backed by logback). Their names are built from a
 * {@link LoggerCategory} and an optional {@link LoggerSubCategory}, so that the log levels can be
 * set per category in the logback configuration.
 */
public final class LoggerFactory {

	/**
	 * Category of the loggers returned by {@link #getDefaultLogger()}.
	 */
	private static final LoggerCategory DEFAULT_CATEGORY = LoggerCategory.TM_CORE;

	/**
	 * Created eagerly at class loading; the factory holds no state.
	 */
	private static final LoggerFactory INSTANCE = new LoggerFactory();

	private LoggerFactory() {
	}

	/**
	 * @return the single instance.
	 */
	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the logger of the core category, used by the classes that log no specific matter.
	 */
	public Logger getDefaultLogger() {
		return getLogger(DEFAULT_CATEGORY);
	}

	/**
	 * @param category the category of the logger
	 * @return the logger named after the category.
	 */
	public Logger getLogger(final LoggerCategory category) {
		// Loggers are looked up by name, so the same category always yields the same logger.
		return org.slf4j.LoggerFactory.getLogger(category.getCategoryName());
	}

	/**
	 * @param category the category of the logger
	 * @param subCategory the sub-category; null or an empty name gives the category logger
	 * @return the logger named "category.subCategory".
	 */
	public Logger getLogger(final LoggerCategory category, final LoggerSubCategory subCategory) {
		// Falls back to the category logger instead of building a name with a trailing dot such as
		// "tm.mpr.".
		if (subCategory == null || StringUtils.isEmpty(subCategory.getSubCategoryName())) {
			return getLogger(category);
		}
		// For example, TM_MPR with a sub-category "vrt" gives "tm.mpr.vrt", a child logger that
		// takes the level of "tm.mpr" unless it has its own.
		return org.slf4j.LoggerFactory.getLogger(category.getCategoryName() + "." + subCategory.getSubCategoryName());
	}
}
