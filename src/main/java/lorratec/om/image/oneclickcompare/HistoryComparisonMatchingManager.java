package lorratec.om.image.oneclickcompare;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.om.Viewer;
import lorratec.om.image.DicomStudyViewer;

/**
 * This class manages the matching criterias from which we can assign an history
 * series to an current series. </p> One way to use it is to add all available
 * history series then add the current series after but we don't import that we
 * care (we can add current before also) the most important thing is to remove
 * when the viewing of one series is just stopped.
 *
 */
public class HistoryComparisonMatchingManager
{
    /**
     * The logger used for the "TM One-Click Compare" category.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);

    /**
     * type of matching of current series and history series
     */
    public static enum MatchingType
    {
        // we have one perfect matching with the current series
        ONE_PERFECT_MATCHING,

        // we have one matching with the current series (preset based or
        // perfect one)
        ONE_PRESET_MATCHING,

        // multiple matchings, we have more than one matching with the current
        // series (perfect ones and/or preset based) none can be definitively
        // used
        MULTIPLE_MATCHING,

        // no matching with the current series
        NO_MATCHING
    };

    // first element is the history element
    private Map<basicElHeader, MatchingMapping> matchings;

    // matching of history elements used to activate or not the matching
    private Map<basicElHeader, Boolean> matchingsActivity;

    /**
     * All current opened series.</br> The viewer are also here in order to help
     * the assignation.
     */
    private Map<basicElHeader, Viewer> currentOpenedSeries;

    /**
     * Create an empty matching entity.
     */
    public HistoryComparisonMatchingManager() {
        matchings = new HashMap<basicElHeader, HistoryComparisonMatchingManager.MatchingMapping>();
        matchingsActivity = new HashMap<basicElHeader, Boolean>();
        currentOpenedSeries = new HashMap<basicElHeader, Viewer>();
    }

    /**
     * Add one history series and compute (reactivate) the matching types with
     * all added current series.
     *
     * @param historySeries
     */
    public void addHistorySeries(final basicElHeader historySeries) {
        // A history series seen before keeps its MatchingMapping; reactivating it only flips the
        // flag, so matchings computed earlier, including against current series since removed, are
        // reused rather than recomputed.
        if (!matchingsActivity.containsKey(historySeries)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Adding history series [{}] ('{}') to the #{} series", ((ElMM) historySeries)
                        .getSeriesInstanceUID(), historySeries.getDescription(), currentOpenedSeries.keySet().size());
            }
            // The new mapping is computed against every current series now open; current series
            // opened later reach it through addCurrentSeries, which walks all of matchings, active
            // or not.
            matchings.put(historySeries, new MatchingMapping(historySeries, currentOpenedSeries.keySet()));
        }
        // Reached also for an already active series, which leaves the state unchanged, so repeated
        // adds are harmless.
        matchingsActivity.put(historySeries, true);
    }

    /**
     * Remove (deactivate) from the review the current history series.
     *
     * @param historySeries
     */
    public void removeHistorySeries(final basicElHeader historySeries) {
        // Unknown series are ignored rather than recorded as inactive, so removal never creates an
        // entry.
        if (matchingsActivity.containsKey(historySeries)) {
            matchingsActivity.put(historySeries, false);
        }
    }

    /**
     * Give the current list of history series in order to activate or
     * deactivate them.
     *
     * @param historySeriesList
     *            list of history series to control the activation or
     *            desactivation.
     */
    public void synchHistorySeries(final List<basicElHeader> historySeriesList) {
        // Starts from every known history series; whatever is still left after the loop is missing
        // from the new list and gets deactivated.
        List<basicElHeader> tmpHistorySeriesList = new ArrayList<basicElHeader>(matchingsActivity.keySet());

        for (basicElHeader historyHeader : historySeriesList) {
            if (matchingsActivity.containsKey(historyHeader)) {
                // Active entries that appear again are left untouched, so a repeated synch does no
                // work for them.
                if (!matchingsActivity.get(historyHeader)) {
                    // activate again
                    addHistorySeries(historyHeader);
                }

                // we delete it from the deleted 'goal'
                tmpHistorySeriesList.remove(historyHeader);
            } else {

                // new series to manage, we activate it
                addHistorySeries(historyHeader);
            }
        }

        // disactivate the one not wanted
        for (basicElHeader historyHeader : tmpHistorySeriesList) {
            // Deactivation keeps the entries and their computed matchings, so they are only hidden
            // until a later synch lists them again.
            removeHistorySeries(historyHeader);
        }
    }

    /**
     * Give the current history datas to synch the matching set.
     *
     * @param historyDatas
     *            the history datas to manage
     */
    public void synchHistorySeries(final BrowserPatientList historyDatas) {
        List<basicElHeader> historyElementList = new ArrayList<basicElHeader>();
        // A null list is treated as empty, which deactivates every history series known so far.
        if (historyDatas != null) {
            // we put all history elements in the list in order to use the
            // synchHistorySeries
            for (BrowserPatient patient : historyDatas.getData()) {
                for (BrowserExam exam : patient.getData()) {
                    for (BrowserElement be : exam.getData()) {
                        // Every element of every exam of every patient is taken as a history
                        // series, without filtering by patient or study.
                        historyElementList.add(be.getElement());
                    }
                }
            }
        }

        // synch now
        synchHistorySeries(historyElementList);
    }

    /**
     * Thanks to this method, we keeps also all current series in order to auto
     * assign them to history datas.
     *
     * @param currentSeries
     *            current series to control
     * @param viewer
     *            in the current series is related to.
     */
    public void addCurrentSeries(final basicElHeader currentSeries, final Viewer viewer) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Adding series [{}] of Viewer #{}", ((ElMM) currentSeries).getSeriesInstanceUID(), viewer
                    .hashCode());
        }

        // Putting the same series again replaces its viewer, so one current series is tied to at
        // most one viewer.
        currentOpenedSeries.put(currentSeries, viewer);

        // we compute the matching with this series, for all history series
        // already added
        for (basicElHeader header : matchings.keySet()) {
            // Deactivated history series are updated too, so their matchings are already current
            // if they are reactivated.
            matchings.get(header).addCurrentSeries(currentSeries);
        }
    }

    /**
     * Reference a current line (it will remove the mapping between the history
     * series and it's current series also if it was from the same mapping.
     *
     * @param currentSeries
     *            current series to control
     */
    public void removeCurrentSeries(final basicElHeader currentSeries) {
        if (LOGGER.isTraceEnabled()) {
            Viewer viewer = currentOpenedSeries.get(currentSeries);
            // The viewer is looked up before removal only for this message; a series that was
            // never added gives a null viewer here.
            LOGGER.trace("Removing series [{}] of Viewer #{}", ((ElMM) currentSeries).getSeriesInstanceUID(), viewer
                    .hashCode());
        }

        // Current series stay known to every MatchingMapping as inactive, so adding them again
        // reuses the matching already computed.
        currentOpenedSeries.remove(currentSeries);
        for (basicElHeader header : matchings.keySet()) {
            matchings.get(header).removeCurrentSeries(currentSeries);
        }
    }

    /**
     * This method can be used for example when a new Patient is read. Clean all
     * informations.
     */
    public void reset() {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Resetting all");
        }
        // All three maps are cleared together; clearing only some would leave activity flags with
        // no MatchingMapping behind them.
        matchings.clear();
        matchingsActivity.clear();
        currentOpenedSeries.clear();
    }

    /**
     * Get the result matching for the history series with respect of the
     * current reference series.
     *
     * @param historySeries
     *            the history series to get the matching type
     * @param currentSeries
     * @return the matching type between these 2 series
     */
    public MatchingType getResultMatchingType(final basicElHeader historySeries, final basicElHeader currentSeries) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Lookup of Matching Result for history series [{}] with series [{}]", historySeries != null ? ((ElMM) historySeries)
                    .getSeriesInstanceUID()
                    : "Not yet defined", currentSeries != null ? ((ElMM) currentSeries).getSeriesInstanceUID()
                    : "Not yet defined");
        }

        // we look up in mapping for the history series, then if there is a
        // mapping for the current series, we get the result matching type
        if (matchingsActivity.containsKey(historySeries) && matchingsActivity.get(historySeries)) {

            // we look up to the matching result
            MatchingType mt = matchings.get(historySeries).getResultMatchingType(currentSeries);

            // Only a single matching from this history series' side can still be downgraded;
            // MULTIPLE_MATCHING, NO_MATCHING and a null result are returned unchanged.
            if (mt == MatchingType.ONE_PERFECT_MATCHING || mt == MatchingType.ONE_PRESET_MATCHING) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER
                            .debug(
                                    "Found '{}' Matching Result for history series [{}] ('{}') with series [{}]",
                                    new Object[] { mt, ((ElMM) historySeries).getSeriesInstanceUID(),
                                            historySeries.getDescription(), ((ElMM) currentSeries).getSeriesInstanceUID() });
                }

                /*
                 * In case a new one can lead to the result to be changed, we
                 * check the list of matching of history series having the same
                 * study UID. It's the reach of this check. We also can reset
                 * all to commentary it as a try.
                 */
                for (basicElHeader otherHeader : matchingsActivity.keySet()) {
                    /*
                     * we don't try to compare the History series with itself
                     * and we keep only available history series for such
                     * matching control
                     */
                    if (historySeries.isSameStudy(otherHeader) && !otherHeader.equals(historySeries)
                            && matchingsActivity.get(otherHeader)) {
                        /*
                         * we check if the matching is also with this one,if it
                         * is the case : we change properly now
                         */
                    	
                        MatchingType tmp = matchings.get(otherHeader).getResultMatchingType(currentSeries);
                        // If another active history series of the same study also singly matches
                        // this current series, the current series could be assigned to either one,
                        // so the answer becomes MULTIPLE_MATCHING. Example: history series "T1 AX"
                        // and "T1 AXIAL" both match current "T1 AX" on their own, and each lookup
                        // now reports MULTIPLE_MATCHING.
                        if (tmp == MatchingType.ONE_PERFECT_MATCHING || tmp == MatchingType.ONE_PRESET_MATCHING) {
                        	
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(
                                        "Correcting the mapping to '{}' for history series [{}] ('{}') with series [{}]: Found another '{}' Matching Result with different history series [{}] : ",
                                        new Object[] { MatchingType.MULTIPLE_MATCHING, ((ElMM) historySeries).getSeriesInstanceUID(),
                                                historySeries.getDescription(), ((ElMM) currentSeries).getSeriesInstanceUID(), tmp,
                                                ((ElMM) otherHeader).getSeriesInstanceUID() });
                            }

                            // The inactive or other-study history series are never considered, so
                            // closing a history series can turn a MULTIPLE_MATCHING back into a
                            // single matching on the next lookup.
                            mt = MatchingType.MULTIPLE_MATCHING;
                            break;
                        }
                    }
                }
            }

            // An active history series unknown to matchings cannot happen here, because
            // matchingsActivity only gains keys through addHistorySeries, which fills matchings
            // first.
            return mt;
        }

        if (LOGGER.isTraceEnabled()) {
            // no result matching type
            LOGGER.trace("No Matching Result found for history series [{}] ('{}') with series [{}]", new Object[] {
                    historySeries != null ? ((ElMM) historySeries).getSeriesInstanceUID() : "Not yet defined",
                    historySeries != null ? historySeries.getDescription() : "Not yet defined",
                    currentSeries != null ? ((ElMM) currentSeries).getSeriesInstanceUID() : "Not yet defined" });
        }

        // Returned for null, never added or deactivated history series, so callers never receive
        // null from this branch.
        return MatchingType.NO_MATCHING;
    }

    /**
     * Return true if the history datas can be assigned.
     *
     * @param historySeries
     *            the history series to check (parent of the viewer inside)
     * @return true if the Viewer can be auto assignable.
     */
    public boolean canBeAutoAssignable(final basicElHeader historySeries) {
        // This runs the full assignation computation, so it has the same cost and reads the same
        // global viewer state as computeAssignationMap.
        return !computeAssignationMap(historySeries).isEmpty();
    }

    /**
     * Compute the assignation mapping between all current series and the
     * history series.
     *
     * @param refHistoryStudy
     *            the reference study, only real history can be added in the
     *            automatic assignation and only for the same study.
     * @return the assignation map
     */
    public Map<Viewer, basicElHeader> computeAssignationMap(final basicElHeader refHistoryStudy) {
        // we search all
        Map<Viewer, basicElHeader> assignationMapping = new HashMap<Viewer, basicElHeader>();

        for (basicElHeader historySeries : matchingsActivity.keySet()) {
            // we check if the history series is not already present
            boolean takeInAccount = true;
            // A history series already shown in any opened history viewer is skipped, compared by
            // id without regard to case, so one series is never assigned twice.
            for (Viewer historyViewer : HistoryComparisonManager.getInstance().getAllOpenedHistoryViewer()) {
                basicElHeader hs = ((DicomStudyViewer) historyViewer).getDicomStudy();
                // we verify if there is a history series equal to this one
                if (hs != null && hs.getId().equalsIgnoreCase(historySeries.getId())) {
                    takeInAccount = false;
                }
            }

            // we put it only if it was not already present and the matching is
            // activated (truly opened series in the add list)
            if (takeInAccount && matchingsActivity.get(historySeries) && historySeries.isSameStudy(refHistoryStudy)) {

                for (basicElHeader currentSeries : currentOpenedSeries.keySet()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.info("Lookup for 'perfect match' mapping (series ID [{}]) with history series ID [{}]",
                                ((ElMM) currentSeries).getSeriesInstanceUID(), ((ElMM) historySeries).getSeriesInstanceUID());
                    }

                    // This lookup downgrades ambiguous cases, so only a single matching on both
                    // sides leads to an assignation.
                    MatchingType mt = getResultMatchingType(historySeries, currentSeries);

                    if (mt == MatchingType.ONE_PERFECT_MATCHING || mt == MatchingType.ONE_PRESET_MATCHING) {
                        Viewer viewer = currentOpenedSeries.get(currentSeries);

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.info("Assigning 'perfect match' mapping for Viewer #{} (series ID [{}]) with history series ID [{}]", viewer
                                    .hashCode(), ((ElMM) currentSeries).getSeriesInstanceUID(), ((ElMM) historySeries).getSeriesInstanceUID());
                        }

                        // Only the first matching current series is kept for a history series; if
                        // two history series give the same viewer, the one seen later in the
                        // HashMap order wins.
                        assignationMapping.put(viewer, historySeries);

                        // we finish looking up by series for this history
                        // series.
                        break;
                    }
                }
            }
        }

        // now we check all the viewer of the current assignationMapping , if
        // one of them is already mapped to something else (history) we don't
        // include it in the assignation.
        Map<Viewer, Viewer> viewerMapping = HistoryComparisonManager.getInstance().getViewerMapping();
        // Removals are gathered first, because removing from the map while iterating its key set
        // would fail.
        List<Viewer> viewerToRemove = new ArrayList<Viewer>();
        for (Viewer viewer : assignationMapping.keySet()) {
            Viewer mappedViewer = viewerMapping.get(viewer);
            // Viewers already paired with a DicomStudyViewer history viewer keep their pairing and
            // are not reassigned.
            if (mappedViewer instanceof DicomStudyViewer) {
                viewerToRemove.add(viewer);
            }
        }

        for (Viewer viewer : viewerToRemove) {
            assignationMapping.remove(viewer);
        }

        return assignationMapping;
    }

    /**
     * Inner class managing the mapping between the history series and all
     * controlled current series.
     *
     */
    public static class MatchingMapping
    {
        // mapping between current series and matching result, this way we can
        // manage different type of viewer and it's check
        private Map<basicElHeader, MatchingType> currentMatchingTypeMapping;

        // allows to ignore some result of matchings, as if they wasn't there
        // the element is the current series
        private Map<basicElHeader, Boolean> currentActivity;

        // the history series to keep the mapping
        private basicElHeader historySeries;

        /**
         * Create a matching mapping with the given elements and the provided
         * history series.
         *
         * @param historySeries
         *            unique history header
         * @param currentSeriesList
         *            all current series to process mapping.
         */
        public MatchingMapping(final basicElHeader historySeries, final Set<basicElHeader> currentSeriesList)
                throws IllegalArgumentException {
            // A null history series would break every later description comparison, so it is
            // refused here.
            if (historySeries == null) {
                throw new IllegalArgumentException("The provided history series cannot be null!");
            }

            this.currentMatchingTypeMapping = new HashMap<basicElHeader, MatchingType>();
            this.currentActivity = new HashMap<basicElHeader, Boolean>();
            this.historySeries = historySeries;

            // A null or empty set gives a mapping with no current series, which is filled later
            // through addCurrentSeries.
            if (currentSeriesList != null && !currentSeriesList.isEmpty()) {
                for (basicElHeader header : currentSeriesList) {
                    addCurrentSeries(header);
                }
            }
        }

        /**
         * Add one current series in the processing of the matching.
         *
         * @param currentSeries
         *            the current series to be processed with the history
         *            series.
         */
        public void addCurrentSeries(final basicElHeader currentSeries) {
            // The matching type is computed once per current series; presets changed later do not
            // affect a series already in the map.
            if (!currentMatchingTypeMapping.containsKey(currentSeries)) {
                // we add the element
                // first : we compute the matching state of this element
                // (it take in account the activity)
                MatchingType matchingType = computeMatchingChecking(currentSeries);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Set matching type '{}' to the series ID [{}]", matchingType, ((ElMM) currentSeries).getSeriesInstanceUID());
                }
                currentMatchingTypeMapping.put(currentSeries, matchingType);
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Activating series [{}]", ((ElMM) currentSeries).getSeriesInstanceUID());
            }

            // we activate it, so it will be taken in account in matching
            // result.
            currentActivity.put(currentSeries, true);
        }

        /**
         * Remove the current series of the process of matchings.
         *
         * @param currentSeries
         *            the current series to remove
         */
        public void removeCurrentSeries(final basicElHeader currentSeries) {
            // we simply work with the activity, so we don't need to re-compute
            // the matching mapping
            if (currentActivity.containsKey(currentSeries)) {
                if (LOGGER.isTraceEnabled() && LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Deactivating series [{}] in the comparison", ((ElMM) currentSeries).getSeriesInstanceUID());
                }
                // Only the activity changes; the stored matching type is kept, so reactivation
                // needs no new comparison.
                currentActivity.put(currentSeries, false);
            }
        }

        /**
         * Get the resulting matching type of comparison between the current
         * series and the history one. The activity is taken in account. We can
         * also use this method if we try (even if there is a false activation
         * value) to assign the current series with the history one in an
         * automatic way.
         *
         * @param currentSeries
         *            the current series to check with the history one
         * @return the result type of matching between 2 series.
         */
        public MatchingType getResultMatchingType(final basicElHeader currentSeries) {
            // TODO for each current series, we return a matchingResultType
            // according to all others with simple rules
            // if at least one is perfect, and other are not, it's perfect.
            // if others are perfect, it's not because they are more than 2
            // elements.
            MatchingType mt = currentMatchingTypeMapping.get(currentSeries);

            // we check if at least one other is not not_matching, we ensure
            // this value is a real matching
            if (mt != MatchingType.NO_MATCHING) {
                // Example: current series A matches with a preset and B matches perfectly, both
                // active; asking for A gives MULTIPLE_MATCHING, and so does asking for B, so
                // neither is assigned automatically.
                for (basicElHeader header : currentMatchingTypeMapping.keySet()) {
                    if (!header.equals(currentSeries)) {
                        // A current series that was added and later removed stays in the map with
                        // activity false, so only active ones count here; every key of
                        // currentMatchingTypeMapping also has an activity entry because
                        // addCurrentSeries always puts both.
                        if (currentActivity.get(header)) {
                            MatchingType tmp = currentMatchingTypeMapping.get(header);
                            if (tmp != MatchingType.NO_MATCHING) {
                                // we found at least 2 matchings, we have
                                // multiple matchings.
                                mt = MatchingType.MULTIPLE_MATCHING;
                                // One other active matching is enough to make the result
                                // ambiguous, so the scan stops here.
                                break;
                            }
                        }
                    }
                }
            }

            return mt;
        }

        /**
         * Compare the 2 series elements We keep the result matching type into
         * the attribute {@link #currentMatchingTypeMapping}.
         *
         * @param currentSeriesToCheck
         *            current series to be tested
         *
         * @return the computed matching type of the 2 series elements
         */
        public MatchingType computeMatchingChecking(final basicElHeader currentSeriesToCheck) {
            // 2 different header can't be together with the same description.
            MatchingType result = MatchingType.NO_MATCHING;

            // we check with the first element the criteria.
            String historySeriesDescription = historySeries.getDescription();
            // A history series without a description matches nothing in the comparisons below.
            String currentSeriesToCheckDescription = currentSeriesToCheck.getDescription();

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Looking up matching for the serie ID [{}] having description '{}'", ((ElMM) currentSeriesToCheck)
                        .getSeriesInstanceUID(), currentSeriesToCheckDescription);
            }

            // we do first the "simple" case, here both element's description
            // are exactly same
            if (historySeriesDescription != null && historySeriesDescription.equalsIgnoreCase(currentSeriesToCheckDescription)) {
                // A description equal without regard to case is preferred over any preset, so a
                // series matching both ways is always reported as ONE_PERFECT_MATCHING.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            "One Preset matched: Assigning a '{}' type (with '{}') for history series ID [{}] on 'criteria description' with series ID [{}]", new Object[] {
                                    MatchingType.ONE_PERFECT_MATCHING, historySeriesDescription, ((ElMM) historySeries).getSeriesInstanceUID(),
                                    ((ElMM) currentSeriesToCheck).getSeriesInstanceUID() });
                }
                // result is MatchingType.ONE_PERFECT_MATCHING.
                result = MatchingType.ONE_PERFECT_MATCHING;
                // we can put this matching type
                currentMatchingTypeMapping.put(currentSeriesToCheck, result);
                // The callers also store the result; putting it here as well gives the same value
                // in the map.
                return result;
            }

            // we then got the presets check
            if (historySeriesDescription != null && DescriptionCorrespondencesPresetManager.getPresetManager().checkMatching(currentSeriesToCheckDescription,
                    historySeriesDescription)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("One Preset matched: Assigning a '{}' type (with '{}') for history series ID [{}] on 'criteria description' with series ID [{}]", new Object[] {
                            MatchingType.ONE_PRESET_MATCHING, historySeriesDescription, ((ElMM) historySeries).getSeriesInstanceUID(),
                            ((ElMM) currentSeriesToCheck).getSeriesInstanceUID() });
                }
                // result is one, take the first one (but be careful)
                result = MatchingType.ONE_PRESET_MATCHING;
                // we can put this matching type
                currentMatchingTypeMapping.put(currentSeriesToCheck, result);
                // The current description is passed first and the history one second, so a preset
                // that is not symmetrical is only checked in this order.
                return result;
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER
                        .trace(
                                "None of the Presets matched: Assigning a '{}' type (with '{}') for history series ID [{}] on 'criteria description' with series ID [{}]", new Object[] {
                                        MatchingType.NO_MATCHING, historySeriesDescription, ((ElMM) historySeries).getSeriesInstanceUID(),
                                        ((ElMM) currentSeriesToCheck).getSeriesInstanceUID() });
            }

            // no matching founded.
            currentMatchingTypeMapping.put(currentSeriesToCheck, result);
            // NO_MATCHING is stored as well, so a non-matching series is never compared again
            // while this mapping lives.
            return result;
        }
    }
}
