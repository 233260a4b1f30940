package lorratec.awt;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Multi-choice field whose values come from the "selectionStudiesDescription" property and are
 * reloaded when that property changes.
 */
public class StudyDescriptionInputField extends AbstractMultiChoiceInputField implements IEventListener
{
    private String studyDescription;

    public StudyDescriptionInputField()
    {
        this.setValues();
        // Weak listener, so the properties object does not keep this field alive.
        thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(this));
    }

    public void eventReceived(Event event)
    {
        // Reloads only when the parsed value differs from the one last applied.
        if (event instanceof LorratecProperties.LorratecPropertiesEvent && (this.studyDescription == null || ! this.studyDescription.equals(this.getStudyDescriptionFromProperty())))
        {
            this.setValues();
        }
    }

    protected void setValues()
    {
        String valuesString = this.getStudyDescriptionFromProperty();
        this.studyDescription = valuesString;
        this.setValues(valuesString);
    }

    private String getStudyDescriptionFromProperty()
    {
        // read the "Study Description" property and creates the list (separated by ";")
        String studiesDescription = thisLorratecApplication.getProperties("selectionStudiesDescription");
        // Throws NullPointerException if the property is missing.
        String[] studyDescriptionItems = studiesDescription.split(";");
        // if the first item in the list is "FIXED", this field cannot be given by the user
        if ("FIXED".equals(studyDescriptionItems[0]))
        {
            this.isFixed = true;
        }
        // remove the first item from the list
        studiesDescription = studiesDescription.replace(studyDescriptionItems[0] + ";", "");
        
        return studiesDescription;
    }
}
