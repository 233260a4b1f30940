/*
 * Keeps, for one volume data source, the overlay that shows where the current reslice plane
 * crosses that volume's per-image outlines. The constructor creates a disabled line overlay tied
 * to the source's multi-slice object. It also creates one per-image filter for each image of the
 * source, and each of these shares the processing server's lock. updateVolumes does nothing until
 * the voxel importer reports an initialized volume. Otherwise it moves a remote VTK plane to the
 * reslice origin and Z axis, then compares the reslice orientation, with signs dropped, against
 * the axial, coronal and sagittal matrices. Axial orientation copies one image's polyline; coronal
 * and sagittal orientations rebuild line segments from each image's cut points.
 */
package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.ComplexObjectLines;
import lorratec.om.image.layer.ComplexObjectPolyline;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkPlaneInterface;

public class MprImageWindowSliceVolumeFilter
{
  @SuppressWarnings("unused")
  private static final float alpha = 1.f;
  /**
   * Identity orientation; the coronal and sagittal tables below are row permutations of it,
   * compared against only after every sign has been dropped.
   */
  private static double[] axialData = new double[] { 1., 0., 0., 0., 
                                                      0., 1., 0., 0., 
                                                      0., 0., 1., 0., 
                                                      0., 0., 0., 1. };
  private static VoxelResliceAxes axialAxis = new VoxelResliceAxes(axialData);
  /**
   * Axial with its second and third rows swapped.
   */
  private static double[] coronalData = new double[] { 1., 0., 0., 0., 
                                                       0., 0., 1., 0., 
                                                       0., 1., 0., 0., 
                                                       0., 0., 0., 1. };
  private static VoxelResliceAxes coronalAxis = new VoxelResliceAxes(coronalData);
  /**
   * Axial rows cyclically permuted.
   */
  private static double[] sagittalData = new double[] { 0., 0., 1., 0., 
                                                        1., 0., 0., 0., 
                                                        0., 1., 0., 0., 
                                                        0., 0., 0., 1. };
  private static VoxelResliceAxes sagittalAxis = new VoxelResliceAxes(sagittalData);
  
  private final MprImageWindowSliceFilter filter;
  /**
   * One per image of the source, filled once in the constructor.
   */
  private final List<MprImageWindowSliceVolumeFilterOneImage> imagesVolumeFilters = new ArrayList<>();
  /**
   * Line thickness passed to every segment drawn; it is not changed in this class.
   */
  private double thickness = 1.;
  /**
   * Created on the first update under the server lock and reused; its origin and normal are reset
   * on every update.
   */
  private vtkPlaneInterface plane;
  /**
   * Each entry removes itself from display at the start of every update, and the list is then
   * cleared.
   */
  private List<ComplexObjectPolyline> axialComplexPolylines = new ArrayList<>();
  private final VolumeDataSource volumeDataSource;
  /**
   * Holds the segments drawn for coronal and sagittal orientations.
   */
  private final ComplexObjectLines displayedLines;
  
  public MprImageWindowSliceVolumeFilter(final MprImageWindowSliceFilter filter, final VolumeDataSource volumeDataSource)
  {
    this.filter = filter;
    this.volumeDataSource = volumeDataSource;
    displayedLines = new ComplexObjectLines();
    // Starts with empty references; the current image is attached on each coronal or sagittal
    // update.
    displayedLines.setReference(new ObjectReferences(), volumeDataSource.getMyMultiSliceObject());
    displayedLines.getParams().setSpecialObject(true);
    displayedLines.setEnabled(false);

    // The shared lock makes remote cutter calls wait for the plane updates done in updateVolumes,
    // and the reverse.
    for (VolumeDataSourceOneImage imageVolumeDataSource : volumeDataSource.getVolumeDataSourcesOfAllImages())
      imagesVolumeFilters.add(new MprImageWindowSliceVolumeFilterOneImage(filter, imageVolumeDataSource, getProcessingServer().getLock()));
  }

  private VtkProcessingServer getProcessingServer()
  {
    return filter.getProcessingServer();
  }

  /**
   * Maintain volumes
   * 
   * @throws RemoteException 
   * @param di
   */
  public void updateVolumes(final dicomImage di)
    throws RemoteException
  {
    // Without an initialized volume, the overlays from the last update stay as they were.
    if ((filter.getVoxelDataImporter() == null) || (!filter.getVoxelDataImporter().isVolumeInitialized()))
      return;

    // Works on a clone so the filter's own axes are untouched; zeroing the origin leaves only
    // orientation for the comparisons below.
    VoxelResliceAxes filterAxis = filter.getVoxelResliceAxes().clone();
    filterAxis.setOrigin(new VoxelPosition3D(0., 0., 0.));
    // Replaces each element with its absolute value, so a flipped axis still matches; an element
    // of -1 becomes 1.
    for (int i = 0; i < filterAxis.getNrow(); ++i)
    {
      for (int j = 0; j < filterAxis.getNcol(); ++j)
      {
        if (filterAxis.getElement(i, j) < 0.)
        {
          filterAxis.setElement(i, j, Math.abs(filterAxis.getElement(i, j)));
        }
      }
    }
    if (axialComplexPolylines != null)
    {
      for (ComplexObjectPolyline complexObjectPolyline : axialComplexPolylines)
        complexObjectPolyline.removeMe();
    }
    axialComplexPolylines.clear();
    // Same lock as the per-image cutters, so the plane is not moved while an intersection is being
    // computed.
    synchronized (getProcessingServer().getLock())
    {
      if (plane == null)
      {
        try
        {
          plane = (vtkPlaneInterface) getProcessingServer().newInstance(vtkPlaneInterface.class);
        }
        catch (RemoteException e)
        {
          // A failure to create the plane reaches the caller, while failures to set it are
          // reported as an event and the update goes on.
          throw e;
        }
      }
      // The plane passes through the reslice origin with the reslice Z axis as normal, i.e. the
      // displayed slice.
      VoxelPosition3D origin = filter.getVoxelResliceAxes().getOrigin();
      VoxelPosition3D axeZ = filter.getVoxelResliceAxes().getZAxe();
      try
      {
        plane.SetOrigin(origin.getX(), origin.getY(), origin.getZ());
        plane.SetNormal(axeZ.getX(), axeZ.getY(), axeZ.getZ());
      }
      catch (RemoteException e)
      {
        filter.getVoxelData().fireVtkConnectionProblemEvent(e);
      }
    }
    if (filterAxis.equalsApprox(axialAxis))
    {
      // Slice thickness is the Z pixel size divided by the resize factor; for example 2.0 / 2 =
      // 1.0, so an image qualifies if its z lies within 0.5 of the origin z.
      double sliceThick = filter.getVoxelData().getPixelSizeManager().getPixelSize().getZ() / filter.getVoxelData().getPixelSizeResizeFactor();
      ComplexObjectPolyline nearestPolyline = null;
      // The first image within half a slice wins, even if a later one is closer.
      for (MprImageWindowSliceVolumeFilterOneImage imageFilter : imagesVolumeFilters)
      {
        double zVal = imageFilter.getImageVolumeDataSource().getzValue();
        double diff = Math.abs(zVal - filter.getVoxelResliceAxes().getOrigin().getZ());
        if (diff < (sliceThick / 2.))
        {
          nearestPolyline = imageFilter.getImageVolumeDataSource().getComplexObjectPolyline();
          break;
        }
      }
      // With no matching image, the previous axial polyline is left as it is.
      if (nearestPolyline != null)
      {
        ObjectReferences references = new ObjectReferences();
        references.setAxes(di.getPatientAxes());
        references.setImageOrientation(di.getImageOrientation());
        references.setDicomImage(di);
        // The old polyline is emptied and detached before a replacement is set.
        volumeDataSource.getAxialPolyline().removeAllBasicObjects();
        volumeDataSource.getAxialPolyline().removeMeFromImageLayer();
        volumeDataSource.getAxialPolyline().removeMe();
        // Exact 1.0 checks on the unmodified axes: an unflipped X and Y gets a plain copy, any
        // other orientation gets a rotated copy.
        if ((filter.getVoxelResliceAxes().getXAxe().getX() == 1.) && (filter.getVoxelResliceAxes().getYAxe().getY() == 1.))
          volumeDataSource.setAxialPolyline((ComplexObjectPolyline) nearestPolyline.copy(volumeDataSource.getMyMultiSliceObject()));
        else
          volumeDataSource.setAxialPolyline((ComplexObjectPolyline) nearestPolyline.copyRotation(volumeDataSource.getMyMultiSliceObject()));
        volumeDataSource.getAxialPolyline().hidePoints();
        volumeDataSource.getAxialPolyline().setReference(references, volumeDataSource.getMyMultiSliceObject());
      }
    }
    else if (filterAxis.equalsApprox(axialAxis) || filterAxis.equalsApprox(coronalAxis) || filterAxis.equalsApprox(sagittalAxis))
    {
      // Every segment of this update gets the same paint priority.
      final double paintPriority = .5;
      if (displayedLines != null)
      {
        try
        {
          // Previous segments are cleared; any failure while clearing is ignored.
          displayedLines.removeAllBasicObjects();
        }
        catch (Exception ignored)
        {/* ok */
        }
      }
      for (MprImageWindowSliceVolumeFilterOneImage imageFilter : imagesVolumeFilters)
      {
        // Uses the plane set earlier in this call; the points come back already converted to image
        // pixels.
        List<ImagePoint> points = imageFilter.computeIntersection(plane);
        if (points.size() > 1)
        {
          // sort the intersection points
          List<ImagePoint> sortedIntersectionPoints = VectorUtilities.sort(points, new Comparator<ImagePoint>() 
          {
            @Override
            public int compare(ImagePoint point1, ImagePoint point2)
            {
              return point1.compareTo(point2);
            }
          });
          
          // Draws pairs (0,1), (2,3) and so on; with five points, point 4 has no partner and
          // becomes a zero-length line.
          for (int p = 0; p < sortedIntersectionPoints.size(); p += 2)
          {
            if (p < sortedIntersectionPoints.size() - 1)
            {
              displayedLines.addBasicLine(sortedIntersectionPoints.get(p), sortedIntersectionPoints.get(p + 1), thickness, 1., paintPriority);
            }
            else
            {
              displayedLines.addBasicLine(sortedIntersectionPoints.get(p), sortedIntersectionPoints.get(p), thickness, 1., paintPriority);
            }
          }
        }
        else if (points.size() == 1)
        {
          // A single cut point is drawn as a zero-length line.
          displayedLines.addBasicLine(points.get(0), points.get(0), thickness, 1., paintPriority);
        }
      }
      if (displayedLines == null)
        System_Out_Display.addMsg("Volume: displayed curve not initialized");
      // References are pointed at the current image before the overlay is re-registered.
      displayedLines.getObjectOverlayParams().getObjectReferences().setAxes(di.getPatientAxes());
      displayedLines.getObjectOverlayParams().getObjectReferences().setImageOrientation(di.getImageOrientation());
      displayedLines.getObjectOverlayParams().getObjectReferences().setDicomImage(di);
      // Detaching and then setting the reference again re-registers the overlay with the updated
      // references.
      displayedLines.removeMeFromImageLayer();
      displayedLines.setReference(displayedLines.getObjectOverlayParams().getObjectReferences(), displayedLines.getMultiSliceObject());
    }
  }
}
