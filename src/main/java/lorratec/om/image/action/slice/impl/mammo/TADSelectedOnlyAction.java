/*
 * TAD action for code 1, labelled Selected slices, with no default keyboard shortcut in either
 * form.
 */
package lorratec.om.image.action.slice.impl.mammo;

import lorratec.om.image.ImageSliceViewer;

public class TADSelectedOnlyAction extends TADAction {
    public static final String ID = "TADSelectedOnly";

    public TADSelectedOnlyAction(ImageSliceViewer iw, boolean global) {
        super(iw, 1, ID, "Selected slices", global);
    }
}
