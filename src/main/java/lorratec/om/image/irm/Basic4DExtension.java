/*
 * Decides whether a DICOM series can be shown in 4D and gives subclasses shared helpers for that
 * check. Loading may compile an optional series description filter from the arguments.
 * isCompatibleWith then applies up to three filters in order: SOP Class UID, image type and that
 * description, each only while the series is still compatible. Subclasses supply the UID list and
 * the image type pattern, may add their own checks, and store in the shared time-based flag what
 * those checks found. getImagePositionMap groups real images by position so that subclasses can
 * count distinct positions.
 */
package lorratec.om.image.irm;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorratec.extention.BasicExtension;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;

public abstract class Basic4DExtension extends BasicExtension implements KeySerieExtension {
    private static final String SERIES_DESCR_PARAM = "descr";

    /**
     * Null means no series description filter. Only performLoadingOperations sets it, and a later
     * load whose arguments lack the parameter keeps the earlier pattern.
     */
    private Pattern seriesDescriptionPattern = null;
    /**
     * Subclasses write this during their compatibility check, so it holds the result for the last
     * study this instance checked, not a fixed property.
     */
    protected boolean isTimeBased = false;
    /**
     * Subclasses that declare no logger of their own share this one, so all these extensions log
     * under the same category with a .4d suffix.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(LoggerCategory.TM_MPR.getCategoryName() + ".4d");


    @Override
    protected boolean performLoadingOperations(final Map<String, String> args) {
        String patternStr = null;
        if (args != null) {
            patternStr = args.get(SERIES_DESCR_PARAM);
        }
        if (patternStr != null && !patternStr.isBlank()) {
            // Only '*' becomes a wildcard; every other character keeps its regex meaning. For
            // example, 'T1*POST' becomes 'T1.*POST'. Because matches() is used later, the whole
            // description must fit: 'T1 GD POST' passes, but 'AX T1 POST' does not.
            seriesDescriptionPattern = Pattern.compile(patternStr.replaceAll("\\*", ".*"));
        }
        // Loading always reports success. Null args or a blank parameter just leave the filter as
        // it was.
        return true;
    }

    @Override
    public boolean isCompatibleWith(final dicomStudy dicomStudy) {
        boolean compatible = true;

        if (compatible) {
            final String[] sopClassUIDs = getSopClassUIDs();
            // A null or empty UID list skips this filter. Otherwise the study's SOP Class UID must
            // equal one entry, ignoring case.
            if (sopClassUIDs != null && sopClassUIDs.length > 0) {
                compatible = Arrays.stream(sopClassUIDs).anyMatch(uid -> uid.equalsIgnoreCase(dicomStudy.getDicomSOPClassUID()));
                if (LOGGER.isTraceEnabled()) {
                    String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                    LOGGER.trace("Compatibility check (SOP Class UID ([" + dicomStudy.getDicomSOPClassUID() + "]) match): dicomStudy [{}] is {}compatible with extension '{}'",
                            studyInfo,
                            compatible ? "" : "not ",
                            this.getClass().getSimpleName());
                }
            }
        }

        if (compatible) {
            final Pattern imageTypePattern = getImageTypePattern();
            // A null pattern skips this filter. When a pattern is present, the whole image type
            // string must match it.
            if (imageTypePattern != null) {
                compatible = imageTypePattern.matcher(dicomStudy.getImageType()).matches();
                if (LOGGER.isTraceEnabled()) {
                    String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                    LOGGER.trace("Compatibility check (Image type match): dicomStudy [{}] is {}compatible with extension '{}': valid Image type [{}]",
                            studyInfo,
                            compatible ? "" : "not ",
                            this.getClass().getSimpleName(),
                            dicomStudy.getImageType()
                    );
                }
            }
        }

        // Optional series description matching.
        if (compatible && seriesDescriptionPattern != null) {
            compatible = seriesDescriptionPattern.matcher(dicomStudy.getSeriesDescription()).matches();
            if (LOGGER.isTraceEnabled()) {
                String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                LOGGER.trace("Compatibility check (Series description match): dicomStudy [{}] is {}compatible with extension '{}': valid description [{})",
                        studyInfo,
                        compatible ? "" : "not ",
                        this.getClass().getSimpleName(),
                        dicomStudy.getSeriesDescription()
                );
            }
        }

        if (LOGGER.isTraceEnabled()) {
            String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
            LOGGER.trace("Compatibility Conclusion: dicomStudy [{}] is {}compatible with extension '{}'",
                    studyInfo,
                    compatible ? "" : "not ",
                    this.getClass().getSimpleName());
        }
        return compatible;
    }

    /**
     * Returning null turns off the image type filter in isCompatibleWith.
     */
    protected abstract Pattern getImageTypePattern();

    /**
     * Returning null or an empty array turns off the SOP Class UID filter.
     */
    protected abstract String[] getSopClassUIDs();

    public boolean isTimeBased() {
        return isTimeBased;
    }

    protected void setTimeBased(final boolean isTimeBased) {
        this.isTimeBased = isTimeBased;
    }

    /**
     * Groups the study's images by image position, rounded to two decimals, so callers can count
     * distinct positions. Null and pseudo entries are skipped, so the map may cover fewer images
     * than getNbSlices(). Each list keeps slice index order.
     */
    protected Map<String, List<dicomImage>> getImagePositionMap(final dicomStudy dicomStudy) {
        Map<String, List<dicomImage>> positionMap = new HashMap<String, List<dicomImage>>();
        for (int i = 0; i < dicomStudy.getNbSlices(); i++) {
            final dicomImage dicomImage = dicomStudy.getDicomImage(i);
            // Dicom series has pseudo images in dicomImages to have aligned data.
            if (dicomImage != null && !dicomImage.isPseudo()) {
                final dicomHeader dicomHeader = dicomImage.getDicomHeader();
                float[] imagePosition = dicomHeader.getImagePosition(i);
                // Example key: a position of (10.0, -5.25, 3.5) gives "10.00,-5.25,3.50," with a
                // trailing comma. Positions that are equal after rounding share a key. Locale.US
                // keeps the decimal point the same whatever the platform locale.
                String imagePositionStr = String.format(Locale.US, "%1.2f,%1.2f,%1.2f,", imagePosition[0], imagePosition[1], imagePosition[2]);

                // The cast holds because this method only ever puts ArrayList values into the map.
                ArrayList<dicomImage> list = (ArrayList<dicomImage>) positionMap.get(imagePositionStr);
                if (list == null) {
                    list = new ArrayList<dicomImage>();
                    positionMap.put(imagePositionStr, list);
                }
                list.add(dicomImage);
            }
        }
        return positionMap;
    }

}
