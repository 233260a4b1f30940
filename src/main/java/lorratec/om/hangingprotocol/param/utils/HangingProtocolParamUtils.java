/*
 * Builds HangingProtocolParam objects from a HangingProtocolData. One createHPParam builds a
 * single param that holds the protocol's overrides and force flags. The other builds the list for
 * a document from its first element: the protocol's own forced param, a DICOM study, or a PDF
 * turned into a study. It then applies the title, the linked-viewer tools domain and the given
 * forced param to each result. findAndApplyDisplayLayout picks display layouts in order:
 * multi-display study rules first, then forced display names, then the layout manager's default
 * choice. constructHangingProtocolParam wraps each chosen ImageWindowParam and copies the protocol
 * settings and custom properties onto it.
 */
package lorratec.om.hangingprotocol.param.utils;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.MultiDisplayStudy;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.display.DisplayLayout;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DicomUtilities;

public final class HangingProtocolParamUtils {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private HangingProtocolParamUtils() {
    }

    /**
     * Returns an empty list when the protocol has no forced param and the first element is neither
     * a study nor a PDF.
     */
    public static List<HangingProtocolParam> createHPParam(HangingProtocolData hangingProtocol, DocMM doc, HangingProtocolParam forcedParam) {
        basicElHeader bel = doc.getFirstElement();
        List<HangingProtocolParam> results = new ArrayList();
        if (hangingProtocol.getForcedHangingProtocolParam() != null) {
            HangingProtocolParam hpp = hangingProtocol.getForcedHangingProtocolParam();
            results.add(hpp);
        } else if (bel instanceof dicomStudy) {
            results.addAll(findAndApplyDisplayLayout(hangingProtocol, (dicomStudy) bel, false));
        } //Pdf case
        else if (DicomUtilities.isPdf(doc.getFirstElement())) {
            dicomStudy study = DicomUtilities.toDicomStudy(doc.getFirstElement());
            results.addAll(findAndApplyDisplayLayout(hangingProtocol, study, false));
        }

        // forceParamsTo runs last in the loop, so a forced title or forced bounds override what
        // the earlier steps set.
        for (HangingProtocolParam result : results) {
            if (hangingProtocol.getViewerTitle() != null) {
                result.setForceViewerTitle(true);
                result.setViewerTitle(hangingProtocol.getViewerTitle());
            }
            // Both compare actions link the tools across viewers.
            if (hangingProtocol.getAction() == Action.COMPARE || hangingProtocol.getAction() == Action.ONE_CLICK_COMPARE) {
                result.setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
            }
            if (forcedParam != null) {
                forcedParam.forceParamsTo(result);
            }
        }
        return results;
    }

    /**
     * Ref lines are forced only when the protocol gives an explicit Boolean, so null leaves each
     * window's own setting alone. The title is forced only when present. The identity fields are
     * copied as they are, without forcing.
     */
    public static HangingProtocolParam createHPParam(HangingProtocolData hangingProtocol) {
        HangingProtocolParam forcedParam = new HangingProtocolParam();

        if (hangingProtocol != null && hangingProtocol.isAutoRefLinesEverywhere() != null) {
            forcedParam.setForceDisplayRefLines(true);
            forcedParam.setDisplayRefLinesEverywhere(hangingProtocol.isAutoRefLinesEverywhere());
        }
        if (hangingProtocol.getViewerTitle() != null) {
            forcedParam.setForceViewerTitle(true);
            forcedParam.setViewerTitle(hangingProtocol.getViewerTitle());
        }
        if (hangingProtocol.getAction() == Action.COMPARE || hangingProtocol.getAction() == Action.ONE_CLICK_COMPARE) {
            forcedParam.setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
        }

        forcedParam.setForcedDisplayName(hangingProtocol.getForceDisplay());
        forcedParam.setMultiDisplayStudies(hangingProtocol.getMultiDisplayStudies());
        forcedParam.setOriginalHangingProtocolName(hangingProtocol.getName());
        forcedParam.setOriginalHangingProtocolFileName(hangingProtocol.getRealName());
        forcedParam.setOriginalPresetGroup(hangingProtocol.getPresetGroup());
        return forcedParam;
    }

    /**
     * Returns at most one param, except in the multi-display branch, which can return several or
     * none. forceSingleViewer is passed through to every param creation.
     */
    private static List<HangingProtocolParam> findAndApplyDisplayLayout(HangingProtocolData hangingProtocol, dicomStudy ds, boolean forceSingleViewer) {
        List<DisplayLayout> displays = DisplayLayoutManager.getInstance().findApplicablePresets(ds);
        List<HangingProtocolParam> results = new ArrayList<>();
        ImageWindowParam iwp = null;
        // Multi-display rules take precedence over forced display names. The two are never
        // combined.
        if (CollectionUtils.isNotEmpty(hangingProtocol.getMultiDisplayStudies())) {
            Collection<ImageWindowParam> imageWindowParams = new ArrayList();
            for (MultiDisplayStudy multiDisplayStudy : hangingProtocol.getMultiDisplayStudies()) {
                // The first rule whose checks accept the study ends the search through the return
                // below.
                if (multiDisplayStudy.getChecks().isToBeArchived(ds)) {
                    for (String multiDisplay : multiDisplayStudy.getDisplays()) {
                        // A preset must exist in the manager and must also be among the presets
                        // applicable to this study. A missing preset is logged, but an existing
                        // one that does not apply is skipped silently.
                        if (DisplayLayoutManager.getInstance().getPreset(multiDisplay) != null) {
                            for (DisplayLayout display : displays) {
                                // Matching ignores case and uses the text before the first dot.
                                // For example, "CT_Chest.xml" matches a display named "ct_chest".
                                if (display.getName().equalsIgnoreCase(StringUtils.substringBefore(multiDisplay, "."))) {
                                    imageWindowParams.add(display.createParamForStudy(ds, forceSingleViewer));
                                    break;
                                }
                            }

                        } else {
                            LOGGER.error("The display preset [" + multiDisplay + "] specified in the MULTI_DISPLAY_STUDY criteria of the hanging protocol [" + hangingProtocol.getName() + "] doesn't exists");
                        }
                    }
                    if (!imageWindowParams.isEmpty()) {
                        for (ImageWindowParam imageWindowParam : imageWindowParams) {
                            results.add(constructHangingProtocolParam(hangingProtocol, imageWindowParam));
                        }
                    }
                    // This returns even when no display matched, giving an empty list without
                    // trying the default display.
                    return results;
                }
            }
        } else if (hangingProtocol.getForceDisplay() != null) {
            for (final String name : hangingProtocol.getForceDisplay()) {

                // Unlike the multi-display branch, this match is case-sensitive. Forced names are
                // tried in order and the first match wins.
                DisplayLayout display = (DisplayLayout) IterableUtils.find(displays, new Predicate<DisplayLayout>() {
                    @Override
                    public boolean evaluate(DisplayLayout object) {
                        if (object == null || object.getName() == null || name == null) {
                            return false;
                        } else {
                            return object.getName().equals(StringUtils.substringBefore(name, "."));
                        }
                    }
                });

                if (display != null) {
                    LOGGER.info("force matching one -> display name: [ {} ] for doc ID [ {} ] and doc name [ {} ] ", display.getName(), ds.getId(), ds.getName());
                    iwp = display.createParamForStudy(ds, forceSingleViewer);
                    break;
                } else {
                    LOGGER.info("No matching display for HP -> HP name: [ {} ] for doc ID [ {} ] and doc name [ {} ] ", name, ds.getId(), ds.getName());
                }
            }

        }
        // The default display is used when no multi-display rule accepted the study, when no
        // forced name matched, or when neither option is set.
        if (iwp == null) {
            iwp = DisplayLayoutManager.getInstance().findAndApplyDisplay(ds, forceSingleViewer, ViewerType.VIEWER_UNKNOWN, null);
        }
        if (iwp != null) {
            results.add(constructHangingProtocolParam(hangingProtocol, iwp));
        }

        return results;
    }

    /**
     * The copy constructor brings over the layout's values. The protocol's settings are layered on
     * top, and custom properties are applied last so they can override both.
     */
    private static HangingProtocolParam constructHangingProtocolParam(HangingProtocolData hangingProtocol, ImageWindowParam imageWindowParam) {
        HangingProtocolParam hangingProtocolParam = new HangingProtocolParam(imageWindowParam);
        hangingProtocolParam.setCompareLayout(hangingProtocol.getCompareLayout());
        hangingProtocolParam.setMirrorFlip(hangingProtocol.isCompareWithHistoryMirroring());
        hangingProtocolParam.setOriginalHangingProtocolName(hangingProtocol.getName());
        hangingProtocolParam.setOriginalHangingProtocolFileName(hangingProtocol.getRealName());
        hangingProtocolParam.setOriginalPresetGroup(hangingProtocol.getPresetGroup());
        hangingProtocolParam.setOriginalSequenceName(hangingProtocol.getSequence());
        hangingProtocolParam.setDisplayRefLinesEverywhere(hangingProtocol.isAutoRefLinesEverywhere());

        customizeParam(hangingProtocol.getCustomDisplayLayoutProperties(), hangingProtocolParam);

        return hangingProtocolParam;
    }

    /**
     * Each property is applied on its own. A failing key is logged and skipped, so the remaining
     * keys are still applied.
     */
    private static void customizeParam(Map<String, String> customDisplayLayoutProperties, ImageWindowParam param) {
        Set<String> keySet = customDisplayLayoutProperties.keySet();

        for (String key : keySet) {
            try {
                //Custom param are set on param of the hanging protocol. they can override current values if needed
                DisplayLayout.setImageWindowParam(key, customDisplayLayoutProperties.get(key), param);
            } catch (Exception e) {
                LOGGER.error("Cannot param: " + key + " : " + customDisplayLayoutProperties.get(key), e);
            }
        }
    }
}
