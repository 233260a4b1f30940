/*
 * Defines a four-view layout that adds a NATIVE-orientation view to the reformatted axial,
 * sagittal and coronal views, all added flat with addPanel. It also sets an icon and two keyboard
 * shortcuts, and picks the export target once the views are built. The three reformatted views
 * list ALL axes and constrain the other two against each other. The native view sets neither an
 * axis mode nor constraint planes, and it is the only view that turns XYZ position display on.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

public class WorkspaceConfig4ViewNative extends MprWorkspaceGeneric.MprWorkspaceLayout {

   public WorkspaceConfig4ViewNative(String id, String name) {
      super(id, name);
      setIconFilename("native_32.png");
      // The switch shortcut is plain Insert with no modifiers. The open shortcut is Insert with
      // Ctrl and Alt both held, the two masks combined by bitwise OR.
      setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
      setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK));
      MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Axial-R", 0, 0, 1, 1, MprConstants.MprViewOrientation.AXIAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.axialColor", DEFAULT_AXIAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Sagittal-R", "Coronal-R");
      params.setConstrainPlane("Coronal-R", "Sagittal-R");
      params.setDisplayXyzPosition(false);
      params.setListenAxeChange(true);
      addPanel(params);

      // No axis list or constraint call names Native-R, so it takes no part in the plane pairing
      // among the other three views.
      params = new MprWorkspaceLayoutMprSliceParam("Native-R", 1, 0, 1, 1, MprConstants.MprViewOrientation.NATIVE);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.nativeColor", DEFAULT_NATIVE_COLOR));
      params.setUnlockOrientation(true);
      params.setDisplayXyzPosition(true);
      params.setListenAxeChange(true);
      addPanel(params);
      
      params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R", 0, 1, 1, 1, MprConstants.MprViewOrientation.SAGITTAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.sagittalColor", DEFAULT_SAGITTAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Axial-R", "Coronal-R");
      params.setConstrainPlane("Coronal-R", "Axial-R");
      params.setListenAxeChange(true);
      addPanel(params);
      
      params = new MprWorkspaceLayoutMprSliceParam("Coronal-R", 1, 1, 1, 1, MprConstants.MprViewOrientation.CORONAL);
      params.setWeigth(1, 1);
      params.setColor(getThemeColor("Lorratec.MPR.coronalColor", DEFAULT_CORONAL_COLOR));
      params.setUnlockOrientation(true);
      params.setAxisDisplayMode(MprWorkspaceLayoutMprSliceParam.AxisDisplayMode.ALL);
      params.setConstrainPlane("Sagittal-R", "Axial-R");
      params.setConstrainPlane("Axial-R", "Sagittal-R");
      params.setDisplayXyzPosition(false);
      params.setListenAxeChange(true);
      addPanel(params);
      
      // params still holds the last view built, so the export target is Coronal-R. Moving another
      // block after this one, or reassigning params before this line, changes which view is used.
      setTargetSliceForExport(params.getName());
   }
   
}
