/*
 * Defines four single-view layouts, one each for the axial, coronal, sagittal and native
 * orientations, as static nested subclasses of MprWorkspaceLayout. Every constructor runs the same
 * steps in the same order: pass id and name to the parent, set an icon and two keyboard
 * accelerators, then build one slice panel and register it with addPanel. The four differ only in
 * icon, key, panel name, orientation and theme color. Each result is a workspace filled by one
 * view that shows its position and follows axis changes.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import telvetro.om.image.mpr.util.MprConstants.MprViewOrientation;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam;

/**
 * Class containing all basic mono-view workspaces
 */
public class BasicWorkspaces {
    
    /**
     * Axial layout
     */
    public static class WorkspaceConfigAxial extends MprWorkspaceLayout {

        /**
         * Constructor
         * @param id config id
         * @param name name
         */
        public WorkspaceConfigAxial(String id, String name) {
            super(id, name);
            this.setIconFilename("axial_32.png");
            // The bare Delete key is the switch accelerator and Ctrl+Delete the open accelerator.
            // The other three layouts here repeat this pairing with End, Page Down and Insert, so
            // changing one key means checking it against the other three.
            this.setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            this.setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK));

            
            // After the name come x 0, y 0 and a span of one cell in each direction, in the same
            // order the TestWorkspaces helpers pass posX, posY, spanX and spanY. As the only
            // panel, it makes up the whole grid.
            MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Axial-R", 0, 0, 1, 1,
                                                                                         MprViewOrientation.AXIAL);
            params.setWeigth(1, 1);
            // The theme key is passed together with the axial default color constant, so the panel
            // gets its orientation's color.
            params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.axialColor", MprWorkspaceLayout.DEFAULT_AXIAL_COLOR));
            // Orientation is unlocked, the position readout is shown and the panel follows axis
            // changes; all four layouts in this class set these same three flags.
            params.setUnlockOrientation(true);
            params.setDisplayXyzPosition(true);
            params.setListenAxeChange(true);
            addPanel(params);

        }

    }

    /**
     * Coronal layout
     */
    public static class WorkspaceConfigCoronal extends MprWorkspaceLayout {

        /**
         * Constructor
         * @param id config id
         * @param name name
         */
        public WorkspaceConfigCoronal(String id, String name) {
            super(id, name);
            this.setIconFilename("coronal_32.png");
            // End and Ctrl+End are the switch and open keys for this coronal layout.
            this.setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
            this.setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK));

            
            // Same single-cell placement as the axial layout, with the coronal orientation and the
            // panel name Coronal-R.
            MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Coronal-R", 0, 0, 1, 1,
                                                                                         MprViewOrientation.CORONAL);
            params.setWeigth(1, 1);
            params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.coronalColor", MprWorkspaceLayout.DEFAULT_CORONAL_COLOR));
            params.setUnlockOrientation(true);
            params.setDisplayXyzPosition(true);
            params.setListenAxeChange(true);
            addPanel(params);
        }

    }
    
    /**
     * Sagittal layout
     */
    public static class WorkspaceConfigSagittal extends MprWorkspaceLayout {

        /**
         * Constructor
         * @param id config id
         * @param name name
         */
        public WorkspaceConfigSagittal(String id, String name) {
            super(id, name);
            this.setIconFilename("sagittal_32.png");
            // Page Down and Ctrl+Page Down are this layout's switch and open keys.
            this.setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
            this.setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_MASK));

            
            // Sagittal-R sits alone at x 0, y 0, mirroring the other layouts but with the sagittal
            // orientation and color.
            MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Sagittal-R", 0, 0, 1, 1,
                                                                                         MprViewOrientation.SAGITTAL);
            params.setWeigth(1, 1);
            params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.sagittalColor", MprWorkspaceLayout.DEFAULT_SAGITTAL_COLOR));
            params.setUnlockOrientation(true);
            params.setDisplayXyzPosition(true);
            params.setListenAxeChange(true);
            addPanel(params);
        }

    }
    
    
    /**
     * Native layout
     */
    public static class WorkspaceConfigNative extends MprWorkspaceLayout {

        /**
         * Constructor
         * @param id config id
         * @param name name
         */
        public WorkspaceConfigNative(String id, String name) {
            super(id, name);
            this.setIconFilename("native_32.png");
            // Insert and Ctrl+Insert are the switch and open keys for the native layout.
            this.setDefaultSwitchAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
            this.setDefaultOpenAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_MASK));

            
            // Uses MprViewOrientation.NATIVE with the same flags and single-cell span as the other
            // three layouts.
            MprWorkspaceLayoutMprSliceParam params = new MprWorkspaceLayoutMprSliceParam("Native-R", 0, 0, 1, 1,
                                                                                         MprViewOrientation.NATIVE);
            params.setWeigth(1, 1);
            params.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.nativeColor", MprWorkspaceLayout.DEFAULT_NATIVE_COLOR));
            params.setUnlockOrientation(true);
            params.setDisplayXyzPosition(true);
            params.setListenAxeChange(true);
            addPanel(params);
        }

    }
    
}
