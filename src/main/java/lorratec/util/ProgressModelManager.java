/*
 * Registry of progress models keyed by string id. Adding a model stores it with a title, fires a
 * ProgressModelListEvent through eventProducer, and attaches one shared change listener. When a
 * registered model reports that it has stopped, that listener finds the model's id by a reverse
 * lookup and removes it, which fires another event. Listeners can then read the current map
 * through getProgressModelMap.
 */
package lorratec.util;

import java.util.HashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.event.DefaultEventProducer;

/**
 * A ProgressModelMap holds all progressmodels and fires if one is
 * added/modified/removed.
 *
 */
public class ProgressModelManager {

    /**
     * Ids are unique: adding a model under an id that is already present is ignored.
     */
    private HashMap<String, ProgressModelObject> progressModelMap;
    private DefaultEventProducer eventProducer = new DefaultEventProducer();
    private ChangeListener changeListener;

    public ProgressModelManager() {
        progressModelMap = new HashMap<String, ProgressModelObject>();

        // A single listener serves all models. A change event carries only the model as its
        // source, not the key, so stopped models are removed by identity.
        changeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                ProgressModel progressModel = (ProgressModel) e.getSource();

                if (progressModel.isStopped()) {
                    removeProgressModel(progressModel);
                }
            }
        };
    }

    /**
     * Pairs a model with its display title and a visibleWhenStopped flag, which defaults to false;
     * the manager itself never reads this flag.
     */
    public static class ProgressModelObject {

        private ProgressModel progressModel;
        private String title;
        private boolean visibleWhenStopped = false;

        public ProgressModelObject(ProgressModel progressModel, String title) {
            this.progressModel = progressModel;
            this.title = title;
        }

        public ProgressModelObject(ProgressModel progressModel, String title, boolean visibleWhenStopped) {
            this.progressModel = progressModel;
            this.title = title;
            this.visibleWhenStopped = visibleWhenStopped;
        }

        public ProgressModel getProgressModel() {
            return progressModel;
        }

        public String getTitle() {
            return title;
        }

        public boolean isVisibleWhenStopped() {
            return visibleWhenStopped;
        }
    }

    public String getProgressModelId(ProgressModel progressModel) {
        for (String id : progressModelMap.keySet()) {
            // This is a linear scan comparing by identity; it returns null when the model is not
            // registered.
            if (progressModelMap.get(id).getProgressModel() == progressModel) {
                return id;
            }
        }
        return null;
    }

    public void addProgressModel(String id, ProgressModel progressModel, String title) {
        // A duplicate id is dropped silently, with no event fired. The event fires before the
        // listener is attached, so a listener receiving it already sees the new entry.
        if (!progressModelMap.containsKey(id)) {
            progressModelMap.put(id, new ProgressModelObject(progressModel, title));
            fireProgressModelMapEvent(new ProgressModelListEvent(this));
            progressModel.addChangeListener(changeListener);
        }
    }

    public void addProgressModel(String id, ProgressModel progressModel, String title, boolean visibleWhenStopped) {
        if (!progressModelMap.containsKey(id)) {
            progressModelMap.put(id, new ProgressModelObject(progressModel, title, visibleWhenStopped));
            fireProgressModelMapEvent(new ProgressModelListEvent(this));
            progressModel.addChangeListener(changeListener);
        }
    }

    public void removeProgressModel(String id) {
        // No securitycheck: add, remove only from calling class
        progressModelMap.get(id).getProgressModel().removeChangeListener(changeListener);
        progressModelMap.remove(id);
        fireProgressModelMapEvent(new ProgressModelListEvent(this));
    }

    // Only from inner ChangeListener
    private void removeProgressModel(ProgressModel progressModel) {
        // Relies on the model still being registered, so that getProgressModelId returns a key
        // rather than null.
        removeProgressModel(getProgressModelId(progressModel));
        // This is a workarround to know from who the progressmodel ChangeEvent comes from
        // changeListener has no refernce to the key
    }

    public HashMap<String, ProgressModelObject> getProgressModelMap() {
        // Returns the live map rather than a copy, so callers see later additions and removals.
        return progressModelMap;
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    private void fireProgressModelMapEvent(ProgressModelListEvent evt) {
        getEventProducer().fireEvent(evt);
    }
}
