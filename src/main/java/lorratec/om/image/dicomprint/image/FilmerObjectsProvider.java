/*
 * Keeps one list of overlay objects for the filmer window and returns that same list for every
 * slice; add, remove and contains all work on it. The first constructor fills the list from the
 * original image's visible objects and then appends those from each fusion origin. The second
 * constructor builds it from the copy image's layers against the original's.
 */
package lorratec.om.image.dicomprint.image;

import java.awt.Frame;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerPlane;
import lorratec.om.image.layer.ObjectOverlay;

/**
 * Cette classe est un ObjectsProvider dédié à la fenêtre de filmage
 * Il contient la liste des calques à dessiner sur les images de la boite de dialogue
 */
public class FilmerObjectsProvider implements ImageLayerList.SliceObjectsProvider {
    private List<ObjectOverlay> filmerObjects;
    private dicomImage originalImage;
    private ImageSliceViewer iw;

    public FilmerObjectsProvider(dicomImage originalImage, ImageSliceViewer iw) {
        this.originalImage = originalImage;
        this.iw = iw;
        // Must run before the fusion loop, because restInitialContent replaces the list that the
        // loop appends to.
        restInitialContent();
        //On ajoute les calques des images de fusion
        List<ImageLayerPlane> layersForFusion = originalImage.getImageLayers().getLayersForFusion();
        for (ImageLayerPlane imageLayerPlane : layersForFusion) {
            // Planes with no origin, or whose origin has no layers, are skipped.
            if (imageLayerPlane != null && imageLayerPlane.getOrigin() != null && imageLayerPlane.getOrigin().getImageLayers() != null) {
                filmerObjects.addAll(imageLayerPlane.getOrigin().getImageLayers().createCopyOfVisibleObjects(iw));
            }
        }
    }

    public FilmerObjectsProvider(dicomImage originalImage,dicomImage copyImage) {
        filmerObjects=copyImage.getImageLayers().createCopyOfVisibleObjectsFrom(originalImage.getImageLayers(),null,null);
    }

    @Override
    public List<ObjectOverlay> getObjectsToPaint(ImageSlice is) {
        return filmerObjects;
    }

    /**
     * Replaces the whole list with a fresh build from the original image and viewer, dropping
     * later edits and the fusion objects added by the constructor.
     */
    public void restInitialContent() {
        filmerObjects = originalImage.getImageLayers().createCopyOfVisibleObjects(iw);
    }

    @Override
    public void addObject(ObjectOverlay obj) {
        filmerObjects.add(obj);
    }

    @Override
    public Frame getParentFrame() {
        return FilmerWindow.getOpenInstance();
    }

    @Override
    public void removeObject(ObjectOverlay obj, ImageSlice is) {
        filmerObjects.remove(obj);
        ((ComplexObject) obj).removeBasicObjects(is);
        obj.removeMe();
    }

    @Override
    public boolean isObjectPainted(ObjectOverlay objectOverlay) {
        return filmerObjects.contains(objectOverlay);
    }
}
