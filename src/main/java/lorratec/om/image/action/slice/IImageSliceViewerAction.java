/*
 * Lets an action expose the slice viewer it works on.
 */
package lorratec.om.image.action.slice;

import lorratec.om.image.ImageSliceViewer;

public interface IImageSliceViewerAction {

    ImageSliceViewer getImageSliceViewer();

}
