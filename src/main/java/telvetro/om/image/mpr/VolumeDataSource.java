package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.ComplexObjectPolyline;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ObjectOverlay;

import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;

/**
 * Builds one closed VTK polyline for each displayed slice of the linked volume that carries a
 * volume curve, keyed by z position.
 */
public class VolumeDataSource
{
   /**
    * To draw the page of the polylines on the 3D view
    */
   private final MultiSliceObject myMultiSliceObject;
   /**
    * The volume on which the polylines are drawn
    */
   private final AbstractVoxelData linkedVoxelDataSource;
   
   /**
    * The polylines 3D to reconstruct the volume of the Regions of Interest, by z value
    */
   private HashMap<Double,VolumeDataSourceOneImage> imagesVolumeDataSources = new HashMap<Double, VolumeDataSourceOneImage>();
   

   private ComplexObjectPolyline axialPolyline = new ComplexObjectPolyline();
   
   public VolumeDataSource(MultiSliceObject polylines, AbstractVoxelData linkedVoxelDataSource) throws RemoteException
   {
      
      myMultiSliceObject = polylines;
      this.linkedVoxelDataSource = linkedVoxelDataSource;
      createVtkOutput();
   }
   
   /**
    * Add to the map of the VolumeDataSourceOneImage the new VolumeDataSourceOneImage
    * @throws RemoteException
    */
   private void createVtkOutput() throws RemoteException 
   {
      List<ObjectOverlay> volumeCurves = myMultiSliceObject.getVolumeCurves();
      // With no curves the map is not cleared, so earlier entries stay.
      if (volumeCurves.isEmpty()){ // No polyline
         return;
      }
      
      int displayedImagesCount = linkedVoxelDataSource.getDisplayedImagesCount();
      imagesVolumeDataSources.clear();
      // We go through each image of the resliced volume
      for (int i=0; i<displayedImagesCount; i++) {
         dicomImage displayedImage = linkedVoxelDataSource.getDicomImageDisplayedAtPosition(i);
         
         ComplexObjectPolyline polyline = findPolylineOnImage(volumeCurves, displayedImage);
         
         // Z is the slice index times the z pixel size, divided by the resize factor.
         double zValue = i*linkedVoxelDataSource.getPixelSizeManager().getPixelSize().getZ() / linkedVoxelDataSource.getPixelSizeResizeFactor();
         
         if (polyline != null) {
            imagesVolumeDataSources.put(zValue, new VolumeDataSourceOneImage(polyline, zValue, getProcessingServer()));
         }
      }
   }
   
   private VtkProcessingServer getProcessingServer() {
      return linkedVoxelDataSource.getProcessingServer();
   }



   public ComplexObjectPolyline findPolylineOnImage(List<ObjectOverlay> volumeCurves, dicomImage image) {
      for (ObjectOverlay curve : volumeCurves) {
         // Matches the image by identity and keeps only complex polylines. The first match wins.
         if (curve.getObjectOverlayParams().getObjectReferences().getDicomImage() == image && curve instanceof ComplexObjectPolyline) {
            return (ComplexObjectPolyline)curve;
         }
      }
      return null;
   }
   
   
   protected VolumeDataSourceOneImage getVolumeDataSourceOfOneImage(int polylineNumber) {
      // The number is the slice index; its z key is computed as in createVtkOutput.
      double zValue = polylineNumber*linkedVoxelDataSource.getPixelSizeManager().getPixelSize().getZ() / linkedVoxelDataSource.getPixelSizeResizeFactor();
      return imagesVolumeDataSources.get(zValue);
   }

   protected List<VolumeDataSourceOneImage> getVolumeDataSourcesOfAllImages() {
      // Returns a copy. The order is the hash map's order, not z order.
      return new ArrayList<VolumeDataSourceOneImage>(imagesVolumeDataSources.values());
   }
   
   protected MultiSliceObject getMyMultiSliceObject()
   {
      return	myMultiSliceObject;
   }

   public VoxelData getLinkedVoxelDataSource()
   {
      return	linkedVoxelDataSource;
   }


   public void setAxialPolyline(ComplexObjectPolyline axialPolyline) {
      this.axialPolyline = axialPolyline;
   }


   public ComplexObjectPolyline getAxialPolyline() {
      return axialPolyline;
   }

}
