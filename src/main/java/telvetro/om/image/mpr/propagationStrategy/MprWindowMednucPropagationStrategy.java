/*
 * Viewer-level propagation strategy for MPR windows that runs the MprWindowPropagationStrategy
 * constructor and then registers again for the zoom, offset, and contrast and luminance event
 * classes, this time with the Mednuc variants. Each variant is wrapped in
 * KeyboardProxyPropagationStrategy.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.events.AxesParamEvent;
import lorratec.om.image.events.ContrasteAndLuminanceParamEvent;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.om.image.propagation.KeyboardProxyPropagationStrategy;

import telvetro.om.image.mpr.MprImageWindow;

public class MprWindowMednucPropagationStrategy extends MprWindowPropagationStrategy
{

    public MprWindowMednucPropagationStrategy(MprImageWindow viewer)
    {
        super(viewer);
        
        // Ne pas imbriquer plusieurs instances de la classe KeyboardProxyPropagationStrategy
        registerEventPropagationStrategy(ZoomParamEvent.class,new KeyboardProxyPropagationStrategy(new MprZoomMednucPropagationStrategy()));
        // The Mednuc offset variant adds the same-orientation restriction on top of
        // MprOffsetPropagationStrategy.
        registerEventPropagationStrategy(OffsetParamEvent.class,new KeyboardProxyPropagationStrategy(new MprOffsetMednucPropagationStrategy()));
        // The Mednuc contrast and luminance variant adds the shared data source restriction.
        registerEventPropagationStrategy(ContrasteAndLuminanceParamEvent.class,new KeyboardProxyPropagationStrategy(new MprContrastAndLuminanceMednucPropagationStrategy()));
        // Axes have no Mednuc variant and are registered with the same class the parent uses.
        registerEventPropagationStrategy(AxesParamEvent.class,new KeyboardProxyPropagationStrategy(new MprAxesPropagationStrategy()));
    }
}
