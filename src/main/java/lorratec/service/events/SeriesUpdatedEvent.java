/*
 * Event carrying a list of SeriesUpdateObject values and, optionally, a list of DocMM, together
 * with the LorratecSQL passed to the base Event.
 */
package lorratec.service.events;

import java.util.List;

import lorratec.db.DocMM;
import lorratec.db.LorratecSQL;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.event.Event;

public class SeriesUpdatedEvent extends Event<LorratecSQL>
{
    private final List<SeriesUpdateObject> documents;
	 
	 /**
	  * Not final and assigned only by the three-argument constructor, so getDocMMS returns null
	  * when the two-argument constructor was used.
	  */
	 private List<DocMM> docMMS;
	 
    public SeriesUpdatedEvent(List<SeriesUpdateObject> documents, LorratecSQL lorratecSQL)
    {
        super(lorratecSQL);
        this.documents = documents;
    }

    public SeriesUpdatedEvent(List<SeriesUpdateObject> documents, LorratecSQL lorratecSQL, List<DocMM> docMMS)
    {
        super(lorratecSQL);
        this.documents = documents;
        this.docMMS = docMMS;
       
    }
   
    public List<SeriesUpdateObject> getSeriesUpdatedObjects()
    {
        return documents;
    }

    public List<DocMM> getDocMMS() {
      return docMMS;
    }
}
