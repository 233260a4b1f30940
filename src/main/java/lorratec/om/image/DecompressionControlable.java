/*
 * Minimal IControlable wrapped around a decompression listener. It stores the state given to
 * setControlerState and reports it back, and it accepts info lines and progress values without
 * using them.
 */
package lorratec.om.image;

import java.util.List;

import lorratec.generic.IControlable;
import lorratec.generic.IDecompressionListener;
import lorratec.util.VectorUtilities;

public class DecompressionControlable implements IControlable {

    private int state;
    private IDecompressionListener listener;

    public DecompressionControlable(IDecompressionListener decompressionListener) {
        // Starts in state 2, the same value given to the single ListenerController that
        // getAllControlers returns.
        state = 2;
        listener = decompressionListener;
    }

    public List<ListenerController> getAllControlers() {
        return VectorUtilities.newVector(new ListenerController(listener, 2));
    }
    public int getControlersState() {
        return state;
    }
    public boolean setControlerInfoLine(String line, int type) {
        return true;
    }

    public boolean setControlerProgress(int pstatus, int type) {
        return true;
    }

    public boolean setControlerState(int value, int type) {
        state = value;
        return true;
    }

    public IDecompressionListener getListener() {
        return listener;
    }
}
