/*
 * Restores a saved history-comparison session once the workspace's viewers have been rebuilt. The
 * setters fill the saved fields before restoreFrozenState runs. restoreFrozenState passes those
 * settings to the HistoryComparisonManager singleton and registers a ViewerManager listener. That
 * listener pairs each newly added image viewer with its current or history series, and consumes
 * the pending series list or mapping as it goes. When nothing is left pending, the listener
 * removes itself and starts the comparison. The list and map given to the setters are stored by
 * reference and shrunk in place, so callers see them emptied.
 */
package lorratec.om.image.freezeworkspace.states;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.awt.ViewerManager.ViewerListener;
import lorratec.db.ElMM;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager.HistoryComparisonMode;

public class OneClickCompareFrozenState implements FrozenStateRestorable
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);

    protected boolean    isEnable;
    protected HangingProtocolData        activeHP;
    protected ElMM   currentStudy;
    protected BrowserPatientList historyDatas;
    protected boolean      extendsToAllModalities;
    /**
     * Only MULTI_COMPARISON takes the multi branch; any other value, null included, is handled by
     * the single-comparison branches.
     */
    protected HistoryComparisonMode operationMode;

    // MULTI
    protected List<ElMM>     listOfHistorySeriesMulti;

    // SINGLE
    protected ElMM        selectedHistoryStudy;
    /**
     * Keys are current-study series and values their history partner, or null when there is none;
     * an entry is removed once its pair is settled, so an empty map means single mode is ready.
     */
    protected Map<ElMM,ElMM> singleSeriesMapping;
    /**
     * Holds history viewers that were added before the viewer of their current series existed,
     * until that current viewer arrives and claims them.
     */
    private List<DicomStudyViewer>         historyQueuedToAssign = new ArrayList<DicomStudyViewer>();

    public void setEnable(boolean isEnable)
    {
        this.isEnable = isEnable;
    }

    public void setActiveHP(HangingProtocolData hp)
    {
        this.activeHP = hp;
    }

    public void setCurrentStudy(ElMM currentStudy)
    {
        this.currentStudy = currentStudy;
    }

    public void setHistoryDates(BrowserPatientList historyDatas)
    {
        this.historyDatas = historyDatas;
    }

    public void setOperationMode(HistoryComparisonMode mode)
    {
        this.operationMode = mode;
    }

    public void setHistorySeriesMulti(List<ElMM> listHistory)
    {
        this.listOfHistorySeriesMulti = listHistory;
    }

    public void setSelectedHistoryStudy(ElMM selectedHistoryStudy)
    {
        this.selectedHistoryStudy = selectedHistoryStudy;
    }

    public void setSingleSeriesMapped(Map<ElMM, ElMM> seriesMapping)
    {
        singleSeriesMapping = seriesMapping;
    }

    /**
     * Called for every viewer the ViewerManager adds while restoration is pending; viewers may
     * arrive in any order, which is why the single branch handles both arrival orders.
     */
    private ViewerListener viewerListener = new ViewerListener() {
        @Override
        public void addViewer(Viewer v)
        {
            HistoryComparisonManager occ = HistoryComparisonManager.getInstance();
            if (operationMode == HistoryComparisonMode.MULTI_COMPARISON) {
                if (v instanceof ImageSliceViewer) {
                    ImageSliceViewer isv = (ImageSliceViewer) v;
                    // A history series is removed from the pending list the moment its viewer is
                    // recorded, so each series counts once toward finalization.
                    if (listOfHistorySeriesMulti.contains(isv.getDicomStudy())) {
                        occ.getMultiMapping().put(isv.getDicomStudy(), v);
                        listOfHistorySeriesMulti.remove(isv.getDicomStudy());
                    }
                    // The same viewer may also be the current-study viewer, so this check is
                    // independent of the history check above.
                    if (currentStudy.isSameStudy(isv.getDicomStudy())) {
                        occ.setCurrentViewerMultiMode(v);
                        occ.getMatchingManager().addCurrentSeries(isv.getDicomStudy(), v);
                    }
                }
            } else {
                if (v instanceof ImageSliceViewer) {
                    ImageSliceViewer isv = (ImageSliceViewer) v;
                    // Current-series viewer arriving: look for an already queued history viewer
                    // showing its mapped history series.
                    if (singleSeriesMapping.containsKey(isv.getDicomStudy())) {
                        ElMM historyElMM = singleSeriesMapping.get(isv.getDicomStudy());

                        Viewer historyViewerToAssign = null;
                        if (!historyQueuedToAssign.isEmpty() && historyElMM != null) {
                            for (DicomStudyViewer dsv : historyQueuedToAssign) {
                                // If several queued viewers show the same series, the last one in
                                // the queue wins.
                                if (dsv.getDicomStudy().equals(historyElMM)) {
                                    historyViewerToAssign = dsv;
                                }
                            }
                            if (historyViewerToAssign != null) {
                                historyQueuedToAssign.remove(historyViewerToAssign);
                            }
                        }

                        // The entry is settled either by finding the history viewer, or because
                        // the series has no history partner and never will.
                        if ((historyViewerToAssign != null) || (historyElMM == null)) {
                            singleSeriesMapping.remove(isv.getDicomStudy());
                        }

                        // A null value is stored when the history viewer has not arrived yet; the
                        // history branch below finds this key later and fills the value in.
                        occ.getViewerMapping().put(v, historyViewerToAssign);
                        occ.getCurrentViewerSeries().put(v, isv.getDicomStudy());
                        occ.getMatchingManager().addCurrentSeries(isv.getDicomStudy(), v);
                    } else if (singleSeriesMapping.containsValue(isv.getDicomStudy())) {
                        ElMM currentElMM = null;
                        Viewer currentAssignedViewer = null;
                        // Reverse lookup of the current series that maps to this history series;
                        // the last match is kept.
                        for (ElMM current : singleSeriesMapping.keySet()) {
                            if (singleSeriesMapping.get(current) != null && singleSeriesMapping.get(current).equals(isv.getDicomStudy())) {
                                currentElMM = current;
                            }
                        }

                        if (currentElMM != null) {
                            // Only viewers already registered through the current-series branch
                            // can be found here.
                            for (Viewer currentViewer : occ.getViewerMapping().keySet()) {
                                if ((currentViewer instanceof DicomStudyViewer) && (((DicomStudyViewer) currentViewer).getDicomStudy().equals(currentElMM))) {
                                    currentAssignedViewer = currentViewer;
                                }
                            }
                        }

                        if (currentAssignedViewer != null) {
                            occ.getViewerMapping().put(currentAssignedViewer, v);
                            singleSeriesMapping.remove(currentElMM);
                        } else {
                            // The cast assumes every ImageSliceViewer reaching this point is also
                            // a DicomStudyViewer.
                            historyQueuedToAssign.add((DicomStudyViewer) v);
                        }
                        occ.getHistoryViewerSeries().put(v, isv.getDicomStudy());
                    }
                }
            }

            // Runs after every added viewer, including ones that matched nothing, so finalization
            // happens as soon as the last pending item is consumed.
            finalizeInit();
        }

        @Override
        public void removeViewer(Viewer v)
        {
        }

        public void finalizeInit()
        {
            boolean canBeFinilized = false;
            if (operationMode == HistoryComparisonMode.MULTI_COMPARISON) {
                if (listOfHistorySeriesMulti.isEmpty()) {
                    canBeFinilized = true;
                }
            } else {
                if (singleSeriesMapping.isEmpty()) {
                    canBeFinilized = true;
                }
            }

            if (canBeFinilized) {
                // Unregistering first keeps later viewers from re-entering this logic once the
                // comparison has been started.
                ViewerManager.removeViewerListener(this);
                HistoryComparisonManager occ = HistoryComparisonManager.getInstance();
                occ.setActiveHangingProtocol(activeHP);
                occ.setHistoryComparisonActivated(isEnable);
                occ.compareWithHistory();
            }
        }
    };

    @Override
    public void restoreFrozenState()
    {
        LOGGER.info("Restoring frozen state" + getName() + "\n" + dumpState());
        HistoryComparisonManager occ = HistoryComparisonManager.getInstance();

        // When disabled, the manager's mode and studies are left unchanged, but the listener is
        // still registered and finalization still passes isEnable to the manager.
        if (isEnable) {
            occ.setOperationMode(operationMode);
            occ.setCurrentStudy(currentStudy);
            occ.setHistoryDatas(historyDatas);
            occ.setExtendsToAllModalities(extendsToAllModalities);

            if (operationMode == HistoryComparisonMode.SINGLE_COMPARISON) {
                occ.setHistoryStudy(selectedHistoryStudy);
            }
        }

        ViewerManager.addViewerListener(viewerListener);
    }

    @Override
    public String getName()
    {
        return "OneClickCompareFrozenState";
    }

    @Override
    public String dumpState()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("DUMP::").append(getName()).append("\n");
        sb.append("\tActive : ").append(isEnable).append("\n");

        // Details are dumped only when enabled; currentStudy is dereferenced without a null check
        // here, unlike the optional fields below.
        if (isEnable) {
            sb.append("\tHangingProtocolData : ").append(activeHP).append("\n");
            sb.append("\tCurrentStudy : ").append(currentStudy.getId()).append("\n");
            sb.append("\tHistoryDatas : ").append(historyDatas).append("\n");
            sb.append("\tExtendsToAllModalities : ").append(extendsToAllModalities).append("\n");
            sb.append("\tOperationMode : ").append(operationMode).append("\n");

            if (operationMode == HistoryComparisonMode.MULTI_COMPARISON) {
                sb.append("\tHistorySeries (").append(listOfHistorySeriesMulti != null ? listOfHistorySeriesMulti.size() : "0").append(") : ");
                if (listOfHistorySeriesMulti != null) {
                    for (ElMM elmm : listOfHistorySeriesMulti) {
                        sb.append(elmm.getId()).append(" | ");
                    }
                } else {
                    sb.append("null");
                }
                sb.append("\n");
            } else {
                sb.append("\tSelectedHistoryStudy : ").append(selectedHistoryStudy != null ? selectedHistoryStudy.getId() : "null").append("\n");
                sb.append("\tSeriesMapping (").append(singleSeriesMapping != null ? singleSeriesMapping.size() : "0").append(") : ");
                if (singleSeriesMapping != null) {
                    for(ElMM current : singleSeriesMapping.keySet())
                    {
                        sb.append("[").append(current != null ? current.getId() : "null").append(";").append(singleSeriesMapping.get(current) != null ? singleSeriesMapping.get(current).getId() : "null").append("]").append("  ");
                    }
                } else {
                    sb.append("null");
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }
}
