/*
 * Message-reader base whose construction starts the shared HL7 worklist server when property
 * hl7Server is true.
 */
package telvetro.worklist;

import lorratec.generic.thisLorratecApplication;

public abstract class Hl7WkReader extends WkReader.MessageReader
{
    public Hl7WkReader()
    {
        if (thisLorratecApplication.getBooleanProperty("hl7Server", false))
            Hl7WorklistServer.getInstance();
    }
}
