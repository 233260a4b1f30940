package lorratec.entity.tms.dailyactions.prefetcher;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.util.Archivable;
import lorratec.util.CalendarUtilities;
import lorratec.util.properties.PropertiesObjects;
import lorratec.worklist.WkObject;

/**
 * This class uses Archivable to filter the prefetcher results by age
 * or rules.
 */
class ResultFilter extends Archivable {

    /**
     * Computed in int arithmetic: 86,400,000 fits in an int, and multiplying a day count by this
     * long yields a long product.
     */
    private static final long MILLIS_IN_A_DAY = 24 * 3600 * 1000;

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PREFETCHER);

    /**
     * Maximum age in days: studies older than the current date minus this
     * value are filtered out.
     *
     * Default value is 0 (no exclusion applied).
     */
    private int maxAge = 0;
    /**
     * Minimum age in days: studies more recent than the current date minus
     * this value are filtered out.
     *
     * Default value is 0 (no exclusion applied).
     */
    private int minAge = 0;

    /**
     * Mirrors the expressions accepted by addTest. isAdmissible checks whether this list is empty
     * to skip evaluation entirely.
     */
    private List<String> testList = new ArrayList<String>();

    /**
     * Creates a new instance of ResultFilter
     */
    public ResultFilter() {
    }

    /**
     * Adds a filter expression to the current set of filter expressions. The
     * expressions are evaluated with the variables <b>wko</b> (the worklist
     * object) and <b>dicom</b> (the dicom header).
     *
     * @param filterExpression the expression to add; ignored when null
     * @throws IllegalArgumentException if the expression cannot be added
     */
    public void addFilter(String filterExpression) {
        if (filterExpression != null) {
            try {
                // addTest runs first, so an expression it rejects never reaches testList. Any
                // failure is rethrown as IllegalArgumentException with the original cause kept.
                super.addTest(filterExpression);
                testList.add(filterExpression);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /**
     *
     * Sets the maximum age in days. The study should have been done inside
     * <b>maxAge</b> (current date - <b>maxAge</b>) otherwise the study
     * will be filtered out.
     *
     * 0 means no filtering based on age.
     *
     * @param maxAge in days
     */
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    /**
     *
     *
     * @see #setMaxAge(int) for more details
     * @return maxAge in days
     */
    public int getMaxAge() {
        return maxAge;
    }

    /**
     *
     * Sets the minimum age in days. The study should not have been done since
     * <b>minAge</b> (between current date and current date - minAge) otherwise
     * the study will be filtered out.
     *
     * 0 means no filtering based on age.
     *
     *
     * @param minAge in days
     */
    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    /**
     *
     *
     * @see #setMinAge(int) for more details
     *
     * @return minAge in days
     */
    public int getMinAge() {
        return minAge;
    }

    /**
     *
     *
     * @see #setMaxAge(int) for more details
     * @return true if one has set a maxAge>0
     */
    public boolean isMaxAgeFiltered() {
        return maxAge > 0;
    }

    /**
     *
     *
     * @see #setMinAge(int) for more details
     * @return true if one has set a minAge>0
     */
    public boolean isMinAgeFiltered() {
        return minAge > 0;
    }

    /**
     * returns the list of filter expressions
     *
     * @return list of previously defined filters
     */
    public List<String> getTestList() {
        // Returns the internal list itself, not a copy.
        return testList;
    }

    /**
     * This method tests if the object is exploitable. One is checking
     * correlation of worklist <wko> and <dicom> tag, default is true (retrieve
     * the image(s))
     *
     * @param wko
     * @param dicom
     * @return true if the relation is validated.
     */
    public boolean isAdmissible(WkObject wko, dicomHeader dicom) {

        // A missing worklist object or header is always rejected, even when no filter is set.
        if (wko == null || dicom == null) {
            return false;
        }

        if (testList.isEmpty()) {
            // accept - by default - any object if the admissible condition is
            // empty
            return true;
        } else {
            // The names wko and dicom are the variables the filter expressions refer to.
            PropertiesObjects context = new PropertiesObjects();
            context.put("wko", wko);
            context.put("dicom", dicom);

            return super.isToBeArchived(context);
        }

    }

    /**
     * Returns null when neither age bound is set, so callers must treat null as no age filtering.
     * The window is recomputed from the current time at each evaluation. Example: maxAge 30 and
     * minAge 2 accept dates from 30 days ago up to 2 days ago, both ends inclusive, to the
     * millisecond of now.
     */
    public Predicate<dicomHeader> getAgeDicomHeaderCondition() {
        if (!isMinAgeFiltered() && !isMaxAgeFiltered()) {
            return null;
        } else {
            return new Predicate<dicomHeader>() {
                @Override
                public boolean evaluate(dicomHeader dh) {
                    Calendar now = Calendar.getInstance();
                    Calendar maxAgeDate = new GregorianCalendar();
                    maxAgeDate.setTimeInMillis(now.getTimeInMillis() - maxAge * MILLIS_IN_A_DAY);

                    Calendar minAgeDate = new GregorianCalendar();
                    minAgeDate.setTimeInMillis(now.getTimeInMillis() - minAge * MILLIS_IN_A_DAY);
                    Calendar dicomHeaderAcquisitionCalendar;
                    // The tag read first is logged as the acquisition date. When it holds no
                    // Calendar, the second tag is tried, which the warning names the study date.
                    Object tlvValue = dicomHeader.getTlvValue(0x80022, dh);
                    if (tlvValue != null && tlvValue instanceof Calendar) {
                        dicomHeaderAcquisitionCalendar = (Calendar) tlvValue;
                        LOGGER.trace("ResultFilter.evaluate : dicomHeader.acquisitionDate=["
                                + CalendarUtilities.getStringFromDateCalendar(dicomHeaderAcquisitionCalendar, 0) + "]");
                        // Each bound applies only when its age is positive; an unset bound always
                        // passes.
                        return (!isMaxAgeFiltered() || maxAgeDate.before(dicomHeaderAcquisitionCalendar) || (maxAgeDate.equals(dicomHeaderAcquisitionCalendar)))
                                && (!isMinAgeFiltered() || (minAgeDate.after(dicomHeaderAcquisitionCalendar) || minAgeDate.equals(dicomHeaderAcquisitionCalendar)));
                    } else {
                        tlvValue = dicomHeader.getTlvValue(0x80020, dh);
                        if (tlvValue != null && tlvValue instanceof Calendar) {
                            dicomHeaderAcquisitionCalendar = (Calendar) tlvValue;
                            LOGGER.trace("ResultFilter.evaluate : dicomHeader.acquisitionDate=["
                                    + CalendarUtilities.getStringFromDateCalendar(dicomHeaderAcquisitionCalendar, 0) + "]");
                            return (!isMaxAgeFiltered() || maxAgeDate.before(dicomHeaderAcquisitionCalendar) || (maxAgeDate.equals(dicomHeaderAcquisitionCalendar)))
                                    && (!isMinAgeFiltered() || (minAgeDate.after(dicomHeaderAcquisitionCalendar) || minAgeDate.equals(dicomHeaderAcquisitionCalendar)));
                        } else {

                            // We have no valid acquisition date neither a study date
                            LOGGER.warn("ResultFilter.evaluate : unable to find a valid acquisitionDate or the studyDate [" + tlvValue + "]");
                            // While any age bound is set, a header with neither date is always
                            // rejected.
                            return false;
                        }
                    }
                }
            };
        }
    }
}
