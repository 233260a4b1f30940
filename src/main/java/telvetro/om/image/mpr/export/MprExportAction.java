/*
 * Starts an MPR export from the image window and follows it until it ends. actionPerformed saves
 * the auto-publish choice as a user parameter, subscribes to the current export's events and then
 * starts computing. On the compute event, the export's progress model is wrapped in a Swing
 * progress monitor, and stateChanged either passes a monitor cancel on to the model or copies the
 * value and message into the monitor and viewer. On the end event, the action detaches, clears its
 * state on the event thread, can publish the last displayed frame, and re-enables itself.
 */
package telvetro.om.image.mpr.export;

import java.awt.event.ActionEvent;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.PublishAction;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.export.events.MprExportComputeEvent;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;

public class MprExportAction extends MprImageWindowActions.MprImageWindowAction implements  IEventListener, javax.swing.event.ChangeListener
{

   /**
    * Non-null only from the compute event until the end event's queued cleanup; isActionEnabled
    * uses this to stay disabled while an export runs.
    */
   private javax.swing.ProgressMonitor monitor;
   private boolean autoPublish;
   private ProgressModel progressModel;

   public MprExportAction(MprImageWindow imageWindow)
   {
      super(imageWindow, "ExportParallel", Language.translate("Reconstruction MPR Parallel & Radial"));
     
   }
 

   @Override
   public void actionPerformed(ActionEvent e)
   {
      // Saved as yes or no at each launch, before the export runs; the flag is false until
      // setAutoPublish is called.
      thisLorratecApplication.setProperty("mpr.reconstruction.autoPublish", autoPublish ? "yes" : "no");
      thisLorratecApplication.saveThisUserParameter(imageWindow, "mpr.reconstruction.autoPublish");
      
      MprExport export = getExport();
      if (export != null) {
         // Subscribed before compute() so that events raised from compute reach eventReceived.
         export.getEventProducer().addEventListener(this);
    
         export.compute();
         export.getExportPanel().getMprImageWindow().toggleMaximizeSlice(null, false);
      }
   }

 

   @Override
   public boolean isActionEnabled()
   {
      return getExport() != null && monitor == null && progressModel == null;
   }

   @Override
   public void eventReceived(Event event)
   {
      ImageSliceViewer viewer = getMprImageWindow();
      
      if (event instanceof MprExportComputeEvent) {
         progressModel = getExport().getProgressModel();
         monitor = new javax.swing.ProgressMonitor(viewer, Language.translate("Reconstruct"),
                                                   null, progressModel.getMinimum(), progressModel.getMaximum());
         // Swing waits 250 ms before judging and shows the dialog only if the task looks like it
         // will take over 1000 ms, so short exports show none.
         monitor.setMillisToDecideToPopup(250);
         monitor.setMillisToPopup(1000);
         progressModel.addChangeListener(this);
      } else if (event instanceof MprExportEndEvent) {
         if (progressModel != null) {
            progressModel.removeChangeListener(this);
         }
         viewer.setProgressState(-1, 2);
         // Queued on the Swing event thread after any updates stateChanged has already posted;
         // those updates check monitor for null.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               if (monitor != null) {
                  monitor.close();
                  monitor = null;
               }
               progressModel = null;
               // The export has ended, so getExport() is null here and reevaluating would keep the
               // action disabled for the next export: isEnabled() still asks isActionEnabled().
               setEnabled(true);
            }
         });
  
         if (autoPublish) {
            MprExport export = getExport();
            // Publishes the manager's last displayed frame when it is an image window; otherwise
            // the publish action receives null.
            PublishAction publishAction = new PublishAction(getExportManager().getLastDisplayedFrame() instanceof ImageWindow ? (ImageWindow)getExportManager().getLastDisplayedFrame() : null);
            publishAction.actionPerformed(null);
         }
      }
      
      // Runs for every event, so the compute event disables the action as soon as monitor and
      // model are set.
      reevaluateEnabledAction();
   }

   @Override
   public void stateChanged(ChangeEvent e) {
      // A cancel in the dialog is passed to the model once; later changes take the other branch,
      // where a canceled monitor is left alone.
      if (monitor.isCanceled() && !progressModel.isCanceled()) {
         progressModel.setCanceled(true);
      } else {
         final ImageSliceViewer viewer = getMprImageWindow();
         // Captured in a local so the queued update still has the model if the end event clears
         // the field first.
         final ProgressModel progressModel = this.progressModel;
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               if (monitor != null && !monitor.isCanceled()) {
                  monitor.setNote(progressModel.getMessage());
                  monitor.setProgress(progressModel.getValue());
               }
               // Integer percentage: value 30 with maximum 120 gives 3000/120 = 25.
               viewer.setProgressState(progressModel.getValue()*100/progressModel.getMaximum(), 2);
               viewer.setInfoLine(progressModel.getMessage());
            }
         });
      }
   }

   public void setAutoPublish(boolean autoPublish) {
      this.autoPublish = autoPublish;
   }


   private MprExport getExport()
   {
      return getExportManager().getCurrentExport();
   }



   private MprExportManager getExportManager()
   {
      return getMprImageWindow().getExportManager();
   }



}
