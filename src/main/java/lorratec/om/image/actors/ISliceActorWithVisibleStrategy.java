/*
 * Slice actor whose visibility and alpha come from a nested strategy, which is recomputed from
 * mouse events and bound to a slice.
 */
package lorratec.om.image.actors;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;

public interface ISliceActorWithVisibleStrategy extends ISliceActor {

    IVisibleStrategy getVisibleStrategy();

    public interface IVisibleStrategy {
        boolean isVisible();

        float getAlpha();

        void recompute(MouseEvent mouseEvent);

        void setImageSlice(ImageSlice imageSlice);
    }
}
