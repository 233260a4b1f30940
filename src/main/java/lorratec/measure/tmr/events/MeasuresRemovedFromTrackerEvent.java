package lorratec.measure.tmr.events;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.util.List;

import lorratec.util.event.Event;

/**
 * <b>Class description</b>: Event raised by the model when measures have been removed from its tracker manager.
 */
public class MeasuresRemovedFromTrackerEvent extends Event<List<MeasureDataModel>>{

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the same list that is passed to the superclass, so both references point to one list.
     */
    private List<MeasureDataModel> removedMeasures;

    /**
     * Constructor.
     *
     * @param removedMeasures The measures that have been removed from the tracker manager.
     */
    public MeasuresRemovedFromTrackerEvent(List<MeasureDataModel> removedMeasures) {
        super(removedMeasures);
        this.removedMeasures = removedMeasures;
    }

    /**
     * 
     * @return {@link MeasuresRemovedFromTrackerEvent#removedMeasures}
     */
    public List<MeasureDataModel> getRemovedMeasures() { return removedMeasures;     }
    
    
}
