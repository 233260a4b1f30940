/*
 * Lets an image slice act as a Swing drag source and drop target. A drag exports the slice as a
 * copy or move through an ImageSliceTransferable. A drop is refused when the slice has no image or
 * its image is in state 2. In a study that is not volumic, the drop also needs the move check and
 * the DICOM image flavor. A drop from another viewer closes this study's viewers and asks the
 * reference browser to fuse both studies, starting a comparison once fusion finishes. A drop
 * within the same viewer swaps the dragged image with this slice's image.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.ElMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.om.Viewer;
import lorratec.om.image.display.DisplayLayout;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class ImageSliceTransferHandler extends TransferHandler
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * The slice this handler is installed on; it is both the exported object and the drop target.
     */
    private final ImageSlice imageSlice;
    
    
    public ImageSliceTransferHandler(ImageSlice imageSlice)
    {
        this.imageSlice = imageSlice;
    }
    
    
    @Override
    public int getSourceActions(JComponent c)
    {
        // Both actions are offered; Swing chooses between them from the drop gesture.
        return TransferHandler.COPY_OR_MOVE;
    }
    
    @Override
    protected Transferable createTransferable(JComponent c)
    {
        // A fresh transferable wraps this handler's slice on every drag, whatever component is
        // passed.
        return new ImageSliceTransferable(imageSlice);
    }
    
    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
    {
        if (imageSlice.getDicomImage() == null || imageSlice.getDicomImage().getState() == 2)
        {
            return false;
        }
        
        // Volumic studies skip the flavor and move checks below and accept any drop on a loaded
        // image.
        if(!imageSlice.getImageSliceViewer().getDicomStudy().isVolumicStudy())
        {
            // The move check is applied to the target slice here, and again to the source slice
            // when the transferable lists its flavors.
            if(!MoveSliceActor.isMoveValid(imageSlice))
            {
                return false;
            }
            
            boolean replacement = false;
            // The DICOM image flavor is only offered by a source that passed
            // MoveSliceActor.isMoveValid, so this accepts just movable sources.
            for (DataFlavor transferFlavor : transferFlavors)
            {
                if (transferFlavor.equals(ImageSliceTransferable.dicomImageFlavor))
                {
                    replacement = true;
                    break;
                }
            }
            if (replacement) 
            {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    public boolean importData(JComponent comp, Transferable transferable)
    {
        try
        {
            // The slice flavor is read even when the drop was accepted through the DICOM image
            // flavor; reading it marks the source slice as dragging while it is fetched.
            ImageSlice sourceImageSlice = (ImageSlice)transferable.getTransferData(ImageSliceTransferable.imageSliceFlavor);
            if(sourceImageSlice == null)
            {
                return false;
            }
            
            // Viewer identity picks the branch: another viewer leads to fusion, the same viewer to
            // an image swap.
            if (!sourceImageSlice.getImageSliceViewer().equals(imageSlice.getImageSliceViewer()))
            {
                
                // Study order in the vector is source first, then target.
                final Vector <ElMM> elMMs = new Vector<>();
                elMMs.add(sourceImageSlice.getImageSliceViewer().getDicomStudy());
                elMMs.add(imageSlice.getImageSliceViewer().getDicomStudy());

                // The layout takes an analysis number one above the current maximum, and its
                // window parameters are handed to the fusion so the result opens at the target
                // viewer's bounds.
                DisplayLayout currentDisplayLayout = new DisplayLayout(imageSlice.getImageSliceViewer(), DisplayLayoutManager.getInstance().getMaxAnalysisNumber() + 1);
                final List<ImageWindowParam> iwps = Arrays.asList(new ImageWindowParam[]{currentDisplayLayout.getImageWindowParam()});

                for (ImageWindowParam iwp : iwps)
                {
                    iwp.setViewerBounds(imageSlice.getImageSliceViewer().getBounds());
                }

                // The target viewer's bounds were already copied above, so closing its viewers
                // here does not lose them.
                ViewerManager.closeViewersForId(imageSlice.getImageSliceViewer().getDicomStudy().getId());
                ((BorneGUI)ViewerManager.getReferenceBrowser()).doDocumentFusion(elMMs, null, null, new DMManager.DocumentLoadedCallback()
                {
                    // One listener per fusion request is added to every opened viewer and removed
                    // from each once comparison starts.
                    private IEventListener fusionListener = new IEventListener()
                    {
                        @Override
                        public void eventReceived(Event<?> event)
                        {
                            if (event instanceof ImageSliceViewer.FusionFinishedEvent)
                            {
                                ImageSliceViewer imageSliceViewer = ((ImageSliceViewer.FusionFinishedEvent) event).getSource();
                                if (imageSliceViewer != null)
                                {
                                    // A finished fusion re-enters onDocumentLoaded with just the
                                    // viewer that finished.
                                    onDocumentLoaded(new HashSet<>(Arrays.asList(new ImageSliceViewer[]{imageSliceViewer})));
                                }
                            }
                        }
                    };
                    
                    @Override
                    public void onViewerOpened(Set<Viewer> concernedViewers)
                    {
                        for (Viewer viewer : concernedViewers)
                        {
                            ImageSliceViewer concernedViewer = (ImageSliceViewer) viewer;
                            // Every opened viewer is switched to TAD_ALL_SLICES before it starts
                            // sending fusion events.
                            concernedViewer.setApplicationDomain(ImageSliceViewer.TAD_ALL_SLICES);
                            concernedViewer.getEventProducer().addEventListener(fusionListener);
                        }
                    }

                    @Override
                    public void onDocumentLoaded(Set<Viewer> concernedViewers)
                    {
                        // Comparison starts only when at least one viewer is linked; with none,
                        // the listener stays registered and nothing else happens.
                        List<ImageSliceViewer> linkedViewers = ViewerManager.getImageSliceViewerList(ImageSliceViewer.TAD_LINKED_VIEWERS);
                        if (linkedViewers.size() > 0)
                        {
                            ViewerManager.getImageSliceViewer(concernedViewers).forEach(concernedViewer ->
                            {
                                concernedViewer.getEventProducer().removeEventListener(fusionListener);

                                ImageSliceViewer.startComparisonWithOpened(concernedViewer, null);
                            });
                        }
                    }
                }, iwps);
                
                // Returning true reports only that fusion was requested; its outcome arrives
                // through the callback.
                return true;
            }

            // Only the first displayed image of the source takes part in the swap.
            dicomImage image = sourceImageSlice.getDisplayedImages().get(0).getDicomImage();
            
            // The source viewer is cast to ImageWindow and performs the swap; its result becomes
            // the drop result.
            return ((ImageWindow)sourceImageSlice.getImageSliceViewer()).switchImages(image, imageSlice.getDicomImage());
        }
        catch (UnsupportedFlavorException | IOException e)
        {
            // Flavor and I/O failures are logged and end in a false result.
            LOGGER.error("Error during transfer when Drag'n Drop due to {} ", e);
        }
        return false;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data,
                    int action)
    {
        super.exportDone(source, data, action);
        // A synthetic exit event at (0,0) lets the slice's actors reset their hover state after
        // any drag outcome.
        imageSlice.getActorsList().onMouseExited(new MouseEvent(imageSlice, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false));
    }
}
