/*
 * Copies a JAXB-parsed HangingProtocol into a HangingProtocolData. createHangingProtocol(data,
 * jaxb) sets the scalar fields, then passes the display, comparison, actions and filter-tag
 * sections to helper methods. Each helper maps JAXB elements through converter singletons or enum
 * lookups into data setters. Application and actions are dereferenced unconditionally, display and
 * comparison are skipped when absent, and filter tags are null-checked inside their helper. Both
 * key/value entry points always throw, so this wrapper accepts only the JAXB form.
 */
package lorratec.om.hangingprotocol.wrapper.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.comparator.enums.DocumentComparatorType;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.CompareWithHistoryLayout;
import lorratec.om.hangingprotocol.enums.LinkageOption;
import lorratec.om.hangingprotocol.enums.OptimizeOption;
import lorratec.om.hangingprotocol.enums.PreviewerOpeningMode;
import lorratec.om.hangingprotocol.filter.HangingProtocolFilterTag;
import lorratec.om.hangingprotocol.filter.HangingProtocolFilterTags;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;
import lorratec.om.hangingprotocol.jaxb.HangingProtocol;
import lorratec.om.hangingprotocol.jaxb.converter.CheckConverter;
import lorratec.om.hangingprotocol.jaxb.converter.ExecuteConverter;
import lorratec.om.hangingprotocol.jaxb.converter.MultiDisplayStudyConverter;
import lorratec.om.hangingprotocol.jaxb.converter.ScreenConverter;
import lorratec.om.hangingprotocol.jaxb.converter.SortConversionConverter;
import lorratec.om.hangingprotocol.jaxb.converter.SortFieldConverter;
import lorratec.om.hangingprotocol.jaxb.converter.SubActionConverter;
import lorratec.om.hangingprotocol.jaxb.converter.ViewerTitleConverter;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolType;
import lorratec.om.hangingprotocol.wrappedcomponent.Viewer;
import lorratec.om.hangingprotocol.wrapper.HangingProtocolWrapper;
import lorratec.util.Archivable;

public class XmlHangingProtocolWrapper implements HangingProtocolWrapper {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final HangingProtocolWrapper INSTANCE = new XmlHangingProtocolWrapper();

    protected XmlHangingProtocolWrapper() {
    }

    public static HangingProtocolWrapper getInstance() {
        return INSTANCE;
    }

    @Override
    public void createHangingProtocol(HangingProtocolData hangingProtocol, Map<String, String> properties) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public void createHangingProtocol(HangingProtocolData hangingProtocolData, HangingProtocol hangingProtocol) {
        // intValue() is called directly, so the index element must be present.
        hangingProtocolData.setIndex(hangingProtocol.getIndex().intValue());
        hangingProtocolData.setName(hangingProtocol.getName());
        hangingProtocolData.setDescription(hangingProtocol.getDescription());
        // The application element is required here, and its checks are flattened by CheckConverter
        // into the criteria value that the flat format supplies as a string.
        hangingProtocolData.setApplicationCriteria(CheckConverter.getInstance().convert(hangingProtocol.getApplication().getChecks()));
        if (hangingProtocol.getDisplay() != null) {
            createHangingProtocolDisplaySection(hangingProtocolData, hangingProtocol.getDisplay());
        }
        if (hangingProtocol.getComparison() != null) {
            createHangingProtocolComparisonSection(hangingProtocolData, hangingProtocol.getComparison());
        }
        // Actions are passed on without a null check and dereferenced in the helper, so the
        // actions element must exist even when it is empty.
        createHangingProtocolActionSection(hangingProtocolData, hangingProtocol.getActions());
        createHangingProtocolFilterTagsSection(hangingProtocolData, hangingProtocol.getFilterTags());
    }

    /**
     * An absent filterTags element leaves the data's filter tags untouched.
     */
    private void createHangingProtocolFilterTagsSection(HangingProtocolData hangingProtocolData, HangingProtocol.FilterTags filterTags) {
        if (filterTags != null) {
            HangingProtocolFilterTags hangingProtocolFilterTags = new HangingProtocolFilterTags();
            // The tag-set type and each tag's type are resolved by name lookups, and tags keep
            // their document order in the list.
            hangingProtocolFilterTags.setType(HangingProtocolType.get(filterTags.getType()));
            for (HangingProtocol.FilterTags.Tag tag : filterTags.getTag()) {
                HangingProtocolFilterTag hangingProtocolFilterTag = new HangingProtocolFilterTag();
                hangingProtocolFilterTag.setFilterTagType(HangingProtocolFilterTagType.get(tag.getType()));
                hangingProtocolFilterTag.setValue(tag.getValue());
                hangingProtocolFilterTags.getTags().add(hangingProtocolFilterTag);
            }
            hangingProtocolData.setFilterTags(hangingProtocolFilterTags);
        }
    }

    private void createHangingProtocolActionSection(HangingProtocolData hangingProtocolData, HangingProtocol.Actions actions) {
        // Each action field is optional and is left untouched on the data when absent.
        if (actions.getAction() != null) {
            hangingProtocolData.setAction(Action.valueOfIgnoreCase(actions.getAction()));
        }
        if (actions.getSubAction() != null) {
            hangingProtocolData.setSubAction(SubActionConverter.getInstance().convert(actions.getSubAction()));
        }
        if (actions.getExecutes() != null) {
            hangingProtocolData.setActionsToExecute(ExecuteConverter.getInstance().convert(actions.getExecutes()));
        }
    }

    protected void createHangingProtocolDisplaySection(HangingProtocolData hangingProtocolData, HangingProtocol.Display display) {
        if (display.getDoNotOpen() != null) {
            hangingProtocolData.setDoNotOpenCriteria(CheckConverter.getInstance().convert(display.getDoNotOpen().getChecks()));
        }
        if (display.getDoNotPreview() != null) {
            hangingProtocolData.setDoNotPreviewCriteria(CheckConverter.getInstance().convert(display.getDoNotPreview().getChecks()));
        }
        // Screens, viewers and the default viewer block are dereferenced without checks throughout
        // this method, so all three must be present in any display.
        if (display.getScreens().getOptimize() != null) {
            // Optimize uses the exact enum valueOf after upper-casing, so an unknown value throws
            // IllegalArgumentException; linkage goes through valueOfIgnoreCase instead.
            hangingProtocolData.setOptimizeOption(OptimizeOption.valueOf(display.getScreens().getOptimize().toUpperCase()));
        }
        if (display.getScreens().getLinkage() != null) {
            hangingProtocolData.setLinkageOption(LinkageOption.valueOfIgnoreCase(display.getScreens().getLinkage().toUpperCase()));
        }
        hangingProtocolData.setScreenConfiguration(ScreenConverter.getInstance().convert(display.getScreens()));
        HangingProtocol.Display.Viewers.Default.Sort sort = display.getViewers().getDefault().getSort();
        if (sort != null) {
            if (sort.getSortConversion() != null) {
                hangingProtocolData.setSortConversion(SortConversionConverter.getInstance().convert(sort.getSortConversion()));
            }
            // A sort element always selects the SORT_CONVERSION comparator type, even without a
            // sortConversion child; only the type and criteria are set here, with no comparator
            // instance built.
            hangingProtocolData.setDocumentComparatorType(DocumentComparatorType.SORT_CONVERSION);
            hangingProtocolData.setSortCriteria(SortFieldConverter.getInstance().convert(sort));
        }
        if (display.getOpenPreviewer() != null) {
            hangingProtocolData.setOpenPreviewerCriteria(PreviewerOpeningMode.get(display.getOpenPreviewer()));
        }
        if (display.getViewers().getDefault().getAutoRefLines() != null) {
            hangingProtocolData.setAutoRefLinesEverywhere(display.getViewers().getDefault().getAutoRefLines());
        }
        if (display.getViewers().getDefault().getViewerTitle() != null) {
            hangingProtocolData.setViewerTitle(ViewerTitleConverter.getInstance().convert(display.getViewers().getDefault().getViewerTitle()));
        }
        // Force displays replace the data's list only when the list is non-empty, so an empty
        // element keeps any earlier value.
        if (display.getViewers().getDefault().getForceDisplays() != null && display.getViewers().getDefault().getForceDisplays().getForceDisplay() != null
                && !display.getViewers().getDefault().getForceDisplays().getForceDisplay().isEmpty()) {
            hangingProtocolData.setForceDisplay(display.getViewers().getDefault().getForceDisplays().getForceDisplay());
        }

        // Multi-display studies are likewise set only for a non-empty list, and they replace the
        // data's list rather than appending to it as the flat wrapper's addMultiDisplayStudies
        // does.
        if (display.getViewers().getDefault().getMultiDisplayStudy() != null && !display.getViewers().getDefault().getMultiDisplayStudy().isEmpty()) {
            hangingProtocolData.setMultiDisplayStudies(MultiDisplayStudyConverter.getInstance().convert(display.getViewers().getDefault().getMultiDisplayStudy()));
        }

        // Per-viewer settings are applied after the defaults above.
        createHanginProtocolViewerSection(hangingProtocolData, display.getViewers());
    }

    private void createHanginProtocolViewerSection(HangingProtocolData hangingProtocolData, HangingProtocol.Display.Viewers viewerList) {
        // viewersConfiguration is set only when at least one viewer element exists; otherwise the
        // data keeps its previous value.
        if (viewerList.getViewer() != null && !viewerList.getViewer().isEmpty()) {
            List<Viewer> viewers = new ArrayList<>();
            for (HangingProtocol.Display.Viewers.Viewer viewer : viewerList.getViewer()) {
                // Screen, row and column must all be present, since each is unboxed directly.
                Viewer viewerData = new Viewer(viewer.getScreen().intValue(), viewer.getRow().intValue(), viewer.getColumn().intValue());
                // The viewer action is resolved case-insensitively, like the protocol-level
                // action.
                viewerData.setAction(Action.valueOfIgnoreCase(viewer.getAction()));
                List<Archivable> checks = new ArrayList<>();
                // All of a viewer's checks are converted into one test on a single Archivable, so
                // the list holds at most one entry; if addTest throws, the error is logged and the
                // viewer gets an empty checks list.
                try {
                    Archivable check = new Archivable();
                    check.addTest(CheckConverter.getInstance().convert(viewer.getChecks()));
                    checks.add(check);
                } catch (Exception e) {
                    LOGGER.error("Problem while creating Archivable", e);
                }
                viewerData.setChecks(checks);
                viewers.add(viewerData);
            }
            hangingProtocolData.setViewersConfiguration(viewers);
        }
    }

    protected void createHangingProtocolComparisonSection(HangingProtocolData hangingProtocolData, HangingProtocol.Comparison comparison) {
        // Only the history layout is read from the comparison section.
        hangingProtocolData.setCompareWithHistoryLayout(CompareWithHistoryLayout.valueOfIgnoreCase(comparison.getCompareWithHistoryLayout()));
    }

    @Override
    public void setProperty(HangingProtocolData hangingProtocol, String propertyName, String propertyValue) {
        // XML protocols are read only through the JAXB overload; this per-property entry point
        // always throws.
        throw new UnsupportedOperationException("Method not implemented");
    }
}
