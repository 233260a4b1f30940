/*
 * Bean the master report iterates over, one per lesion type identifier, with JasperReports reading
 * its getters as fields. It exposes the identifier label, three entry column headers, a
 * computability flag and the nested data sources that sub-reports consume. FreeReportGenerator
 * creates each bean, sets its entries and data sources, and leaves any section it does not build
 * as null.
 */
package com.lorratec.report;

import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;

public class MeasureTrackerCategoryBean {
    private MeasureTrackerLesionTypeIdentifier identifier;
    private String identifierLabel;
    /**
     * Three fixed slots match the report's three value and thumbnail columns; unset slots stay
     * null.
     */
    private String[] entries = new String[3];
    /**
     * Defaults to true until setIsComputable changes it.
     */
    private boolean isComputable = true;
    /**
     * Each data source field stays null when the generator built no rows for that section.
     */
    private JRDataSource targetDatasource;
    private JRDataSource targetEvoDatasource;
    private JRDataSource nonTargetDatasource;
    private JRDataSource nonTargetEvoDatasource;
    private JRDataSource thumbsDatasource;
    private JRDataSource globalChartDatasource;
    private JRDataSource individualChartDatasource;

    public MeasureTrackerCategoryBean(MeasureTrackerLesionTypeIdentifier identifier) {
        this.identifier = identifier;
    }

    public MeasureTrackerLesionTypeIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(MeasureTrackerLesionTypeIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getIdentifierLabel() {
        // Reads the label from the identifier on every call, so a null identifier makes this throw
        // NullPointerException.
        return identifier.getLabel();
    }

    public void setIdentifierLabel(String identifierLabel) {
        this.identifierLabel = identifierLabel;
    }

    public JRDataSource getTargetDatasource() {
        return targetDatasource;
    }

    public void setTargetDatasource(JRDataSource source) {
        this.targetDatasource = source;
    }

    public JRDataSource getTargetEvoDatasource() {
        return targetEvoDatasource;
    }

    public void setTargetEvoDatasource(JRDataSource source) {
        this.targetEvoDatasource = source;
    }

    public JRDataSource getNonTargetDatasource() {
        return nonTargetDatasource;
    }

    public void setNonTargetDatasource(JRDataSource source) {
        this.nonTargetDatasource = source;
    }

    public JRDataSource getNonTargetEvoDatasource() {
        return nonTargetEvoDatasource;
    }

    public void setNonTargetEvoDatasource(JRDataSource source) {
        this.nonTargetEvoDatasource = source;
    }

    public JRDataSource getThumbsDatasource() {
        return thumbsDatasource;
    }

    public void setThumbsDatasource(JRDataSource thumbsDatasource) {
        this.thumbsDatasource = thumbsDatasource;
    }

    public JRDataSource getGlobalChartDatasource() {
        return globalChartDatasource;
    }

    public void setGlobalChartDatasource(JRDataSource globalChartDatasource) {
        this.globalChartDatasource = globalChartDatasource;
    }

    public JRDataSource getIndividualChartDatasource() {
        return individualChartDatasource;
    }

    public void setIndividualChartDatasource(JRDataSource individualChartDatasource) {
        this.individualChartDatasource = individualChartDatasource;
    }

    /**
     * getEntry1 to getEntry3 map to slots 0 to 2, giving the report three column headers.
     */
    public String getEntry1() {
        return entries[0];
    }

    public void setEntry1(String entry1) {
        entries[0] = entry1;
    }

    public String getEntry2() {
        return entries[1];
    }

    public void setEntry2(String entry2) {
        entries[1] = entry2;
    }

    public String getEntry3() {
        return entries[2];
    }

    public void setEntry3(String entry3) {
        entries[2] = entry3;
    }

    /**
     * Copies at most three labels in list order. Each label is the entry date string, followed by
     * " - " and the display tag when the tag for this identifier is non-null. With two entries,
     * slots 0 and 1 are set and slot 2 keeps its earlier value, null for a new bean.
     */
    public void setRelevantEntries(List<MeasureTrackerEntry> entries) {
        for (int i = 0; i < entries.size() && i < this.entries.length; i++) {
            MeasureTrackerEntry entry = entries.get(i);
            String entryDisplayLabel = entry.getEntryDateString() + ((entry.getDisplayTag(identifier) != null) ? " - " + entry.getDisplayTag(identifier) : "");
            this.entries[i] = entryDisplayLabel;
        }
    }

    /**
     * The "get" prefix on a boolean exposes a JavaBeans property named isComputable, which is the
     * field name templates read.
     */
    public boolean getIsComputable() {
        return isComputable;
    }

    public void setIsComputable(boolean isComputable) {
        this.isComputable = isComputable;
    }
}
