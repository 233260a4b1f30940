/*
 * Groups the images of a study into phases: each image's header is turned into a KeySerieSequencer
 * by the generator the factory picks, and images with equal keys share one VoxelDicomImage and one
 * voxel data source. Entries stay sorted by KeySerieSequencer.compareTo, so index-based navigation
 * walks the phases in that order. One phase is current at a time, and changing it asks the viewer
 * to refresh. A reference count decides when all voxel sources are released and the map is
 * cleared.
 */
package lorratec.om.image.irm;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import lorratec.om.MultiPhaseNavigation;
import lorratec.om.image.dicomImage;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.PatientOrientation;
import telvetro.om.image.mpr.VoxelDataSource;

public class VoxelDicomImages extends TreeMap<KeySerieSequencer, VoxelDicomImage> implements MultiPhaseNavigation {
    private KeySerieSequencer currentKeySerieSequencer = null;
    private MprImageWindow viewer;
    private IEventListener patientOrientationListener;
    private int referenceCount = 0;

    public VoxelDicomImages(MprImageWindow viewer) {
        this.viewer = viewer;
        // One listener instance is registered on every voxel source's patient orientation
        // producer, so cleanMemory can remove it from each; on an orientation change it rebuilds
        // the viewer parameters and default configuration.
        patientOrientationListener = new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof PatientOrientation.PatientOrientationChangedEvent) {
                    viewer.setParam(viewer.buildParam());
                    viewer.getDefaultWindowParam()
                            .setWorkspaceParam(viewer.getWorkspacesManager().getCurrentWorkspace().getDefaultParam(viewer));
                    viewer.setDefaultConfiguration();
                }
            }
        };
    }

    /**
     * Walks the sorted keys; returns null for an index below 0 or at or past the size.
     */
    private KeySerieSequencer getKey(int index) {
        int i = 0;
        for (KeySerieSequencer keySerieSequencer : keySet()) {
            if (i == index) {
                return keySerieSequencer;
            }
            i++;
        }
        return null;
    }


    /**
     * Matches with equals, that is equal value lists, and returns null when no key matches.
     */
    public Integer getIndex(KeySerieSequencer key) {
        int i = 0;
        for (KeySerieSequencer keySerieSequencer : keySet()) {
            if (keySerieSequencer.equals(key)) {
                return i;
            }
            i++;
        }
        return null;
    }

    
    /**
     * Only a key already in the map becomes current, and the viewer is refreshed only when the
     * reference changes; an equal but distinct instance passes the reference test, is found by
     * contains through compareTo, and replaces the current one.
     */
    public void setCurrentSequencer(KeySerieSequencer sequencer) {
        // check if the sequencer is the same as previous one
        if (sequencer == this.currentKeySerieSequencer) {
                return;
        } else if(!this.keySet().contains(sequencer)) {
            // invalid sequencer
            return;
        }else {
            this.currentKeySerieSequencer = sequencer;
            viewer.refreshPhase();
        }
    }

    public KeySerieSequencer getCurrentSequencer() {
        return this.currentKeySerieSequencer;

    }

    public VoxelDicomImage getCurrentVoxelDicomImage() {
        return get(currentKeySerieSequencer);
    }

    /**
     * A generator is created for each added image; the first image with a new key creates a voxel
     * data source, counts one reference on it and registers the orientation listener, while later
     * images with an equal key are appended to the same list.
     */
    public void addDicomImage(dicomImage dicomImage, boolean initializeDownloadStrategy) throws RemoteException {
        KeySerieGenerator generator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(dicomImage.getDicomStudy());
        KeySerieSequencer key = generator.generateKey(dicomImage.getDicomHeader());

        VoxelDicomImage vdi = get(key);
        List<dicomImage> list;
        if (vdi == null) {
            list = new ArrayList<dicomImage>();
            VoxelDataSource voxel = new VoxelDataSource(dicomImage.getDicomStudy(), null, key);
            if (initializeDownloadStrategy) {
                voxel.getDownloadStrategy().getImageIndexToDownload("");
            }
            voxel.incrementReferenceCount();
            vdi = new VoxelDicomImage(list, voxel);
            put(key, vdi);
            voxel.getPatientOrientation().getEventProducer().addEventListener(patientOrientationListener);
        } else {
            list = vdi.getDicomImages();
        }
        list.add(dicomImage);
    }


    public boolean isMultiPhases() {
        return getSize() > 1;
    }

    @Override
    public int getSize() {
        return size();
    }

    @Override
    public int getCurrentIndex() {
        int index = 0;
        for (KeySerieSequencer kss : keySet()) {
            // This compares with compareTo, as the map does, so an equal key of another instance
            // is found too.
            if (currentKeySerieSequencer != null && kss.compareTo(currentKeySerieSequencer) == 0) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public int getPhaseSize(int phase) {
        // Counts the images of the current phase, or 0 when there is no entry for it.
        VoxelDicomImage voxelDicomImage = getCurrentVoxelDicomImage();
        List<dicomImage> dicomImages = voxelDicomImage != null ? voxelDicomImage.getDicomImages() : null;
        int phaseSize = dicomImages != null ? dicomImages.size() : 0;
        return phaseSize;
    }

    public void setCurrentIndex(int index) {
        if (getKey(index) == getCurrentSequencer()) {
            return;
        }
        // Clamps the index: with three phases, -1 becomes 0 and 5 becomes 2; on an empty map it
        // ends at -1, getKey returns null and nothing changes.
        if (index < 0) {
            index = 0;
        }
        if (index >= size()) {
            index = size() - 1;
        }
        KeySerieSequencer kss = getKey(index);
        if (kss != null) {
            setCurrentSequencer(kss);
        }
    }

    public void incrementReferenceCount() {
        referenceCount++;
    }

    public void decrementReferenceCount() {
        referenceCount--;
        if (referenceCount <= 0) {
            cleanMemory();
        }
    }

    public void cleanMemory() {
        // Each voxel source loses the listener and the one reference taken in addDicomImage.
        for (VoxelDicomImage voxelDicomImage : values()) {
            if (voxelDicomImage.getVoxelData().getPatientOrientation()!=null)
                voxelDicomImage.getVoxelData().getPatientOrientation().getEventProducer().removeEventListener(patientOrientationListener);
            // decrease usage counter on voxels
            voxelDicomImage.getVoxelData().decrementReferenceCount();
        }
        this.clear();
    }

    @Override
    public void changePhase(int phase) {
    	this.viewer.changePhase(phase);
        
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (KeySerieSequencer key : keySet()) {
            sb.append(key).append(" : ").append(get(key).getDicomImages().size()).append("\r\n");

        }

        return sb.toString();
    }
}
