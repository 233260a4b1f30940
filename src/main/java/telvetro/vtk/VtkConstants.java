package telvetro.vtk;

import lorratec.om.image.displayedtexts.DisplayedTextList;

public class VtkConstants
{

  public static enum CORNER
  {
    LOWER_LEFT, LOWER_RIGHT, UPPER_LEFT, UPPER_RIGHT
  }

  // Maps to the VTK corner index: 0 lower left, 1 lower right, 2 upper left, 3 upper right
  public static int convertCornerToVtk( DisplayedTextList.Corner corner )
  {
    int vtkCorner;
    switch ( corner )
    {
      case BOTTOMRIGHT:
        vtkCorner = 1;
        break;
      case TOPLEFT:
        vtkCorner = 2;
        break;
      case TOPRIGHT:
        vtkCorner = 3;
        break;
      default:
        vtkCorner = 0;
    }
    return vtkCorner;
  }
}
