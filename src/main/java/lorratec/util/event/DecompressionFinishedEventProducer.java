/*
 * Publishes "decompression finished" events whose source is the document, through one shared
 * producer. Each listener is tied to one document and reacts only to an event whose source has the
 * same id. It then calls onDecompressionFinished once, drops its document and unregisters itself.
 * The constructor also listens to ViewerManager: when a dm is removed, it unregisters the
 * listeners tied to a document with that id, so they do not wait for an event that will never
 * come.
 */
package lorratec.util.event;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.om.dm;

public class DecompressionFinishedEventProducer extends DefaultEventProducer {
    
    private static DecompressionFinishedEventProducer instance;
    
    static {
        // Created when the class loads, so getInstance needs no lock and never returns null.
        instance = new DecompressionFinishedEventProducer();
    }
    
    private DecompressionFinishedEventProducer(){
        // We listen to ViewerManager and when a doc is removed we remove listeners that match the doc from this EventProducer
        final ViewerManager.DmListener dmListener = new ViewerManager.DmListener() {
            @Override
            public void addDm(dm d) {
                //
            }
            
            @Override
            public void removeDm(dm d) {
                final IEventListener[] listeners = DecompressionFinishedEventProducer.this.listeners;
                if (d==null || d.getId()==null) return;
                // The loop walks a copy, so that calling removeEventListener inside it does not
                // change the array being walked.
                final IEventListener[] listeners1 = listeners.clone();
                final int length = listeners1.length;
                for (int i = 0; i<length; i++){
                    IEventListener listener = listeners1[i];
                    // A listener may be wrapped in several WeakEventListener layers, so these are
                    // peeled off to reach the real listener and its document.
                    while ((listener!=null) && (listener instanceof WeakEventListener)) {
                        listener = ((WeakEventListener) listener).getListener();
                    }
                    if (listener!=null && (listener instanceof DecompressionFinishedListener)){
                        final DecompressionFinishedListener listener2 = (DecompressionFinishedListener)listener;
                        if (listener2!=null && listener2.doc!=null && d.getId().equals(listener2.doc.getId())) DecompressionFinishedEventProducer.this.removeEventListener(listener);
                    }
                }
            }
        };
        ViewerManager.addDmListener(dmListener);
    }
    
    public static DecompressionFinishedEventProducer getInstance() {
        return instance;
    }
    
    public static class DecompressionFinishedEvent extends Event<DocMM> {
        public DecompressionFinishedEvent(final DocMM doc) {
            super(doc);
        }
    }
    
    public static abstract class DecompressionFinishedListener implements IEventListener{
        
        private DocMM doc = null;
        
        public DecompressionFinishedListener(DocMM doc) {
            this.doc = doc;
        }
        
        public abstract void onDecompressionFinished(DocMM doc);
        
        @Override
        public void eventReceived(Event event) {
            // Documents are matched by id, not by reference, so a different DocMM object with the
            // same id still triggers the listener.
            if((event instanceof DecompressionFinishedEvent) && doc!=null && doc.getId()!=null && event !=null && event.getSource()!=null && doc.getId().equals(((DocMM)event.getSource()).getId())){
                this.onDecompressionFinished((DocMM)event.getSource());
                // Clearing doc makes the check above fail for any later event, so the callback
                // runs at most once.
                doc = null;
                DecompressionFinishedEventProducer.getInstance().removeEventListener(this); // This will make the listener eligible to gc
            }
        }
    }
}
