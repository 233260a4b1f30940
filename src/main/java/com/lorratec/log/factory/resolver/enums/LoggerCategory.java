/*
 * Each constant carries a logger name, a description for display and two flags, and the
 * advanced-only flag is set on reporting constants alone. getEnum maps a logger name back to a
 * constant, either by an exact match or by the deepest category whose name plus a dot starts the
 * logger name. Loggers made with a sub-category therefore resolve to their category. Names that no
 * constant covers resolve to null, including the shared parents "tm.perf", "tm.stat" and
 * "tm.test".
 */
package com.lorratec.log.factory.resolver.enums;

/**
 * Categories of the loggers of the suite. Each category is a logback logger name under "tm."; a
 * {@link LoggerSubCategory} adds one more level to it (e.g. "tm.mpr" and "tm.mpr.vrt").
 * <p>
 * Reporting categories write reports (lists of imported, deleted, sent... elements) rather than
 * diagnostic messages: the log level pages hide them, except the ones marked for the advanced view.
 */
public enum LoggerCategory {
	/**
	 * The four performance constants share the parent name "tm.perf", which is not itself a
	 * constant.
	 */
	PERF_COMPARISON("tm.perf.comparison", "Performance measures of comparison", false, false),
	PERF_CORE("tm.perf.core", "Performance measures of core", false, false),
	PERF_DATABASE("tm.perf.database", "Performance measures of database", false, false),
	PERF_QUERY_RETRIEVE("tm.perf.queryretrieve", "Performance measures of query retrieve", false, false),
	SIMPLE_AUDIT("tm.audit", "Simple audit logs", false, false),
	SYSLOG_AUDIT("tm.syslogaudit", "Syslog audit logs", false, false),
	TM_ANNOTATION_DOC("tm.annotationdoc", "Annotation doc logs", false, false),
	TM_ANNOTATION_QUERY("tm.annotationquery", "Annotation query logs", false, false),
	TM_AUTHENTICATION("tm.authentication", "Authentication logs", false, false),
	TM_CENTRAL_CONFIG("tm.centralconfig", "Central config logs", false, false),
	/**
	 * The third argument is the reporting flag and the fourth the advanced-only flag. This is the
	 * first constant with reporting set, and its advanced-only flag is false.
	 */
	TM_CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION("tm.checkstoragepathagainsturldailyaction", "Report of check storage path against url daily action", true, false),
	TM_CLEANING("tm.cleaning", "Cleaning logs", false, false),
	/**
	 * LoggerFactory uses this constant for its default logger.
	 */
	TM_CORE("tm.core", "Core logs", false, false),
	TM_DAILY_ACTIONS("tm.dailyactions", "Daily actions logs", false, false),
	TM_DECOMPRESSION("tm.decompression", "Decompression logs", false, false),
	TM_DELETE("tm.delete", "Delete logs", false, false),
	TM_DICOM("tm.dicom", "Dicom logs", false, false),
	TM_DICOMIZED("tm.dicomized", "Report of dicomized", true, false),
	TM_DICOM_PRINT("tm.dicomprint", "Dicom print logs", false, false),
	TM_DICOM_QR("tm.dicomqr", "Dicom qr logs", false, false),
	TM_DICOM_SEND("tm.dicomsend", "Dicom send logs", false, false),
	TM_DOC_SENT("tm.docsent", "Report of doc sent", true, false),
	TM_DUPLICATE_TME("tm.duplicatetme", "Report of duplicate tme", true, false),
	TM_EL_ID_NOT_FOUND("tm.elidnotfound", "Report of el id not found", true, false),
	TM_EMERGENCY("tm.emergency", "Emergency logs", false, false),
	TM_FILES_NOT_FOUND_IN_STORAGE_PATHS("tm.filesnotfoundinstoragepaths", "Report of files not found in storage paths", true, false),
	TM_FILL_BACKUP_URL_FROM_STORAGE_LIBRARY("tm.fillbackupurlfromstoragelibrary", "Report of fill backup url from storage library", true, false),
	TM_FILL_DB_FROM_HEADERS("tm.filldbfromheaders", "Report of fill db from headers", true, false),
	TM_FREEZE_WORKSPACE("tm.freezeworkspace", "Freeze workspace logs", false, false),
	TM_HPDISPLAY("tm.hpdisplay", "Hpdisplay logs", false, false),
	TM_IMPORTED("tm.imported", "Report of imported", true, false),
	TM_INCOMING_FILES("tm.incomingfiles", "Report of incoming files", true, false),
	TM_JAI("tm.jai", "Jai logs", false, false),
	TM_LDAP("tm.ldap", "Ldap logs", false, false),
	TM_LUCENE("tm.lucene", "Lucene logs", false, false),
	TM_MEASURE("tm.measure", "Measure logs", false, false),
	TM_MEASURE_TRACKER("tm.measuretracker", "Measure tracker logs", false, false),
	TM_MEDIUM_BURNED("tm.mediumburned", "Report of medium burned", true, false),
	TM_MPPS("tm.mpps", "Mpps logs", false, false),
	TM_MPR("tm.mpr", "Mpr logs", false, false),
	TM_NOT_DELETED("tm.notdeleted", "Report of not deleted", true, false),
	TM_NOT_DICOMIZED("tm.notdicomized", "Report of not dicomized", true, false),
	TM_NOT_IMPORTED("tm.notimported", "Report of not imported", true, false),
	TM_NO_ELEMENTS_IN_DB_FOR_THIS_FILE("tm.noelementsindbforthisfile", "Report of no elements in db for this file", true, false),
	TM_ONE_CLICK_COMPARE("tm.oneclickcompare", "One click compare logs", false, false),
	TM_PATIENT("tm.patient", "Patient logs", false, false),
	TM_PLUGIN("tm.plugin", "Plugin logs", false, false),
	TM_PREFETCHER("tm.prefetcher", "Prefetcher logs", false, false),
	TM_PROFILE_KEYS("tm.profilekeys", "Profile keys logs", false, false),
	TM_PROPERTIES("tm.properties", "Properties logs", false, false),
	TM_REBOOT("tm.reboot", "Reboot logs", false, false),
	TM_RECEIVED_DOCUMENT("tm.receiveddocument", "Report of received document", true, false),
	TM_RECOMPRESSION_ERROR("tm.recompressionerror", "Report of recompression error", true, false),
	TM_RECOMPRESSION_OK("tm.recompressionok", "Report of recompression ok", true, false),
	TM_REFERENCE_LINES("tm.referencelines", "Reference lines logs", false, false),
	TM_REGISTRATION("tm.registration", "Registration logs", false, false),
	TM_REPORTING("tm.reporting", "Reporting logs", false, false),
	TM_REPORT_STATUS("tm.reportstatus", "Report of report status", true, false),
	TM_REST_API("tm.restapi", "Rest api logs", false, false),
	TM_RT("tm.rt", "Rt logs", false, false),
	/**
	 * The first constant with both flags set; like every advanced-only constant, it is also
	 * reporting.
	 */
	TM_SHOW_PROCESS_LIST_MONITOR("tm.showprocesslistmonitor", "Report of show process list monitor", true, true),
	TM_SINGLE_TOOLBAR("tm.singletoolbar", "Single toolbar logs", false, false),
	TM_SQL("tm.sql", "Sql logs", false, false),
	/**
	 * The statistics constants sit one level deeper under "tm.stat", a parent that is no constant,
	 * so getEnum("tm.stat") returns null.
	 */
	TM_STAT_CONNECTION("tm.stat.connection", "Statistics of connection", true, true),
	TM_STAT_DOWNLOAD("tm.stat.download", "Statistics of download", true, true),
	TM_STAT_PUBLISHING("tm.stat.publishing", "Statistics of publishing", true, true),
	TM_STAT_WEB_FTP_PUBLICATION("tm.stat.webftppublication", "Statistics of web ftp publication", true, true),
	TM_STORAGE_COMMIT("tm.storagecommit", "Storage commit logs", false, false),
	TM_STORAGE_COMMITMENTS("tm.storagecommitments", "Report of storage commitments", true, false),
	/**
	 * The test result constants set neither flag, so isReporting returns false for them.
	 */
	TM_TEST_ANATOMICAL_COMPARISON_RESULT("tm.test.anatomicalcomparisonresult", "Test results: anatomical comparison result", false, false),
	TM_TEST_LOADING_RESULTS("tm.test.loadingresults", "Test results: loading results", false, false),
	TM_TEST_STDEV("tm.test.stdev", "Test results: stdev", false, false),
	TM_TEST_STRESS_TEST("tm.test.stresstest", "Test results: stress test", false, false),
	TM_THREAD_DUMP("tm.threaddump", "Report of thread dump", true, true),
	TM_THUMB_EXPORT("tm.thumbexport", "Thumb export logs", false, false),
	TM_TMAAC_CONNECTIONS("tm.tmaacconnections", "Report of tmaac connections", true, true),
	TM_TRANSFER("tm.transfer", "Transfer logs", false, false),
	TM_UPGRADE("tm.upgrade", "Upgrade logs", false, false),
	TM_VIDEO("tm.video", "Video logs", false, false),
	TM_WORKLIST("tm.worklist", "Worklist logs", false, false),
	TM_WORKLIST_ASSOCIATIONS("tm.worklistassociations", "Worklist associations logs", false, false),
	TM_ZIP("tm.zip", "Zip logs", false, false);

	private final String categoryName;

	private final String description;

	private final boolean reporting;

	/**
	 * True on seven constants, and each of them also has reporting set.
	 */
	private final boolean advancedModeOnly;

	/**
	 * All four values come from the constant's declaration, and the final fields keep them
	 * unchanged afterwards.
	 */
	LoggerCategory(final String categoryName, final String description, final boolean reporting,
			final boolean advancedModeOnly) {
		this.categoryName = categoryName;
		this.description = description;
		this.reporting = reporting;
		this.advancedModeOnly = advancedModeOnly;
	}

	/**
	 * @return the logger name of this category, e.g. "tm.mpr".
	 */
	public String getCategoryName() {
		// getEnum compares against this same string, and no two constants share a name, so a name
		// returned here always maps back to its own constant.
		return categoryName;
	}

	/**
	 * @return a short text telling what the loggers of this category log.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return true for the categories that write reports instead of diagnostic messages.
	 */
	public boolean isReporting() {
		return reporting;
	}

	/**
	 * @return true when a reporting category is shown in the advanced view of the log levels only.
	 */
	public boolean mustDisplayInAdvancedModeOnly() {
		return advancedModeOnly;
	}

	/**
	 * Finds the category of a logger name: the category with this name, or else the one whose
	 * name is the longest parent of it ("tm.mpr.vrt" gives TM_MPR).
	 *
	 * @param loggerName a logger name
	 * @return the category, or null when the name belongs to no category
	 */
	public static LoggerCategory getEnum(final String loggerName) {
		// A null name returns null instead of failing on equals below.
		if (loggerName == null) {
			return null;
		}
		// Holds the longest prefix match seen so far. values() is walked in declaration order, so
		// without the length test a later, shorter match could replace a deeper one.
		LoggerCategory found = null;
		for (final LoggerCategory category : values()) {
			final String name = category.categoryName;
			// An exact match is returned at once, since no prefix match can beat it.
			if (loggerName.equals(name)) {
				return category;
			}
			// The dot keeps matches on whole name levels. "tm.storagecommitments.x" starts with
			// "tm.storagecommitments." and gives TM_STORAGE_COMMITMENTS. It does not start with
			// "tm.storagecommit.", so TM_STORAGE_COMMIT is not a candidate, even though its bare
			// name is a prefix.
			if (loggerName.startsWith(name + ".")
					&& (found == null || name.length() > found.categoryName.length())) {
				found = category;
			}
		}
		// Null when nothing matched. For example, "tm" gives null, and so does "tm.mprx", since it
		// does not start with "tm.mpr.".
		return found;
	}
}
