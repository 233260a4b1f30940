/*
 * Fills a HangingProtocolData from flat string properties, one name/value pair at a time.
 * createHangingProtocol(Map) loops over the map and passes each entry to setProperty. setProperty
 * resolves the name to a HangingProtocolField and parses the value into the matching setter, split
 * list, MultiDisplayStudy, action or sort comparator. Sort conversions accumulate in the data's
 * own map across calls, and each sort comparator is built from whatever sort criteria and
 * conversions are already set, so the order of properties matters.
 */
package lorratec.om.hangingprotocol.wrapper.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.MultiDisplayStudy;
import lorratec.om.hangingprotocol.comparator.enums.DocumentComparatorType;
import lorratec.om.hangingprotocol.comparator.factory.DocumentComparatorFactory;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.ActionAlias;
import lorratec.om.hangingprotocol.enums.CompareWithHistoryLayout;
import lorratec.om.hangingprotocol.enums.HangingProtocolField;
import lorratec.om.hangingprotocol.enums.PreviewerOpeningMode;
import lorratec.om.hangingprotocol.jaxb.HangingProtocol;
import lorratec.om.hangingprotocol.parser.impl.FlatHangingProtocolParser;
import lorratec.om.hangingprotocol.wrapper.HangingProtocolWrapper;
import lorratec.util.Archivable;

public class FlatHangingProtocolWrapper implements HangingProtocolWrapper {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final HangingProtocolWrapper INSTANCE = new FlatHangingProtocolWrapper();

    protected FlatHangingProtocolWrapper() {
    }

    public static HangingProtocolWrapper getInstance() {
        return INSTANCE;
    }

    @Override
    public void createHangingProtocol(HangingProtocolData hangingProtocol, Map<String, String> properties) {
        // Entries are applied in the map's own iteration order, so whether P_SORT comes before
        // P_SORT_CONVERSION depends on the map passed in; an exception from one property, such as
        // a non-numeric P_INDEX, stops the loop and leaves later properties unset.
        for (String propertyName : properties.keySet()) {
            setProperty(hangingProtocol, propertyName, properties.get(propertyName));
        }
    }

    @Override
    public void createHangingProtocol(HangingProtocolData hangingProtocolData, HangingProtocol hangingProtocol) {
        // Flat configuration is built only from key/value properties; this overload always throws.
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public void setProperty(HangingProtocolData hangingProtocol, String propertyName, String propertyValue) {
        HangingProtocolField name = HangingProtocolField.get(propertyName);
        switch (name) {
        case P_INDEX:
            // Integer.parseInt throws NumberFormatException for a non-numeric or blank value, and
            // it propagates to the caller.
            hangingProtocol.setIndex(Integer.parseInt(propertyValue));
            break;
        case P_NAME:
            hangingProtocol.setName(propertyValue);
            break;
        case P_DESCRIPTION:
            hangingProtocol.setDescription(propertyValue);
            break;
        case P_APPLICATION:
            hangingProtocol.setApplicationCriteria(propertyValue);
            break;
        case P_DO_NOT_OPEN_SERIES:
            hangingProtocol.setDoNotOpenCriteria(propertyValue);
            break;
        case P_DO_NOT_PREVIEW_SERIES:
            hangingProtocol.setDoNotPreviewCriteria(propertyValue);
            break;
        case P_NB_VIEWERS_PER_SCREEN:
            hangingProtocol.setScreenConfiguration(propertyValue);
            break;
        case P_SORT:
            hangingProtocol.setSortCriteria(propertyValue);
            break;
        case P_OPEN_PREVIEWER:
            hangingProtocol.setOpenPreviewerCriteria(PreviewerOpeningMode.get(propertyValue));
            break;
        case P_AUTO_REF_LINES:
            hangingProtocol.setAutoRefLinesEverywhere(propertyValue);
            break;
        case P_VIEWER_TITLE:
            hangingProtocol.setViewerTitle(propertyValue);
            break;
        case P_FORCE_DISPLAY:
            // String.split drops trailing empty parts, so "A;B;" yields the list [A, B].
            String[] disp = propertyValue.split(";");
            hangingProtocol.setForceDisplay(Arrays.asList(disp));
            break;
        case P_MULTI_DISPLAY_STUDY:
            // The expected form is "criteria;displays": the first part is split by the parser
            // SEPARATOR into tests, and the second is split by commas into display names, so
            // "...;1,2" gives [1, 2]. The part after ';' is read unconditionally, so the value
            // needs a ';' followed by text.
            String[] highLevelSplit = propertyValue.split(";");
            Archivable check = new Archivable();
            // A failure while adding tests is only logged; the study is still created with
            // whatever tests were added before it.
            try {
                if (StringUtils.isNotBlank(highLevelSplit[0])) {
                    List<String> splittedCriterias = Stream.of(highLevelSplit[0].split(FlatHangingProtocolParser.SEPARATOR)).collect(Collectors.toList());
                    for (String splittedCriteria : splittedCriterias) {
                        check.addTest(splittedCriteria);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Problem while parsing MULTI_DISPLAY_STUDY", e);
            }
            List<String> displays = Arrays.stream(highLevelSplit[1].split(",")).collect(Collectors.toList());
            MultiDisplayStudy multiDisplayStudy = new MultiDisplayStudy(check, displays);
            hangingProtocol.addMultiDisplayStudies(multiDisplayStudy);
            break;
        case P_ACTION:
            Action action = Action.valueOfIgnoreCase(propertyValue);
            hangingProtocol.setAction(action);
            // hasAlias is checked against the raw value, so an alias spelling can set extra flags
            // beyond the resolved Action.
            final ActionAlias actionAlias = action.hasAlias(propertyValue);
            if (actionAlias != null) {
                setActionAliasComplementaryParameters(hangingProtocol, actionAlias);
            }
            break;
        case P_SUB_ACTION:
            hangingProtocol.setSubAction(propertyValue);
            break;
        case P_COMPARE_HISTORY_LAYOUT:
            hangingProtocol.setCompareWithHistoryLayout(CompareWithHistoryLayout.valueOfIgnoreCase(propertyValue));
            break;
        case P_COMPARE_WITH_HISTORY:
            hangingProtocol.setCompareWithHistory(propertyValue);
            break;
        case P_EXECUTE:
            hangingProtocol.setActionsToExecute(propertyValue);
            break;
        case P_SORT_CONVERSION:
            hangingProtocol.setDocumentComparatorType(DocumentComparatorType.SORT_CONVERSION);
            injectSortConversions(hangingProtocol, propertyValue);

            // The comparator is built from getSortCriteria() and getSortConversions() as they
            // stand at this point, so P_SORT must already be applied for its criteria to be passed
            // in.
            Comparator comparator = DocumentComparatorFactory.getInstance().getComparator(DocumentComparatorType.SORT_CONVERSION,
                    hangingProtocol.getSortCriteria(), hangingProtocol.getSortConversions());
            hangingProtocol.setDocumentComparator(comparator);
            break;
        case P_SORT_CONVERSION_BACKUP:
            hangingProtocol.setDocumentComparatorType(DocumentComparatorType.SORT_CONVERSION_BACKUP);
            injectSortConversions(hangingProtocol, propertyValue);

            // Same steps as P_SORT_CONVERSION, differing only in the comparator type, which is
            // both stored on the data and passed to the factory.
            Comparator comparatorOldStyle = DocumentComparatorFactory.getInstance().getComparator(DocumentComparatorType.SORT_CONVERSION_BACKUP,
                    hangingProtocol.getSortCriteria(), hangingProtocol.getSortConversions());
            hangingProtocol.setDocumentComparator(comparatorOldStyle);
            break;
        default:
            // Field names that resolve to a constant not handled above are only logged, not
            // rejected.
            LOGGER.warn("Unknown property : [" + propertyName + "] - [" + propertyValue + "]");
            break;
        }
    }

    /**
     * Each entry has the form "key=value" and entries are joined by the parser SEPARATOR. An entry
     * without "=" or without a value is skipped, and a repeated key keeps the last value.
     */
    private void injectSortConversions(HangingProtocolData hangingProtocol, String propertyValue) {
        for (String line : propertyValue.split(FlatHangingProtocolParser.SEPARATOR)) {
            // Only the first two "="-separated parts are used: "a=b=c" maps a to b, while "a="
            // yields a single field and is skipped.
            String[] fields = line.split("=");
            if (fields.length < 2) {
                continue;
            }
            // Entries go into the data's existing map, so conversions from both sort-conversion
            // properties accumulate.
            hangingProtocol.getSortConversions().put(fields[0], fields[1]);
        }
    }

    /**
     * Only ZERO_CLICK_COMPARE has extra settings: it records the alias and turns zero-click
     * compare on, and any other alias leaves the data unchanged.
     */
    protected void setActionAliasComplementaryParameters(HangingProtocolData hpToUse, ActionAlias actionAlias) {
        switch (actionAlias) {
        case ZERO_CLICK_COMPARE:
            hpToUse.setActionAlias(actionAlias);
            hpToUse.setZeroClickCompare(true);
            break;
        default:
            break;
        }
    }
}
