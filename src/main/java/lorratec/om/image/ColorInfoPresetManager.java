/*
 * Manages color presets stored as ".cb" files in the "cb" directory and creates each preset as a
 * colorInfo object. A single instance is built when the class loads; the private constructor
 * registers it with PresetManager, so no second manager can exist. It also acts as an event
 * producer: adding and removing listeners and firing events are all passed on to one
 * DefaultEventProducer, and ColorInfoEvent is the event type it declares, carrying only its
 * source.
 */
package lorratec.om.image;

import java.util.Collections;
import java.util.List;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

public final class ColorInfoPresetManager extends PresetManager implements IEventProducer {
    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    public static class ColorInfoEvent extends Event {
        public ColorInfoEvent(Object source) {
            super(source);
        }
    }

    private static final ColorInfoPresetManager INSTANCE = new ColorInfoPresetManager();

    public static ColorInfoPresetManager getInstance() {
        return INSTANCE;
    }

    private ColorInfoPresetManager() {
        registerPresetManager(this);
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".cb");
    }

    @Override
    public String getDirectory() {
        return "cb";
    }

    @Override
    public void addEventListener(IEventListener listener) {
        eventProducer.addEventListener(listener);
    }

    @Override
    public void removeEventListener(IEventListener listener) {
        eventProducer.removeEventListener(listener);
    }

    @Override
    public void fireEvent(Event event) {
        eventProducer.fireEvent(event);
    }

    @Override
    protected Info createPreset() {
        return new colorInfo();
    }
}
