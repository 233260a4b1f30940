/*
 * Turns one region-of-interest polyline into a closed VTK polyline placed at a fixed z, created on
 * the volume's VTK processing server. The constructor flattens the points into x, y, z triples and
 * builds the VTK object under the server's lock; the getters then expose the VTK polyline, its z
 * and the source polyline.
 */
package telvetro.om.image.mpr;

import java.rmi.RemoteException;

import lorratec.om.image.layer.BasicObjectPoint;
import lorratec.om.image.layer.ComplexObjectPolyline;

import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkPolyDataInterface;
import telvetro.vtk.interfaces.vtkPolyLineLorratecInterface;

public class VolumeDataSourceOneImage
{
   private final ComplexObjectPolyline complexObjectPolyline;
   private final vtkPolyLineLorratecInterface vtkPolyLine;
   private double zValue;

   public VolumeDataSourceOneImage(ComplexObjectPolyline polyline, double zValue, VtkProcessingServer vtkProcessingServer) throws RemoteException
   {
      this.complexObjectPolyline = polyline;
      this.zValue = zValue;
      // One slot more than the point count holds the repeated first point: 4 points give 15
      // doubles. An empty polyline leaves 3 zeros in the array.
      double[] polylinePoints = new double[(polyline.getPoints().size()+1)*3];
      int arrayIndex = 0;
      for (BasicObjectPoint basicPoint : polyline.getPoints()) {
         polylinePoints[arrayIndex++] = basicPoint.getParams().getImagePoint().getX();
         polylinePoints[arrayIndex++] = basicPoint.getParams().getImagePoint().getY();
         // Every point gets the same z, so the polyline lies flat in the plane of its slice.
         polylinePoints[arrayIndex++] = zValue;
      }
      // close the polyline by repeating the first point
      if (!polyline.getPoints().isEmpty()){
         BasicObjectPoint basicPoint = polyline.getPoints().get(0);
         polylinePoints[arrayIndex++] = basicPoint.getParams().getImagePoint().getX();
         polylinePoints[arrayIndex++] = basicPoint.getParams().getImagePoint().getY();
         polylinePoints[arrayIndex++] = zValue;        
      }
      // VTK objects are created and filled while holding the server's lock, so other users of the
      // same server cannot interleave with these calls.
      synchronized (vtkProcessingServer.getLock())
      {
         vtkPolyLine = (vtkPolyLineLorratecInterface) vtkProcessingServer.newInstance(vtkPolyLineLorratecInterface.class);
         vtkPolyLine.create(polylinePoints);
      }
   }

   public vtkPolyDataInterface getVtkPolyLine()
   {
      return vtkPolyLine;
   }

   public double getzValue()
   {
      return zValue;
   }

   public ComplexObjectPolyline getComplexObjectPolyline()
   {
      return complexObjectPolyline;
   }

}
