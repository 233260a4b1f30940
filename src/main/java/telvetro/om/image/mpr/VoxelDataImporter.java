/*
 * Declares what a voxel-data importer must offer. Callers give it a study, a pixel-size manager
 * and an optional fusion target, then initialise its volumes and feed it each decompressed image.
 * It reports back on import progress, which study positions are already imported, its download
 * strategy and the resulting voxel data.
 */
package telvetro.om.image.mpr;

import java.rmi.RemoteException;

import lorratec.momo.IDownloadStrategy;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.ProgressModel;
import lorratec.util.event.IEventProducer;

public interface VoxelDataImporter {

    public boolean onImageDecompressed(dicomImage sourceImage, boolean structureImages, OrthoWindowLayout owl);

    public IEventProducer getEventProducer();

    public int getFirstResolutionImageCount();

    public int getDownloadProgress();

    public IDownloadStrategy getDownloadStrategy();

    public void setDicomStudy(dicomStudy study);

    public void setPixelSizeManager(MprPixelSizeManager pixelSizeManager);

    public void setFusionTargetVoxelData(VoxelData fusionTargetVoxelData);

    public boolean isDicomImageImported(int pos);

    public boolean isFirstImportationFinished();

    public void updateFusionData();

    public dicomStudy getDicomStudy();

    public VoxelData getVoxelData();

    public boolean isVolumeInitialized();

    /**
     * Declared as able to throw RemoteException, so callers must handle that remote failure when
     * initialising volumes.
     */
    public void initVolumes(ProgressModel pm) throws RemoteException;
}
