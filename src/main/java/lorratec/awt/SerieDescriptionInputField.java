package lorratec.awt;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Multi-choice field whose values come from the "selectionSeriesDescription" property and are
 * reloaded when that property changes.
 */
public class SerieDescriptionInputField extends AbstractMultiChoiceInputField implements IEventListener
{
    private String serieDescription;

    public SerieDescriptionInputField()
    {
        this.setValues();
        // Weak listener, so the properties object does not keep this field alive.
        thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(this));
    }

    public void eventReceived(Event event)
    {
        // Reloads only when the parsed value differs from the one last applied.
        if (event instanceof LorratecProperties.LorratecPropertiesEvent && (this.serieDescription == null || ! this.serieDescription.equals(this.getSerieDescriptionFromProperty())))
        {
            this.setValues();
        }
    }

    protected void setValues()
    {
        String valuesString = this.getSerieDescriptionFromProperty();
        this.serieDescription = valuesString;
        this.setValues(valuesString);
    }

    private String getSerieDescriptionFromProperty()
    {
        // read the "Serie Description" property and creates the list (separated by ";")
        String seriesDescription = thisLorratecApplication.getProperties("selectionSeriesDescription");
        // Throws NullPointerException if the property is missing.
        String[] serieDescriptionItems = seriesDescription.split(";");
        // if the first item in the list is "FIXED", this field cannot be given by the user
        if ("FIXED".equals(serieDescriptionItems[0]))
        {
            this.isFixed = true;
        }
        // remove the first item from the list
        seriesDescription = seriesDescription.replace(serieDescriptionItems[0] + ";", "");
        return seriesDescription;
    }
}
