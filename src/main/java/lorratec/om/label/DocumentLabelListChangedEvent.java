/*
 * Event carrying the labels added to and removed from one document's label list. The source is the
 * DocMM passed to the constructor, which getDocMM casts back.
 */
package lorratec.om.label;

import lorratec.db.DocMM;
import lorratec.util.event.Event;

/**
 * Event fired by a document when its label list has been changed.
 */
public class DocumentLabelListChangedEvent extends Event {
  private final LabelList addedLabels;
  private final LabelList removedLabels;

  public DocumentLabelListChangedEvent(DocMM source, LabelList addedLabels, LabelList removedLabels) {
    super(source);
    this.addedLabels = addedLabels;
    this.removedLabels = removedLabels;
  }

  public DocMM getDocMM() {
    return (DocMM) getSource();
  }

  public LabelList getAddedLabels() {
    return addedLabels;
  }

  public LabelList getRemovedLabels() {
    return removedLabels;
  }
}
