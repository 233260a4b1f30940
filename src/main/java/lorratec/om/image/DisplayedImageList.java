/*
 * Keeps an ordered list of DisplayedImage objects and announces every add and remove through its
 * own event producer. Each announcement is a NewDisplayedImageEvent or RemovedDisplayedImageEvent
 * that carries the affected image and has the list as its source. Callers change the list only
 * through add, remove, clear and addAll, because iteration and getList give read-only views. The
 * bulk operations go through add and remove, so each image gets its own event.
 */
package lorratec.om.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lorratec.util.UnmodifiableIterator;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

public class DisplayedImageList implements Iterable<DisplayedImage>{

    /**
     * Fired after an image has been appended; getSource narrows the event source back to the list
     * type.
     */
    public static class NewDisplayedImageEvent extends Event{
        private final DisplayedImage displayedImage;

        public NewDisplayedImageEvent(final DisplayedImage displayedImage, final DisplayedImageList displayedImageList) {
            super(displayedImageList);
            this.displayedImage = displayedImage;
        }

        public DisplayedImage getDisplayedImage() {
            return displayedImage;
        }

        @Override
        public DisplayedImageList getSource(){
            return DisplayedImageList.class.cast(super.getSource());
        }
    }

    public static class RemovedDisplayedImageEvent extends Event{
        private final DisplayedImage displayedImage;

        public RemovedDisplayedImageEvent(final DisplayedImage displayedImage, final DisplayedImageList displayedImageList) {
            super(displayedImageList);
            this.displayedImage = displayedImage;
        }

        public DisplayedImage getDisplayedImage() {
            return displayedImage;
        }

        @Override
        public DisplayedImageList getSource(){
            return DisplayedImageList.class.cast(super.getSource());
        }
    }


    private List<DisplayedImage> displayedImages = new ArrayList<DisplayedImage>();
    private final DefaultEventProducer eventProducer = new DefaultEventProducer();

    public boolean isEmpty(){
        return this.displayedImages.isEmpty();
    }

    /**
     * Appends even if the image is already present, so duplicates are allowed and each call fires
     * its own event.
     */
    public synchronized void add(final DisplayedImage displayedImage){
        this.displayedImages.add(displayedImage);
        getEventProducer().fireEvent(new NewDisplayedImageEvent(displayedImage, this));
    }

    /**
     * The removal event fires even when the image was not in the list, and only the first equal
     * occurrence is removed.
     */
    public synchronized void remove(final DisplayedImage displayedImage){
        this.displayedImages.remove(displayedImage);
        getEventProducer().fireEvent(new RemovedDisplayedImageEvent(displayedImage, this));
    }

    /**
     * {@inheritDoc }
     */
    public Iterator<DisplayedImage> iterator() {
        return new UnmodifiableIterator<DisplayedImage>(this.displayedImages.iterator());
    }

    public List<DisplayedImage> getList(){
        return Collections.unmodifiableList(this.displayedImages);
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    public synchronized void clear() {
        // Iterates over a copy because remove changes the backing list; removing in order fires
        // one removal event per image, from first to last.
        for (DisplayedImage displayedImage : new ArrayList<DisplayedImage>(this.displayedImages)) {
            this.remove(displayedImage);
        }

    }

    /**
     * Adds all given images, firing one event per added image.
     *
     * @param displayedImages the images to add
     */
    public synchronized void addAll(final Iterable<DisplayedImage> displayedImages) {
        for (DisplayedImage displayedImage : displayedImages) {
            this.add(displayedImage);
        }
    }

    /**
     * Not synchronized, like isEmpty; an index outside 0..size-1 throws IndexOutOfBoundsException
     * from the backing ArrayList.
     */
    public DisplayedImage get(final int index){
        return this.displayedImages.get(index);
    }

}
