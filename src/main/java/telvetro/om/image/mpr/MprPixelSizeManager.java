/*
 * Holds one pixel size, starting at 1 by 1 by 1, and notifies listeners with a PixelSizeEvent
 * whenever a different value is set. Two flags record whether a value has been set and whether it
 * has been read, so that a first read before any set, or a change made after such a read, is
 * logged as a metrology error with a stack trace.
 */
package telvetro.om.image.mpr;

import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.geometry.SpacePosition3D;

import telvetro.om.image.mpr.events.PixelSizeEvent;

public class MprPixelSizeManager extends DefaultEventProducer {

    private SpacePosition3D pixelSize = new SpacePosition3D(1, 1, 1);

    boolean initialized = false;
    boolean called = false;

    public SpacePosition3D getPixelSize(final boolean trace) {
        if (!initialized && !called) {
            final Exception e = new Exception();
            System_Out_Display.addSaveError(e, "Potential metrology error (v3) : get not initialized pixelSize");
        }
        called = true;
        return getPixelSize();
    }

    public SpacePosition3D getPixelSize() {
        return pixelSize;
    }

    public void setPixelSize(final SpacePosition3D pixelSize) {
        if (pixelSize == null) {
            throw new IllegalArgumentException("pixelSize may not be null");
        }

        // Setting an equal value fires no event, but it still marks the size as initialized.
        if (!this.pixelSize.equals(pixelSize)) {
            if (called && !initialized) {
                final Exception e = new Exception();
                System_Out_Display.addSaveError(e, "Potential metrology error (v3) : late initialization of pixelSize");
            }
            this.pixelSize = pixelSize;
            fireEvent(new PixelSizeEvent(this, pixelSize));
        }
        initialized = true;
    }

    /**
     * Clears only initialized; called stays true, so the checked getter no longer logs, and a
     * later differing set is reported as late.
     */
    public void reinitPixelSizeFlag() {
        initialized = false;
    }
}
