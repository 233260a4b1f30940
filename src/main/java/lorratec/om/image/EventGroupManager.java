/*
 * Runs code once a whole group of source objects has each fired one type of event. Callers
 * register an EventGroupListener on the shared instance, naming an event type and its sources.
 * fireEvent hands each event to the inherited producer. A listener receiving a matching TypedEvent
 * strikes that source from its waiting set, and the listener that empties its set starts perform
 * on a new thread. After every fire, listeners with an empty waiting set are unregistered. A
 * listener given no sources performs at once and is never registered.
 */
package lorratec.om.image;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * This class manages EventListeners which wait for a group of events (i.e. events of different objects)
 * to be fired before acting. Typically these listeners make it possible to wait for a serie of asynchronous methods to
 * be performed (in parallel threads).
 */
public class EventGroupManager extends DefaultEventProducer {
    private static EventGroupManager theInstance = null;
    /**
     * These are the type codes a TypedEvent carries; EventGroupListener.eventReceived reacts only
     * to events whose code equals its own.
     */
    public static int EVENT_FIRST_RESOLUTION_AVAILABLE = 0;
    public static int EVENT_DECOMPRESSION_FINISHED = 1;

    private EventGroupManager() {
        super();
    }

    /**
     * Creates the shared instance on the first call; every later call returns the same manager and
     * so the same listener list.
     */
    public static EventGroupManager getInstance() {

        if (theInstance == null) {
            theInstance = new EventGroupManager();
        }

        return theInstance;
    }

    synchronized public void addEventListener(IEventListener listener) {

        if (listener instanceof EventGroupListener) {
            EventGroupListener l = (EventGroupListener) listener;
            // An empty source list leaves nothing to wait for, so perform runs right away on the
            // calling thread and the listener is not kept.
            if (l.sourceObjects.isEmpty()) {
                l.perform();
                return;
            }
        }

        super.addEventListener(listener);
        // update runs only after registration, so the hook sees the listener already in the
        // manager's list; the base version does nothing.
        if (listener instanceof EventGroupListener) {
            EventGroupListener l = (EventGroupListener) listener;
            l.update();
        }

    }

    /**
     * After the inherited delivery, removeEmpty drops every group listener whose sources have all
     * reported, so it is not offered later events.
     */
    public void fireEvent(Event event) {
        super.fireEvent(event);
        removeEmpty();
    }

    private void removeEmpty() {
        // Listeners to drop are gathered first and removed afterwards, because removing from
        // listeners while iterating over it could break the loop; each registered listener is cast
        // to EventGroupListener here.
        Vector<IEventListener> toBeRemoved = new Vector<IEventListener>();
        for (IEventListener listener1 : listeners) {
            EventGroupListener listener = (EventGroupListener) listener1;
            // isWaiting returns true when the waiting set is empty, that is, when every source has
            // already fired.
            if (listener.isWaiting()) {
                toBeRemoved.add(listener);
            }
        }
        for (IEventListener listener : toBeRemoved) {
            removeEventListener(listener);
        }
    }

    public void clearListeners() {
        // Iterates over a clone so each removeEventListener call can change the live list without
        // disturbing the loop.
        for (IEventListener listener : listeners.clone()) {
            removeEventListener(listener);
        }
    }

    public boolean isWaitingForEvent(int eventType, Object sourceObject) {
        return !this.getListenersWaitingWith(eventType, sourceObject).isEmpty();
    }

    /**
     * Matches each listener's full source list, not its remaining waiting set, so a listener still
     * counts for a source that has already fired until it is unregistered; for example, a type 1
     * listener over [a, b] that got a's event still matches (1, a).
     */
    public List<EventGroupListener> getListenersWaitingWith(int eventType, Object sourceObject) {
        List<EventGroupListener> result = new ArrayList<EventGroupListener>();
        for (IEventListener listener : listeners) {
            if (((EventGroupListener) listener).isWaitingForEvent(eventType, sourceObject)) {
                result.add((EventGroupListener) listener);
            }
        }
        return result;
    }

    /**
     * Typed events : the event type is necessary
     */
    public static class TypedEvent extends Event {

        /**
         * Stays -1 only until the constructor stores the caller's type.
         */
        private int eventType = -1;

        public TypedEvent(Object source, int eventType) {
            super(source);
            this.eventType = eventType;
        }

        public int getType() {
            return this.eventType;
        }
    }

    /**
     *
     * The listeners of this class will wait until all objects of a list have fired an event of a certain type
     * At that point in time the code they contain is performed.
     */
    public static abstract class EventGroupListener implements IEventListener {

        // event type
        private int eventType = -1;
        // source objects
        private List sourceObjects = null;
        /**
         * Holds the sources not yet heard from, filled from sourceObjects at construction; a
         * source listed twice must fire twice before the set empties, because removeElement drops
         * one occurrence per event.
         */
        private Vector waiting = new Vector();

        public EventGroupListener(int eventType, List sourceObjects) {
            this(eventType, sourceObjects, true);
        }

        public EventGroupListener(int eventType, List sourceObjects, boolean useThread) {
            super();
            this.eventType = eventType;
            this.sourceObjects = sourceObjects;
            for (Object sourceObject : sourceObjects) {
                waiting.addElement(sourceObject);
            }
        }

        /**
         * Example for a type 1 listener over [a, b]: an event (a, type 0) is ignored; (a, 1)
         * removes a; a repeated (a, 1) finds nothing to remove; (b, 1) empties the set and starts
         * perform on a new thread.
         */
        public void eventReceived(final Event event) {

            if (!(event instanceof TypedEvent)) {
                return;
            }

            if (this.eventType != ((TypedEvent) event).getType()) {
                return;
            }

            if (waiting.contains(event.getSource())) {
                waiting.removeElement(event.getSource());
                if (waiting.isEmpty()) {
                    new java.lang.Thread() {
                        public void run() {
                            EventGroupListener.this.perform();
                        }
                    }.start(); // we are now calling the code of the listener
                }
            }

        }

        /**
         * Called on completion, either from a new thread in eventReceived or directly by
         * addEventListener on the caller's thread for an empty source list, so implementations
         * must work on either thread.
         */
        abstract public void perform();

        public void update() {
        }


        public int getEventType() {
            return this.eventType;
        }

        public List getSourceObjects() {
            return this.sourceObjects;
        }

        private boolean isWaitingForEvent(int eventType, Object sourceObject) {
            return this.eventType == eventType && sourceObjects.contains(sourceObject);
        }

        private boolean isWaiting() {
            return waiting.isEmpty();
        }
    }
}
