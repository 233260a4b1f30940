/*
 * Cancels the export manager's current export when invoked. The action is enabled only while such
 * an export exists, and each event from the manager makes it check that again.
 */
package telvetro.om.image.mpr.export;

import java.awt.event.ActionEvent;

import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class MprExportCancelAction extends MprImageWindowActions.MprImageWindowAction implements IEventListener {

   public MprExportCancelAction(MprImageWindow iw) {
      super(iw, "CancelExportParallel", Language.translate("Cancel Export MPR Parallel"));
      // Listening to the manager keeps the enabled state in step as exports come and go.
      iw.getExportManager().addEventListener(this);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      MprExport export = getExport();
      if (export != null) {
         export.cancel();
      }
   }

   @Override
   public boolean isActionEnabled() { return getExport() != null; }

   private MprExport getExport() { return getMprImageWindow().getExportManager().getCurrentExport(); }

   @Override
   public void eventReceived( Event event ) { reevaluateEnabledAction(); }
}
