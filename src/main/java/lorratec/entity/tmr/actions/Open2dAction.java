/*
 * This action opens the selected documents in the 2D viewer. It first filters them to those whose
 * first element is El2D, a volumic dicomStudy, or ElObjects. It then sets the viewer opening order
 * and builds a list of per-document 2D window parameters taken from applicable display presets.
 * That list, lined up index by index with the filtered documents, is passed to the open call only
 * when at least one entry is non-null. The action exists only on HE or GP with dev mode on, and is
 * enabled whenever any browser element is selected.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElObjects;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.display.DisplayLayout;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

@SuppressWarnings("serial")
public class Open2dAction extends BorneGUIAction {

    private static final long serialVersionUID = 1L;
    public static final String ID = "open2D";

    public Open2dAction(BorneGUI bg) {
        super(
                bg,
                ID,
                Language.translate("Open document(s) in 2D"),
                Language.translate("Open") + " 2D",
                "open-document_32.png");
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // If nothing survives the filter, the action returns silently. This can happen even though
        // it was enabled, because enablement only checks for a non-empty selection.
        List<DocMM> usableDocs = getDocsToOpen();
        if (usableDocs.isEmpty()) {
            return;
        }
        // The opening order is set before the open call, so documents open in filter order.
        ViewerManager.setOpeningOrder(usableDocs);

        /*
         * Collect the applicable 2D display presets of each document
         */
        List<ImageWindowParam> displayList = null;
        if (!usableDocs.isEmpty()) {
            // Init list
            displayList = new ArrayList<>();
            for (DocMM dmm : usableDocs) {
                basicElHeader beh = dmm.getFirstElement();
                // Every document adds one entry, null when it has no applicable 2D preset, so the
                // list lines up with usableDocs.
                if (beh instanceof dicomStudy) {
                    dicomStudy ds = (dicomStudy) beh;
                    // Presets are looked up only for dicomStudy first elements. El2D and ElObjects
                    // documents that are not studies get a null entry.
                    List<DisplayLayout> displays = DisplayLayoutManager.getInstance().findApplicablePresets(ds);
                    if (displays != null && !displays.isEmpty()) {
                        boolean paramFound = false;
                        for (DisplayLayout dl : displays) {
                            // The first preset whose window parameter targets the 2D viewer wins.
                            // Later 2D presets for the same study are ignored because of the
                            // break.
                            if (dl.getImageWindowParam().getViewerType() == ViewerType.VIEWER_2D) {
                                displayList.add(dl.getImageWindowParam());
                                paramFound = true;
                                break;
                            }
                        }
                        // Ensure that indexes are in line with display list
                        if (!paramFound) {
                            displayList.add(null);
                        }
                    } else {
                        displayList.add(null);
                    }
                } else {
                    displayList.add(null);
                }
            }
        }
        // With three documents where only the second has a 2D preset, the list is [null, p, null],
        // displayFound is true, and the list is passed. With all nulls, null is passed instead, so
        // the open gets no per-document parameters.
        boolean displayFound = displayList.stream().anyMatch(iwp -> iwp != null);
        getBrowser().doDocumentOpen(usableDocs, true, null, ViewerType.VIEWER_2D, null, null,
                (displayFound ? displayList : null));
    }

    /**
     * This returns a new empty list for a null or empty selection. Otherwise it returns the subset
     * accepted by the condition, keeping the selection order.
     */
    private List<DocMM> getDocsToOpen() {
        List<DocMM> selectedDocs = getBrowser().getSelectedDocMMs();
        if (selectedDocs == null || selectedDocs.isEmpty()) {
            return new ArrayList<DocMM>();
        }
        List<DocMM> usableDocs = VectorUtilities.collect(selectedDocs, new Condition<DocMM>() {

            @Override
            public boolean test(DocMM object) {
                if (object == null || object.getFirstElement() == null) {
                    return false;
                }
                // El2D is accepted without any volumic check.
                if (object.getFirstElement() instanceof El2D) {
                    return true;
                }
                // The cast is done only when the first element is a dicomStudy; other types
                // go on to the ElObjects check.
                if (object.getFirstElement() instanceof dicomStudy
                        && !((dicomStudy) object.getFirstElement()).isNotVolumicStudy()) {
                    return true;
                }
                // ElObjects documents are accepted whatever their content. Anything else is
                // dropped.
                if (object.getFirstElement() instanceof ElObjects) {
                    return true;
                }
                return false;
            }
        });
        return usableDocs;
    }

    @Override
    public boolean isActionEnabled() {
        // This checks the raw browser selection, not the filtered documents, so the action can be
        // enabled with nothing usable to open.
        return !getBrowser().getSelectedBrowserElements().isEmpty();
    }

    @Override
    public boolean isValid() {
        // The action needs HE or GP, and also dev mode enabled.
        return (tmr.isTmrHE() || tmr.isTmrGP()) && thisLorratecApplication.isDevModeEnabled();
    }

    @Override
    public boolean isUsingNewGenerationIcon() {
        return true;
    }
}
