/*
 * Keeps an ordered list of DicomImageAndParam entries and tells listeners about each addition and
 * removal through its own DefaultEventProducer. add and remove change the backing ArrayList first
 * and then fire a NewDicomImageAndParamEvent or a RemovedDicomImageAndParamEvent whose source is
 * this list. clear and both addAll overloads work one entry at a time through remove and add, so
 * every element produces its own event. Readers get only an unmodifiable view through getList or
 * iterator.
 */
package lorratec.om.image;

import com.lorratec.core.collection.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

public class DicomImageAndParamList implements Iterable<DicomImageAndParam> {

    //************************************** Events **************************************************

    public static class NewDicomImageAndParamEvent extends Event {
        private final DicomImageAndParam dicomImageAndParam;

        public NewDicomImageAndParamEvent(DicomImageAndParam dicomImageAndParam, DicomImageAndParamList dicomImageAndParamList) {
            super(dicomImageAndParamList);
            this.dicomImageAndParam = dicomImageAndParam;
        }

        public DicomImageAndParam getDicomImageAndParam() {
            return dicomImageAndParam;
        }


        @Override
        public DicomImageAndParamList getSource() {
            // The cast holds because the only constructor passes the owning list to super as the
            // source.
            return (DicomImageAndParamList) super.getSource();
        }

    }

    public static class RemovedDicomImageAndParamEvent extends Event {

        public RemovedDicomImageAndParamEvent(DicomImageAndParam dicomImageAndParam, DicomImageAndParamList dicomImageAndParamList) {
            super(dicomImageAndParamList);
        }


        @Override
        public DicomImageAndParamList getSource() {
            return (DicomImageAndParamList) super.getSource();
        }

    }

    //*************************************************************************************************

    private List<DicomImageAndParam> dicomImageAndParams = new ArrayList<DicomImageAndParam>();
    private final DefaultEventProducer eventProducer = new DefaultEventProducer();


    public boolean isEmpty() {
        return dicomImageAndParams.isEmpty();
    }

    public void add (DicomImageAndParam image) {
        // ArrayList accepts null and duplicate entries, and each call fires exactly one event.
        dicomImageAndParams.add(image);
        getEventProducer().fireEvent(new NewDicomImageAndParamEvent(image, this));
    }

    public void remove (DicomImageAndParam image) {
        // List.remove drops only the first equal entry, and the event is fired even when image was
        // not in the list.
        dicomImageAndParams.remove(image);
        getEventProducer().fireEvent(new RemovedDicomImageAndParamEvent(image, this));
    }

    public Iterator<DicomImageAndParam> iterator()
    {
       // The iterator comes from the read-only view, so its remove throws
       // UnsupportedOperationException instead of skipping the event.
       return getList().iterator();
    }

    public List<DicomImageAndParam> getList()
    {
        // The view is read-only so that every change must go through add or remove and fire its
        // event.
        return Collections.unmodifiableList(dicomImageAndParams);
    }

    public DefaultEventProducer getEventProducer()
    {
        return eventProducer;
    }

    public void clear() {
        // This loops over a copy because remove shrinks the backing list, and looping over that
        // list directly would throw ConcurrentModificationException.
        for (DicomImageAndParam image : new ArrayList< DicomImageAndParam>(dicomImageAndParams)) {
            remove(image);
        }
        //don't use the list.clear as the remove event is usefull !!!

    }

    public void addAll(Iterable<DicomImageAndParam> images) {
        for (DicomImageAndParam image : images) {
            add(image);
        }
    }

    public int size() {
        return dicomImageAndParams.size();
    }

    /**
     *
     * @param index
     * @return the dicomImageAndParameters at the given index
     */
    public DicomImageAndParam get(int index) {
        // Throws IndexOutOfBoundsException unless index is from 0 to size() - 1.
        return dicomImageAndParams.get(index);
    }

    public void addAll(DicomImageAndParamList list) {
        for(DicomImageAndParam dicomImageAndParam: list) {
            add(dicomImageAndParam);
        }
    }


    public int indexOf(dicomImage di) {
        // Entries are matched by the dicomImage that getDicomImage returns, not by the entry
        // object itself.
        return VectorUtilities.indexOf(di, dicomImageAndParams, new CollectionsUtils.KeyExtractor<dicomImage, DicomImageAndParam>() {

            public dicomImage getKey(DicomImageAndParam dicomImageAndParam) {
                return dicomImageAndParam.getDicomImage();
            }
        });
    }
}
