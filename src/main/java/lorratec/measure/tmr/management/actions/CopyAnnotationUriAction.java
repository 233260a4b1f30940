/*
 * Builds the semantic annotation URI of a measure and puts it on the system clipboard as text.
 * Both public constructors call the private one for the action id and translated label, then keep
 * the measure data model, taking it from the MeasureModel when given one. When there is no data
 * model or its identifier is empty, an empty string is copied instead of a URI.
 */
package lorratec.measure.tmr.management.actions;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.util.Language;

/**
 * <b>Class description</b>: A Copy Annotation URI Action.<br>
 */
public class CopyAnnotationUriAction extends Action {
    /**
     * The action ID.
     */
    public static final String ID = "CopyAnnotationUri";
    /**
     * data model.
     */
    private MeasureDataModel measureDataModel;

    /**
     * Constructor.
     */
    private CopyAnnotationUriAction() {
        super(ID, Language.translate("Copy annotation URI to clipboard"));
    }

    /**
     * Constructor.
     */
    public CopyAnnotationUriAction(MeasureDataModel measureDataModel) {
        this();
        this.measureDataModel = measureDataModel;
    }

    /**
     * Constructor.
     */
    public CopyAnnotationUriAction(MeasureModel measureModel) {
        this();
        // A null MeasureModel leaves the data model null, which actionPerformed turns into an
        // empty clipboard string.
        this.measureDataModel = (measureModel != null) ? measureModel.getMeasureDataModel() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        String measureId = (measureDataModel != null) ? measureDataModel.getMeasureId() : "";
        String annotationUri = "";
        // An empty identifier skips the URI build, so the clipboard is still overwritten, with an
        // empty string, rather than left unchanged.
        if (!measureId.isEmpty()) {
            SemanticAnnotation semanticAnnotation = new SemanticAnnotation();
            semanticAnnotation.buildUri(measureId);
            annotationUri = semanticAnnotation.getUri().toString();
        }
        StringSelection selection = new StringSelection(annotationUri);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // StringSelection implements ClipboardOwner, so the same object serves as the content and
        // as its owner.
        clipboard.setContents(selection, selection);
    }

}
