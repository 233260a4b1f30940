/*
 * Each instance opens the selected documents in the 3D viewer using one ortho window layout. That
 * layout fixes the action ID, labels, icon, document filter and layout argument. The open path
 * filters the selection, sets the viewer opening order, and calls the browser's open with the
 * layout ID. A second, stricter filter, for volumic El2D only, decides enablement together with
 * the series-tab check. Instances are built one per layout by the M.P.R. action group, which uses
 * the submenu name and separator flags.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionGroupItem;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElObjects;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

@SuppressWarnings("serial")
public class OpenMprAction extends BorneGUIAction implements ActionGroupItem {

  /**
   * The layout supplies the ID suffix, labels, icon, the containsNative rule and the layout ID
   * passed to the viewer.
   */
  private final OrthoWindowLayout layout;

  public OpenMprAction(BorneGUI bg, OrthoWindowLayout layout) {
    // The ID is "openMpr_" plus the layout ID, so each layout gives a distinct action ID.
    super(bg, "openMpr_" + layout.getId(), Language.translate("M.P.R.") + " " + layout.getName(), layout.getName(), layout.getIconFileName());
    this.layout = layout;
  }

  @Override
  public void actionPerformed(ActionEvent arg0) {
    List<DocMM> usableDocs = getDocsToOpen();
    if (usableDocs.isEmpty()) {
      return;
    }
    DocMM firstDoc = new DocMM();
    firstDoc.copyFrom(usableDocs.get(0));
    firstDoc.setName("MPR" + firstDoc.getName());
    // The order is set from the filtered list before opening, so the viewer follows selection
    // order.
    ViewerManager.setOpeningOrder(usableDocs);
    // VIEWER_3D together with the layout ID chooses the MPR arrangement. The other optional
    // arguments are left null.
    getBrowser().doDocumentOpen(usableDocs, true, null, ViewerType.VIEWER_3D, layout.getId(), null, null);
  }

  private List<DocMM> getDocsToOpen() {
    List<DocMM> selectedDocs = getBrowser().getSelectedDocMMs();
    if (selectedDocs == null || selectedDocs.isEmpty()) {
      return new Vector<DocMM>();
    }
    List<DocMM> usableDocs = VectorUtilities.collect(selectedDocs, new Condition<DocMM>() {

      @Override
      public boolean test(DocMM object) {
        if (object == null || object.getFirstElement() == null) {
          return false;
        }
        if (object.getFirstElement() instanceof El2D) {
          // An El2D document passes when its study is volumic, or in every case when
          // layout.containsNative() is true. Otherwise it falls through to the ElObjects check
          // below.
          if (!((dicomStudy) object.getFirstElement()).isNotVolumicStudy() || layout.containsNative()) {
            return true;
          }
        }
        // Only ElObjects documents are accepted here, whatever their contents.
        return object.getFirstElement() instanceof ElObjects;
      }
    });
    return usableDocs;
  }

  /**
   * This is stricter than getDocsToOpen. It accepts only El2D documents with a volumic study, with
   * no ElObjects and no native-layout exception. It is used only for enablement.
   */
  private List<DocMM> getVolumicDocsToOpen() {
    List<DocMM> selectedDocs = getBrowser().getSelectedDocMMs();
    if (selectedDocs == null || selectedDocs.isEmpty()) {
      return new Vector<DocMM>();
    }
    List<DocMM> usableDocs = VectorUtilities.collect(selectedDocs, new Condition<DocMM>() {

      @Override
      public boolean test(DocMM object) {
        if (object == null || object.getFirstElement() == null) {
          return false;
        }
        if (object.getFirstElement() instanceof El2D) {
          return !((dicomStudy) object.getFirstElement()).isNotVolumicStudy();
        }
        return false;
      }
    });
    return usableDocs;
  }

  @Override
  public boolean isActionEnabled() {
    // Outside the series tab the action is always disabled.
    if (getBrowser().getSelectedTab() != BrowserTab.SERIES.getValue()) {
      return false;
    }
    List selectedDocMMs = getVolumicDocsToOpen();
    // If two non-volumic series are selected, the list is empty. The action is then enabled only
    // if the layout contains native; otherwise it is disabled.
    return selectedDocMMs != null && (!selectedDocMMs.isEmpty() || layout.containsNative());
  }

  @Override
  public boolean isValid() {
    return tmr.isTmrHE() || tmr.isTmrGP();
  }

  @Override
  public String getSubmenuItemName() {
    // A group "G" with name "N" gives "[G] N", and a null group gives just "N". An empty group
    // string still gives the bracket prefix "[] N".
    return (layout.getGroupName() != null ? "[" + layout.getGroupName() + "] " : "")
        + layout.getName();
  }

  @Override
  public boolean addSeparatorAfter() {
    // No separators are added around this item within its group's submenu.
    return false;
  }

  @Override
  public boolean addSeparatorBefore() {
    return false;
  }

  @Override
  public boolean isUsingNewGenerationIcon() {
    return true;
  }

}
