package telvetro.om.image.mpr.workspaces;

import java.awt.Container;

/**
 * Interface to be implemented by workspaces that have maximizable slices.
 */
public interface IWorkspaceWithMaximizableSlices {

    /**
     * Returns true if the given component can be maximized, false otherwise.
     */
    public boolean isSliceMaximizable(WorkspaceMaximizableComponent mprImageWindowSlice);

    /**
     * Maximizes the given component.
     */
    public boolean maximizeSlice(WorkspaceMaximizableComponent workspaceMaximizableComponent);


    /**
     * Anything a workspace can maximize only needs to expose its parent container.
     */
    public interface WorkspaceMaximizableComponent {
        public Container getParent();
    }
}
