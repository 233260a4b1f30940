/*
 * Per-window propagation strategy that maps each parameter event class (zoom, offset, contrast and
 * luminance, axes) to an MPR-specific strategy wrapped in KeyboardProxyPropagationStrategy. Before
 * the inherited viewer check runs, it blocks propagation between two different windows unless both
 * have tab 3 selected. It takes the candidate studies for propagation from the window's MPR
 * reconstruction studies.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.events.AxesParamEvent;
import lorratec.om.image.events.ContrasteAndLuminanceParamEvent;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;
import lorratec.om.image.propagation.IDisplayedParamViewerPropagationStrategy;
import lorratec.om.image.propagation.IPropagationStrategyForEvent;
import lorratec.om.image.propagation.ImageSliceViewerPropagationStrategy;
import lorratec.om.image.propagation.KeyboardProxyPropagationStrategy;

import telvetro.om.image.mpr.MprImageWindow;

public class MprWindowPropagationStrategy extends ImageSliceViewerPropagationStrategy implements IDisplayedParamViewerPropagationStrategy
{
    public MprWindowPropagationStrategy(MprImageWindow imageSliceViewer)
    {
        // The constructor accepts only an MprImageWindow, which keeps the narrowed getter's cast
        // valid.
        super(imageSliceViewer);
        
        // Ne pas imbriquer plusieurs instances de la classe KeyboardProxyPropagationStrategy
        registerEventPropagationStrategy(ZoomParamEvent.class,new KeyboardProxyPropagationStrategy(new MprZoomPropagationStrategy()));
        registerEventPropagationStrategy(OffsetParamEvent.class,new KeyboardProxyPropagationStrategy(new MprOffsetPropagationStrategy()));
        registerEventPropagationStrategy(ContrasteAndLuminanceParamEvent.class,new KeyboardProxyPropagationStrategy(new MprContrastAndLuminancePropagationStrategy()));
        registerEventPropagationStrategy(AxesParamEvent.class,new KeyboardProxyPropagationStrategy(new MprAxesPropagationStrategy()));
    }

    @Override
    protected MprImageWindow getImageSliceViewer()
    {
        // Narrows the inherited getter so MPR-only calls such as getSelectedTAD and
        // getMprReconstructionDisplayedStudies are available.
        return (MprImageWindow)super.getImageSliceViewer();
    }
    
    protected boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event,
        IPropagationStrategyForEvent strategy)
    {
        // Les propagations d'une vue à une autre ne sont autorisées qu'avec l'onglet 3D (valeur 3) sélectionné des deux côtés
        int destinationTAD = getImageSliceViewer().getSelectedTAD();
        // Calls getSelectedTAD on the event's viewer as well, so the source window must also
        // provide it.
        int sourceTAD = event.getImageSliceViewer().getSelectedTAD();
        // Example: destination on tab 3 and source on tab 1 in a different window gives false; an
        // event from this same window always goes on to the base check, whatever tab is selected.
        if (getImageSliceViewer()!=event.getImageSliceViewer() &&
            (destinationTAD!=3 || sourceTAD!=3))
           return false;
        // The window-level filter only adds a restriction; the base check still applies the
        // per-event strategy.
        return super.isViewerConcernedByPropagation(event, strategy);
    }

    @Override
    public DisplayedStudyList getDisplayedStudiesForPropagation()
    {
        MprImageWindow imageWindow=getImageSliceViewer();
        // Propagation targets are the studies built for this window's MPR reconstruction.
        return imageWindow.getMprReconstructionDisplayedStudies();
    }
}
