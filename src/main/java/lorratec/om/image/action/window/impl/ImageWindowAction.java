package lorratec.om.image.action.window.impl;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.action.window.IImageWindowAction;

// Base action giving access to the image window it is bound to
public abstract class
ImageWindowAction
  extends ImageSliceViewerAction implements IImageWindowAction
{
  public
  ImageWindowAction(ImageWindow imageWindow, String id, String name)
    {
      // Actions built without an icon get the generic action icon.
      super(imageWindow, id, name, "action.gif");
    }
  
  public
  ImageWindowAction(ImageWindow imageWindow, String id, String name, String iconFile)
    {
      super(imageWindow, id, name, iconFile);
    }

  // the viewer given to the constructor is always an ImageWindow
  @Override
  public ImageWindow
  getImageWindow()
    {
      // The cast holds because every constructor takes an ImageWindow.
      return (ImageWindow) getImageSliceViewer();
    }
}
