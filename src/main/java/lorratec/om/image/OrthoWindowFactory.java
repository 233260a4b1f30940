/*
 * Contract for a factory that decides whether it applies to an ImageWindowParam and creates
 * DicomStudyViewer instances, optionally for a DisplayedStudyList. It also estimates a study's
 * memory size, opens documents with load and paint callbacks, and exposes its layouts and VRT CLUT
 * names.
 */
package lorratec.om.image;

import java.util.Collection;
import java.util.List;

import lorratec.entity.tmr.DMManager;
import lorratec.om.dm;
import lorratec.util.Controlable;

/**
 * Interface for Document factories.
 */
public interface OrthoWindowFactory {
    boolean isApplicable(ImageWindowParam imageWindowParam);

    DicomStudyViewer createInstance(boolean visible);

    DicomStudyViewer createInstance(boolean visible, DisplayedStudyList displayedStudyList);

    List<? extends OrthoWindowLayout> getAvailableLayouts();

    long getEstimatedMemorySize(DisplayedStudy displayedStudy);

    dm openDocumentByOrthoWindowFactory(DisplayedStudy documentStudy, boolean visible, DMManager.DocumentLoadedCallback callBackOnLoaded, Controlable callBackOnPaint);

    Collection<? extends Info> getAvailableVrtClutNames();
}
