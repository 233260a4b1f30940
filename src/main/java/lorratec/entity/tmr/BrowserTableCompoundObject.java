package lorratec.entity.tmr;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.Language;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.PropertiesException;

/** Extends the {@link BrowserTableObject} and have access to an auxiliary hashtable to store this browser objects childs (an other browser object)
 * @param <T> The type of the objects included in this compound entity @param <V> The type of the current compound entity */
public abstract class BrowserTableCompoundObject<T extends BrowserTableObject, V extends BrowserTableCompoundObject> extends BrowserTableObject<V> {
    /**
     * The Vector keeps insertion order for display, and the map gives lookup by key; both must
     * always hold the same objects.
     */
    private Vector<T> myObjects = new Vector<T>();
    private Map<String, T> myObjectsKeys = new HashMap<String, T>();

    public boolean isEmpty() {
        return myObjects.isEmpty();
    }

    protected void put(T object) {
        String key = object.getKey();
        // Putting with an existing key replaces the old object and moves the new one to the end of
        // the order.
        remove(key);
        myObjects.add(object);
        myObjectsKeys.put(key, object);
        object.setParent(this);
    }

    public boolean containsKey(String key) {
        return myObjectsKeys.containsKey(key);
    }

    /** Used when an identifier was merged to another patient and is not anymore associated to the same MPID */
    public String findCorrectKeyWithMPIDProperty(BrowserPatient bp) {
        for (Map.Entry<String, T> entry : myObjectsKeys.entrySet()) {
            if (entry.getKey().contains(bp.getKeyWithoutMPID())) {
                BrowserPatient bp2 = (BrowserPatient) entry.getValue();
                if (PersonIdentifiers.identifiersMatch(bp.getPatient().getPersonIdentifiers(), bp2.getPatient().getPersonIdentifiers())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    protected T get(String key) {
        return myObjectsKeys.get(key);
    }

    protected void remove(String key) {
        if (myObjectsKeys.containsKey(key)) {
            T o = myObjectsKeys.get(key);
            // The parent link is cleared so a removed child no longer points at this container.
            o.setParent(null);
            myObjects.remove(o);
            myObjectsKeys.remove(key);
        }
    }

    public int getNumberOfObjects() {
        return myObjects.size();
    }

    public void clear() {
        for (T o : myObjects) {
            o.setParent(null);
        }
        myObjects.clear();
        myObjectsKeys.clear();
    }

    public List<T> getData() {
        // The view is read-only; changes must go through put and remove so that the map stays in
        // step.
        return Collections.unmodifiableList(myObjects);
    }

    /** Send back all elements contained in this specific object. This method is dynamic for object containing other object (computing themself data element
     * from all his items every time). @return The elements of all contained objects */
    @Override
    public Vector<BrowserElement> getElements() {
        // The result is rebuilt on every call by recursing into the children, so callers should
        // avoid calling it often.
        Vector<BrowserElement> result = new Vector<BrowserElement>();
        for (T object : myObjects) {
            result.addAll(object.getElements());
        }
        return result;
    }

    protected static Object getCalendarPropertiesAdapter(int[] propertyDescription, int position, Calendar date) throws PropertiesException {
      // At the last position the adapter is asked for property 302; otherwise the lookup continues
      // with the next position.
      if (position == (propertyDescription.length - 1)) {
        return new CalendarPropertiesAdapter(date, Language.getLocalDateFormat()).getPropertyValue(new int[] { 302 }, 0);
      }
      else {
        return new CalendarPropertiesAdapter(date, Language.getLocalDateFormat()).getPropertyValue(propertyDescription, position + 1);
      }
    }

}
