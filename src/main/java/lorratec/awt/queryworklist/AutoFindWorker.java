/*
 * Runs a worklist search for the WkObject held by a QueryWorklist dialog and shows the matches
 * there. start() launches the background work only when the first endpoint's first mapping has
 * associated studies. construct() then queries each entity-server endpoint, or otherwise the
 * dialog's DICOM worklist server, and collects the matches into the result list. Thumbnails for
 * the same endpoints are fetched on a separate thread that fills the dialog's thumbnail panel.
 * Glass panes on the dialog signal the search and, afterwards, either vanish or show a no-result
 * banner.
 */
package lorratec.awt.queryworklist;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.slf4j.Logger;

import lorratec.awt.QueryRetrieveSCU;
import lorratec.awt.SwingWorker;
import lorratec.awt.LorratecProgressMonitor;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInterface;
import lorratec.entity.tmaac.FilterInstanceTmaacObject;
import lorratec.entity.tmaac.message.FindNearlyMatchingWkObjectResponse;
import lorratec.entity.tmaac.message.FindNearlyMatchingWkObjectsMessage;
import lorratec.util.Language;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;

public class AutoFindWorker extends SwingWorker<List<WkObject>> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private QueryWorklist queryWorklist;
	private List<WkObject> result;

	public AutoFindWorker(QueryWorklist queryWorklist) {
		this.queryWorklist = queryWorklist;
		result = new ArrayList<WkObject>();
	}

	/**
	 * With no endpoints, a null or empty first mapping list, or zero associated studies on its
	 * first filter instance, super.start() is skipped and no search runs. Only the first entry in
	 * the map's iteration order is checked.
	 */
	@Override
	public void start() {

		// Only start when the first mapping has associated studies
		Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings = this.queryWorklist
				.getNetworkEndpointsAndMappings();
		Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> nextEntry = networkEndpointsAndMappings.entrySet().stream()
				.findFirst().orElse(null);
		if (nextEntry == null) {
			return;
		}
		List<FilterInstanceTmaacObject> filterInstanceTmaacObjects = nextEntry.getValue();
		if (filterInstanceTmaacObjects != null && !filterInstanceTmaacObjects.isEmpty()
				&& filterInstanceTmaacObjects.get(0)
						.getFilterInstance()
						.getNumberOfAssociatedStudies() != 0) {
			super.start();
		}
	}

	@Override
	public List<WkObject> construct() {
		LorratecProgressMonitor progressMonitor = new LorratecProgressMonitor(
				(Frame) this.queryWorklist.getOwner(), Language.translate("Worklist query"));
		try {
			progressMonitor.setNote(Language.translate("Query in progress") + " ...");
			progressMonitor.setVisible(true);
			progressMonitor.setAlwaysOnTop(true);

			queryWorklist.setGlassPane(queryWorklist.getSearchingGlassPane());
			queryWorklist.getGlassPane().setVisible(true);

			// A modality of NOT SPECIFIED_AFTER is blanked on the dialog's own WkObject before the
			// query message is built from it.
			WkObject wko = this.queryWorklist.getWkObject();
			if (wko != null) {
				if (wko.getModality() != null) {
					if (wko.getModality().equals("NOT SPECIFIED_AFTER")) {
						wko.setModality("");
					}
				}
			}

			Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings = this.queryWorklist
					.getNetworkEndpointsAndMappings();
			// Entity servers are used when mappings exist and DICOM query/retrieve was not used.
			// Otherwise the DICOM server, if set, is queried, and with neither the result stays
			// empty.
			if (networkEndpointsAndMappings != null && !this.queryWorklist.usedDicomQR()) {

				// For each (key,value) we call actual Entity Server
				for (Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> entry : networkEndpointsAndMappings
						.entrySet()) {
					NetworkEndpoint networkEndpoint = entry.getKey();
					FilterInterface filterInterface = networkEndpoint.getFilterInterface();
					// synchronous query on each endpoint
					FindNearlyMatchingWkObjectsMessage message = new FindNearlyMatchingWkObjectsMessage(
							new WkObjectSerialize(wko), false);
					// Endpoints are queried one after another on this thread. An exception from
					// any of them skips the rest and reaches the outer catch, so partial matches
					// are neither displayed nor returned.
					FindNearlyMatchingWkObjectResponse answer = (FindNearlyMatchingWkObjectResponse) filterInterface
							.execute(message);
					List<WkObject> matches = answer.getWkObjects();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Adding " + matches.size() + " WkObject matches to the results");
					}
					this.result.addAll(matches);
				}

				// thumbnails are retrieved asynchronously
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							List<FilterInstance> filterInstances = new ArrayList<FilterInstance>();
							queryWorklist.clearThumbnailsPanel();

							for (Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> entry : networkEndpointsAndMappings
									.entrySet()) {
								NetworkEndpoint networkEndpoint = entry.getKey();
								FilterInterface filterInterface = networkEndpoint.getFilterInterface();
								List<FilterInstanceTmaacObject> mappings = entry.getValue();
								filterInstances.clear();
								for (FilterInstanceTmaacObject fi : mappings) {
									filterInstances.add(fi.getFilterInstance());
								}
								// An empty mapping list makes get(0) throw; the catch logs it, and
								// thumbnails for the remaining endpoints are not fetched.
								FilterInstanceTmaacObject filterInstanceTmaacObject = mappings.get(0);
								AutoFindWorker.LOGGER.info("Contacting entity server " + filterInstanceTmaacObject
										.getTmaaName() + " for " + filterInstances.size() + " FilterInstances");
								List<ImageIcon> thumbnails = filterInterface
										.retrieveThumbnailsFromFilterInstances(filterInstances);
								AutoFindWorker.LOGGER.info("Adding " + thumbnails.size() + " thumbnails");
								queryWorklist.addThumbnail(thumbnails);
							}
						}
						catch (Exception e) { // catching unexpected ...
							AutoFindWorker.LOGGER.error("Problem while running...", e);
						}
					}
				});
				t.start();
			} else if (this.queryWorklist.getDicomWorklistServer() != null) {
				// The DICOM result replaces, rather than extends, the list collected so far.
				this.result = QueryRetrieveSCU.queryWorklist(wko, this.queryWorklist.getDicomWorklistServer(), null);
			}

			// Both branches return the same list; only a non-empty one is passed to displayList
			// together with the searched WkObject.
			if (this.result != null && !this.result.isEmpty()) {
				this.queryWorklist.displayList(this.result, wko);
				return this.result;
			} else {
				return this.result;
			}
		}
		catch (Exception exception) {
			LOGGER.error("Problem while constructing", exception);
		}
		finally {
			// Runs on success and failure alike: the monitor is closed and the searching pane
			// removed before choosing which pane stays.
			progressMonitor.dispose();
			if (queryWorklist.getGlassPane() != null) {
				queryWorklist.getGlassPane().setVisible(false);
				queryWorklist.setGlassPane(null);
			}
			if ((this.result != null) && !this.result.isEmpty()) {
				if (queryWorklist.getGlassPane() != null) {
					queryWorklist.getGlassPane().setVisible(false);
					queryWorklist.setGlassPane(null);
				}
			} else {
				// A null or empty result leaves the no-result banner showing; a non-empty one,
				// even after an exception, leaves no pane.
				this.queryWorklist.setGlassPane(this.queryWorklist.getNoResultGlassPane());
				this.queryWorklist.getGlassPane()
						.setVisible(true);
			}
		}
		// Reached only after an exception was caught and logged.
		return null;
	}
}
