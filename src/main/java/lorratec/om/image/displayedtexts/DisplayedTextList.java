/*
 * Keeps the overlay texts drawn in the corners of one image slice. Each text is held in one
 * priority-ordered set and also in a per-corner set, and addText and removeText keep the two in
 * step under a lock on the main set. initialize registers the fixed texts. fillComments adds one
 * text for each configured image comment line, first taking out the texts registered as "after
 * comments" and putting them back afterwards. displayTexts fills the comments again once they have
 * been invalidated, chooses which texts each corner shows and stacks them from the corner's edge.
 * updateActorList mirrors the actors the texts expose into the slice's actor list.
 */
package lorratec.om.image.displayedtexts;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmr.MultiplePatientIdsCell;
import lorratec.generic.thisLorratecApplication;
import lorratec.notes.tmr.gui.messages.DisplayedTextMessages;
import lorratec.notes.tmr.gui.notes.DisplayedTextNotes;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.KONActor;
import lorratec.om.image.actors.RtWarningActor;
import lorratec.om.image.actors.TooltipActor;
import lorratec.om.image.actors.WarningActor;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextBreastOulineInformation;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextDocMMId;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextIndex;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextIndexName;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextMammoHistoryNavigator;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextMammoNoImageStudy;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextSwapMammoTomoImages;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextTomoSliceNavigator;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.suv.text.DisplayedTextSUVAvg;
import lorratec.om.image.suv.text.DisplayedTextSUVAvg9;
import lorratec.om.image.suv.text.DisplayedTextSUVMax;
import lorratec.om.image.suv.text.DisplayedTextSUVRadius;
import lorratec.om.image.suv.text.DisplayedTextSUVTitle;
import lorratec.om.image.suv.text.DisplayedTextSUVVolume;
import lorratec.om.label.DisplayedTextLabel;
import lorratec.util.Condition;
import lorratec.util.VectorUtilities;

public class DisplayedTextList
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Owning slice; it supplies the viewer, the image, the current study and the actor list used
     * throughout.
     */
    private final ImageSlice slice;

    /** The cache of this slice if it is in MPR mode. */
    protected DisplayedTextCache mprSharedDisplayedTextCache;

    /**
     * Orders texts by ascending priority. Texts with the same priority that are not equal are
     * ordered by their toString strings, so several texts can share a priority (the TOPLEFT texts
     * at 110, for example). A TreeSet using this comparator drops a second text whose priority and
     * toString both match an existing one.
     */
    private static class DisplayedTextComparator implements Comparator<DisplayedText>
    {
        public int compare(DisplayedText dt1, DisplayedText dt2)
        {
            // The difference is held as a float and reduced to its sign, so it is never returned
            // directly as the comparison result.
            float diff = dt1.getPriority() - dt2.getPriority();
            if (diff != 0)
            {
                return diff < 0 ? -1 : 1;
            }
            if (dt1.equals(dt2))
                return 0;
            return dt1.toString().compareTo(dt2.toString());
        }
    }

    /**
     * Master set of every registered text, including comments. It is also the monitor that guards
     * both this set and classifiedList.
     */
    private SortedSet<DisplayedText> list = new TreeSet<DisplayedText>(new DisplayedTextComparator());
    /**
     * Per-corner view of list, filled by addText. A corner has no entry until a text has been
     * added to it.
     */
    private Map<Corner, SortedSet<DisplayedText>> classifiedList = new HashMap<Corner, SortedSet<DisplayedText>>();

    /**
     * Becomes true only after fillComments has recomputed every comment. fillComments and
     * recomputeComments clear it, and fillCommentsIfNeeded checks it.
     */
    private boolean areCommentsComputed;
    /**
     * Comment texts created by addComments. A non-empty list means creation is done and later
     * calls only recompute their text.
     */
    private List<DisplayedTextComment> comments = new ArrayList<DisplayedTextComment>();

    // ce parametre permet de cacher toutes les infos identiques sur toutes les slices (patient, numero, date, ris, ...)
    private boolean hideCommonTexts = thisLorratecApplication.getBooleanProperty("hideCommonTexts", true);

    /**
     * Actors registered on the slice's actor list during the previous updateActorList call, kept
     * so the next call can work out the difference.
     */
    private List<ISliceActor> actors = new ArrayList<ISliceActor>();

    /**
     * The two flags choose the anchor: isLeft picks target.x or its right edge, isTop picks
     * target.y or its bottom edge, and isTop also sets the stacking direction.
     */
    public enum Corner
    {
        TOPLEFT(true, true),
        TOPRIGHT(true, false),
        BOTTOMLEFT(false, true),
        BOTTOMRIGHT(false, false);

        private final boolean isTop;
        private final boolean isLeft;
        private Corner(boolean isTop, boolean isLeft)
        {
            this.isTop = isTop;
            this.isLeft = isLeft;
        }

        public boolean isLeft()
        {
            return isLeft;
        }

        public boolean isTop()
        {
            return isTop;
        }
    };

    /**
     * Texts added through addTextAfterComments, which addComments takes out of both sets before
     * the comments are inserted and adds back afterwards.
     */
    private List<DisplayedText> listAfterComments = new ArrayList<DisplayedText>();

    /**
     * With fillTheList false the list starts empty and the caller adds texts itself; no MPR cache
     * is set on any text.
     */
    public DisplayedTextList(ImageSlice slice, boolean fillTheList)
    {
        this.slice = slice;
        this.mprSharedDisplayedTextCache = null;
        if (fillTheList)
        {
            initialize();
        }
    }

    /**
     * Same as the other constructor, but every text added later receives the given cache through
     * setMprCache in addText.
     */
    public DisplayedTextList(ImageSlice slice, boolean fillTheList, DisplayedTextCache mprSharedDisplayedTextCache)
    {
        this.slice = slice;
        this.mprSharedDisplayedTextCache = mprSharedDisplayedTextCache;
        if (fillTheList)
        {
            initialize();
        }
    }

    /**
     * Returns the live per-corner map unless the viewer is in MAMMO mode. In that mode a new map
     * is built under the lock from what each text's getCorner returns now, not what it returned
     * when the text was added.
     */
    public Map<Corner, SortedSet<DisplayedText>> getClassifiedTextList()
    {
        final ImageSliceViewer imageSliceViewer = slice.getImageSliceViewer();
        if (imageSliceViewer == null || imageSliceViewer.getImageWindowParam() == null)
        {
            return classifiedList;
        }
        if (imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO)
        {
            synchronized (list)
            {
                return classify(list, new CollectionsUtils.KeyExtractor<Corner, DisplayedText>()
                {
                    @Override
                    public Corner getKey(DisplayedText text)
                    {
                        return text.getCorner();
                    }
                }, new DisplayedTextComparator());
            }
        }
        return classifiedList;
    }

    /**
     * Groups elements by key into sorted sets, creating a set the first time a key appears. An
     * empty collection gives an empty map.
     */
    private static <V, T> Map<V, SortedSet<T>> classify(Collection<? extends T> list, CollectionsUtils.KeyExtractor<V, T> keyExtractor,
            Comparator<T> comparator)
    {
        Map<V, SortedSet<T>> classified = new HashMap<V, SortedSet<T>>();
        for (T elt : list)
        {
            V key = keyExtractor.getKey(elt);
            SortedSet<T> elts = classified.get(key);
            if (elts == null)
            {
                elts = new TreeSet<T>(comparator);
                classified.put(key, elts);
            }
            elts.add(elt);
        }

        return classified;
    }

    /**
     * The numbers are priorities, not an order of calls: within a corner the lowest is drawn
     * first, nearest the corner edge.
     */
    private void initialize()
    {
        addText(new DisplayedTextIndex(slice, Corner.BOTTOMLEFT, 100));
        addText(new DisplayedTextResolution(slice, Corner.BOTTOMLEFT, 110));
        addText(new DisplayedTextFrameRate(slice, Corner.BOTTOMLEFT, 120));

        addText(new DisplayedTextLabel(slice, Corner.BOTTOMRIGHT, 90));
        addText(new DisplayedTextMinMaxSUV(slice, Corner.BOTTOMRIGHT, 105));
        addText(new DisplayedTextWindowing(slice, Corner.BOTTOMRIGHT, 110));
        addText(new DisplayedTextZoom(slice, Corner.BOTTOMRIGHT, 120));
        // Groups three sub-texts in one entry at priority 130. The sub-texts are created once per
        // instance, and getSubTexts returns the same three objects each time.
        addText(new DisplayedTextWithSubItems(slice, Corner.BOTTOMRIGHT, 130)
        {
            DisplayedText reportStatus = new DisplayedTextReportStatus(DisplayedTextList.this.slice, Corner.BOTTOMRIGHT);
            DisplayedText messages = new DisplayedTextMessages(DisplayedTextList.this.slice, Corner.BOTTOMRIGHT);
            DisplayedText notes = new DisplayedTextNotes(DisplayedTextList.this.slice, Corner.BOTTOMRIGHT);

            @Override
            public List<DisplayedText> getSubTexts()
            {
                return Arrays.asList(reportStatus, messages, notes);
            }
        });
        addText(new DisplayedTextMultiResState(slice, Corner.BOTTOMLEFT, 130));

        addText(new DisplayedTextXYZ2D(slice, Corner.BOTTOMLEFT, 140));
        addText(new DisplayedTextDevGeometry(slice, Corner.BOTTOMLEFT, 142));
        // The SUV texts use descending priorities: Avg9 at 154 is drawn first at the bottom edge,
        // and the title at 159 ends up above the others.
        addText(new DisplayedTextSUVTitle(slice, Corner.BOTTOMLEFT, 159));
        addText(new DisplayedTextSUVRadius(slice, Corner.BOTTOMLEFT, 158));
        addText(new DisplayedTextSUVVolume(slice, Corner.BOTTOMLEFT, 157));
        addText(new DisplayedTextSUVMax(slice, Corner.BOTTOMLEFT, 156));
        addText(new DisplayedTextSUVAvg(slice, Corner.BOTTOMLEFT, 155));
        addText(new DisplayedTextSUVAvg9(slice, Corner.BOTTOMLEFT, 154));


        addText(new DisplayedTextSeparator(slice, Corner.BOTTOMLEFT, 150));

        addText(new DisplayedTextSelected(slice, Corner.BOTTOMRIGHT, 140));

        addText(new DisplayedTextCal(slice, Corner.BOTTOMRIGHT, 150));
        // Priority 50 is also the priority of the first bottom-right comment line, so their order
        // depends on the toString tie-break.
        addText(new KONActor(slice, Corner.BOTTOMRIGHT, 50));
        addText(new DisplayedTextZoomOverview(slice, Corner.BOTTOMRIGHT, 160));

        addText(new DisplayedTextHelpImages(slice, Corner.BOTTOMRIGHT, 170));

        // after comments
        addTextAfterComments(new WarningActor(slice, Corner.BOTTOMRIGHT, 180));
        addText(new DisplayedTextSeparator(slice, Corner.BOTTOMLEFT, 160));

        addText(new DisplayedTextSeparator(slice, Corner.BOTTOMRIGHT, 190));
        // after comments
        addTextAfterComments(new DifferentPatientsWarning(slice, Corner.BOTTOMRIGHT, 195));

        // ForcedFusion at 10 is drawn before RtWarning at 20, even though it is added later.
        addText(new RtWarningActor(slice, Corner.TOPLEFT, 20));
        addText(new DisplayedTextForcedFusion(slice, Corner.TOPLEFT, 10));

        // after comments
        addTextAfterComments(new DisplayedTextPastDuration(slice, Corner.TOPLEFT, 110));
        // These TOPLEFT texts all share priority 110, so their relative order comes from their
        // toString values.
        addTextAfterComments(new DisplayedTextIndexName(slice, Corner.TOPLEFT, 110));
        addTextAfterComments(new DisplayedTextDocMMId(slice, Corner.TOPLEFT, 110));
        addTextAfterComments(new DisplayedTextBreastOulineInformation(slice, Corner.TOPLEFT, 110));
        addTextAfterComments(new DisplayedTextTomoSliceNavigator(slice, Corner.TOPLEFT, 110));
        addTextAfterComments(new DisplayedTextMammoHistoryNavigator(slice, Corner.TOPLEFT, 110));
        addTextAfterComments(new DisplayedTextMammoNoImageStudy(slice, Corner.TOPLEFT, 110));
        addTextAfterComments(new DisplayedTextSwapMammoTomoImages(slice, Corner.TOPLEFT, 110));

        // The RT dose texts are registered only for ImageWindowSlice instances.
        if (slice instanceof ImageWindowSlice)
        {
            addTextAfterComments(new DisplayedTextRTDoseColorWash(slice, Corner.TOPLEFT, 120));
            addTextAfterComments(new DisplayedTextRTDosePercent(slice, Corner.TOPLEFT, 120));
        }

        // Runs after every text is registered so their actors reach the slice's actor list.
        updateActorList();
    }

    /**
     * Gathers the actors of every text under the lock, removes from the slice any previously
     * registered actor that is no longer present, and registers the new ones. Matching uses
     * List.contains, so it relies on actor equality.
     */
    public void updateActorList()
    {
        List<ISliceActor> newActors = new ArrayList<ISliceActor>();
        synchronized (list)
        {
            for (DisplayedText text : list)
            {
                newActors.addAll(text.getActors());
            }
        }

        for (ISliceActor actor : actors)
        {
            if (!newActors.contains(actor))
            {
                slice.getActorsList().removeImageSliceActor(actor);
            }
        }

        for (ISliceActor actor : newActors)
        {
            if (!actors.contains(actor))
            {
                slice.getActorsList().addImageSliceActor(actor);
            }
        }
        actors = newActors;
    }

    /**
     * A null text is ignored. The MPR cache, possibly null, is set before insertion. The corner is
     * read once here to choose the per-corner set. A text the comparator sees as already present
     * is not added to either set.
     */
    public void addText(DisplayedText text)
    {
        if (text == null)
        {
            return;
        }
        synchronized (list)
        {
            text.setMprCache(mprSharedDisplayedTextCache);
            list.add(text);
            Corner key = text.getCorner();
            SortedSet<DisplayedText> elts = classifiedList.get(key);
            if (elts == null)
            {
                elts = new TreeSet<DisplayedText>(new DisplayedTextComparator());
                classifiedList.put(key, elts);
            }
            elts.add(text);
        }
    }

    /**
     * Registers the text normally and also records it so addComments can move it around the
     * comment texts.
     */
    private void addTextAfterComments(DisplayedText text)
    {
        addText(text);
        listAfterComments.add(text);
    }

    /**
     * Looks the text up through the comparator. The per-corner removal finds it only if getCorner
     * still returns the corner it had when added.
     */
    private void removeText(DisplayedText text)
    {
        synchronized (list)
        {
            list.remove(text);
            Corner key = text.getCorner();
            Set<DisplayedText> elts = classifiedList.get(key);
            if (elts != null)
            {
                elts.remove(text);
            }
        }
    }

    /**
     * Removes only the first text, in priority order, whose runtime class is exactly clazz;
     * subclasses do not match. It then stops searching.
     */
    public void removeTextFromList(Class<?> clazz)
    {
        synchronized (list)
        {
            Iterator<DisplayedText> iter = list.iterator();
            while (iter.hasNext())
            {
                DisplayedText displayedText = iter.next();
                if (displayedText.getClass().equals(clazz))
                {
                    iter.remove();
                    Corner key = displayedText.getCorner();
                    Set<DisplayedText> elts = classifiedList.get(key);
                    if (elts != null)
                    {
                        elts.remove(displayedText);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Exact class match, as in removeTextFromList.
     */
    public boolean containsClass(Class<?> clazz)
    {
        synchronized (list)
        {
            for (DisplayedText displayedText : list)
            {
                if (displayedText.getClass().equals(clazz))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a viewer with a non-null ImageWindowParam; fillComments checks that before the first
     * call.
     */
    private void addComments()
    {
        // on enlève les textes à afficher après les commentaires.
        for (DisplayedText text : listAfterComments)
        {
            removeText(text);
        }

        ImageSliceViewer imageSliceViewer = slice.getImageSliceViewer();
        // The four corners are filled in turn, each comment list starting again at priority 50.
        addComments(imageSliceViewer.getImageWindowParam().getImageCommentTL(), DisplayedTextList.Corner.TOPLEFT);

        addComments(imageSliceViewer.getImageWindowParam().getImageCommentTR(), DisplayedTextList.Corner.TOPRIGHT);

        addComments(imageSliceViewer.getImageWindowParam().getImageCommentBL(), DisplayedTextList.Corner.BOTTOMLEFT);
        addComments(imageSliceViewer.getImageWindowParam().getImageCommentBR(), DisplayedTextList.Corner.BOTTOMRIGHT);

        for (DisplayedText text : listAfterComments)
        {
            addText(text);
        }
    }

    /**
     * Ajoute les displayed text sur une listed'ImageComment
     */
    private void addComments(ImageWindowParam.ImageComments imageComments, Corner corner)
    {
        if (imageComments == null)
        {
            return;
        }
        // Comment lines get consecutive priorities from 50, so three top-left lines take 50, 51
        // and 52. They are then drawn after RtWarning at 20 and before the TOPLEFT texts at 110.
        int priority = 50;
        for (ImageWindowParam.ImageComment comment : imageComments)
        {
            DisplayedTextComment com = new DisplayedTextComment(slice, comment, corner, priority);
            addText(com);
            // Kept separately so fillComments can recompute only the comments.
            comments.add(com);
            priority++;
        }
    }

    /**
     * Fill all the texts avec les DisplayedText correspondant aux lignes des commentaires.
     */
    public void fillComments()
    {
        // Cleared first so that an early return leaves the comments marked stale, and the next
        // fillCommentsIfNeeded tries again.
        areCommentsComputed = false;
        ImageSliceViewer imageSliceViewer = slice.getImageSliceViewer();
        // Comment texts are created only when the viewer parameters exist and text display is
        // enabled.
        if (imageSliceViewer.getImageWindowParam() == null || !imageSliceViewer.getImageWindowParam().getDisplayText())
        {
            return;
        }
        if (slice.getDicomImage().dh.isEmpty())
        {
            // noimage
            return;
        }
        synchronized (comments)
        {
            // Comment texts are created only once; later calls only recompute their text. An empty
            // comment list therefore triggers creation again, but the date filmer text is added
            // only once.
            if (comments.isEmpty())
            {
                addComments();
                // Guarded by a class check because this branch runs again whenever the comment
                // list is empty.
                if (!containsClass(DisplayedTextCommentDateFilmer.class))
                {
                    addText(new DisplayedTextCommentDateFilmer(slice));
                }
            }
            // Runs on every call, so the displayed comments follow the current image.
            for (DisplayedTextComment comment : comments)
            {
                comment.computeText();
            }
            areCommentsComputed = true;
        }
    }

    /**
     * Does not touch the comment objects; the next fillCommentsIfNeeded recomputes them through
     * computeText without creating new ones.
     */
    public void recomputeComments()
    {
        // for now, just invalidate the comment DisplayedTexts
        areCommentsComputed = false;
    }

    /**
     * Draws every corner that has an entry in the classified map. While navigating, the all-slices
     * map is empty, so each corner receives null and the hiding of common texts is skipped.
     */
    public void displayTexts(Graphics g, Rectangle target, Color c, boolean isFilmerPaint)
    {
        fillCommentsIfNeeded();
        // pour chaque DisplayedText
        Map<DisplayedTextList.Corner, SortedSet<DisplayedText>> classifiedDisplayedTexts = getClassifiedTextList();
        Map<DisplayedTextList.Corner, List<SortedSet<DisplayedText>>> textOfAllSlices = getDisplayedTextForAllSlices();
        for (Corner corner : classifiedDisplayedTexts.keySet())
        {
            SortedSet<DisplayedText> list = classifiedDisplayedTexts.get(corner);
            List<DisplayedText> textsToDisplay = getListOfTextsToDisplay(corner, list, textOfAllSlices.get(corner), isFilmerPaint);
            displayTexts(corner, textsToDisplay, g, target, c);
        }
    }

    public void fillCommentsIfNeeded()
    {
        if (!areCommentsComputed)
        {
            fillComments();
        }
    }

    /**
     * While this slice is navigating, returns an empty map. Otherwise all four corners are seeded
     * with lists, and the per-corner sets of every other non-null slice of the viewer are added to
     * them; this slice is excluded.
     */
    public Map<DisplayedTextList.Corner, List<SortedSet<DisplayedText>>> getDisplayedTextForAllSlices()
    {
        Map<DisplayedTextList.Corner, List<SortedSet<DisplayedText>>> textOfAllSlices = new HashMap<DisplayedTextList.Corner, List<SortedSet<DisplayedText>>>();
        if (!slice.isNavigating())
        {
            List<? extends ImageSlice> imageSlices = slice.getImageSliceViewer().getImageSlices();
            for (Corner corner : DisplayedTextList.Corner.values())
            {
                textOfAllSlices.put(corner, new ArrayList<SortedSet<DisplayedText>>());
            }
            for (ImageSlice slice : imageSlices)
            {
                if (slice != null && slice != this.slice)
                {
                    if (slice.getDisplayedTextList() != null)
                    {
                        Map<DisplayedTextList.Corner, SortedSet<DisplayedText>> classifiedTextList
                                = slice.getDisplayedTextList().getClassifiedTextList();
                        for (Corner corner : classifiedTextList.keySet())
                        {
                            // Never null, because every corner was seeded above.
                            textOfAllSlices.get(corner).add(classifiedTextList.get(corner));
                        }
                    }
                }
            }
        }
        return textOfAllSlices;
    }

    /**
     * Despite its name, xOffset is vertical: the summed heights of the texts already painted in
     * this corner. For BOTTOMLEFT with target y 0 and height 500, a first painted text 14 high
     * puts the next one at y 486.
     */
    private void displayTexts(Corner corner, List<DisplayedText> textsToDisplay, Graphics g, Rectangle target, Color c)
    {
        int xOffset = 0;
        DisplayedStudy study = slice.getCurrentDisplayedStudy();
        // Falls back to empty identifiers when there is no study or patient.
        PersonIdentifiers personIdentifiers = study != null && study.getDicomStudy().getPatient() != null
                ? study.getDicomStudy().getPatient().getPersonIdentifiers()
                : new PersonIdentifiers();
        for (DisplayedText text : textsToDisplay)
        {
            try
            {
                // The text is read again here; a text that now yields null is skipped and does not
                // move the offset.
                Object value = text.getText();
                if (value == null)
                {
                    continue;
                }
                Point position = new Point();

                if (corner.isLeft())
                {
                    position.x = target.x + 0;
                }
                else
                {
                    position.x = target.x + target.width;
                }
                if (corner.isTop())
                {
                    position.y = target.y + xOffset;
                }
                else
                {
                    position.y = target.y + target.height - xOffset;
                }

                // For comment lines that hold a local id, a tooltip listing the patient's
                // identifiers is kept as at most one TooltipActor per corner. With none present
                // and more than one identifier, the new actor is registered and painted in place
                // of the comment, using the comment's value. An existing actor with a different
                // tooltip is updated, and removed when one identifier or fewer remain.
                if (text instanceof DisplayedTextComment
                        && ((DisplayedTextComment) text).getComment().containsLocalId())
                {
                    TooltipActor actor = new TooltipActor(slice, corner, MultiplePatientIdsCell.identifiersTooltips(personIdentifiers).toString(),
                            position);

                    TooltipActor currentActor =  (TooltipActor) slice.getActorsList().getActors().stream()
                            .filter(a -> a instanceof TooltipActor && ((TooltipActor) a).getCorner() == corner)
                            .findFirst()
                            .orElse(null);

                    if (currentActor == null && personIdentifiers.getAllIdentifiers().size() > 1)
                    {
                        text = actor;
                        slice.getActorsList().addImageSliceActor(actor);
                    }
                    else if (currentActor != null && !currentActor.getTooltipText().equals(actor.getTooltipText()))
                    {
                        currentActor.setToolTipText(actor.getTooltipText());
                        if (personIdentifiers.getAllIdentifiers().size() <= 1)
                        {
                            slice.getActorsList().removeImageSliceActor(currentActor);
                        }
                    }
                }

                // Paints on a copy of the Graphics. Only a true result marks the text painted and
                // advances the offset by its bounds height.
                if (text.paintText(g.create(), c, corner, position, value))
                {

                    text.setPainted(true);
                    Rectangle bounds = text.getBounds();
                    if (bounds == null)
                    {
                        // With null bounds the error is logged and the offset stays the same, so
                        // the next text is placed at the same position.
                        LOGGER.error("Displayed text returns NULL bounds for :" + text);
                        continue;
                    }
                    xOffset += bounds.height;
                }
            }
            catch (RuntimeException e)
            {
                LOGGER.error("Error while displaying slice text", e);
            }
        }
    }

    /**
     * Resets the painted flag on every text, then keeps those that are valid, visible, printable
     * when the filmer paints, and non-null. It may also drop texts that match the other slices.
     */
    public List<DisplayedText> getListOfTextsToDisplay(DisplayedTextList.Corner corner, SortedSet<DisplayedText> texts, final List<SortedSet<DisplayedText>> textOfAllSlices, boolean isFilmerPaint)
    {
        List<DisplayedText> textsToDisplay = new ArrayList<DisplayedText>();
        // Counts every element, skipped ones included, so i is the text's position in the full
        // sorted set. It is compared with the same position in the other slices' sets.
        int i = -1;
        for (DisplayedText text : texts)
        {
            i++;
            text.setPainted(false);
            if (!text.isValid())
            {
                // element invalide
                continue;
            }
            if (!text.isVisible())
            {
                // element n'est pas visible aux conditions plus haute
                continue;
            }
            if (isFilmerPaint && !text.isFilmerPrintEnabled())
            {
                // la paint est lancée par le filmer et le text n'est pas imprimable par le filmer
                continue;
            }
            Object value = text.getText();
            if (value == null)
            {
                // pas de valeur CQ on passe au suivant
                continue;
            }
            // le parametre hideCommonTexts permet de cacher les texts commun à toutes les slices
            if (textOfAllSlices != null && hideCommonTexts && !text.isDisplayOnAllSlices())
            {
                Boolean sliceOnCorner = slice.getImageSliceViewer().isSliceOnCorner(slice, corner );
                if (sliceOnCorner != null && sliceOnCorner == false)
                {
                    final int textNumber = i;
                    boolean hideTextSameOnAllSlices = false;
                    // With no other slices in the list, hideTextSameOnAllSlices stays false and
                    // the text is shown.
                    if (!textOfAllSlices.isEmpty())
                    {
                        // The text is hidden when atLeastOne returns false for this condition over
                        // the other slices' sets. For each set the condition is true at position i
                        // for a mismatch: the position is missing, the text there is null or
                        // invalid, or its value differs. A DisplayedTextLabel at that position
                        // counts as a match whatever its value.
                        hideTextSameOnAllSlices = !VectorUtilities.atLeastOne(
                                textOfAllSlices,
                                new Condition<Set<DisplayedText>>()
                                {
                                    @Override
                                    public boolean test(Set<DisplayedText> textListOnCorner)
                                    {
                                        boolean nomatch = true;
                                        if (textNumber < textListOnCorner.size())
                                        {
                                            // Copies the other set to an array on each test to
                                            // reach position textNumber in its sorted order.
                                            DisplayedText otherDisplayedText = textListOnCorner.toArray(new DisplayedText[0])[textNumber];
                                            if (otherDisplayedText instanceof DisplayedTextLabel)
                                            {
                                                nomatch = false; // on force le display du label
                                            }
                                            else
                                            {
                                                nomatch = otherDisplayedText == null || !otherDisplayedText.isValid() || !value.equals(otherDisplayedText.getText());
                                            }
                                        }
                                        // si c'est false, on procède à l'affichage du text, car ça veut dire qu'il est différent dans une des autres séries
                                        return nomatch;
                                    }
                                });
                    }
                    if (hideTextSameOnAllSlices)
                    {
                        // le texte est le même que celui déjà affiché sur une aute slice sur le viewer
                        continue;
                    }
                }
            }
            textsToDisplay.add(text);
        }
        return textsToDisplay;
    }
}
