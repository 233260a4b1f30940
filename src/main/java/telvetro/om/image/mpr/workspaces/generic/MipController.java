/*
 * Drives a Swing panel that sets the MIP slab of the workspace's working view through a thickness
 * slider, a whole-data toggle, MIP and MinIP toggles and an apply-to-all toggle.
 * getControlComponent builds the widgets and binds to the working panel, whose current filter
 * supplies the MprMipParams object that user actions write into. Widget changes are written into
 * those params, and MipEvent listeners bring them back to adjustMipControls, which resets every
 * widget from the params. Working-panel and study changes rebind through setCurrentSlice, which
 * moves the listeners to the new params. The slider and MIP buttons are created only in
 * getControlComponent, so the other methods rely on it having run first.
 */
package telvetro.om.image.mpr.workspaces.generic;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MipMethod;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprMipParams;
import telvetro.om.image.mpr.VoxelData;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.events.PixelSizeEvent;
import telvetro.om.image.mpr.events.WorkingPanelChangedEvent;
import telvetro.om.image.mpr.util.DistanceSlider;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;

/**
 * Controller of the MIP control panel.
 */
public class MipController implements MprControlPanel.MprController
{
   /**
    * Name returned by getName.
    */
   private static final String TOOL_NAME = "MIP";
   /**
    * Key of the stored user property that holds the apply-to-all state; it is read in
    * initalizeMipAllButton and written in switchMipAllButtonState.
    */
   private static final String ENABLE_PROPERTIE = "viewer.mip.enableOnAll";
   /**
    * Static, so the value read from the property is shared by every controller instance.
    */
   private static boolean applied = false;
   private MprImageWindow mprWindow;
   /**
    * Supplies the working panel and the event producer that announces working-panel changes.
    */
   private IWorkspaceWithWorkingPanel workspace;
   /** Minimum thickness set when the Mip is disabled */
   private double minThickness;

   /**
    * Thickness in mm, ranging from minThickness to 30 in steps of 0.1; it is created in
    * getControlComponent.
    */
   private DistanceSlider sliceWidthSlider;
   private JToggleButton mipButton;
   private JToggleButton minipButton;
   private JToggleButton mipAllButton;
   /**An hidden button to always be able to interrupt background computation */
   private JToggleButton mipBackgroundProcessingButton = new ImageSliceViewer.NonFocusToggleButton("");
   /**
    * Created with the field, unlike the other buttons, so setCurrentSlice and adjustMipControls
    * can touch it before createWholeButton configures it.
    */
   private JToggleButton wholeBodyButton = new ImageSliceViewer.NonFocusToggleButton("");
   /**
    * The MIP params of the current slice's current filter, so writing to it changes that view;
    * null while no slice is bound.
    */
   private MprMipParams currentMipParams = null;
   private IEventListener mipParamsListener;
   private IEventListener mipProgressListener;
   private IEventListener changeCurrentSliceListener;
   private MprImageWindowSlice currentSlice;
   /**
    * Cache of the memory check in isWholeDataAllowed; null means not yet computed, and a
    * PixelSizeEvent resets it to null.
    */
   private Boolean isWholeAllowed = null;
   /** Determine if the whole body was directly selected or after activating MIP */
   private boolean isWholeBodyDirectlySelected = false;
   /** MIP method correspond to mouse start clic on MIP slider **/
   private MipMethod mouseDragMipStartMethod;

   /**
    * Listeners registered here call setCurrentSlice and adjustMipControls, which use the slider
    * built in getControlComponent.
    */
   public MipController(MprImageWindow mprWindow, IWorkspaceWithWorkingPanel workspace)
   {
      this.mprWindow = mprWindow;
      this.workspace = workspace;

      changeCurrentSliceListener = new IEventListener()
      {
         public void eventReceived(Event event)
         {
            if (event instanceof WorkingPanelChangedEvent)
            {
               // Rebinding moves the params and filter listeners to the new panel before the
               // widgets are refreshed from its params.
               setCurrentSlice(((WorkingPanelChangedEvent) event).getWorkingPanel());
               adjustMipControls();
            }
         }
      };
      workspace.getEventProducer().addEventListener(changeCurrentSliceListener);

      // Study changes can alter slice thickness, so the minimum is recomputed before the widgets
      // are refreshed.
      mprWindow.addCurrentStudyChangeListener(new ImageSliceViewer.CurrentStudyChangeListener()
      {
         public void onCurrentStudyChanged(DisplayedStudy previousStudy, DisplayedStudy newStudy)
         {
            initializeParameters();
            // Rebinding to the same slice reads its current filter's MIP params again and
            // registers the listeners on them again.
            setCurrentSlice(currentSlice);
            adjustMipControls();
         }
      });
   }

   @Override
   public String getName()
   {
      return TOOL_NAME;
   }

   /**
    * Lays out one GridBag row: label in column 0, slider in 1, whole-data button in 2, MIP in 4,
    * MinIP in 5, apply-to-all in 6 and glue in 7 to take the spare width.
    */
   @Override
   public JComponent getControlComponent()
   {
      // Computed before the slider range is set so the range starts at the slice thickness; with
      // no slice bound yet this gives 1.0.
      calculateMinThickness();
      JPanel mipPanel = new JPanel();
      mipPanel.setLayout(new GridBagLayout());

      JLabel widthLabel = new JLabel(Language.translate("Thickness"));
      widthLabel.setPreferredSize(new Dimension(100, 20));
      GBC gbc = new GBC(0, 0);
      mipPanel.add(widthLabel, gbc);

      sliceWidthSlider = new DistanceSlider(mprWindow);
      sliceWidthSlider.setPreferredSize(new Dimension(220, 20));
      sliceWidthSlider.setDialogMaximum(600);
      sliceWidthSlider.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            // Events flagged as external are not written back into the params.
            boolean externalChange = ((DistanceSlider.DistanceSliderChangeEvent) e).isExternalChange();
            // At the start of a drag the method to switch on is remembered; a plain slice
            // (MIP_NONE) maps to MIP_AVERAGE, so dragging a plain slice thicker yields an average
            // slab.
            if (((DistanceSlider.DistanceSliderChangeEvent) e).isStartAdjusting() && currentMipParams != null)
            {
               //Stored the MIP method on start clicking
               if (currentMipParams.getMipMethod() == MipMethod.MIP_NONE)
               {
                  mouseDragMipStartMethod = MipMethod.MIP_AVERAGE;
               }
               else
               {
                  mouseDragMipStartMethod = currentMipParams.getMipMethod();
               }
            }
            // Value must be positive and params bound before the change is applied.
            if (currentMipParams != null && sliceWidthSlider.getValue() > 0 && !externalChange)
            {
               onMipParamsChanged();
            }
         }
      });
      // Minimum of minThickness, maximum of 30 and step of 0.1.
      sliceWidthSlider.setRangeProperties(minThickness, 30, 0.1);
      sliceWidthSlider.setValue(minThickness);
      sliceWidthSlider.setValueFormat("{0,number,###0.0} mm");
      sliceWidthSlider.setFocusable(false);
      sliceWidthSlider.getValueLabel().setPreferredSize(new Dimension(70, 20));

      // Only created here; setCurrentSlice registers it on each newly bound params object.
      mipParamsListener = new IEventListener()
      {
         public void eventReceived(Event event)
         {
            if (event instanceof MipEvent)
               adjustMipControls();
         }
      };

      gbc = new GBC(1, 0).setAnchor(GBC.EAST);
      mipPanel.add(sliceWidthSlider, gbc);

      createWholeButton(mipPanel);

      // Update the GUI as soon as a MIP size is available
      MprImageWindowSlice defaultWorkingPanel = workspace.getWorkingPanel();
      // When no slice has been bound yet, the first MipEvent from the default panel's params binds
      // it and refreshes the widgets.
      if (defaultWorkingPanel != null)
      {
         defaultWorkingPanel.getMipParams().getEventProducer().addEventListener(new IEventListener()
         {
            public void eventReceived(Event event)
            {
               if (event instanceof MipEvent && currentSlice == null)
               {
                  setCurrentSlice(workspace.getWorkingPanel());
                  adjustMipControls();
               }
            }
         });
      }
      adjustMipControls();

      mipButton = new ImageSliceViewer.NonFocusToggleButton(Language.translate("MIP"));
      minipButton = new ImageSliceViewer.NonFocusToggleButton(Language.translate("MinIP"));
      // One listener serves all three buttons; onMipModeChanged dispatches on the event source.
      ActionListener listener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onMipModeChanged(e.getSource());
         }
      };

      mipAllButton = new ImageSliceViewer.NonFocusToggleButton(Language.translate("A"));
      mipAllButton.setToolTipText(Language.translate("Apply MIP values to all views"));
      // Restores the stored apply-to-all state and, if it is on, copies the current params to the
      // other views at once.
      initalizeMipAllButton(mipAllButton);
      mipButton.addActionListener(listener);
      minipButton.addActionListener(listener);
      mipAllButton.addActionListener(listener);

      gbc = new GBC(4, 0).setInsets(0, 5, 0, 0);
      mipPanel.add(mipButton, gbc);
      gbc = new GBC(5, 0).setInsets(0, 5, 0, 5).setWeight(1.0, 0.0).setAnchor(GBC.WEST);
      mipPanel.add(minipButton, gbc);
      gbc = new GBC(6, 0).setInsets(0, 5, 0, 5).setWeight(1.0, 0.0).setAnchor(GBC.WEST);
      mipPanel.add(mipAllButton, gbc);
      gbc = new GBC(7, 0).setWeight(1.0, 1.0).setFill(GBC.BOTH);
      mipPanel.add(Box.createGlue(), gbc);

      // Bound last, once all buttons exist, so adjustMipControls can set every toggle.
      setCurrentSlice(workspace.getWorkingPanel());
      adjustMipControls();
      return mipPanel;
   }

   /**
    * Initalize the button "apply to All Views" from the stored property ENABLE_PROPERTIE
    * 
    * @param mipAllButton
    */
   private void initalizeMipAllButton(final JToggleButton mipAllButton)
   {
      // Defaults to false when the property has not been stored.
      applied = thisLorratecApplication.getBooleanProperty(ENABLE_PROPERTIE, false);
      mipAllButton.setSelected(applied);
      applyMipToAll();
   }

   /**
    * Store the button state in the user parameters.
    * 
    * @param mipAllButton : the toogle button parameter
    */
   private void switchMipAllButtonState(final JToggleButton mipAllButton)
   {
      // Stored as the text "true" or "false", then saved as a user parameter for the application's
      // reference frame.
      thisLorratecApplication.setProperty(ENABLE_PROPERTIE, Boolean.toString(mipAllButton.isSelected()));
      thisLorratecApplication
         .saveThisUserParameter(thisLorratecApplication.getReferenceFrame(), ENABLE_PROPERTIE);
   }

   /**
    * Create a the Button to enable the whole body
    * 
    * @param mipPanel
    */
   private void createWholeButton(JPanel mipPanel)
   {
      // Without the icon the button shows the letter "W" instead.
      ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("mipWhole.png");
      wholeBodyButton.setText(icon != null ? "" : "W");
      wholeBodyButton.setToolTipText(Language.translate("Whole data range"));
      wholeBodyButton.setIcon(icon);
      wholeBodyButton.setEnabled(true);
      wholeBodyButton.setFocusable(false);
      wholeBodyButton.setSelected(false);
      GBC gbc = new GBC(2, 0).setAnchor(GBC.EAST).setInsets(0, 10, 0, 0);
      mipPanel.add(wholeBodyButton, gbc);
      wholeBodyButton.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            // Selecting switches the params to the whole data range; deselecting returns to the
            // slider's thickness.
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
            if (selected)
            {
               // Gives the whole-body flag a params object to be set on when none is bound.
               if (currentMipParams == null)
               {
                  currentMipParams = new MprMipParams();
               }
               // Choosing whole data from a plain slice switches on maximum projection and records
               // that, so deselecting later returns to MIP_NONE.
               if (currentMipParams.getMipMethod() == MipMethod.MIP_NONE)
               {
                  currentMipParams.setMipMethod(MipMethod.MIP_MAXIMUM);
                  isWholeBodyDirectlySelected = true;
               }
               currentMipParams.setWholeBody(true);
               // The value label shows the translated word instead of a thickness while whole data
               // is active.
               sliceWidthSlider.getValueLabel().setText(Language.translate("Whole"));
            }
            else
            {
               // Read before the params check, because the flag only matters when whole data was
               // chosen from a plain slice.
               boolean disableMip = isWholeBodyDirectlySelected;
               if (currentMipParams != null)
               {
                  // The slab size is restored from the slider and the label recomputed from it.
                  currentMipParams.setMipSize(sliceWidthSlider.getValue());
                  currentMipParams.setWholeBody(false);
                  sliceWidthSlider.getValueLabel().setText(
                     sliceWidthSlider.computeLabeltext(sliceWidthSlider.getValue()));
                  if (disableMip)
                  {
                     currentMipParams.setMipMethod(MipMethod.MIP_NONE);
                     mipButton.setSelected(false);
                     minipButton.setSelected(false);
                     isWholeBodyDirectlySelected = false;
                  }
               }
            }
            adjustMipControls();
         }
      });
      wholeBodyButton.setSelected(false);
      // Shown only when the processing server reports enough memory for the whole-data reslice.
      wholeBodyButton.setVisible(isWholeDataAllowed());

      // isWholeDataAllowed returns false until the first importation finishes, so visibility is
      // checked again after the first decompression.
      mprWindow.getCurrentVoxelData().getEventProducer().addEventListener(new IEventListener()
      {
         public void eventReceived(final Event event)
         {
            if (event instanceof PartialDecompressionFinishedEvent
               && ((PartialDecompressionFinishedEvent) event).isFirstDecompression())
            {
               // The check runs on the event's thread; only the visibility change is handed to the
               // Swing event thread.
               final boolean wholeDataAllowed = isWholeDataAllowed();
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     wholeBodyButton.setVisible(wholeDataAllowed);
                  }
               });
            }
         }
      });

      mprWindow.getCurrentVoxelData().getPixelSizeManager().addEventListener(new IEventListener()
      {
         public void eventReceived(final Event event)
         {
            if (event instanceof PixelSizeEvent)
            {
               // A pixel size change invalidates the cached memory check, so it is computed again.
               isWholeAllowed = null;
               final boolean wholeDataAllowed = isWholeDataAllowed();
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     wholeBodyButton.setVisible(wholeDataAllowed);
                  }
               });
            }
         }
      });
   }

   /**
    * Get the minimum thickness from the thickness of a displayed image of the current data,
    * 1.0 when it is not available
    */
   private void calculateMinThickness()
   {
      // Each missing link (slice, voxel data, displayed image, image thickness) falls back to 1.0;
      // otherwise the image thickness is rounded by MathTools.round with 1.
      dicomImage image = null;
      VoxelData voxelData = null;
      if (currentSlice != null)
      {
         voxelData = currentSlice.getCurrentFilter().getVoxelData();
      }
      if (voxelData != null)
      {
         image = voxelData.getOneDisplayedImage();
      }
      if (image != null)
      {
         Float imageThickness = image.getThickness();
         if (imageThickness != null)
         {
            minThickness = MathTools.round(imageThickness.floatValue(), 1);
         }
         else
         {
            minThickness = 1.0;
         }
      }
      else
      {
         minThickness = 1.0;
      }
   }

   /**
    * Requires the slider to exist, since the new minimum goes straight into its range.
    */
   @Override
   public void initializeParameters()
   {
      calculateMinThickness();
      sliceWidthSlider.setRangeProperties(minThickness, 30, 0.1);
      // Read back from the slider so minThickness matches the minimum the slider actually holds.
      minThickness = sliceWidthSlider.getMinimum();
      adjustMipControls();
   }

   /**
    * Removes the listeners from the old params and filter before switching, so events from the
    * previous view stop driving these widgets.
    */
   private void setCurrentSlice(MprImageWindowSlice workingPanel)
   {
      if (currentMipParams != null)
         currentMipParams.getEventProducer().removeEventListener(mipParamsListener);
      if (currentSlice != null && currentSlice.getFilter() != null)
         currentSlice.getFilter().getEventProducer().removeEventListener(mipProgressListener);

      currentSlice = workingPanel;

      if (currentSlice != null)
      {
         // Bounds are recomputed for the new slice before its params are read.
         initializeParameters();
         currentMipParams = currentSlice.getCurrentFilter().getParam().getMipParams();
         currentMipParams.getEventProducer().addEventListener(mipParamsListener);
         currentSlice.getFilter().getEventProducer().addEventListener(mipProgressListener);
         // The cached memory check decides visibility for the new slice.
         wholeBodyButton.setVisible(isWholeDataAllowed());
      }
      else
      {
         // With no params, the slider listener and the mode handlers skip their updates.
         currentMipParams = null;
         wholeBodyButton.setSelected(false);
      }
   }

   /**
    * Reslice dimensions come from the bounds divided by the smallest voxel spacing, with the X
    * size doubled. For spacing {0.7, 0.7, 2.0} the divisor is 0.7. The result is cached.
    */
   private boolean isWholeDataAllowed()
   {
      if (isWholeAllowed == null)
      {
         VoxelData voxelDataSource = mprWindow.getCurrentVoxelData();
         if (voxelDataSource.isFirstImportationFinished())
         {
            VoxelPosition3D bounds = voxelDataSource.getBounds();
            double[] spacing = voxelDataSource.getSpacingArray();
            double minSpacing = Math.min(spacing[0], Math.min(spacing[1], spacing[2]));
            VoxelPosition3D resliceBounds = bounds.divide(minSpacing);
            resliceBounds.setX(resliceBounds.getX() * 2);
            try
            {
               isWholeAllowed = voxelDataSource.getProcessingServer().hasEnoughMemory(
                  new int[] {(int) resliceBounds.getX(), (int) resliceBounds.getY(),
                     (int) resliceBounds.getZ()}, voxelDataSource.getDataSize());
            }
            catch (RemoteException e)
            {
               // The failure is not cached, so the next call asks the server again.
               return false;
            }
         }
      }
      // A null cache, as before the first importation finishes, counts as not allowed.
      return Boolean.TRUE.equals(isWholeAllowed);
   }

   /**
    * Adjust the button status according to current MIP params
    */
   private void adjustMipControls()
   {
      MprMipParams params = currentMipParams;
      if (params != null && currentSlice != null)
      {
         if (params.getMipMethod() != MipMethod.MIP_NONE)
         {
            // In whole-body mode the slider shows the filter's whole-body size instead of the
            // stored slab size.
            double mipSize = params.isWholeBody() ? currentSlice.getFilter().getWholeBodySize() : params.getMipSize();
            // Compared first so an equal value is not set again.
            if (sliceWidthSlider.getValue() != mipSize)
            {
               sliceWidthSlider.setValue(mipSize);
            }
         }
         else
         {
            sliceWidthSlider.setValue(minThickness);
         }

         mipBackgroundProcessingButton.setEnabled(params.isMipEnabled());
         mipBackgroundProcessingButton.setSelected(!params.isBackgroundComputation());

         // MIP_AVERAGE has no toggle of its own, so it clears both buttons just like MIP_NONE.
         switch (params.getMipMethod())
         {
            case MIP_NONE :
            case MIP_AVERAGE :
               mipButton.setSelected(false);
               minipButton.setSelected(false);
               break;
            case MIP_MAXIMUM :
               mipButton.setSelected(true);
               minipButton.setSelected(false);
               break;
            case MIP_MINIMUM :
               mipButton.setSelected(false);
               minipButton.setSelected(true);
               break;
            default :
               break;
         }
         if (currentSlice != null)
         {
            boolean isWholeData = params.isWholeBody();
            // Whole data is shown selected only while a projection method is active.
            isWholeData &= params.getMipMethod() != MipMethod.MIP_NONE;
            wholeBodyButton.setSelected(isWholeData);
            if (!isWholeData)
               isWholeBodyDirectlySelected = false;
         }
      }
      else
      {
         // Buttons are checked for null here because this can run from getControlComponent before
         // they are created.
         sliceWidthSlider.setValue(minThickness);
         wholeBodyButton.setSelected(false);
         isWholeBodyDirectlySelected = false;
         if (mipButton != null)
            mipButton.setSelected(false);
         if (minipButton != null)
            minipButton.setSelected(false);
      }

   }

   /**
    * Update the current MIP method and activate the MIP with the previous values of size
    * 
    * @param source the button clicked
    */
   private void onMipModeChanged(Object source)
   {
      if (source == mipButton)
      {
         if (mipButton.isSelected())
            changeMipMethod(MipMethod.MIP_MAXIMUM);
         else
            changeMipMethod(currentMipParams.getDefaultMethod());

      }
      else if (source == minipButton)
      {
         if (minipButton.isSelected())
            changeMipMethod(MipMethod.MIP_MINIMUM);
         else
            changeMipMethod(currentMipParams.getDefaultMethod());
      }
      else if (source == mipAllButton)
      {
         // Saves the new state first; applyMipToAll then copies only if the button is now
         // selected.
         switchMipAllButtonState(mipAllButton);
         applyMipToAll();
      }

      adjustMipControls();
   }

   /**
    * Reuses the last size stored for the method. With minThickness 1.0, a request for MIP_NONE
    * whose last size is 5.0 becomes MIP_AVERAGE at 5.0. With no stored size, MIP_AVERAGE falls
    * back to MIP_NONE and other methods are set without a size.
    */
   private void changeMipMethod(MipMethod mipMethod)
   {
      double lastSize = currentMipParams.getLastSize(mipMethod);
      if (lastSize > 0)
      {
         if (mipMethod == MipMethod.MIP_NONE && lastSize > minThickness)
            mipMethod = MipMethod.MIP_AVERAGE;
         currentMipParams.setMipMethod(mipMethod);
         currentMipParams.setMipSize(lastSize);
      }
      else if (mipMethod == MipMethod.MIP_AVERAGE)
        currentMipParams.setMipMethod(MipMethod.MIP_NONE);
      else
         currentMipParams.setMipMethod(mipMethod);
      // Keeps the other views in step when apply-to-all is on.
      applyMipToAll();
   }

   /**
    * Apply the current MIP parametrers to other views
    */
   public void applyMipToAll()
   {
      if (mipAllButton.isSelected())
      {
         List<? extends MprImageWindowSlice> slices = mprWindow.getWorkspace().getPanels();

         for (MprImageWindowSlice slice : slices)
         {
            MprMipParams mipParams = slice.getCurrentFilter().getParam().getMipParams();

            if (currentMipParams != null)
               mprWindow.getWorkspacesManager().getPreviousMprMipParams().copyParams(currentMipParams);

            // The current slice already owns these params, so it is skipped.
            if (slice != currentSlice)
               mipParams.copyParams(currentMipParams);
         }
      }
   }

   /**
    * With minThickness 1.0, dragging a plain slice to 3.0 switches on the method stored at drag
    * start, and releasing at 3.0 sets MIP_AVERAGE. Dropping to 1.0 or below resets the current,
    * default and last methods to MIP_NONE.
    */
   private void onMipParamsChanged()
   {
      boolean isAdjusting = sliceWidthSlider.getValueIsAdjusting();
      double mipSize = sliceWidthSlider.getValue();
      if (currentMipParams.getMipMethod() == MipMethod.MIP_NONE && mipSize > minThickness)
      {
         if (isAdjusting)
         {
            //Activate the MIP method active on start adjusting
            if (mouseDragMipStartMethod != null)
            {
               currentMipParams.setMipMethod(mouseDragMipStartMethod);
               //Stored the Average MIP as default value
               if (mouseDragMipStartMethod == MipMethod.MIP_AVERAGE)
                  currentMipParams.setDefaultMethod(MipMethod.MIP_AVERAGE);
            }
         }
         else
         {
            currentMipParams.setMipMethod(MipMethod.MIP_AVERAGE);
            currentMipParams.setDefaultMethod(MipMethod.MIP_AVERAGE);
         }
      }
      else if (mipSize <= minThickness)
      {
         currentMipParams.setDefaultMethod(MipMethod.MIP_NONE);
         currentMipParams.setMipMethod(MipMethod.MIP_NONE);
         currentMipParams.setLastMethod(MipMethod.MIP_NONE);
      }
      // Sizes at or above the whole-body size are not stored, so the params keep their previous
      // size and the whole-body button stays selected.
      if (mipSize < currentSlice.getFilter().getWholeBodySize())
      {
         currentMipParams.setMipSize(mipSize, isAdjusting);
         wholeBodyButton.setSelected(false);
      }
      applyMipToAll();
   }

   /**
    * Removes the working-panel listener and the listeners on the current filter and its params;
    * the params are fetched again from the current filter so the listener is removed from the
    * object actually in use.
    */
   @Override
   public void clearMemory()
   {
      workspace.getEventProducer().removeEventListener(changeCurrentSliceListener);

      if (currentSlice != null)
      {
         if (currentSlice.getCurrentFilter() != null)
         {
            currentMipParams = currentSlice.getCurrentFilter().getParam().getMipParams();
            currentMipParams.getEventProducer().removeEventListener(mipParamsListener);
         }
         if (currentSlice.getFilter() != null)
            currentSlice.getFilter().getEventProducer().removeEventListener(mipProgressListener);
      }
   }

   /** Set the MIP all state */
   public void setMipAllState(boolean mipAllState)
   {
      this.mipAllButton.setSelected(mipAllState);
   }

   /** RETURN TRUE If The MIP ALL BUTTON IS SET */
   public boolean isMipAllSet()
   {
      return this.mipAllButton.isSelected();
   }

   /**
    * Null while no slice is bound.
    */
   public MprMipParams getCurrentMipParams()
   {
      return currentMipParams;
   }
}
