/*
 * Reports that one step of a partial decompression finished. Flags tell whether it was the first
 * step and whether it was the last. Nothing here stops both being true for a single step.
 */
package telvetro.om.image.mpr.events;

import lorratec.util.event.Event;

public class PartialDecompressionFinishedEvent extends Event {

    private final boolean isFirstDecompression;
    private final boolean isLastDecompression;

    public PartialDecompressionFinishedEvent(Object source, boolean isFirstDecompression, boolean isLastDecompression) {
        super(source);
        this.isLastDecompression = isLastDecompression;
        this.isFirstDecompression = isFirstDecompression;
    }

    public boolean isFirstDecompression() {
        return isFirstDecompression;
    }

    public boolean isLastDecompression() {
        return isLastDecompression;
    }
}
