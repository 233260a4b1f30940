package lorratec.om.image.action.window.impl;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.action.window.IImageWindowAction;

// Base toggle action giving access to the image window it is bound to
public abstract class
ImageWindowToggleAction
  extends ImageSliceViewerToggleAction implements IImageWindowAction
{
  public
  ImageWindowToggleAction(ImageWindow imageWindow, String id, String name)
    {
      // Toggles built without an icon get the generic action icon.
      super(imageWindow, id, name, "action.gif");
    }
  
  public
  ImageWindowToggleAction(ImageWindow imageWindow, String id, String name, String iconFile)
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
