/*
 * Carries MIP parameters with an adjusting flag that, unlike the other events here, is set after
 * construction.
 */
package telvetro.om.image.mpr.events;

import lorratec.util.event.Event;

import telvetro.om.image.mpr.MprMipParams;

public class MipEvent extends Event {
    private final MprMipParams params;
    /**
     * Stays false unless setIsAdjusting is called.
     */
    private boolean isAdjusting;

    public MipEvent(MprMipParams params, Object source) {
        super(source);
        this.params = params;
    }

    public MprMipParams getParams() {
        return params;
    }

    public void setIsAdjusting(boolean adjusting) {
        isAdjusting = adjusting;
    }

    public boolean isAdjusting() {
        return isAdjusting;
    }
}
