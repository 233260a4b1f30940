/*
 * Builds a window of manual controls for MPR slices. A checkbox at the top switches slice border
 * drawing through PixelRaster, and each call to addController appends an OrientationController
 * panel for one slice. Each panel's minus and plus buttons shift the slice's reslice origin and
 * focus point along X, Y or Z, and its sliders rotate the slice by incremental angles. A rotation
 * goes to a SliceRotationActor when the slider's axis matches the routed axis; otherwise it turns
 * about the vectors given through setAxis. Controllers can be found again by their title.
 */
package telvetro.om.image.mpr.actors;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalSliderUI;

import lorratec.awt.GBC;
import lorratec.om.image.PixelRaster;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Displays a panel with a controller for the orientation and the configuration
 * of the given list of {@link MprImageWindowSlice}s.
 *
 **/
public class OrientationWindow extends JFrame {

   /**
    * The axis around which a controller rotates its slice.<br>
    *
    **/
   public enum Axis {

      X_AXIS,
      Y_AXIS,
      Z_AXIS
   }

   private static final long serialVersionUID = 1L;

   /**
    * Titled panel for one slice with three rows for X, Y and Z, each holding a minus button, a
    * slider and a plus button in grid columns 0 to 2.
    */
   public static class OrientationController extends JPanel {

      private static final long serialVersionUID = 1L;

      JSlider sliderX;
      JSlider sliderY;
      JSlider sliderZ;

      /**
       * Rotation vectors used by rotate stay null until setAxis is called. A slider whose vector
       * is null does nothing unless its axis is routed to the rotation actor.
       */
      VoxelPosition3D xaxis;
      VoxelPosition3D yaxis;
      VoxelPosition3D zaxis;

      MprImageWindowSlice slice;
      String title;
      SliceRotationActor rotationActor = null;

      /**
       * The single slider axis whose rotation is handed to rotationActor instead of rotating the
       * reslice axes directly; null routes none.
       */
      Axis rotationAxis;

      public OrientationController(String title, MprImageWindowSlice slice) {
         this(title, slice, null, null);
      }

      public OrientationController(String title, MprImageWindowSlice slice, SliceRotationActor rotationActor, Axis rotationAxis) {
         this.slice = slice;
         this.title = title;
         this.rotationActor = rotationActor;
         this.rotationAxis = rotationAxis;
         init();
      }

      private void init() {

         setLayout(new GridBagLayout());

         // Each button press moves the reslice origin by 50 voxel units along one axis.
         int increment = 50;

         JButton decXButton = new JButton("-");
         decXButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               translate(-increment, 0.0, 0.0);
            }
         });

         GBC gbc = new GBC(0, 0).setInsets(5).setIpad(5, 0);
         add(decXButton, gbc);

         JButton incXButton = new JButton("+");
         incXButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               translate(increment, 0.0, 0.0);
            }
         });

         gbc = new GBC(2, 0).setInsets(5).setIpad(5, 0);
         add(incXButton, gbc);

         sliderX = createSlider(Axis.X_AXIS);
         gbc = new GBC(1, 0).setWeight(1.0, 1.0).setInsets(5).setFill(GBC.HORIZONTAL);
         add(sliderX, gbc);

         JButton decYButton = new JButton("-");
         decYButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               translate(0.0, -increment, 0.0);
            }
         });

         gbc = new GBC(0, 1).setInsets(5).setIpad(5, 0);
         add(decYButton, gbc);

         JButton incYButton = new JButton("+");
         incYButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               translate(0.0, increment, 0.0);
            }
         });

         gbc = new GBC(2, 1).setInsets(5).setIpad(5, 0);
         add(incYButton, gbc);

         sliderY = createSlider(Axis.Y_AXIS);
         gbc = new GBC(1, 1).setWeight(1.0, 1.0).setInsets(5).setFill(GBC.HORIZONTAL);
         add(sliderY, gbc);

         JButton decZButton = new JButton("-");
         decZButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               translate(0.0, 0.0, -increment);
            }
         });

         gbc = new GBC(0, 2).setInsets(5).setIpad(5, 0);
         add(decZButton, gbc);

         JButton incZButton = new JButton("+");
         incZButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               translate(0.0, 0.0, increment);
            }
         });

         gbc = new GBC(2, 2).setInsets(5).setIpad(5, 0);
         add(incZButton, gbc);

         sliderZ = createSlider(Axis.Z_AXIS);
         gbc = new GBC(1, 2).setWeight(1.0, 1.0).setInsets(5).setFill(GBC.HORIZONTAL);
         add(sliderZ, gbc);

         setSize(400, 180);
         setBorder(new TitledBorder(title));
      }

      private JSlider createSlider(final Axis axis) {

         JSlider slider = new JSlider(-180, 180);
         slider.setMajorTickSpacing(90);
         slider.setMinorTickSpacing(15);
         slider.setPaintLabels(true);
         slider.setUI(new MetalSliderUI() {

            // Clicking the track steps the value by 15 degrees toward the click, apart from the
            // slider's own block increment.
            protected void scrollDueToClickInTrack(int direction) {

               int oldValue = slider.getValue();
               int blockIncrement = 15;

               int delta = blockIncrement * ((direction > 0) ? 1 : -1);

               slider.setValue(oldValue + delta);
            }
         });

         slider.addChangeListener(new ChangeListener() {

            // Holds the angle already applied during the current gesture, so each change event
            // rotates only by the difference.
            int lastAngle = 0;

            public void stateChanged(ChangeEvent e) {

               final JSlider slider = (JSlider) e.getSource();
               // While dragging from 0 to 30 and then to 45, the slice rotates by 30 and then by
               // 15.
               if (slider.getValueIsAdjusting()) {
                  rotate(axis, slider.getValue() - lastAngle);
                  lastAngle = slider.getValue();
               } else {
                  // On release any unapplied difference is rotated; a track click from 0 to 15,
                  // for example, rotates 15. The slider then snaps back to 0 so every gesture is
                  // relative to the current orientation.
                  if (slider.getValue() != lastAngle) {
                     rotate(axis, slider.getValue() - lastAngle);
                  }
                  lastAngle = 0;
                  // The reset is deferred until this notification returns, so the listener isn't
                  // re-entered from inside itself. Its own change event then finds value 0 equal
                  // to lastAngle 0 and rotates nothing.
                  SwingUtilities.invokeLater(new Runnable() {

                     public void run() {
                        slider.setValue(0);
                     }
                  });
               }

            }
         });

         return slider;
      }

      private void rotate(Axis axis, float angle) {

         // Delegated rotation runs initRotation, rotate and finalizeRotation in that order for
         // every slider step.
         if (axis == rotationAxis && rotationActor != null) {

            rotationActor.initRotation(null);
            rotationActor.rotate(angle);
            rotationActor.finalizeRotation();

         } else {

            VoxelPosition3D raxis = null;
            switch (axis) {
               case X_AXIS:
                  raxis = xaxis;
                  break;
               case Y_AXIS:
                  raxis = yaxis;
                  break;
               case Z_AXIS:
                  raxis = zaxis;
                  break;
            }

            // The reslice axes are rotated about the slice's focus point by the angle in degrees
            // around the chosen vector, and the result is set back on the slice.
            if (raxis != null) {
               VoxelResliceAxes rotated =
                     slice.getVoxelResliceAxes().rotateAroundPointInDegrees(
                           slice.getFocusPoint(), raxis, angle);
               slice.setVoxelResliceAxes(rotated, true);
            }
         }
      }

      private void translate(double x, double y, double z) {

         System.out.println("Controller: Start axes:\n"
               + slice.getVoxelResliceAxes());

         // The shifted origin is set on the axes object the slice returns, and the focus point
         // moves to the same position. The axes are printed to standard output before and after
         // the move.
         VoxelPosition3D origin = slice.getVoxelResliceAxes().getOrigin();
         VoxelPosition3D newOrigin = origin.plus(new VoxelPosition3D(x, y, z));
         slice.getVoxelResliceAxes().setOrigin(newOrigin);
         slice.getFocusPointManager().setFocusPoint(newOrigin);

         System.out.println("Controller: translated axes:\n"
               + slice.getVoxelResliceAxes());
      }

      public void setAxis(VoxelPosition3D xaxis, VoxelPosition3D yaxis, VoxelPosition3D zaxis) {
         this.xaxis = xaxis;
         this.yaxis = yaxis;
         this.zaxis = zaxis;
      }

      /**
       * Lets one axis be routed to a rotation actor after construction.
       */
      public void setRotationController(SliceRotationActor rotationActor, Axis rotationAxis) {
         this.rotationActor = rotationActor;
         this.rotationAxis = rotationAxis;
      }
   }

   JCheckBox sliceBorderCb;

   JPanel controllerPanel;

   List<OrientationController> controllerList = new ArrayList<OrientationController>();

   public OrientationWindow(String title) {
      super(title);
      init();
   }

   public OrientationController addController(String title, MprImageWindowSlice slice) {
      return addController(title, slice, null, null);
   }

   public OrientationController addController(String title,
      MprImageWindowSlice slice,
      SliceRotationActor rotationActor,
      Axis rotationAxis) {

      OrientationController controller = new OrientationController(title, slice, rotationActor, rotationAxis);

      controllerPanel.add(controller);
      controllerList.add(controller);
      // Repacks so the frame grows to fit each new controller.
      pack();
      return controller;
   }

   private void init() {

      setLayout(new BorderLayout());
      // The window ignores its close button and is shown as soon as it is constructed.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      sliceBorderCb = new JCheckBox("Draw slice borders");
      sliceBorderCb.setBorder(new EmptyBorder(5, 5, 5, 5));
      sliceBorderCb.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            // The checkbox flips a static setting on PixelRaster rather than one tied to these
            // slices.
            PixelRaster.setDrawBorders(sliceBorderCb.isSelected());
         }
      });

      add(sliceBorderCb, BorderLayout.PAGE_START);

      controllerPanel = new JPanel();
      // A GridLayout with no arguments places all controllers side by side in one row.
      controllerPanel.setLayout(new GridLayout());

      add(controllerPanel, BorderLayout.CENTER);

      pack();

      setVisible(true);

   }

   public OrientationController getOrientationController(String mprId) {

      OrientationController foundController = null;
      // The loop does not stop at a match, so with duplicate titles the controller added last is
      // returned; the result is null when none matches.
      for (OrientationController controller : controllerList) {

         if (controller.title != null && controller.title.equals(mprId)) {
            foundController = controller;
         }
      }

      return foundController;
   }
}
