package lorratec.db;

/**
 The sole goal of this interface, that shall be implemented in documents and elements,
 is to accept a modality and return its string representation. Modalities shall be
 one (one per document, but Modality is reported by the sub-elements for simplicity sake).
 When Elements do represent different modalities, they still report one and one sole
 modality : the (first) modality they represent becomes their only modality, for the
 persistence of the modality is garanteed in the Element's id, and I suppose thsi is
 better than having sub-objects store extra-modalities that you risk to be never
 able to access and display again.
*/
public interface IModality {
    /**
     * set the MODALITY field to the element name (the modality described by this object)
     */
    public void setModality(String modality);

    /**
     * get the MODALITY field from the element name (the modality described by this object)
     */
    public String getModality();
}
