package lorratec.om.image.action.slice.impl;

import lorratec.om.image.ImageSliceViewer;

/**
 * Super class for actions that can only be enabled when a layer is actually loaded.
 */
public abstract class ActionOnLayerLoaded extends ImageSliceViewerAction {

    /**
     * Starts false, so the action stays disabled until setLayerLoaded(true) is called.
     */
    private boolean isLayerLoaded = false;

    /**
     * Creates a new instance of <code>ActionOnLayerLoaded</code>.
     *
     * @param imageWindow
     * @param id
     * @param name
     */
    public ActionOnLayerLoaded(final ImageSliceViewer imageWindow, final String id, final String name) {
        super(imageWindow, id, name);
    }

    /**
     * @return true if a layer is loaded, as set by setLayerLoaded()
     */
    @Override
    public boolean isActionEnabled() {
        return isLayerLoaded;
    }

    /**
     * Callers must set this when layers load or unload; nothing here updates it.
     */
    public void setLayerLoaded(final boolean loaded) {
        isLayerLoaded = loaded;
    }
}
