/*
 * Builds a layout holding one volume rendering panel that fills the grid by itself.
 */
package telvetro.om.image.mpr.workspaces.generic.layouts;

import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayout;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric.MprWorkspaceLayoutVrtSliceParam;

/**
 * 3D layout
 */
public class WorkspaceConfig3D extends MprWorkspaceLayout {

    /**
     * Constructor
     * @param id config id
     * @param name name
     */
    public WorkspaceConfig3D(String id, String name) {
        super(id, name);
        // The VRT panel takes only a name and an x, y position and span, with no orientation. It
        // is colored from the 3D theme key.
        MprWorkspaceLayoutVrtSliceParam vrtParams = new MprWorkspaceLayoutVrtSliceParam("VRT",
                                                                                         0, 0, 1, 1);
        vrtParams.setWeigth(1, 1);
        vrtParams.setColor(MprWorkspaceLayout.getThemeColor("Lorratec.MPR.3D", MprWorkspaceLayout.DEFAULT_3D_COLOR));

        addPanel(vrtParams);
    }


}
