package lorratec.om.image.action.slice.group;

import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.IImageSliceViewerAction;

/**
 * Action group with ability to retrieve {@link ImageSliceViewer}.
 */
public abstract class ImageSliceViewerActionGroup extends ActionGroup implements
    IImageSliceViewerAction {

  /**
   * Kept so subclasses and IImageSliceViewerAction callers can reach the viewer without casting
   * the parent's context.
   */
  private ImageSliceViewer imageSliceViewer;

  /**
   * Creates new action group with {@link ImageSliceViewer}.
   * 
   * @param imageSliceViewer ImageSliceViewer
   * @param id String
   * @param actions List&lt;Action&gt;
   */
  protected ImageSliceViewerActionGroup(final ImageSliceViewer imageSliceViewer, final String id,
      final List<Action> actions) {
    // The viewer is passed on to the parent as well as stored here.
    super(id, actions, imageSliceViewer);
    this.imageSliceViewer = imageSliceViewer;
  }

  /**
   * Creates new action group with {@link ImageSliceViewer}.
   * 
   * @param imageSliceViewer ImageSliceViewer
   * @param id String
   * @param actions List&lt;Action&gt;
   * @param name String
   * @param iconFile String
   */
  protected ImageSliceViewerActionGroup(final ImageSliceViewer imageSliceViewer, final String id,
      final List<Action> actions, final String name, final String iconFile) {
    // Same as the shorter constructor, with a display name and icon for the group.
    super(id, actions, name, iconFile, imageSliceViewer);
    this.imageSliceViewer = imageSliceViewer;
  }

  /**
   * {@inheritDoc}
   */
  public ImageSliceViewer getImageSliceViewer() {
    return imageSliceViewer;
  }
}
