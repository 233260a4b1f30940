/*
 * Builds the JasperReports print for trackers using the FREE protocol. generateReport gathers
 * header parameters from the patient and entries, compiles the templates through the inherited
 * compileReports, then fills the compiled master with a bean data source holding one category bean
 * per lesion type identifier. Each category bean carries up to three entry labels plus nested data
 * sources for summary tables, evolution tables, thumbnails and charts that the sub-report
 * templates read. The inherited tracker and evoComputer are set only by the two-argument
 * constructor, so generateReport needs an instance made that way or through createGenerator.
 */
package com.lorratec.report;

import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.evolution.EvolutionComputerFactory;
import com.lorratec.exception.MeasureTrackerReportException;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;
import com.lorratec.model.MeasureTrackerProtocol;

import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.jfree.chart.JFreeChart;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageUtilities;
import lorratec.util.Language;
import lorratec.util.LanguageCommon;

public class FreeReportGenerator extends MeasureTrackerTemplateReportGenerator {
    public static final String REPORT_FOLDER_PROPERTY_NAME = "localFollowupReportsPath";
    public static final String REPORT_FOLDER_DEFAULT_VALUE = "templates/followupReports";
    /**
     * Resolved once at class load from the application property, falling back to the default
     * folder, with a FreeReport subfolder below it.
     */
    public static final File REPORT_FOLDER = new File(thisLorratecApplication.getProperties(REPORT_FOLDER_PROPERTY_NAME,
            REPORT_FOLDER_DEFAULT_VALUE), "FreeReport");

    /**
     * Sets only the display name and template files; tracker and evoComputer stay unset, so this
     * instance serves isAcceptable and createGenerator calls.
     */
    public FreeReportGenerator() {
        name = LanguageCommon.translate("Free report");
        masterReportName = "FreeReport";
        masterReport = new File(REPORT_FOLDER, masterReportName + ".jrxml");
        subReports.add(new File(REPORT_FOLDER, "FreeReportSummaryTable.jrxml"));
        subReports.add(new File(REPORT_FOLDER, "FreeReportEvoSummaryTable.jrxml"));
        subReports.add(new File(REPORT_FOLDER, "FreeReportThumbs.jrxml"));
        subReports.add(new File(REPORT_FOLDER, "FreeReportChart.jrxml"));
    }

    public FreeReportGenerator(MeasureTrackerDataModel tracker, EvolutionComputer evoComputer) {
        this();
        this.tracker = tracker;
        this.evoComputer = evoComputer;
    }

    @Override
    public MeasureTrackerReportGenerator createGenerator(MeasureTrackerDataModel tracker, EvolutionComputer evoComputer) {
        return new FreeReportGenerator(tracker, evoComputer);
    }

    @Override
    public boolean isAcceptable(MeasureTrackerDataModel tracker, EvolutionComputer evoComputer) {
        // A null tracker is rejected; only the FREE protocol qualifies, and evoComputer is not
        // consulted.
        return tracker != null && tracker.getProtocol() == MeasureTrackerProtocol.FREE;
    }

    @Override
    public JasperPrint generateReport() throws MeasureTrackerReportException {
        try {
            // Create report parameters
            Map<String, Object> params = createParams();
            // Must run before the fill, which loads the compiled .jasper file with the master's
            // name from REPORT_FOLDER rather than the .jrxml.
            compileReports();
            File compiledReport = new File(REPORT_FOLDER, masterReportName + ".jasper");
            //Fill the master report -- This holds the report that unites all the other reports
            JasperPrint jasperPrint = JasperFillManager.fillReport(
                    compiledReport.getAbsolutePath(),
                    params,
                    createCategoriesDatasource());

            return jasperPrint;

        } catch (JRException e) {
            // Only JRException is wrapped; runtime exceptions from tracker accessors pass through
            // unchanged.
            throw new MeasureTrackerReportException("An error occurs during the report generation", e);
        }
    }

    /**
     * Keys must match the parameter names declared in the templates. The birth date is left out
     * when null, and a null description becomes an empty string. Baseline and last entries are
     * dereferenced directly, so the tracker must have entries. The locale is the lowercased
     * translation of "EN", so it follows the current translation table.
     */
    private Map<String, Object> createParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("PATIENT_NAME", tracker.getPatient().getFormattedName());
        params.put("PATIENT_ID", tracker.getPatient().getPrimaryIdentifierValue());
        params.put("PATIENT_SEX", tracker.getPatient().getSex().toString());
        if (tracker.getPatient().getBirthDate() != null) {
            params.put("PATIENT_BD", tracker.getPatient().getBirthDate().getTime());
        }
        params.put("MFU_COUNT", tracker.getNumberOfEntries());
        params.put("MFU_START", tracker.getBaselineEntry().getEntryDate().getTime());
        params.put("MFU_LAST", tracker.getLastEntry().getEntryDate().getTime());
        params.put("MFU_PROTOCOL", tracker.getProtocol().getValue());
        params.put("MFU_DESCRIPTION", tracker.getDescription() != null ? tracker.getDescription() : "");
        params.put("MFU_MODE", tracker.getTrackerVisibilityMode().getLabel());
        params.put("MFU_CREATOR", thisLorratecApplication.getCurrentUserInstance().getName());
        params.put("REPORT_LOCALE", new Locale(Language.translate("EN").toLowerCase()));
        return params;
    }

    /**
     * Produces one category bean per lesion type identifier; identifiers that are not computable
     * get only entry labels and thumbnails, leaving their table and chart data sources null.
     */
    private JRDataSource createCategoriesDatasource() {
        List<MeasureTrackerCategoryBean> source = new ArrayList<MeasureTrackerCategoryBean>();
        for (MeasureTrackerLesionTypeIdentifier identifier : tracker.getLesionTypeIdentifiers()) {
            // The same at most three entries drive the column labels, the value columns and the
            // thumbnails, so those columns line up.
            List<MeasureTrackerEntry> relevantEntries = getRelevantEntries(identifier);

            MeasureTrackerCategoryBean categoryBean = new MeasureTrackerCategoryBean(identifier);
            categoryBean.setRelevantEntries(relevantEntries);
            if (identifier.isComputable()) {
                categoryBean.setTargetDatasource(createTableSummaryDatasource(identifier, relevantEntries, true));
                categoryBean.setTargetEvoDatasource(createTableEvolutionSummaryDatasource(identifier, true));
                categoryBean.setNonTargetDatasource(createTableSummaryDatasource(identifier, relevantEntries, false));
                categoryBean.setNonTargetEvoDatasource(createTableEvolutionSummaryDatasource(identifier, false));
                categoryBean.setGlobalChartDatasource(createGlobalChartDatasource(identifier));
                categoryBean.setIndividualChartDatasource(createIndividualChartDatasource(identifier));
            }
            categoryBean.setThumbsDatasource(createThumbsDatasource(identifier, relevantEntries));
            source.add(categoryBean);
        }
        return new JRBeanCollectionDataSource(source);
    }

    public JRDataSource createTableSummaryDatasource(MeasureTrackerLesionTypeIdentifier identifier,
            List<MeasureTrackerEntry> entries,
            boolean isTarget) {
        //We use a MeasureTrackerTableElementBean list to manage the table datasource.
        List<MeasureTrackerTableElementBean> beans = new ArrayList<MeasureTrackerTableElementBean>();
        //We construct the MeasureTrackerTableElementBean using all of our (non-)target lesions
        for (Integer position : tracker.getPositionContainingLesionTypeIdentifier(identifier)) {
            // Keeps only target positions when isTarget is true, otherwise only non-target ones.
            if ((isTarget) ? tracker.isTargetPosition(position) : tracker.isNonTargetPosition(position)) {
                MeasureTrackerTableElementBean bean = new MeasureTrackerTableElementBean();
                bean.setLesionName(tracker.getLesionNameAtPosition(position));

                //Set measure values for each entry
                int counterEntry = 1;
                for (MeasureTrackerEntry entry : entries) {
                    MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                    if (lesion != null) {
                        String measureText = lesion.getMeasure().getMainStringValue() + " " + lesion.getMeasure().getMasterUnit();
                        if (counterEntry == 1) {
                            bean.setVal1(measureText);
                        } else if (counterEntry == 2) {
                            bean.setVal2(measureText);
                        } else if (counterEntry == 3) {
                            bean.setVal3(measureText);
                        }
                    }
                    counterEntry++;
                }
                //Set evolution value
                if (evoComputer.isIndividualEvolutionAvailable(position, identifier)) {
                    double evolution = evoComputer.getIndividualEvolution(position, identifier);
                    // A positive value gets a leading "+", a negative one keeps its own "-", zero
                    // has no sign, and no rounding is applied: 12.5 gives "+12.5 %", -3.0 gives
                    // "-3.0 %".
                    bean.setEvolution((evolution > 0.0 ? "+" : "") + String.valueOf(evolution) + " %");
                }
                beans.add(bean);
            }
        }
        // The total row is added only when at least one lesion row exists; otherwise the method
        // returns null and the section has no data.
        if (!beans.isEmpty()) {
            //We add the sum as the last element of the datasource.
            //This element is recognized as summary element and will be displayed with a different style
            MeasureTrackerTableElementBean totalBean = new MeasureTrackerTableElementBean();
            totalBean.setIsTotal(true);

            int counterEntry = 1;
            for (MeasureTrackerEntry entry : entries) {
                //Set sum value
                double entrySum = evoComputer.computeEntryMeasuresSum(entry, identifier, isTarget);
                String entrySumText = String.valueOf(entrySum) + " " + evoComputer.getGlobalUnit(identifier);
                if (counterEntry == 1) {
                    totalBean.setVal1(entrySumText);
                } else if (counterEntry == 2) {
                    totalBean.setVal2(entrySumText);
                } else if (counterEntry == 3) {
                    totalBean.setVal3(entrySumText);
                }
                counterEntry++;
            }
            //Set sum evolution
            if (evoComputer.isGlobalEvolutionAvailable(identifier)) {
                // Availability is checked for the identifier alone, while the value is fetched for
                // the chosen target or non-target set.
                double globalEvolution = evoComputer.getGlobalEvolution(identifier, isTarget);
                totalBean.setEvolution((globalEvolution > 0.0 ? "+" : "") + String.valueOf(globalEvolution) + " %");
            }
            beans.add(totalBean);
            return new JRBeanCollectionDataSource(beans);
        }
        return null;

    }

    /**
     * Builds the evolution table where val1, val2 and val3 compare the last entry against the
     * baseline, the identifier's nadir and the previous entry, each through its own manual
     * evolution computer. Rows and the total row follow the same filtering and null-on-empty rule
     * as the summary table.
     */
    public JRDataSource createTableEvolutionSummaryDatasource(MeasureTrackerLesionTypeIdentifier identifier, boolean isTarget) {
        //We create the 3 evolution computers (baselineEvo, nadirEvo, previousEvo) we need to compute the evolutions
        EvolutionComputer baselineEvo = EvolutionComputerFactory.getManualEvolutionComputer(tracker, tracker.getBaselineEntry(), tracker.getLastEntry());
        EvolutionComputer nadirEvo = EvolutionComputerFactory.getManualEvolutionComputer(tracker, tracker.getNadirEntry(identifier), tracker.getLastEntry());
        EvolutionComputer previousEvo = EvolutionComputerFactory.getManualEvolutionComputer(tracker, tracker.getPreviousEntry(), tracker.getLastEntry());

        //We use a MeasureTrackerTableElementBean list to manage the table datasource.
        List<MeasureTrackerTableElementBean> beans = new ArrayList<MeasureTrackerTableElementBean>();

        for (Integer position : tracker.getPositionContainingLesionTypeIdentifier(identifier)) {
            if ((isTarget) ? tracker.isTargetPosition(position) : tracker.isNonTargetPosition(position)) {
                MeasureTrackerTableElementBean bean = new MeasureTrackerTableElementBean();
                bean.setLesionName(tracker.getLesionNameAtPosition(position));


                // A missing evolution leaves that cell null rather than showing zero.
                if (baselineEvo.isIndividualEvolutionAvailable(position, identifier)) {
                    double evolution = baselineEvo.getIndividualEvolution(position, identifier);
                    bean.setVal1((evolution > 0.0 ? "+" : "") + String.valueOf(evolution) + " %");
                }
                if (nadirEvo.isIndividualEvolutionAvailable(position, identifier)) {
                    double evolution = nadirEvo.getIndividualEvolution(position, identifier);
                    bean.setVal2((evolution > 0.0 ? "+" : "") + String.valueOf(evolution) + " %");
                }
                if (previousEvo.isIndividualEvolutionAvailable(position, identifier)) {
                    double evolution = previousEvo.getIndividualEvolution(position, identifier);
                    bean.setVal3((evolution > 0.0 ? "+" : "") + String.valueOf(evolution) + " %");
                }
                beans.add(bean);
            }
        }
        if (!beans.isEmpty()) {
            //We compute the sum evolutions
            MeasureTrackerTableElementBean totalBean = new MeasureTrackerTableElementBean();
            totalBean.setIsTotal(true);

            if (baselineEvo.isGlobalEvolutionAvailable(identifier)) {

                double globalEvolution = baselineEvo.getGlobalEvolution(identifier, isTarget);
                totalBean.setVal1((globalEvolution > 0.0 ? "+" : "") + String.valueOf(globalEvolution) + " %");
            }
            if (nadirEvo.isGlobalEvolutionAvailable(identifier)) {
                double globalEvolution = nadirEvo.getGlobalEvolution(identifier, isTarget);
                totalBean.setVal2((globalEvolution > 0.0 ? "+" : "") + String.valueOf(globalEvolution) + " %");

            }
            if (previousEvo.isGlobalEvolutionAvailable(identifier)) {
                double globalEvolution = previousEvo.getGlobalEvolution(identifier, isTarget);
                totalBean.setVal3((globalEvolution > 0.0 ? "+" : "") + String.valueOf(globalEvolution) + " %");
            }
            beans.add(totalBean);
            return new JRBeanCollectionDataSource(beans);
        }
        return null;
    }

    /**
     * Covers every position of the identifier, target or not, decoding each present lesion's JPEG
     * thumbnail into the column of its entry index; each present lesion must carry a thumbnail.
     * Returns null when the identifier has no positions.
     */
    private JRDataSource createThumbsDatasource(MeasureTrackerLesionTypeIdentifier identifier, List<MeasureTrackerEntry> entries) {
        //We use a MeasureTrackerThumbElementBean list to manage the table datasource.
        List<MeasureTrackerThumbElementBean> beans = new ArrayList<MeasureTrackerThumbElementBean>();
        //We construct the MeasureTrackerThumbElementBean using all of our lesions (not only target ones)
        for (Integer position : tracker.getPositionContainingLesionTypeIdentifier(identifier)) {
            MeasureTrackerThumbElementBean bean = new MeasureTrackerThumbElementBean();
            bean.setLesionName(tracker.getLesionNameAtPosition(position));

            int counterEntry = 1;
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null) {
                    //Set thumbnail for each entry
                    Image img = ImageUtilities.createImageFromJPEGByteArray(lesion.getThumbnail().getDatas());
                    if (counterEntry == 1) {
                        bean.setThumb1(img);
                    } else if (counterEntry == 2) {
                        bean.setThumb2(img);
                    } else if (counterEntry == 3) {
                        bean.setThumb3(img);
                    }
                }
                counterEntry++;
            }
            beans.add(bean);
        }
        if (!beans.isEmpty()) {
            return new JRBeanCollectionDataSource(beans);
        }
        return null;
    }

    /**
     * Holds one bean labelled "Target" whose image is the global evolution chart from the
     * generator's evoComputer, rendered to an image.
     */
    private JRDataSource createGlobalChartDatasource(MeasureTrackerLesionTypeIdentifier identifier) {
        List<MeasureTrackerChartBean> beans = new ArrayList<MeasureTrackerChartBean>();

        //Add Target lesion chart
        MeasureTrackerChartBean targetBean = new MeasureTrackerChartBean();
        targetBean.setChartName("Target");
        JFreeChart targetChart = MeasureTrackerReportEvolutionChartUtilities.createGlobalChart(tracker, evoComputer, identifier, true);
        targetBean.setChartImage(MeasureTrackerReportEvolutionChartUtilities.transformChartToImage(targetChart));
        beans.add(targetBean);

        if (!beans.isEmpty()) {
            return new JRBeanCollectionDataSource(beans);
        }
        return null;
    }

    /**
     * Draws one chart per position of the identifier, target or not, from the tracker alone
     * without the evolution computer; returns null when there are no positions.
     */
    private JRDataSource createIndividualChartDatasource(MeasureTrackerLesionTypeIdentifier identifier) {
        List<MeasureTrackerChartBean> beans = new ArrayList<MeasureTrackerChartBean>();

        //Add one chart per lesion position
        for (Integer position : tracker.getPositionContainingLesionTypeIdentifier(identifier)) {
            MeasureTrackerChartBean bean = new MeasureTrackerChartBean();
            bean.setChartName(tracker.getLesionNameAtPosition(position));
            JFreeChart chart = MeasureTrackerReportEvolutionChartUtilities.createIndividualChart(tracker, position);
            bean.setChartImage(MeasureTrackerReportEvolutionChartUtilities.transformChartToImage(chart));
            beans.add(bean);
        }
        if (!beans.isEmpty()) {
            return new JRBeanCollectionDataSource(beans);
        }
        return null;
    }

    // Picks baseline, nadir and last entries, completed with the latest other entries up to 3
    private List<MeasureTrackerEntry> getRelevantEntries(MeasureTrackerLesionTypeIdentifier identifier) {
        List<MeasureTrackerEntry> entries = new ArrayList<MeasureTrackerEntry>();

        MeasureTrackerEntry baseline = tracker.getBaselineEntry();
        if (baseline != null) {
            entries.add(baseline);
        }

        MeasureTrackerEntry nadir = tracker.getNadirEntry(identifier);
        // contains relies on entry equality, so an entry that is both baseline and nadir is listed
        // once.
        if (nadir != null && !entries.contains(nadir)) {
            entries.add(nadir);
        }

        MeasureTrackerEntry last = tracker.getLastEntry();
        if (last != null && !entries.contains(last)) {
            entries.add(last);
        }
        // At most three entries result: the three picks above can add three distinct entries, and
        // the fill loop stops at three. With entries E1..E5, baseline and nadir E1 and last E5,
        // the loop adds E4, giving [E1, E4, E5] after sorting.
        if (entries.size() < 3) {
            List<MeasureTrackerEntry> availableEntries = tracker.getEntries();
            // Walks tracker.getEntries() from its end backwards, so entries near the end of that
            // list are preferred.
            for (int i = availableEntries.size() - 1; i >= 0 && entries.size() < 3; i--) {
                if (!entries.contains(availableEntries.get(i))) {
                    entries.add(availableEntries.get(i));
                }
            }
        }
        // Sorting uses the entries' natural ordering, which fixes the column order seen by every
        // table and the thumbnails.
        Collections.sort(entries);
        return entries;
    }
}
