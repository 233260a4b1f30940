/*
 * Groups the open image slice viewers for linked comparison, then aligns each group by the method
 * that suits it. A public compare call builds a job that filters the viewer list and picks a
 * viewer to exclude as reference. The job then either hands the set to the shared
 * ComparisonManager or runs the older grouping in place; the manager is used while the
 * comparison.manager.enable property is true, which is its default. The older grouping sorts
 * viewers into bed, anatomical and free lists kept in instance fields. It places the bed group
 * through tryAndComputeBedCompare, aligns the anatomical group through anatomicalComp and its V2
 * or V3 variant, and freezes the rest in free comparison. The job reads the starter's fields when
 * it runs, so the setters must be called before compare.
 */
package lorratec.om.image;

import com.lorratec.core.utils.MatrixUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.InfoLine;
import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicComparisonProvider;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicalComparisonOffsets;
import lorratec.om.image.anatomicalcomparison.v3.AnatomicalComparisonManager;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.DebugTools;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.enums.ImageOrientation;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

/**
 *
 * Starts the comparison between ImageSliceViewers
 */
public class ImageSliceViewerComparisonStarter {

	/**
	 * Logger for the registration category. Trace and debug strings in the job are built only when
	 * those levels are enabled, so the timestamps and tracer chains cost nothing otherwise.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
	private static final Logger ANATOMICAL_COMPARISON_RESULT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TEST_ANATOMICAL_COMPARISON_RESULT);
	
	
	/**
	 * When false, the older grouping sends every viewer that is not in the bed group to free
	 * comparison and never forms an anatomical group.
	 */
	private boolean useAnatomyComparison = true;

	/**
	 * When true, the older grouping saves the current viewer's focus point and restores it after
	 * the bed step and again at the end. anatomicalCompV2 then takes the current viewer as its
	 * first viewer instead of searching for one.
	 */
	private boolean iAmTheOriginator = false;

	/**
	 * If we want to force a viewer to be the original one, for example because it contains stress/rest, otherwise do not set it.
	 */
	private ImageSliceViewer originalViewer = null;
	
	/**
	 * Viewer to be excluded from anatomical comparison reference candidates.
	 */
	private Viewer excludedReferenceViewer = null;
	
	/**
	 * Viewer list given at construction, stored as the same list object, not a copy. On the
	 * new-manager path it supplies linked viewers that the run-time filter did not return.
	 */
	private List<Viewer> originalViewers;


	/**
	 * Collects viewers for free comparison from several steps: non-volumic or free-wished studies,
	 * lone bed or anatomical viewers, and failed anatomical runs. Each one's synchronisation point
	 * is then frozen.
	 */
	private List<ImageSliceViewer> freeComparisonViewers = new Vector<ImageSliceViewer>();

	/**
	 * List of Viewers that will be compared via the bed comparison (all viewers should have the same start point is the bed position)
	 */
	private List<ImageSliceViewer> bedComparisonViewers = new Vector<ImageSliceViewer>();

	/**
	 * Viewers that go through anatomical registration. getAnatAComparisonViewers returns this live
	 * list, so callers see later changes to it.
	 */
	private List<ImageSliceViewer> anatAComparisonViewers = new Vector<ImageSliceViewer>();

	private static String REGISTRATOR_CLASS_NAME = thisLorratecApplication.getProperties().getProperty("registrator.class", "lorratec.om.image.anatomicalComparison.v3.FeiRegistrator");
	
	/**
	 * Shared registration singleton. It gates anatomical grouping through isRegistrationEnabled
	 * and runs the V3 peer registrations. It is reset with an empty set when the older grouping
	 * forms no anatomical group.
	 */
	private RegistrationManager registrationManager = RegistrationManager.getInstance();

	/**
	 * Starts from the full viewer list held by ViewerManager.
	 */
	public ImageSliceViewerComparisonStarter() {
		init(ViewerManager.getViewerList());
	}

	/**
	 * Adds the given viewer to the list fetched from ViewerManager when it is missing, so that
	 * viewer is always among the original viewers.
	 */
	public ImageSliceViewerComparisonStarter(final Viewer viewer) {
		final List<Viewer> viewers = ViewerManager.getViewerList(3);
		if (!viewers.contains(viewer)) {
			viewers.add(viewer);
		}
		init(viewers);
	}

	/**
	 * Uses the caller's list as the original viewers.
	 */
	public ImageSliceViewerComparisonStarter(final List<Viewer> viewersToCompare) {
		init(viewersToCompare);
	}

	private void init(final List<Viewer> viewersToCompare) {
		originalViewers = viewersToCompare;
	}

	/**
	 * Entry point that compares only viewers already linked in anatomy mode. With trace on, it
	 * wraps the caller's tracer in a timestamped chain so the logs can be followed from request to
	 * run.
	 */
	public void compare(final String initializeRequestTracer) {
		String initializeIDChain = "";
		if (LOGGER.isTraceEnabled()) {
			initializeIDChain = "[ImageSliceViewerComparisonStarter request @" + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", origin " + initializeRequestTracer + "]";
			LOGGER.trace(initializeIDChain);
		}
		this.compare(true, initializeIDChain);
	}

	/**
	 * Builds the comparison job and starts it. With onlyWithViewerAlreadyInComparison true, a
	 * viewer must be in TAD_LINKED_VIEWERS and in COMPARISON_ANATOMY mode. With false, every image
	 * slice viewer that passes the mammography filter is taken.
	 */
	@SuppressWarnings("unchecked")
	public void compare(final boolean onlyWithViewerAlreadyInComparison, final String initializeRequestTracer) {

		String initializeIDChain = "";
		if (LOGGER.isTraceEnabled()) {
			initializeIDChain = "[ImageSliceViewerComparisonStarter.compare request @" + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", with " + (onlyWithViewerAlreadyInComparison ? "only already in compare" : "all") +" Viewers, origin " + initializeRequestTracer + "]";
			LOGGER.trace(initializeIDChain);
		}
		
		// Effectively final copy, so the anonymous job and the thread name can use the chain. When
		// trace is off it stays empty and the thread gets the bare name.
		final String initializeIDTracer = initializeIDChain;
		
		// All viewer work happens inside this job so it can be moved off the Swing event thread.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {	
				String runIdChain = "";
				// The run chain is built only when trace is enabled. With debug alone it stays
				// empty, and the debug lines below print an empty tracer.
				if((LOGGER.isTraceEnabled() || LOGGER.isDebugEnabled()) && LOGGER.isTraceEnabled()) {
					runIdChain = "[ImageSliceViewerComparisonStarter.compare @" + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", origin " + initializeRequestTracer + "]";
					LOGGER.trace(runIdChain );
				}
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Starting comparison {}", runIdChain);
				}
				
				// Fetched fresh at run time; it does not depend on originalViewers.
				List<ImageSliceViewer> viewers = ViewerManager.getImageSliceViewerList();
		
				// Skip continuous mammo viewers and, if requested, viewers not already in comparison
				viewers = viewers.stream().filter(v -> {
					// A viewer is dropped only when it is a MAMMO viewer whose continuous index is
					// above zero. For example, MAMMO viewers with indexes 0, 1 and 2 leave only
					// index 0. A viewer with no window parameters always passes this part of the
					// test.
					final ImageWindowParam param = v.getImageWindowParam();
					return ((param == null || param.getMode() != ViewerMode.MAMMO || param.getContinuousViewerIndex() <= 0) &&
						(!onlyWithViewerAlreadyInComparison || (v.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS && v.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY)));
				}).collect(Collectors.toList());
				
				// The excluded reference is chosen at most once per starter. If none was set, the
				// last viewer in COMPARISON_NO mode is excluded from being the anatomical
				// reference. If no viewer is in that mode, the field stays null and the search
				// repeats on the next run.
				if(excludedReferenceViewer == null) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Excluded viewer not set, try to find if one must be excluded {}", runIdChain);
					}
					final List<ImageSliceViewer> freeViewers = viewers.stream().filter(v -> v.getComparisonMode() == ImageSliceViewer.COMPARISON_NO).collect(Collectors.toList());
					if(freeViewers.size() > 0) {
						excludedReferenceViewer = freeViewers.get(freeViewers.size() - 1);
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Found one viewer to exclude: #{}. {}", excludedReferenceViewer.hashCode(), runIdChain);
						}
					} else {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Found no viewers to exclude. {}", runIdChain);
						}
					}
				}
		
				// Any Throwable from either path is logged and swallowed, so the status refresh
				// after the catch still runs.
				try {
					
					// BEGIN NEW COMPARISON MANAGER IMPLEMENTATION
					// Config enable method
					boolean useNewComparisonManager = false;
					// The property defaults to true, so the older grouping runs only when the
					// property is set to false.
					if (thisLorratecApplication.getBooleanProperty("comparison.manager.enable", true)) {
						useNewComparisonManager = true;
						LOGGER.debug("Comparison uses new ComparisonManager ! (by config option)");
					} else {
						LOGGER.debug("Comparison uses old ComparisonStarter method ! (by config option)");
					}

					if (useNewComparisonManager){
								
						// Add potentially missing viewers (maybe some have been removed from top viewer list, but still exist)
						for(Viewer v : originalViewers) {	
							// Only image slice viewers of the original set in the linked-viewers
							// domain are added back. These skip the mammography and
							// comparison-mode filter applied above.
							if (!(v instanceof ImageSliceViewer)) {continue;}
							if (viewers.contains(v)) {continue;}
							ImageSliceViewer isv = (ImageSliceViewer) v;	
							if (isv.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS) {
								viewers.add(isv);
							}
						}
						ComparisonManager cm = ComparisonManager.getInstance();

						if (LOGGER.isTraceEnabled()) {
							String viewersHash = cm.getViewersHashCodes(viewers);
							LOGGER.trace("Trigger ComparisonManager.initializeComparison with {} Viewers '{}' from {}", viewers.size(), viewersHash, runIdChain);
						}

						// The manager receives a HashSet, so duplicate viewers collapse and list
						// order is lost.
						cm.initializeComparison(new HashSet<ImageSliceViewer>(viewers), onlyWithViewerAlreadyInComparison, runIdChain);
						
					} else {
					// END NEW COMPARISON MANAGER IMPLEMENTATION
						
					// Divides between image windows that need a bed compare, and the others
					// BEGIN OLD COMPARISON IMPLEMENTATION
					for (Viewer viewer : viewers) {
		
						final ImageSliceViewer window = (ImageSliceViewer)viewer;
						// A viewer is a bed candidate when its study is volumic and its wished
						// mode is not COMPARISON_FREE. Every other viewer starts in free
						// comparison.
						final dicomStudy ds = window.getDicomStudy();
		
						// can be bed compare
						if (ds.isVolumicStudy() && window.getWhishedComparisonMode() != ImageSliceViewer.COMPARISON_FREE) {
							if (window instanceof ImageWindow) {
								((ImageWindow)window).prepareImages(-1.0F);
							}
							bedComparisonViewers.add(window);
						} else {
							freeComparisonViewers.add(window);
						}
					}
		
					if (bedComparisonViewers.size() == 1) {
						/*
						 * On ne garde pas les viewers qui seraient seuls dans leur catégorie (bed compare)
						 */
						freeComparisonViewers.addAll(bedComparisonViewers);
						bedComparisonViewers.clear();
					}
		
					// Focus backup for the originator. Both the bed placement and the free setup
					// move viewers, so the focus is put back twice.
					PatientPosition3D focusPointBckp = null;
					ImageSliceViewer originatorViewer = null;
					if (iAmTheOriginator) {
						originatorViewer = ViewerManager.getCurrentImageSliceViewer();
						focusPointBckp = originatorViewer.getFocusPoint();
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Reference focus point {} from current viewer #{} {}", focusPointBckp, ViewerManager.getCurrentImageSliceViewer().hashCode(), runIdChain);
						}
					}
		
					/*
					 * Do the bed position compare
					 */
					final BedPositionStartPositionStrategyResult resultBed = tryAndComputeBedCompare();
					// tryAndComputeBedCompare may replace bedComparisonViewers with the strategy's
					// own list and move those viewers. Its result then decides which viewers fall
					// through to the anatomical step.
					List<ImageSliceViewer> notBedViewers = new Vector<ImageSliceViewer>();
					// A result can come back with a single bed viewer, which is why the size-one
					// check is repeated here. With a result, the strategy's free viewers plus any
					// lone bed viewer fall through. With no result, every bed candidate falls
					// through.
					if(resultBed != null) {
						notBedViewers.addAll(resultBed.getFreeComparisonViewers());
						bedComparisonViewers.clear();
						bedComparisonViewers.addAll(resultBed.getBedComparisonViewers());
						if (bedComparisonViewers.size() == 1) {
							notBedViewers.addAll(bedComparisonViewers);
							bedComparisonViewers.clear();
						}
						LOGGER.info("BedComparison results : {} in bed comparison mode; {} viewers not in bed comparison, will try anatomical comparison. {}", bedComparisonViewers.size(), notBedViewers.size(), runIdChain);
					} else {
						notBedViewers.addAll(bedComparisonViewers);
						bedComparisonViewers.clear(); // clear because result == null
						LOGGER.info("BedComparison results : no viewer in bed comparison mode ! Will try anatomical comparison for {} viewers. {}", notBedViewers.size(), runIdChain);
					}
		
					/*
					 * Put the other viewers whether in anatomical compare group or in free compare
					 */
					if(notBedViewers.size() > 0) {
						for(ImageSliceViewer window : notBedViewers) {
							// A viewer joins the anatomical group only if all of these hold:
							// anatomy comparison is on, registration is enabled, the viewer is 3D
							// or a CT study, and its wished mode is COMPARISON_ANATOMY. If any
							// condition fails, it goes to free comparison.
							if (useAnatomyComparison && registrationManager != null && registrationManager.isRegistrationEnabled() && isViewerCompatibleWithAnatomicalComparison(window) && window.getWhishedComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY) {
								anatAComparisonViewers.add(window);
							} else {
								freeComparisonViewers.add(window);
							}
						}
					}
		
					// restore focus point for originator
					if (focusPointBckp != null) {
						// First restore of the originator's focus, right after the bed step has
						// moved viewers. The same restore is repeated after the free setup.
						originatorViewer.setFocusPoint(focusPointBckp, false);
					}
		
					if (anatAComparisonViewers.size() > 0) {
						
						// Reference choice: a forced originalViewer wins, otherwise the current
						// viewer. An excluded viewer is then dropped, and
						// AnatomicalComparisonManager picks a reference from the bed group if it
						// has members, otherwise from the anatomical group.
						ImageSliceViewer referenceViewer = null;
						
						/*
						 * Exclusion of viewers to be excluded from reference candidates.
						 */
		
						if(originalViewer != null) {
							referenceViewer = originalViewer;
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug("Original viewer set, using it as reference: #{} {}", referenceViewer.hashCode(), runIdChain);
							}
						} else {
							referenceViewer = ViewerManager.getCurrentImageSliceViewer();
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug("Original viewer not set, using last used viewer as reference: {} {}", referenceViewer != null ? referenceViewer.getTitle() : "<none>", runIdChain);
							}
						}
						// Identity check, so the exclusion applies only to that exact viewer
						// object.
						if(referenceViewer == excludedReferenceViewer) {
							referenceViewer = null;
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug("Reference viewer is excluded => will not be used as reference {}", runIdChain);
							}
						}
						
						if(referenceViewer == null) {
							// Checks if the ref viewer is in the bed compare group
							if (bedComparisonViewers.size() > 0) {
								// If the manager is not valid, the reference stays null and no
								// viewer is flagged.
								final AnatomicalComparisonManager anat = new AnatomicalComparisonManager(bedComparisonViewers, null);
								if (anat.isValid()) {
									referenceViewer = anat.getReference();
									referenceViewer.setRegistrationReference(true);
									if(LOGGER.isDebugEnabled()) {
										LOGGER.debug("Using viewer from bed group as reference: {} {}", referenceViewer != null ? referenceViewer.getTitle() : "<none>", runIdChain);
									}
								}
							} else {
								final AnatomicalComparisonManager anat = new AnatomicalComparisonManager(anatAComparisonViewers, null);
								if (anat.isValid()) {
									referenceViewer = anat.getReference();
									referenceViewer.setRegistrationReference(true);
									if(LOGGER.isDebugEnabled()) {
										LOGGER.debug("Using viewer from anatomical group as reference: {} {}", referenceViewer != null ? referenceViewer.getTitle() : "<none>", runIdChain);
									}
								}
							}
						} else {
							// A reference chosen directly is flagged too, so anatomicalCompV3 can
							// find it later by that flag.
							referenceViewer.setRegistrationReference(true);
						}
		
						/*
						 * Add ref viewer in the list of anatactive viewers
						 */
						if(referenceViewer != null) {
							// A reference from outside the group is appended so it takes part in
							// registration. If it is already a member and bed viewers exist, the
							// first bed viewer is appended and flagged, and the earlier reference
							// keeps its flag. anatomicalCompV3 takes the last flagged viewer in
							// list order, which here is that bed viewer.
							if (!anatAComparisonViewers.contains(referenceViewer)) {
								anatAComparisonViewers.add(referenceViewer);
							} else {
								// For anatomical compare, we need to include one viewer from the bed compare group
								// Ref viewer is in this group: we need at least one other viewer, so we take the first.
								if (bedComparisonViewers.size() > 0) {
									LOGGER.info("Need at least one viewer from the bed compare group ==> adding the first to the anat compare group ! {}", runIdChain);
									anatAComparisonViewers.add(bedComparisonViewers.get(0));
									referenceViewer = bedComparisonViewers.get(0);
									referenceViewer.setRegistrationReference(true);
									if(LOGGER.isDebugEnabled()) {
										LOGGER.debug("Using viewer from bed group as reference: {} {}", referenceViewer != null ? referenceViewer.getTitle() : "<none>", runIdChain);
									}
								}
							}
						}
					}
		
					// A lone anatomical viewer has nothing to register against, so it moves to
					// free comparison.
					if (anatAComparisonViewers.size() == 1) {
						freeComparisonViewers.addAll(anatAComparisonViewers);
						anatAComparisonViewers.clear();
					}
		
					//
					// Bilan
					//
		
					if (freeComparisonViewers.size() == 1 && bedComparisonViewers.isEmpty() && anatAComparisonViewers.isEmpty()) {
						// With only one viewer across all groups, the run warns on it and returns.
						// That skips the free setup, the final focus restore and the status
						// refresh after the catch.
						freeComparisonViewers.get(0).setInfoLine(Language.translate("Comparison needs more than one viewer."), InfoLine.getWarningForeground(), null,
								4000);
						return;
					}
					
					if (!anatAComparisonViewers.isEmpty()) {
						//
						// Effectuer la mise en compare anatomique
						//
						LOGGER.info("Trying anatomical compare for " + anatAComparisonViewers.size() + " viewers.");
						for (ImageSliceViewer isv : anatAComparisonViewers) {
							// The info line and progress state stay on for the whole anatomical
							// run and are cleared below on success or failure. An exception from
							// anatomicalComp skips the clearing and lands in the catch.
							isv.setInfoLine(Language.translate("Computing anatomical comparison") + "...");
							isv.setIndeterminateProgressState(true);
						}
		
						// Orientation is fixed to AXIAL. It is used only by the V2 first-viewer
						// search when this starter is not the originator.
						final boolean result = anatomicalComp(iAmTheOriginator, anatAComparisonViewers, ImageOrientation.AXIAL);
						// On failure the viewers join free comparison but also remain in
						// anatAComparisonViewers.
						if (result == false) {
							freeComparisonViewers.addAll(anatAComparisonViewers);
						} else {
							// On success, each anatomical viewer's synchronised patient position
							// becomes a new bed start point for every unflagged bed viewer of the
							// same study. This makes the bed group follow the anatomical
							// alignment.
							if (!bedComparisonViewers.isEmpty()) {
								// The viewers in anat compare group are now validated, and other viewers can be used as other bed start point
								for (ImageSliceViewer viewer : anatAComparisonViewers) {
									PatientPosition3D patientPosition = viewer.getSynchro().toPatientPosition();
									for (ImageSliceViewer otherV : bedComparisonViewers) {
										if (!otherV.isRegistrationReference() && viewer.getDicomStudy().isSameStudy(otherV.getDicomStudy())) {
											otherV.localBedPositionComparison(patientPosition, null, false);
										}
									}
								}
							}
						}
		
						for (ImageSliceViewer isv : anatAComparisonViewers) {
							isv.setInfoLine("");
							isv.setIndeterminateProgressState(false);
						}
					} else {
						// Reset registration manager
						registrationManager.reset(new HashSet<>());
					}
		
					//
					// update free compare viewers for bed compare
					//
					for (ImageSliceViewer viewer : freeComparisonViewers) {
		
						// A volumic study that reaches free comparison had no usable bed offset,
						// hence the red warning.
						if (viewer.getDicomStudy().isVolumicStudy()) {
							viewer.setInfoLine(Language.translate("Using free comparison.") + " " + Language.translate("No bed comparison offset was found."), Color.red, null, 4000);
						}
						viewer.synchro.freezeSynchronizationPoint();
						viewer.updateFromSynchronization();
						viewer.freeComparison(false);
						// Applique le domaine de comparison à l'ensemble des autres viewers de l'image si continue display activé
						if (viewer instanceof ImageWindow) {
							if(viewer.isContinuousDisplay()) {
								List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(viewer.getDicomStudy().getId());
								for(Viewer viewerForDoc : viewerListForDoc) {
									if(viewerForDoc != viewer && viewerForDoc instanceof ImageWindow && ((ImageWindow)viewerForDoc).isContinuousDisplay()) {
										((ImageWindow)viewerForDoc).setApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
					    				((ImageWindow)viewerForDoc).getImageWindowParam().setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
									}
								}
							}
						}
					}
		
					// restore focus point for originator
					if (focusPointBckp != null) {
						originatorViewer.setFocusPoint(focusPointBckp, false);
					}
					
					}// end OLD COMPARISON IMPLEMENTATION
				} catch (final Throwable t) {
					// The message names bed comparison, but the catch covers failures anywhere in
					// either path, including the new manager.
					LOGGER.error("Error while computing bed comparison viewers " + runIdChain, t);
				}
								
		
				// mise à jour de l'infoItem de comparison
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Comparison initialization requested {}", runIdChain);
				}
				
				// Runs only when the job reaches its end, not after the single-viewer early
				// return.
				ViewerManager.refreshComparisonModeStatus();
			}
		};
		
		// On the Swing event thread, the job gets its own thread so the registration work does not
		// block the event thread. Elsewhere it runs synchronously, so compare returns only once
		// grouping is finished.
		if(SwingUtilities.isEventDispatchThread()) {
			new Thread(runnable, "Bed Comparison" + initializeIDTracer).start();
		} else {
			runnable.run();
		}
	}


	/*============================================================================*/
	/* METHODES                                                                    */
	/*============================================================================*/
	private BedPositionStartPositionStrategyResult tryAndComputeBedCompare() {

		// Returns null when there are no bed candidates or no valid result. A result that must be
		// used ends the search at once. Otherwise the valid result with the highest confidence
		// factor wins, and on a tie the earlier one stays. Only the DICOM image position strategy
		// is registered.
		BedPositionStartPositionStrategyResult bestResult = null;
		if (!bedComparisonViewers.isEmpty()) {
			final List<BedPositionStartPositionStrategy> strategies = new ArrayList<BedPositionStartPositionStrategy>();
			strategies.add(new BedPositionDicomImagePositionStrategy());

			BedPositionStartPositionStrategy bestStrategy = null;
			for (BedPositionStartPositionStrategy strategy : strategies) {
				// The strategy gets a read-only view of the list and reports its split in the
				// result instead of editing the field.
				BedPositionStartPositionStrategyResult result = strategy.compute(Collections.unmodifiableList(bedComparisonViewers));
				if (result.mustBeUsed()) {
					bestResult = result;
					bestStrategy = strategy;
					break;
				} else if (result.isValid() && (bestResult == null || (bestResult.getConfidenceFactor() < result.getConfidenceFactor()))) {
					bestResult = result;
					bestStrategy = strategy;
				}
			}

			// Viewers are moved only when the winning result keeps at least two bed viewers. With
			// fewer, the result is still returned and the caller regroups.
			if (bestResult != null && bestResult.getBedComparisonViewers().size() > 1) {
				LOGGER.info("BedPositionComparison best strategy for start point is " + bestStrategy);
				// The field is replaced by a new Vector holding the result's viewers, not cleared
				// and refilled.
				bedComparisonViewers = new Vector<ImageSliceViewer>(bestResult.getBedComparisonViewers());
				final PatientPosition3D startPosition = bestResult.getStartPoint();
				PatientAxes startAxes = bestResult.getPatientAxes();
				for (ImageSliceViewer viewer : bedComparisonViewers) {
					// If the result has no axes, the first viewer's image 0 axes are taken once
					// and reused for every later viewer, so the whole group shares one axis frame.
					if (startAxes == null) {
						startAxes = viewer.getDicomStudy().getDicomImage(0).getPatientAxes();
					}
					// Every viewer gets the same start position, with false as the third argument;
					// anatomicalCompV2 passes true.
					viewer.localBedPositionComparison(startPosition, startAxes, false);
					// Applique le domaine de comparison à l'ensemble des autres viewers de l'image si continue display activé
					if (viewer instanceof ImageWindow) {
						if(viewer.isContinuousDisplay()) {
							List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(viewer.getDicomStudy().getId());
							for(Viewer viewerForDoc : viewerListForDoc) {
								if(viewerForDoc != viewer && viewerForDoc instanceof ImageWindow && ((ImageWindow)viewerForDoc).isContinuousDisplay()) {
									((ImageWindow)viewerForDoc).setApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
				    				((ImageWindow)viewerForDoc).getImageWindowParam().setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
								}
							}
						}
					}
				}
			}
			return bestResult;
		}
		return bestResult;
	}

	/**
	 * Anatomical compare is only possible with 3D viewers or CT studies
	 * @param window
	 * @return true if the viewer can take part in an anatomical comparison
	 */
	private boolean isViewerCompatibleWithAnatomicalComparison(final ImageSliceViewer window) {
		// A 3D viewer qualifies whatever its modality. Otherwise the modality must equal CT in any
		// letter case, so a null modality is rejected.
		if ("3D".equals(window.getViewerType())) {
			return true;
		}

		final dicomStudy study = window.getDicomStudy();
		return "CT".equalsIgnoreCase(study.getModality());
	}

	/**
	 * Exclude from the list of anatomical regActives viewers (anatAComparisonViewers) the viewer having a pixel spacing too different from the most common one
	 */
	@SuppressWarnings("unused")
	private void excludeFromAnatomyComparisonViewersWithDiffPixelSpacing() {
		try {
			Hashtable<Float, Integer> nbViewerHavingPixelSpacing = new Hashtable<Float, Integer>();

			// Voir combien de viewer on d'images ayant chacune des spacing 

			for (ImageSliceViewer viewer : anatAComparisonViewers) {
				dicomImage di = viewer.getDicomImages().get(viewer.getDicomImages().size() / 2); // Je prends pour tester celle du milieu
				Point2D.Float pixelSpacing = di.getDicomHeader().getPixelSpacing(0);
				float averagePixelSpacing = (pixelSpacing.x + pixelSpacing.y) / 2;
				Integer numberOfV = nbViewerHavingPixelSpacing.get(averagePixelSpacing);
				if (numberOfV == null) {
					nbViewerHavingPixelSpacing.put(averagePixelSpacing, 1);
				} else {
					nbViewerHavingPixelSpacing.put(averagePixelSpacing, numberOfV + 1);
				}
			}

			float mostCommonValue = -1;
			int maxNb = 0;
			Float key = null;
			Enumeration<Float> keys = nbViewerHavingPixelSpacing.keys();
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				int nb = nbViewerHavingPixelSpacing.get(key);
				if (nb > maxNb) {
					mostCommonValue = key;
					maxNb = nb;
				}
			}

			/*
			 * Set viewer with different pixel spacing than the "mostCommonValue" as bedComparison viewer 
			 */
			for (int i = 0; i < anatAComparisonViewers.size(); i++) {
				ImageSliceViewer viewer = anatAComparisonViewers.get(i);
				dicomImage di = viewer.getDicomImages().get(viewer.getDicomImages().size() / 2); // Je prends pour tester celle du milieu
				Point2D.Float pixelSpacing = di.getDicomHeader().getPixelSpacing(0);
				float averagePixelSpacing = (pixelSpacing.x + pixelSpacing.y) / 2;
				if (Math.abs((averagePixelSpacing - mostCommonValue) / mostCommonValue) > 0.25f) {
					LOGGER.info("Excluding viewer [" + viewer + "] from comparison: its pixel spacing (" + averagePixelSpacing + ") is too different from the average pixel spacing of the comparison (" + mostCommonValue + ")");
					bedComparisonViewers.add(viewer);
					anatAComparisonViewers.remove(i);
					i--;
				}
			}
		} catch (Throwable t) {
			LOGGER.error("Problem", t);
		}
	}

	/**
	 * Perform an anatomical comparison with the elected anatomical comparison version
	 * 
	 * @param iAmTheOriginator
	 * @param viewers
	 * @param orientation
	 */
	private boolean anatomicalComp(final boolean iAmTheOriginator, final List<ImageSliceViewer> viewers, ImageOrientation orientation) {
		LOGGER.info("anatomicalComp for " + viewers.size()+ " viewers.");
				
		// Viewer set the registration manager uses to elect a version; duplicates in the list
		// collapse.
		final Set<ImageSliceViewer> viewersToReconcileDisplays = new HashSet<ImageSliceViewer>(viewers);
		
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("Recomputing Anatomical Registration Algorithm to perform anatomical comparison");
		}
		// The elected version picks the algorithm. V2 always runs anatomicalCompV2. EXTERNAL runs
		// V3 only when every viewer is 3D; two 3D viewers and one 2D viewer go to V2. Any other
		// version returns false, and the caller moves the viewers to free comparison.
		final RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = RegistrationManager.getInstance().getElectedAnatomicalComparisonVersionWithManagedFailover(viewersToReconcileDisplays);
		
		// V2 (2D views)
		
		if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.V2) {
			return anatomicalCompV2(iAmTheOriginator, viewers, orientation);	
		}
		else if (anatomicalComparisonVersion == RegistrationManager.AnatomicalComparisonVersion.EXTERNAL) {
			// V3 (3D views)
			boolean modeAnatv3 = true;
			for (ImageSliceViewer viewer : viewers) {
				if(!"3D".equals(viewer.getViewerType())) {
					modeAnatv3 = false;
				}
			}
			boolean result = false;
			if (modeAnatv3) {				
				result = anatomicalCompV3(viewers);
			} else {
				// Mixed 2D v 3D are still treated by V2 algorithm, in the managed failover way
				result = anatomicalCompV2(iAmTheOriginator, viewers, orientation);
			}
			return result;
		}
				
		return false; // no one responsible for registration found
	}
	
	/**
	 * Anatomical comparison V2: places every viewer at a common position using its offsets against the first viewer
	 * 
	 * @param iAmTheOriginator
	 * @param viewers
	 * @param orientation
	 * @return
	 */
	private boolean anatomicalCompV2(final boolean iAmTheOriginator, final List<ImageSliceViewer> viewers, final ImageOrientation orientation) {
		// First viewer: the forced originalViewer, otherwise the current viewer when this starter
		// is the originator. Otherwise it is the result of getViewerWithMaxZPos around the current
		// viewer, falling back to the current viewer.
		ImageSliceViewer firstViewer = null;
		if (originalViewer != null) {
			firstViewer = originalViewer;
		} else if (iAmTheOriginator) {
			firstViewer = ViewerManager.getCurrentImageSliceViewer();
			LOGGER.info("IAmTheOriginator ==> first viewer = current viewer = " + firstViewer);
		} else {
			firstViewer = getViewerWithMaxZPos(ViewerManager.getCurrentImageSliceViewer(), orientation);
			LOGGER.info("IAm NOT TheOriginator ==> first viewer = previous viewer = " + firstViewer);
			if (firstViewer == null) {
				firstViewer = ViewerManager.getCurrentImageSliceViewer();
			}
		}

		/* Prepare structures:
		 *
		 *  - firstImageShifts :
		 *     ( ImageSliceViewer,
		 *       // Contains the x,y,z shift here to have the middle head (for example) of the image of this ImageSliceViewer at the same physical location than the middle head of the image of the first ImageSliceViewer
		 *       AnatomicalComparisonOffsets,
		 *     )
		 */
		Map<ImageSliceViewer, AnatomicalComparisonOffsets> firstImageShifts = new HashMap<ImageSliceViewer, AnatomicalComparisonOffsets>();
		// The first viewer's entry is a freshly built offsets object. It is skipped in the loop,
		// so it is never compared with itself.
		firstImageShifts.put(firstViewer, new AnatomicalComparisonOffsets());

		// Simple call to the anatomical comparison algorithm
		for (ImageSliceViewer imageSliceViewer : viewers) {

			if (imageSliceViewer != firstViewer) {
				// Each other viewer is compared as a pair with the first viewer, which is put
				// first in the pair. The provider chooses the implementation for that pair.
				List<ImageSliceViewer> viewersList = new ArrayList<ImageSliceViewer>();

				viewersList.add(firstViewer);
				viewersList.add(imageSliceViewer);

				IAnatomicalComparison anatomicalComparisonObject = AnatomicComparisonProvider.getAnatomicalComparison(viewersList);
				AnatomicalComparisonOffsets shiftFirst = anatomicalComparisonObject.compareAnatomy(viewersList);
				shiftFirst.invertZoffset(); // inverse the offset as we wanted to compare against the first viewer
				LOGGER.info("Viewer (" + imageSliceViewer + "): shiftFirst = " + shiftFirst);

				firstImageShifts.put(imageSliceViewer, shiftFirst);
			}
		}

		PatientPosition3D patientPositionFirstViewer;

		// Start value only; the search loop overwrites it on its first pass.
		double zOffset = Integer.MAX_VALUE;

		/* Compute offset between first viewer current position versus first viewer image 0
		 */
		patientPositionFirstViewer = firstViewer.getFocusPoint();
		LOGGER.info("First viewer (" + firstViewer + "): current patient pos = " + patientPositionFirstViewer);
		// The centre voxel of image 0 (half width, half height, slice 0) is the first viewer's
		// anchor. firstViewerOffsetZ is the focus Z minus that anchor's Z, so a focus at 120 and
		// an anchor at 40 give 80. It stays 0 if either position is null.
		dicomImage imageFV = firstViewer.getDicomStudy().getMprDicomImages()[0];
		PatientPosition3D patientPositionFirstViewerImage0 = imageFV.getPatientAxes().computePatientPosition(new VoxelPosition3D((imageFV.getFinalWidth() / 2), (imageFV.getFinalHeight() / 2), 0));

		double firstViewerOffsetZ = 0;
		if ((patientPositionFirstViewer != null) && (patientPositionFirstViewerImage0 != null)) {
			firstViewerOffsetZ = patientPositionFirstViewer.getZ() - patientPositionFirstViewerImage0.getZ();
		}
		LOGGER.info("First viewer (" + firstViewer + "): patient pos (image 0) = " + patientPositionFirstViewerImage0 + " ==> delta = " + firstViewerOffsetZ);

		/*
		 * Algorithm to find at what delta we have a middle head of the first viewer image 0 different from:
		 *
		 * 1) The 2 extremes (first and last) head of each viewer
		 */
		class CommonPatientPositionFinder {
			/**
			 * Returns true when every viewer with a study maps image 0's centre, moved by zOffset
			 * minus its own Z offset, to an image other than the first or last of its MPR stack. A
			 * null match or an end-image match rejects the offset. For example, with a Z offset of
			 * 10 and a zOffset of 80, the centre Z moves by 70.
			 */
			boolean dumpMe(double zOffset) {
				boolean ret = true;
				for (ImageSliceViewer imageSliceViewer : firstImageShifts.keySet()) {
					if (imageSliceViewer.getDicomStudy() != null) {
						
						AnatomicalComparisonOffsets firstImageShift = firstImageShifts.get(imageSliceViewer);
						dicomImage[] mprDicomImages = imageSliceViewer.getDicomStudy().getMprDicomImages();
						short xSize = imageSliceViewer.getDicomStudy().getXSize();
						short ySize = imageSliceViewer.getDicomStudy().getYSize();
						dicomImage image = mprDicomImages[0];
						PatientPosition3D patientPosition = image.getPatientAxes().computePatientPosition(new VoxelPosition3D(xSize / 2, ySize / 2, 0));
						
						patientPosition.setZ(patientPosition.getZ() + zOffset - firstImageShift.getZOffset());

						dicomImage isInStudy = imageSliceViewer.getDicomStudy().getClosestDicomImage(patientPosition);

						if ((isInStudy == null) || (isInStudy == mprDicomImages[0]) || (isInStudy == mprDicomImages[mprDicomImages.length - 1])) {
							ret = false;
							break;
						}
					}
				}
				return ret;
			}
		}
		CommonPatientPositionFinder positionFinder = new CommonPatientPositionFinder();
		
		// Find iteratively an optimal common Z
		int i = 0;
		// Searches outward from the first viewer's own offset: i = 0 is tested twice, then +1, −1,
		// +2, −2 and so on up to 299 either side. The first accepted offset wins, so at equal
		// distance the positive side is preferred.
		for (i = 0; i < 300; i++) {
			zOffset = 0 + firstViewerOffsetZ + i;
			if (positionFinder.dumpMe(zOffset)) {
				break;
			}

			zOffset = 0 +firstViewerOffsetZ - i;
			if (positionFinder.dumpMe(zOffset)) {
				break;
			}
		}

		// If a common Z is not found, then we set the Z to the same as the first viewer.	
		if (i == 300 || zOffset == Integer.MAX_VALUE) {
			// When no offset is accepted, i ends at 300 and zOffset would hold the last negative
			// try, so it is reset to the first viewer's own offset.
			zOffset = firstViewerOffsetZ;
		}
		
		// The axes come from whichever viewer the HashMap yields first, which is not necessarily
		// firstViewer. Every viewer is then placed in that one axis frame.
		PatientAxes patientAxes = null;

		/*
		 * On applique le déplacement de chaque viewer par rapport au premier viewer portant le même zOffset
		 */
		for (ImageSliceViewer imageSliceViewer : firstImageShifts.keySet()) {
			AnatomicalComparisonOffsets firstImageShift = firstImageShifts.get(imageSliceViewer);

			dicomImage image = imageSliceViewer.getDicomStudy().getMprDicomImages()[0];
			short xSize = imageSliceViewer.getDicomStudy().getXSize();
			short ySize = imageSliceViewer.getDicomStudy().getYSize();
			VoxelPosition3D voxelPosition = new VoxelPosition3D(xSize / 2, ySize / 2, 0);

			PatientPosition3D patientPosition = image.getPatientAxes().computePatientPosition(voxelPosition);
			LOGGER.info("Viewer (" + imageSliceViewer + "): patient pos (image 0) = " + patientPosition + " voxelPosition = " + voxelPosition);
			// Target: image 0 centre, plus this viewer's X and Y offsets, plus the common zOffset,
			// minus its own Z offset. This is the same Z rule dumpMe tested. For example, centre Z
			// 40, zOffset 80 and Z offset 10 give 110.
			patientPosition.setX(patientPosition.getX() + firstImageShift.getXOffset());
			patientPosition.setY(patientPosition.getY() + firstImageShift.getYOffset());
			patientPosition.setZ(patientPosition.getZ() + zOffset);
			patientPosition.setZ(patientPosition.getZ() - firstImageShift.getZOffset());
			LOGGER.info("Viewer (" + imageSliceViewer + "): going to patient pos = " + patientPosition + " voxelPosition = " + image.getPatientAxes().computeVoxelPosition3D(patientPosition));
			if (patientAxes == null) {
				patientAxes = image.getPatientAxes();
				LOGGER.info("Setting axes on " + imageSliceViewer.getDicomStudy().getId() + " to " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(patientAxes.getArrayReference()), true));
			}
			imageSliceViewer.localBedPositionComparison(patientPosition, patientAxes, true);
		}

		// V2 has no failure result. Only an exception stops it, and that exception reaches the
		// job's catch.
		return true;
	}
	
	/**
	 * Anatomical comparison V3 for 3D viewers
	 * 
	 * @param viewers
	 */
	@SuppressWarnings("deprecation")
	private boolean anatomicalCompV3(final List<ImageSliceViewer> viewers) {
		
		/* If there is a reference viewer in the list, be ensure to use it. Else, use the original viewer */
		ImageSliceViewer referenceViewer = null;
		// If several viewers are flagged as registration reference, the last in list order wins.
		// With none flagged, originalViewer is used. If that is null too, the manager's own
		// reference is taken once it proves valid.
		for (ImageSliceViewer viewer : viewers) {
			if(viewer.isRegistrationReference()) {
				referenceViewer = viewer;
			}
		}
		
		if(referenceViewer == null) {
			referenceViewer = originalViewer;
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Reference viewer not set, will use original viewer: " + (referenceViewer != null ? referenceViewer.getTitle() : "<none>"));
			}
		}
		
		// The manager splits the viewers into a reference group and model peers. The branches
		// below show it is invalid when there is no reference group, no reference, or nothing to
		// compare.
		final AnatomicalComparisonManager anatomicalComparisonManager = new AnatomicalComparisonManager(viewers, referenceViewer);
		
		if (anatomicalComparisonManager.isValid()) {
			if (referenceViewer == null) {
				referenceViewer = anatomicalComparisonManager.getReference();
			}			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Starting anatomy comparison with reference viewer: " + (referenceViewer != null ? referenceViewer.getTitle() : "<none>"));
			}
			// The reference viewer's focus is saved before any peer registration runs and is put
			// back after every group has been updated.
			final PatientPosition3D focusPointBckp = referenceViewer.getFocusPoint();
			anatomicalComparisonManager.getPeers().stream().forEach(anatomicalPeer -> {
				// For each peer, registration between its reference and model groups runs before
				// the model viewers apply it. The reference group's viewers apply theirs only
				// after all peers are done.
				registrationManager.performCompareRegistration(anatomicalPeer.getReferenceViewerGroup(), anatomicalPeer.getModelViewerGroup());
				anatomicalPeer.getModelViewerGroup().getViewers().stream().forEach(modelViewer -> {
					modelViewer.localAnatomicalComparison();
				});
			});
			anatomicalComparisonManager.getReferenceGroup().getViewers().stream().forEach(refViewer -> {
				refViewer.localAnatomicalComparison();
			});
			referenceViewer.setFocusPoint(focusPointBckp, false);
			
			return true;
			
		} else {
			// AnatomicalComparisonManager not valid
			if (anatomicalComparisonManager.getReferenceGroup() == null) {
				LOGGER.error("AnatomicalCompV3 : can't compute, reference viewer group is not defined");
			} else if (anatomicalComparisonManager.getReference() == null){
				LOGGER.error("AnatomicalCompV3 : can't compute, reference viewer is not defined");
			} else {
				LOGGER.info("AnatomicalCompV3 : can't compute, nothing to compare");
			}
			// Returning false makes the caller move these viewers to free comparison.
			return false;
		}
	}

	public List<ImageSliceViewer> getAnatAComparisonViewers() {
		return anatAComparisonViewers;
	}

	/**
	 * Like the other setters, this takes effect only if it is called before the job runs.
	 */
	public void setUseAnatomyComparison(final boolean useAnatomyComparison) {
		this.useAnatomyComparison = useAnatomyComparison;
	}

	public void setiAmTheOriginator(boolean iAmTheOriginator) {
		this.iAmTheOriginator = iAmTheOriginator;
	}

	/**
	 * Forces this viewer as the reference in the older grouping and as the first viewer in V2. It
	 * is also the V3 reference when no viewer in the list is flagged.
	 */
	public void setOriginalViewer(ImageSliceViewer viewer) {
		originalViewer = viewer;
	}

	/**
	 * Returns the image slice viewer with the lowest image 0 centre Z among those whose middle
	 * image has the given orientation. The search starts from the current viewer, which counts
	 * even if its own orientation differs. Only a strictly lower Z replaces the candidate, so with
	 * current Z 50 and two others at 30, the first 30 found is returned.
	 */
	private static ImageSliceViewer getViewerWithMaxZPos(final ImageSliceViewer currentViewer, final ImageOrientation orientation) {
		ImageSliceViewer current = currentViewer;
		dicomImage imageFV = currentViewer.getDicomStudy().getDicomImage(0);
		PatientPosition3D patientPositionFirstViewerImage0 = imageFV.getPatientAxes().computePatientPosition(new VoxelPosition3D((imageFV.getFinalWidth() / 2), (imageFV.getFinalHeight() / 2), 0));
		double max = patientPositionFirstViewerImage0.getZ();
		for (Viewer v : ViewerManager.getViewerList()) {
			if (v instanceof ImageSliceViewer) {
				// Orientation is read from each viewer's middle image; with ten images that is
				// index 5.
				if (orientation.equals(DicomUtilities.getACSOrientation(((ImageSliceViewer) v).getDicomImages().get(((ImageSliceViewer) v).getDicomImages().size() / 2), false))) {
					imageFV = ((ImageSliceViewer) v).getDicomStudy().getDicomImage(0);
					patientPositionFirstViewerImage0 = imageFV.getPatientAxes().computePatientPosition(new VoxelPosition3D((imageFV.getFinalWidth() / 2), (imageFV.getFinalHeight() / 2), 0));
					if (patientPositionFirstViewerImage0.getZ() < max) {
						current = (ImageSliceViewer) v;
						max = patientPositionFirstViewerImage0.getZ();
					}

				}
			}
		}
		return current;
	}

	/**
	 * If this is never called, the job picks the excluded reference on its first run.
	 */
	public void setExcludedReferenceViewer(Viewer excludedReferenceViewer) {
		this.excludedReferenceViewer = excludedReferenceViewer;
	}
}
