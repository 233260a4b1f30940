/*
 * Finds where a remote VTK plane cuts one image's polyline and converts the cut points to pixel
 * positions in the displayed reslice. The cutter and its point reader are created on the first
 * call that finds a polyline, then reused. Every remote call runs while holding the VTK lock given
 * by the owner. A connection failure is reported through the voxel data's event, and the call
 * returns whatever points were gathered.
 */
package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.vtk.interfaces.vtkCutterInterface;
import telvetro.vtk.interfaces.vtkGetCutterDataInterface;
import telvetro.vtk.interfaces.vtkPlaneInterface;
import telvetro.vtk.interfaces.vtkPolyDataInterface;

public class MprImageWindowSliceVolumeFilterOneImage
{
  private final VolumeDataSourceOneImage imageVolumeDataSource;
  private final MprImageWindowSliceFilter filter;
  private vtkCutterInterface volumeCutter;
  private vtkGetCutterDataInterface getCutterData;
  private Object vtkLock;
  
  public MprImageWindowSliceVolumeFilterOneImage(final MprImageWindowSliceFilter filter, final VolumeDataSourceOneImage imageVolumeDataSource, final Object vtkLock)
  {
    this.filter = filter;
    this.imageVolumeDataSource = imageVolumeDataSource;
    this.vtkLock = vtkLock;
  }

  /**
   * Converts a voxel position into a pixel position of the displayed image.
   */
  private ImagePoint computeDataPosition(double x, double y, double z)
  {
    VoxelPosition3D voxel = new VoxelPosition3D(x, y, z);
    SpacePosition3D space3D = filter.getParam().getVoxelResliceAxes().computeSpacePosition3D(voxel);
    SpacePosition2D space2D = new SpacePosition2D(space3D.getX(), space3D.getY());
    
    return filter.computePixelDataPosition(space2D);
  }

  /**
   * Returns an empty list when the image has no polyline.
   */
  public synchronized List<ImagePoint> computeIntersection(final vtkPlaneInterface plane)
  {
    List<ImagePoint> points = new ArrayList<>();
    try
    {
      synchronized (vtkLock)
      {
        vtkPolyDataInterface polyData = imageVolumeDataSource.getVtkPolyLine();
        if (polyData == null)
          return new ArrayList<>();
        // The cutter's input is bound to the polyline present when it is created; later calls
        // reuse that input.
        if (volumeCutter == null)
        {
          vtkCutterInterface cutter = (vtkCutterInterface) filter.getProcessingServer().newInstance(vtkCutterInterface.class);
          cutter.SetInputData(polyData);
          getCutterData = (vtkGetCutterDataInterface) filter.getProcessingServer().newInstance(vtkGetCutterDataInterface.class);
          volumeCutter = cutter;
        }
        
        // The result is a flat x, y, z array; a length of 6 gives two points.
        double[] pointCoordinates = getCutterData.getPoints(volumeCutter, plane);
        for (int arrayIndex = 0; arrayIndex < pointCoordinates.length;)
        {
          // Arguments are evaluated left to right, so each pass reads one triple and advances the
          // index by three.
          ImagePoint imagePosition = computeDataPosition(pointCoordinates[arrayIndex++], pointCoordinates[arrayIndex++], pointCoordinates[arrayIndex++]);
          points.add(imagePosition);
        }
      }
    }
    catch (RemoteException e)
    {
      // After a failure, the points collected before it are returned; when getPoints fails, that
      // list is empty.
      filter.getVoxelData().fireVtkConnectionProblemEvent(e);
    }
    
    return points;
  }
  
  /**
   * @return the imageVolumeDataSource
   */
  public VolumeDataSourceOneImage getImageVolumeDataSource()
  {
    return imageVolumeDataSource;
  }
}
