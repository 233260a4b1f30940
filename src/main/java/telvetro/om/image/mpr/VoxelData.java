/*
 * Defines the read side of a voxel volume used by MPR: its DICOM study, grid sizes, spacing and
 * bounds, the conversion between pixel and voxel positions, and the images in display order. It
 * also exposes reference counting, event and VTK output access, and the value range.
 * VolumeDataSource walks the displayed images through getDisplayedImagesCount and
 * getDicomImageDisplayedAtPosition, and RotatingMipAction relies on isFirstImportationFinished
 * before using fusion data.
 */
package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkImageDataInterface;

/**
 * The source of a volume data that can be used by Mpr. A VoxelData is basically made of a dicom study (stack of slices), and a reference position
 *
 */
public interface VoxelData {

   public dicomStudy getDicomStudy();
   
   double[] getSpacingArray();

   Float getRescaleIntercept();
   
   Float getRescaleSlope();

   int getPixelValue(VoxelPosition3D voxelPosition);

   int getDataSize();

   int getZSize();

   int getYSize();

   int getXSize();

   VoxelPosition3D computeVoxelPosition(PixelPosition3D pixelPosition3d);

   PixelPosition3D computePixelPosition(VoxelPosition3D voxelPosition);
   
   MprPixelSizeManager getPixelSizeManager();

   void setPixelSizeManager(MprPixelSizeManager pixelSizeManager);

   PixelRaster getOriginalPixelRaster(dicomImage dicomImage, int zSize, int ySize, int xSize);

   dicomImage getOneDisplayedImage();

   PatientOrientation getPatientOrientation();

   VoxelPosition3D getFusionResizeFactor();

   VoxelPosition3D getPixelSize();
   
   /**
    * VolumeDataSource divides the z pixel size by this factor to get each slice's z coordinate.
    */
   double getPixelSizeResizeFactor();

   double[] getBoundsArray();

   VoxelPosition3D getBounds();

   /**
    * Positions run from 0 up to getDisplayedImagesCount minus one, as VolumeDataSource iterates
    * them.
    */
   dicomImage getDicomImageDisplayedAtPosition(int position);

   int getDisplayedImagesCount();

   ArrayList<VoxelDataSourceDisplayedImage> getDisplayedImages();

   boolean areAllImagesTransfered();

   boolean isFirstImportationFinished();

   boolean incrementReferenceCount();

   void decrementReferenceCount();

   IEventProducer getEventProducer();

   /**
    * The returned server also provides the lock that VolumeDataSourceOneImage holds while creating
    * VTK objects.
    */
   VtkProcessingServer getProcessingServer();

   void computePixelSpacing();

   vtkImageDataInterface getOutput();
   
   long getOutputModificationTimeStamp();

   void fireVtkConnectionProblemEvent(RemoteException e);

   List<VolumeDataSource> getVolumeDataSourceList();

   boolean isSigned();

   KeySerieSequencer getKeySerieSequencer();

   void setKeySerieSequencer(KeySerieSequencer keySerieSequencer);
   
   int getMinimumPixelValue();
   
   int getMaximumPixelValue();

}
