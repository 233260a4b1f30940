/*
 * Base for one browser table row: subclasses supply its key, read status, dummy flag and elements.
 * Each row also holds an optional parent compound object, its own event producer, and a
 * regrouped-column component.
 */
package lorratec.entity.tmr;

import java.util.Vector;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.properties.IProperties;

/**
 * Abstract parent class representing a row of a browser table.
 * It can be associated with a BrowserTableCompoundObject as a parent.
 */
public abstract class BrowserTableObject<V extends BrowserTableCompoundObject> implements IProperties {

    /**
     * Parent of this object.
     */
    private V myParent = null;
    private DefaultEventProducer eventProducer = new DefaultEventProducer();
    protected BrowserTableActionListComponent regroupedColumn = null;

    /**
     * Change event whose getSource is narrowed to the row that fired it.
     */
    public static class BrowserTableObjectChangedEvent extends Event {
        public BrowserTableObjectChangedEvent(BrowserTableObject source) {
            super(source);
        }

        @Override
        public BrowserTableObject getSource() {
            return (BrowserTableObject) super.getSource();
        }
    }

    public abstract boolean getReadStatus();

    public abstract String getKey();

    /**
     * True for the "All" row that the table model expands into every other row when it is
     * selected.
     */
    public abstract boolean isGlobalDummy();

    public abstract Vector<BrowserElement> getElements();

    protected void setParent(V myParent) {
        this.myParent = myParent;
    }

    public V getParent() {
        return myParent;
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    public BrowserTableActionListComponent getRegroupedColumn() {
        return regroupedColumn;
    }

    public void setRegroupedColumn(BrowserTableActionListComponent regroupedColumn) {
        this.regroupedColumn = regroupedColumn;
    }
}
