package lorratec.om.image;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.StringUtilities;
import lorratec.util.couple;

/**
 * Store the slice index for one image window.
 * This slice index may also depend on the corresponding study for the image displayed in this window.
 * REM : methods may have effects on the study.
 * <p/>
 */
public abstract class SliceIndex implements Cloneable
{
    int firstIndex = -1;

    /**
     * Constructor for SliceIndex.
     *
     * @param firstIndex The index of the first image to display for the corresponding study.
     */
    SliceIndex(int firstIndex)
    {
        this.firstIndex = firstIndex;
    }

    /**
     * Get an image displayed for an index in a study.
     * REM : the index is 0 based.
     *
     * @param index        The index of the displayed image.
     * @param study        The study storing the concerned images.
     * @param selectedOnly True if only selected images should be used.
     * @return The corresponding {@link DisplayedStudy} displayed image, null if none.
     */
    public abstract DicomImageAndParam getImageAtSliceIndex(int index, DisplayedStudy study, boolean selectedOnly);

    /**
     * Get the first index to use for display when instantiate a new image window.
     *
     * @param study The concerned study, may be null
     * @return The number of the first image for this study (0 for the first one).
     */
    public int getNumberOfFirstSlice(dicomStudy study)
    {
        return firstIndex;
    }

    /**
     * Set the first index according to a specified value.
     *
     * @param first The first index to use.
     * @return True if the value changed.
     */
    public boolean setNumberOfFirstSlice(int first)
    {
        if (firstIndex == first)
            return false;
        firstIndex = first;
        return true;
    }

    /**
     * @return a clone of this SliceIndex.
     */
    public SliceIndex copy()
    {
        try
        {
            return (SliceIndex) clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        SliceIndex clone = (SliceIndex) super.clone();
        clone.firstIndex = firstIndex;
        return clone;
    }

    /**
     * @return The names used for indexing the slices for the first index, may be null.
     */
    public List<String> getIndexNames()
    {
        return null;
    }

    /**
     * Get the range of slice to display in the viewer.
     *
     * @param study        The concerned study.
     * @param selectedOnly True if only selected images should be used.
     * @return The range of the slice.
     */
    public abstract int getSliceRange(DisplayedStudy study, boolean selectedOnly);

    /**
     * Get the range of slice to display in the viewer.
     *
     * @param study        The concerned study.
     * @param selectedOnly True if only selected images should be used.
     * @return The range of the slice.
     */
    public abstract int getSliceRange(dicomStudy study, boolean selectedOnly);

    /**
     * Compare the equality of 2 SliceIndex.
     *
     * @param obj The object to compare with.
     * @return True if the objects are equals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof SliceIndex)
        {
            return ((SliceIndex) obj).firstIndex == firstIndex;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).append(firstIndex).toHashCode();
    }

    /**
     * Switch the position of 2 slices in the indexes.
     *
     * @param di1          The first image.
     * @param di2          The second image.
     * @param study        The concerned study.
     * @param selectedOnly True if only the selected images should be used when searching the associated indexes.
     * @return True if the switch was done.
     */
    public boolean switchIndexes(dicomImage di1, dicomImage di2, DisplayedStudy study, boolean selectedOnly)
    {
        // default behavior : swap the numbers for di1 and di2
        int temp = di1.number;
        di1.number = di2.number;
        di2.number = temp;
        di1.slicepar.setSliceNumber(di1.number);
        di2.slicepar.setSliceNumber(di2.number);
        return true;
    }

    /**
     * Represent a SliceIndex with only an integer index.
     */
    public static class IntegerSliceIndex extends SliceIndex
    {
        IndexSwitcher indexSwitcher = new IndexSwitcher();

        public IntegerSliceIndex(int firstIndex)
        {
            super(firstIndex);
        }

        @Override
        public DicomImageAndParam getImageAtSliceIndex(int index, DisplayedStudy study, boolean selectedOnly)
        {
            int convertedIndex = getConvertedIndex(index);
            DicomImageAndParamList images;
            // Subclasses that filter must go through getConcernedImages even when every image is
            // used, otherwise the names would be ignored and positions would come from the raw
            // study list.
            if (selectedOnly || isSliceIndexElementFiltered())
            {
                images = getConcernedImages(study, selectedOnly);
            }
            else
                images = study.getDicomImageAndParams();
            if (images != null)
            {
                // Positions outside the list, and NameSliceIndex slots whose name matched no
                // image, both come back as null.
                if (convertedIndex >= 0 && convertedIndex < images.size())
                    return images.get(convertedIndex);
            }
            return null;
        }

        /**
         * Return the converted index, used for getting the number according to the current indexing.
         *
         * @param index A certain number.
         * @return The number modified by the switches.
         */
        public int getConvertedIndex(int index)
        {
            // The switches are recorded on absolute positions, so firstIndex is added before the
            // lookup. Example: with firstIndex 3 and no switches, index 2 gives position 5.
            return indexSwitcher.getRealIndex(firstIndex + index);
        }

        /**
         * @return a clone of this SliceIndex with integer slice index.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            IntegerSliceIndex clone = (IntegerSliceIndex) super.clone();
            clone.indexSwitcher = (IndexSwitcher) indexSwitcher.clone();
            return clone;
        }

        @Override
        public int getSliceRange(DisplayedStudy study, boolean selectedOnly)
        {
            // Until the first resolution is available, the range is the study's declared slice
            // count rather than the number of images loaded so far.
            if (!study.getDicomStudy().isFirstResolutionAvailable())
                return study.getDicomStudy().getNbSlices();
            return getConcernedImages(study, selectedOnly).size();
        }

        @Override
        public int getSliceRange(dicomStudy study, boolean selectedOnly)
        {
            if (!study.isFirstResolutionAvailable())
                return study.getNbSlices();
            return getConcernedImages(study, selectedOnly).size();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof IntegerSliceIndex))
                return false;
            IntegerSliceIndex index = (IntegerSliceIndex) obj;
            if (!indexSwitcher.equals(index.indexSwitcher))
                return false;
            return super.equals(obj);
        }

        @Override
        public int hashCode()
        {
            return indexSwitcher.hashCode();
        }

        @Override
        public boolean switchIndexes(dicomImage di1, dicomImage di2, DisplayedStudy study, boolean selectedOnly)
        {
            // Both positions are read before the base class swaps the numbers, because after the
            // swap the images no longer sit at the positions the switch must record.
            indexSwitcher.addSwitch(getSwitchedIndex(di1, study, selectedOnly), getSwitchedIndex(di2, study, selectedOnly));
            super.switchIndexes(di1, di2, study, selectedOnly);
            return true;
        }

        /**
         * Get the current valid index of an image.
         *
         * @param di           The concerned image.
         * @param study        The associated study.
         * @param selectedOnly True to find the image only among the selected images.
         * @return The index of the image.
         */
        private int getSwitchedIndex(dicomImage di, DisplayedStudy study, boolean selectedOnly)
        {
            DicomImageAndParamList images = getConcernedImages(study, selectedOnly);
            return indexSwitcher.getSwitchedIndex(images.indexOf(di));
        }

        /**
         * Return the list of files used with respect to the associated study and selected flag.
         *
         * @param study        The associated study.
         * @param selectedOnly True if only selected images should be taken into account.
         * @return The list of used images.
         */
        final DicomImageAndParamList getConcernedImages(DisplayedStudy study, boolean selectedOnly)
        {
            // on filtre indépendamment de l'état
            DicomImageAndParamList selected;
            if (!selectedOnly)
            {
                // Si on cherche à connaître l'image à une position donnée, il faut réfléchir dans cet ordre afin de ne pas décaler les positions
                selected = study.getDicomImageAndParams();
            }// useNavigation, on filtre avec les images sélectionné comme si c'était le cas
            else
                selected = study.getSelectedDicomImageAndParams();
            // Puis après on fait ce que l'on veut des images cachées
            List<SliceIndexElement> selectedElt = new ArrayList<SliceIndexElement>();
            for (DicomImageAndParam dicomImageAndParam : selected)
            {
                selectedElt.add(dicomImageAndParam);
            }
            List<? extends SliceIndexElement> filtered = filterSliceIndexElement(selectedElt);
            DicomImageAndParamList result = new DicomImageAndParamList();
            for (SliceIndexElement sliceIndexElement : filtered)
            {
                result.add((DicomImageAndParam) sliceIndexElement);
            }
            return result;
        }

        /**
         * Filter an image list with respect to the current instance and base selected images.
         * This filter method is used for both getting the image a the current index and count the number of images.
         * REM : re-implement this method if the displayed image is not obtained though selected images.
         *
         * @param selected List of currently selected images.
         * @return The lit of images concerned by the index.
         */
        List<SliceIndexElement> filterSliceIndexElement(List<SliceIndexElement> selected)
        {
            return selected;
        }

        /**
         * Is the indexing using the method {@link #filterSliceIndexElement(java.util.List)}.
         *
         * @return Is the filling method is implemented.
         */
        boolean isSliceIndexElementFiltered()
        {
            return false;
        }

        /**
         * @param study        The associated study.
         * @param selectedOnly True if only selected images should be taken into account.
         * @return The list of images for this slice index.
         */
        private List<dicomImage> getConcernedImages(dicomStudy study, boolean selectedOnly)
        {
            List<SliceIndexElement> data = new ArrayList<SliceIndexElement>();
            if (!selectedOnly)
                data.addAll(study.getData());
            else
                data.addAll(study.getSelectedImages());
            List<? extends SliceIndexElement> filtered = filterSliceIndexElement(data);
            List<dicomImage> result = new ArrayList<dicomImage>();
            for (SliceIndexElement sliceIndexElement : filtered)
            {
                result.add((dicomImage) sliceIndexElement);
            }
            return result;
        }
    }


/**
 * The elements filtered for the slice index.
 */
public interface SliceIndexElement
{
    /**
     * @return The state of the element : hidden, selected, ...
     */
    int getState();

    /**
     * @return The indexing name for the element.
     */
    String getIndexingName();
}

    /**
     * Store the index switches (swapped slices).
     */
    private static class IndexSwitcher implements Cloneable
    {
        private List<couple> indexSwitches = new ArrayList<couple>();

        /**
         * Add a switch between 2 slices (wrt the current context).
         *
         * @param index1 First slice index.
         * @param index2 Second slice index.
         */
        public void addSwitch(int index1, int index2)
        {
            indexSwitches.add(
                    new couple(index1, index2));
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof IndexSwitcher))
                return false;
            IndexSwitcher switcher = (IndexSwitcher) obj;
            if (indexSwitches.size() != switcher.indexSwitches.size())
                return false;
            for (int i = 0; i < indexSwitches.size(); i++)
            {
                if (!indexSwitches.get(i).equals(switcher.indexSwitches.get(i)))
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            return indexSwitches != null ? indexSwitches.hashCode() : 0;
        }

        /**
         * @return A clone of this IndexSwitcher.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            IndexSwitcher clone = (IndexSwitcher) super.clone();
            clone.indexSwitches = new ArrayList<couple>();
            for (couple c : indexSwitches)
            {
                clone.indexSwitches.add(new couple(c.getFirst(), c.getSecond()));
            }
            return clone;
        }

        /**
         * Get an index without switch, use the switches list to hadnle the slice position
         *
         * @param switchedIndex The index of a slice (wrt the switches).
         * @return The original index (wrt the study filters).
         */
        private int getRealIndex(int switchedIndex)
        {
            // use the switches in the reverse order !
            Integer realIndex = switchedIndex;
            // Switches are undone newest first, so the last swap recorded is the first one
            // reversed; walking the list forwards would give a different index once two switches
            // share a slot. Example: switches (0,1) then (1,2) map displayed index 2 back to 1 and
            // then to 0.
            for (int i = indexSwitches.size() - 1; i >= 0; i--)
            {
                couple c = indexSwitches.get(i);
                // Only one side of a couple can equal the current index, so the else branch never
                // undoes the swap that was just applied.
                if (c.getFirst().equals(realIndex))
                {
                    realIndex = (Integer) c.getSecond();
                }
                else if (c.getSecond().equals(realIndex))
                {
                    realIndex = (Integer) c.getFirst();
                }
            }
            return realIndex;
        }

        /**
         * Get the valid switched index of a slice.
         *
         * @param realIndex The index of a slice (wrt the study filters).
         * @return The index of slice wrt to the switched slices.
         */
        private int getSwitchedIndex(int realIndex)
        {
            // This walk runs oldest first, the inverse of getRealIndex, so
            // getRealIndex(getSwitchedIndex(n)) returns n for any n.
            Integer switchedIndex = realIndex;
            for (couple c : indexSwitches)
            {
                if (c.getFirst().equals(switchedIndex))
                {
                    switchedIndex = (Integer) c.getSecond();
                }
                else if (c.getSecond().equals(switchedIndex))
                {
                    switchedIndex = (Integer) c.getFirst();
                }
            }
            return switchedIndex;
        }
    }

    /**
     * Slice index using names.
     */
    public static class NameSliceIndex extends IntegerSliceIndex
    {
        private List<String> sliceIndexes = new ArrayList<String>();

        /**
         * Construct an index with the names from the expected index string.
         *
         * @param indexString The index string (the names separated by ',').
         */
        private NameSliceIndex(String indexString)
        {
            super(0);
            List<String> tokensList = StringUtilities.getTokensList(indexString, ",", false);
            sliceIndexes = tokensList;
        }

        /**
         * Construct an index with a list of slice names.
         *
         * @param names list of names.
         */
        public NameSliceIndex(List<String> names)
        {
            super(0);
            sliceIndexes = names;
        }

        @Override
        List<SliceIndexElement> filterSliceIndexElement(List<SliceIndexElement> selected)
        {
            List<SliceIndexElement> result = new ArrayList<SliceIndexElement>();
            // The result holds one slot per name, in name order, whatever the input contains, so
            // slice i always means name i. A name with no visible image leaves a null slot that is
            // still counted in the range.
            for (int i = 0; i < sliceIndexes.size(); i++)
            {
                result.add(null);
            }
            // recherche les images par nom pour chaque indice, si on ne trouve rien alors on a null pour cette image
            for (int i = 0; i < sliceIndexes.size(); i++)
            {
                String name = sliceIndexes.get(i);
                for (SliceIndexElement image : selected)
                {
                    // state 2 : hidden element
                    if ( image.getState() != 2 && name.equals(image.getIndexingName()))
                    {
                        result.set(i, image);
                    }
                }
            }
            return result;
        }

        @Override
        protected boolean isSliceIndexElementFiltered()
        {
            return true;
        }

        /**
         * @return a clone of this SliceIndex.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            NameSliceIndex clone = (NameSliceIndex) super.clone();
            clone.sliceIndexes = new ArrayList<String>(sliceIndexes);
            return clone;
        }

        @Override
        public List<String> getIndexNames()
        {
            return sliceIndexes;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof NameSliceIndex)
            {
                if (((NameSliceIndex) obj).sliceIndexes.equals(sliceIndexes))
                    return super.equals(obj);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return sliceIndexes != null ? sliceIndexes.hashCode() : 0;
        }
    }

    /**
     * Index using names to exclude (parsing of "NOT(...)").
     */
    public static class NotNameSliceIndex extends IntegerSliceIndex
    {
        private List<String> sliceIndexes = new ArrayList<String>();

        /**
         * Construct an index with the names from the expected index string.
         *
         * @param indexString The index string ("NOT(" ',' ")" ) when ','-separated names are excluded.
         */
        private NotNameSliceIndex(String indexString)
        {
            super(0);
            // This drops the leading "NOT(" and the last character, which is taken to be ")".
            // Example: "NOT(a,b)" leaves "a,b".
            indexString = indexString.substring(4, indexString.length() - 1);
            sliceIndexes = StringUtilities.getTokensList(indexString, ",", false);
        }

        /**
         * Construct an index with a list of names.
         *
         * @param names names to exclude.
         */
        public NotNameSliceIndex(List<String> names)
        {
            super(0);
            sliceIndexes = names;
        }

        /**
         * @return a clone of this SliceIndex.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            NotNameSliceIndex clone = (NotNameSliceIndex) super.clone();
            clone.sliceIndexes = new ArrayList<String>(sliceIndexes);
            return clone;
        }

        @Override
        List<SliceIndexElement> filterSliceIndexElement(List<SliceIndexElement> selected)
        {
            List<SliceIndexElement> images = new ArrayList<SliceIndexElement>();
            for (SliceIndexElement diad : selected)
            {
                String indexingName = diad.getIndexingName();
                // Images without an indexing name are never excluded.
                if (indexingName == null || !sliceIndexes.contains(indexingName))
                    images.add(diad);
                // else -> l'image est passable
            }
            return images;
        }

        @Override
        protected boolean isSliceIndexElementFiltered()
        {
            return true;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof NotNameSliceIndex)
            {
                if (((NotNameSliceIndex) obj).sliceIndexes.equals(sliceIndexes))
                    return super.equals(obj);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return sliceIndexes != null ? sliceIndexes.hashCode() : 0;
        }
    }

    /**
     * Represent a Slice index using both names and NOT(names).
     */
    public static class MixedSliceIndex extends IntegerSliceIndex
    {
        private NameSliceIndex nameIndex = null;
        private NotNameSliceIndex notNameIndex = null;

        /**
         * Create a Mixed slice index made of a name and a not name index.
         *
         * @param name    The index composed of names.
         * @param notName The index composed of names to exclude.
         */
        private MixedSliceIndex(NameSliceIndex name, NotNameSliceIndex notName)
        {
            super(0);
            nameIndex = name;
            notNameIndex = notName;
        }

        /**
         * @return a clone of this SliceIndex.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            MixedSliceIndex clone = (MixedSliceIndex) super.clone();
            clone.nameIndex = (NameSliceIndex) nameIndex.clone();
            clone.notNameIndex = (NotNameSliceIndex) notNameIndex.clone();
            return clone;
        }

        @Override
        protected List<SliceIndexElement> filterSliceIndexElement(List<SliceIndexElement> selected)
        {
            // The name part comes first and the exclusion part is appended after it, so named
            // slices take the first positions and every other image follows. An image whose name
            // is not on either list is only reached through the NOT part.
            List<SliceIndexElement> images = nameIndex.filterSliceIndexElement(selected);
            images.addAll(notNameIndex.filterSliceIndexElement(selected));
            return images;
        }

        @Override
        protected boolean isSliceIndexElementFiltered()
        {
            return true;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof MixedSliceIndex))
                return false;
            return ((MixedSliceIndex) obj).nameIndex.equals(nameIndex)
                    && ((MixedSliceIndex) obj).notNameIndex.equals(notNameIndex);
        }

        @Override
        public int hashCode()
        {
            int result = nameIndex != null ? nameIndex.hashCode() : 0;
            result = 31 * result + (notNameIndex != null ? notNameIndex.hashCode() : 0);
            return result;
        }

        @Override
        public boolean switchIndexes(dicomImage di1, dicomImage di2, DisplayedStudy study, boolean selectedOnly)
        {
            String indexingName1 = di1.getIndexingName();
            String indexingName2 = di2.getIndexingName();
            // Pour que les index représentent les bons index, on échange les noms
            // ce qui nous assure que l'on arrive à retrouver les images (sauf les DADs mais ce n'est pas grave)
            if (indexingName1 != null && indexingName2 != null && !indexingName1.isEmpty() && !indexingName2.isEmpty() && InstanceDisplayLayout.sameIndexName(di1, di2))
            {
                di1.setIndexingName(indexingName2);
                di2.setIndexingName(indexingName1);
            }
            else
            {
                super.switchIndexes(di1, di2, study, selectedOnly);
            }
            return true;
        }
    }

    /**
     * Create a SliceIndex object according to an index string.
     *
     * @param indexString An index string, that may be a integer, a list of names 'a,b', a 'NOT(a,b)' index or both.
     * @return The corresponding SliceIndex object.
     */
    public static SliceIndex createSliceIndex(String indexString)
    {
        try
        {
            // A plain integer gives an IntegerSliceIndex, and negative values are raised to 0.
            // Everything else is read as names: "a,b" gives a NameSliceIndex, "NOT(a,b)" gives a
            // NotNameSliceIndex, and "a,b,NOT(c)" gives a MixedSliceIndex.
            int index = Integer.parseInt(indexString);
            if (index < 0)
                index = 0;
            return new IntegerSliceIndex(index);
        }
        catch (NumberFormatException ignored)
        {
            int startOfNot = indexString.indexOf("NOT(");
            if (startOfNot < 0)
            {
                // simple name index
                return new NameSliceIndex(indexString);
            }
            if (startOfNot == 0)
            {
                return new NotNameSliceIndex(indexString);
            }
            // MixedIndex
            String nameIndexString = indexString.substring(0, startOfNot);
            NameSliceIndex nameIndex = new NameSliceIndex(nameIndexString);
            String notNameIndexString = indexString.substring(startOfNot, indexString.length());
            NotNameSliceIndex notNameIndex = new NotNameSliceIndex(notNameIndexString);
            return new MixedSliceIndex(nameIndex, notNameIndex);
        }
    }

    /**
     * If the current ImageWindowParam contains a List wrt a name index, check if the name index is Optimizable.
     * For a ListIndex, if one index is empty, then remove it from the list.
     * Optimize if mammo or if there are no more name in the index.
     *
     * @param viewers  The current list of viewers in the rendering area.
     * @param refParam The ImageWindowParam for this window.
     * @return True if the param was optimizable, may be <code>false</code> if "NOT(..)" is present.
     */
    protected static boolean optimizeIndex(List<ImageWindow> viewers, ImageWindowParam refParam)
    {
        // study the index, depending of it, optimize it or not
        SliceIndex index = refParam.getSliceIndexes();
        // if the index is a mixed one, we optimize only the name part
        if (index instanceof MixedSliceIndex)
            index = ((MixedSliceIndex) index).nameIndex;
        // if not a name slice index -> the restore is disabled
        if (!(index instanceof NameSliceIndex))
            return false;
        // null means that no name could be removed, and the param is then left unchanged.
        SliceIndex newIndex = optimizeIndexUnion(viewers, (NameSliceIndex) index, refParam.getMode());
        if (newIndex != null)
        {
            if (refParam.getSliceIndexes() instanceof MixedSliceIndex)
            {
                try
                {
                    newIndex = new MixedSliceIndex((NameSliceIndex) newIndex, (NotNameSliceIndex) ((MixedSliceIndex) refParam.getSliceIndexes()).notNameIndex.clone());
                }
                catch (CloneNotSupportedException ignored)
                {
                }
            }
            refParam.setSliceIndexes(newIndex);
            return true;
        }
        return false;
    }

    /**
     * Optimize a NameIndex against a set of images to index.
     * Remove the names from the SliceIndex name's list if a set has no representation for this name.
     *
     * @param viewers      The current list of viewers (studies to analyse).
     * @param sliceIndexes The current name slice index.
     * @param mode         The display mode.
     * @return A new index when optimized, else null
     */
    private static NameSliceIndex optimizeIndexUnion(List<ImageWindow> viewers, NameSliceIndex sliceIndexes, ViewerMode mode)
    {
        // The method works on a new index that shares the original name list, and that list is
        // only read here, so the caller's index is not modified.
        sliceIndexes = new NameSliceIndex(sliceIndexes.sliceIndexes);
        List<String> firstIndexes = sliceIndexes.sliceIndexes;
        boolean[] indexesFilled = new boolean[firstIndexes.size()];
        for (int i = 0; i < indexesFilled.length; i++)
        {
            indexesFilled[i] = false;
        }
        // first construct the map of filled indexes
        for (ImageWindow window : viewers)
        {
            DisplayedStudy displayedStudy = window.getBaseDisplayedStudy();
            for (int i = 0; i < firstIndexes.size(); i++)
            {
                // A slot counts as filled when any viewer's base study has an image for it,
                // looking at all images and not only the selected ones.
                indexesFilled[i] = indexesFilled[i] || sliceIndexes.getImageAtSliceIndex(i, displayedStudy, false) != null;
            }
        }
        // count the number of fillings
        int nbIndexesFilled = 0;
        for (boolean anIndexesFilled : indexesFilled)
        {
            if (anIndexesFilled) nbIndexesFilled++;
        }
        boolean removeSth = false;
        boolean[] removeIndexes = new boolean[firstIndexes.size()];
        for (int i = 0; i < removeIndexes.length; i++)
        {
            removeIndexes[i] = false;
        }
        // no optimization for single mammo (single image mammo case only)
        if (mode == ViewerMode.MAMMO && (nbIndexesFilled != 1 || !viewers.get(0).getViewersForPropagation(false, true).isEmpty()))
        {
            boolean evenEmpty = true, oddEmpty = true;
            for (int i = 0; i < indexesFilled.length; i += 2)
            {
                if (indexesFilled[i])
                    evenEmpty = false;
                if (indexesFilled.length > i + 1 && indexesFilled[i + 1])
                    oddEmpty = false;
                // A trailing name without a partner is removed when it is empty.
                if (!indexesFilled[i] && (indexesFilled.length == i + 1 || !indexesFilled[i + 1]))
                {
                    // both slots of the pair are empty -> remove the pair
                    removeIndexes[i] = true;
                    if (i + 1 < indexesFilled.length)
                        removeIndexes[i + 1] = true;
                    removeSth = true;
                }
            }
            // all even or all odd slots are empty -> remove them
            if ((nbIndexesFilled > 1 && evenEmpty) || oddEmpty)
            {
                for (int i = 0; i < removeIndexes.length; i += 2)
                {
                    if (evenEmpty)
                    {
                        // remove numbered line which are even
                        removeIndexes[i] = true;
                        removeSth = true;
                    }
                    // remove numbered line which are odd
                    if (oddEmpty && removeIndexes.length > i + 1)
                    {
                        removeIndexes[i + 1] = true;
                        removeSth = true;
                    }
                }

            }
        }
        else
        {
            for (int i = 0; i < removeIndexes.length; i++)
            {
                if (!indexesFilled[i])
                {
                    removeIndexes[i] = true;
                    removeSth = true;
                }
            }
        }
        if (removeSth)
        {
            // create the new index
            List<String> newIndexes = new ArrayList<String>();
            for (int i = 0; i < removeIndexes.length; i++)
            {
                if (!removeIndexes[i])
                {
                    newIndexes.add(firstIndexes.get(i));
                }
            }
            NameSliceIndex nameSliceIndex = new NameSliceIndex(newIndexes);
            return nameSliceIndex;
        }
        // else no optimization
        return null;
    }

    /**
     * Convert to named based index, using an InstanceDisplayLayout index.
     * @param param The image window parameter to modify, that will be updated with the new slice index.
     * @param idl The instance display layout containing only the correct number of slices.
     * @param docId The document whose viewers get the new slice index.
     */
    protected void convertOldIndex(ImageWindowParam param, InstanceDisplayLayout idl, String docId)
    {
        if ( idl == null )
            return;
        List<String> indexingOrder = idl.getIndexingOrder();
        if (indexingOrder != null && !indexingOrder.isEmpty())
        {
            // the number of slice expected is indexingOrder.size() - this.firstIndex + 1;
            // then if we modified the slice number we should have used the matrix of the image by default,
            int firstIndex = getNumberOfFirstSlice(null);
            if (firstIndex < 0)
                firstIndex = 0;
            int lastIndex = indexingOrder.size() - 1;
            Dimension matrix = param.getOriginalMatrixDimension();
            boolean displayAll = true;
            if (matrix != null && matrix.width > 0 && matrix.height > 0)
            {
                // The slice count is limited to what the original matrix can show. Example:
                // firstIndex 2 with a 2x3 matrix and 10 names keeps names 2 to 7.
                lastIndex = Math.min(firstIndex + matrix.width * matrix.height, indexingOrder.size()) - 1;
                displayAll = false;
            }
            List<String> indexes = indexingOrder.subList(Math.min(firstIndex, lastIndex + 1), lastIndex + 1);
            SliceIndex sliceIndex = new SliceIndex.NameSliceIndex(indexes);
            // Without a usable matrix, every name from firstIndex onward is kept in order, and the
            // NOT part appends every image not in that list, so nothing is hidden.
            if ( displayAll )
            {
                NotNameSliceIndex notNameSliceIndex = new SliceIndex.NotNameSliceIndex(indexes);
                sliceIndex = new SliceIndex.MixedSliceIndex((SliceIndex.NameSliceIndex) sliceIndex, notNameSliceIndex);
            }
            param.setSliceIndexes(sliceIndex);
            // update the instances for DicomStudyViewer, in order to change their param
            List<Viewer> viewers = ViewerManager.getViewerListForDoc(docId);
            if (viewers != null)
            {
                for (Viewer viewer : viewers)
                {
                    if (viewer instanceof ImageWindow)
                    {
                        ImageWindow imageWindow = (ImageWindow)viewer;
                        // Each window keeps its own first slice: it is read before copySliceIndex
                        // and written back afterwards.
                        int first = imageWindow.getImageWindowParam().getNumberOfFirstSlice(null);
                        param.copySliceIndex(imageWindow.getImageWindowParam());
                        imageWindow.getImageWindowParam().setNumberOfFirstSlice(first);
                    }
                }
            }
        }
    }
}
