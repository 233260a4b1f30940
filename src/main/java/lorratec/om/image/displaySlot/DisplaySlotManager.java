/*
 * Keeps one shared set of display slots, built from a hanging protocol and a list of displayed
 * studies, and answers lookups on it. reset(studies, hp) stores both inputs, copies each screen's
 * grid size into optimizedScreens, then compute() groups the studies into slots by viewer
 * position. compute() then swaps paired current/history slots, drops slots with no viewers, and
 * lets optimizeSlots compact the grids. optimizeSlots rewrites each slot's screen, row and column
 * and shrinks optimizedScreens to match. getSlot, getSlotForStudy, getViewersOnFront and
 * getCoupleViewers all read that state, so they reflect the last reset(studies, hp) call.
 */
package lorratec.om.image.displaySlot;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.HistoryOrdering;
import lorratec.om.hangingprotocol.enums.LinkageOption;
import lorratec.om.hangingprotocol.enums.OptimizeOption;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.hangingprotocol.wrappedcomponent.Viewer;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.enums.DisplayOptimisationSlotMode;
import lorratec.util.Archivable;
import lorratec.util.ObjectMatrix;

public final class DisplaySlotManager {

	private static final DisplaySlotManager		INSTANCE			= new DisplaySlotManager();

	private static final Logger					LOGGER				= LoggerFactory.getInstance().getDefaultLogger();

	private List<DisplayedStudy>				studies;
	private HangingProtocolData					hp;
	/**
	 * Replaced, not cleared, by reset(studies, hp) and again by the filtering step in compute().
	 */
	private Set<DisplaySlot>					slots				= new HashSet<>();
	/**
	 * Working copies of the screen grid sizes, keyed by screen id; optimizeSlots overwrites their
	 * sizes while hp's own screens keep the configured values.
	 */
	private final Map<Integer, Screen>			optimizedScreens	= new HashMap<>();

	public static DisplaySlotManager getInstance() {
		return INSTANCE;
	}

	private DisplaySlotManager() {
		reset();
	}

	/**
	 * Clears slots in place, whereas reset(studies, hp) swaps in a new set.
	 */
	public void reset() {
		studies = null;
		hp = null;
		slots.clear();
		optimizedScreens.clear();
	}

	public void reset(List<DisplayedStudy> studies, HangingProtocolData hp) {
		this.studies = studies;
		this.hp = hp;
		slots = new HashSet<>();
		initOptimizedScreenSize();
		compute();
	}

	/**
	 * Builds new Screen objects so that later resizing never touches hp's screens. The screen with
	 * id -1 is kept only when ScreenUtilities reports the admin screen, matching how compute() and
	 * getOptimizedScreens treat id -1.
	 */
	private void initOptimizedScreenSize() {
		optimizedScreens.clear();
		for (Screen screen : hp.getScreenConfiguration()) {
			if (screen.getId() == -1 && !ScreenUtilities.isLorratecAdminScreenPresent()) {
				continue;
			}
			optimizedScreens.put(screen.getId(), new Screen(screen.getId(), screen.getViewerHorizontally(), screen.getViewerVertically()));
		}
	}

	private void compute() {
		if (hp == null) {
			return;
		}
		for (DisplayedStudy study : studies) {
			for (Viewer viewer : hp.getViewersConfiguration()) {
				// Only viewers with exactly one check take part, because that check decides which
				// studies belong to the slot.
				if (viewer.getChecks().size() != 1) {
					continue;
				}
				Archivable check = viewer.getChecks().get(0);

				DisplaySlot currentSlot = null;
				// Hanging-protocol positions are 1-based and slots are 0-based, so column 2, row 1
				// becomes column 1, row 0; note the constructor takes column before row.
				DisplaySlot newSlot = new DisplaySlot(viewer.getScreen(), viewer.getColumn() - 1, viewer.getRow() - 1, DisplayOptimisationSlotMode.OPTIMIZE_SLOT_STACK, check);
				// Viewers at the same cell share the first slot made there, and that slot keeps
				// the first viewer's check.
				for (DisplaySlot slot : slots) {
					if (slot.hasSamePosition(newSlot)) {
						currentSlot = slot;
						break;
					}
				}
				if (currentSlot == null) {
					currentSlot = newSlot;
					// Without the admin screen a -1 slot is neither stored nor given the study.
					if (currentSlot.getScreenId() == -1 && !ScreenUtilities.isLorratecAdminScreenPresent()) {
						continue;
					}
					slots.add(currentSlot);
				}
				// The outer loop runs over studies, so each slot receives its studies in list
				// order.
				if (check.isToBeArchived(study.getDicomStudy())) {
					currentSlot.addStudy(study);
				}
			}
		}
		swapOrder();
		// Slots that received no viewers are dropped, so optimizeSlots sees their cells as empty.
		slots = slots.stream().filter(slot -> slot.getViewers() != null && !slot.getViewers().isEmpty()).collect(Collectors.toSet());
		optimizeSlots(hp.getOptimizeOption(), hp.getLinkageOption());
	}

	/**
	 * Runs only for DESCENDING history order. A group is swapped only when it holds exactly two
	 * slots; groups of one or three or more are left as they are.
	 */
	private void swapOrder() {
		if (hp != null && hp.getCompareWithHistoryOrder() == HistoryOrdering.DESCENDING) {
			// group slots whose checks only differ by current/history study and mammo classification
			Map<String, List<DisplaySlot>> slotMap = new HashMap<>();
			for (DisplaySlot slot : slots) {
				// The key normalises the check's text so the current and history variants of one
				// check, with or without an MG/TOMO clause, land in the same group.
				String key = slot.getCheck().toString();
				key = key.replace("study.isCurrentStudy=0", "study.isCurrentStudy=1");
				key = key.replace("AND study.mammoclassification=@''MG'' ", "");
				key = key.replace("AND study.mammoclassification=@''TOMO'' ", "");
				List<DisplaySlot> slotList = slotMap.get(key);
				if (slotList == null) {
					slotList = new ArrayList<>();
					slotMap.put(key, slotList);
				}
				slotList.add(slot);
			}
			for (String key : slotMap.keySet()) {
				List<DisplaySlot> slotList = slotMap.get(key);
				if (slotList.size() == 2) {
					slotList.get(0).swapSlotViewers(slotList.get(1));
				}
			}
		}
	}

	/**
	 * Returns the first matching slot in set iteration order. A slot on screen -1 counts only when
	 * at least two screens exist; otherwise the method logs a warning and returns null.
	 */
	public DisplaySlot getSlotForStudy(DisplayedStudy study) {
		for (DisplaySlot slot : slots) {
			if (slot.hasStudy(study) && (slot.getScreenId() != -1 || ScreenUtilities.getNumberOfScreen() >= 2)) {
				return slot;
			}
		}
		LOGGER.warn("Slot for study " + study.getDicomStudy().getName() + " not found !!!");
		return null;
	}

	/**
	 * Positions are the ones written by optimizeSlots, not those from the hanging protocol.
	 */
	public DisplaySlot getSlot(int screenId, int row, int column) {
		for (DisplaySlot slot : slots) {
			if (slot.getScreenId() == screenId && slot.getRow() == row && slot.getColumn() == column) {
				return slot;
			}
		}
		return null;
	}

	public HangingProtocolData getHP() {
		return hp;
	}

	/**
	 * With true this returns the live map itself; with false it returns a new map without id -1
	 * that still holds the same Screen objects.
	 */
	public Map<Integer, Screen> getOptimizedScreens(boolean withAdminScreen) {
		if (withAdminScreen) {
			return optimizedScreens;
		}
		Map<Integer, Screen> result = new HashMap<>();
		for (Integer id : optimizedScreens.keySet()) {
			if ((id).intValue() != -1) {
				result.put(id, optimizedScreens.get(id));
			}
		}
		return result;
	}

	/**
	 * Steps run in a fixed order: build one matrix per screen, merge if linked, drop empty columns
	 * and rows, split back, then write positions and sizes. Any exception is logged, and slots
	 * already repositioned keep their new values.
	 */
	private void optimizeSlots(OptimizeOption optimizeType, LinkageOption linkageOption) {
		if (slots == null || slots.isEmpty() || optimizeType == null) {
			return;
		}
		try {
			Map<Integer, ObjectMatrix<DisplaySlot>> slotMatrices = new HashMap<>();
			for (Screen screen : hp.getScreenConfiguration()) {
				if (screen.getId() != -1) {
					// Each matrix starts at the configured size, with rows from
					// getViewerVertically and columns from getViewerHorizontally; screen -1 gets
					// no matrix.
					ObjectMatrix<DisplaySlot> matrix = new ObjectMatrix<>(screen.getViewerVertically(), screen.getViewerHorizontally());
					slotMatrices.put(screen.getId(), matrix);
					for (DisplaySlot slot : slots) {
						if (slot.getScreenId() == screen.getId() && slot.getViewers() != null && !slot.getViewers().isEmpty()) {
							matrix.set(slot.getRow(), slot.getColumn(), slot);
						}
					}
				}
			}

			// Taken before merging, because the split afterwards must restore this many parts.
			int screenCount = slotMatrices.size();
			// linked screens are merged into a single matrix before optimization, then split back
			if (linkageOption != null) {
				Iterator<Integer> screenIds = slotMatrices.keySet().iterator();
				if (screenIds.hasNext()) {
					ObjectMatrix<DisplaySlot> mergedMatrix = slotMatrices.get(screenIds.next());
					while (screenIds.hasNext()) {
						if (linkageOption == LinkageOption.HORIZONTAL) {
							mergedMatrix = mergedMatrix.horzConcat(slotMatrices.get(screenIds.next()));
						} else if (linkageOption == LinkageOption.VERTICAL) {
							mergedMatrix = mergedMatrix.vertConcat(slotMatrices.get(screenIds.next()));
						}
					}
					slotMatrices.clear();
					// The merged matrix is stored under key 0 until it is split back.
					slotMatrices.put(0, mergedMatrix);
				}
			}

			for (Integer screenId : slotMatrices.keySet()) {
				ObjectMatrix<DisplaySlot> slotMatrice = slotMatrices.get(screenId);
				// VERTICAL removes empty columns and HORIZONTAL removes empty rows, exactly as
				// coded; the size check keeps at least one column or row.
				if ((optimizeType == OptimizeOption.VERTICAL || optimizeType == OptimizeOption.ALL) && slotMatrice.getColumnSize() > 1) {
					slotMatrice = slotMatrice.removeEmptyColumn();
				}
				if ((optimizeType == OptimizeOption.HORIZONTAL || optimizeType == OptimizeOption.ALL) && slotMatrice.getRowSize() > 1) {
					slotMatrice = slotMatrice.removeEmptyRow();
				}
				slotMatrices.put(screenId, slotMatrice);
			}

			if (linkageOption != null) {
				ObjectMatrix<DisplaySlot> mergedMatrix = slotMatrices.get(0);
				slotMatrices.clear();
				List<ObjectMatrix<DisplaySlot>> splittedSlotMatrices = null;
				if (linkageOption == LinkageOption.HORIZONTAL) {
					splittedSlotMatrices = mergedMatrix.horzSplit(screenCount);
				} else if (linkageOption == LinkageOption.VERTICAL) {
					splittedSlotMatrices = mergedMatrix.vertSplit(screenCount);
				}
				// For two screens, a split that yields one matrix with two columns (or two rows)
				// is spread out. Its cell (0,0) goes to the first screen and cell (0,1), or (1,0)
				// for two rows, goes to the second, each as its own 1x1 matrix.
				if (splittedSlotMatrices != null && splittedSlotMatrices.size() == 1 && screenCount == 2 && splittedSlotMatrices.get(0) != null &&
					(splittedSlotMatrices.get(0).getColumnSize() == 2 || splittedSlotMatrices.get(0).getRowSize() == 2)) {
					DisplaySlot displaySlot1 = splittedSlotMatrices.get(0).get(0, 0);
					DisplaySlot displaySlot2 = splittedSlotMatrices.get(0).get(splittedSlotMatrices.get(0).getRowSize() == 2 ? 1 : 0, splittedSlotMatrices.get(0).getRowSize() == 2 ? 0 : 1);
					splittedSlotMatrices.clear();
					splittedSlotMatrices.add(new ObjectMatrix<>(1, 1));
					splittedSlotMatrices.add(new ObjectMatrix<>(1, 1));
					splittedSlotMatrices.get(0).set(0, 0, displaySlot1);
					splittedSlotMatrices.get(1).set(0, 0, displaySlot2);
				}
				// Pads with empty 1x1 matrices so every screen index up to screenCount has one.
				for (int i = splittedSlotMatrices.size(); i < screenCount; i++) {
					splittedSlotMatrices.add(new ObjectMatrix<>(1, 1));
				}
				if (splittedSlotMatrices != null) {
					for (int i = 0; i < screenCount; i++) {
						// Parts are matched to screen ids by index in hp's screen configuration
						// order.
						slotMatrices.put(hp.getScreenConfiguration().get(i).getId(), splittedSlotMatrices.get(i));
					}
				}
			}

			// Each slot's coordinates become its cell in the compacted matrix, so getSlot must be
			// called with these new values.
			for (Integer screenId : slotMatrices.keySet()) {
				ObjectMatrix<DisplaySlot> matrix = slotMatrices.get(screenId);
				if (matrix == null) {
					continue;
				}
				for (int i = 0; i < matrix.getRowSize(); i++) {
					for (int j = 0; j < matrix.getColumnSize(); j++) {
						DisplaySlot slot = matrix.get(i, j);
						if (slot != null) {
							slot.setScreenId(screenId);
							slot.setRow(i);
							slot.setColumn(j);
						}
					}
				}
			}

			// Screens with no matrix keep the size copied in initOptimizedScreenSize; a null
			// matrix counts as 1x1.
			for(int screenId : optimizedScreens.keySet()) {
				Screen screen = optimizedScreens.get(screenId);
				if (slotMatrices.containsKey(screenId)) {
					ObjectMatrix slotMatrix = slotMatrices.get(screenId);
					if (slotMatrix != null) {
						screen.setViewerHorizontally(slotMatrix.getColumnSize());
						screen.setViewerVertically(slotMatrix.getRowSize());
					} else {
						screen.setViewerHorizontally(1);
						screen.setViewerVertically(1);
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("Unable to optimize slots", e);
		}
	}

	/**
	 * For every slot other than refSlot whose first viewer has a different modality, brings to the
	 * front the first viewer with the requested modality. The test reads the slot's first viewer,
	 * not the one currently in front, and blank modalities do nothing.
	 */
	public void displayViewersWithSameModality(String modality, DisplaySlot refSlot) {
		if (StringUtils.isBlank(modality)) {
			return;
		}
		for (DisplaySlot slot : slots) {
			if (slot != refSlot) {
				List<DicomStudyViewer> viewers = slot.getViewers();
				if (viewers == null || viewers.isEmpty() || viewers.get(0) == null || viewers.get(0).getDicomStudy() == null) {
					continue;
				}
				if (!modality.equals(viewers.get(0).getDicomStudy().getModalityEx())) {
					for (DicomStudyViewer viewer : viewers) {
						if (viewer.getDicomStudy() != null && modality.equals(viewer.getDicomStudy().getModalityEx())) {
							slot.showViewer(viewer);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Adds at most one viewer per slot, in set iteration order, and skips slots with no front
	 * viewer.
	 */
	public List<lorratec.om.Viewer> getViewersOnFront() {
		List<lorratec.om.Viewer> result = new ArrayList<>();
		for (DisplaySlot slot : slots) {
			if (slot != null && slot.getViewerOnFront() != null && slot.getViewerOnFront().getViewer() != null) {
				result.add(slot.getViewerOnFront().getViewer());
			}
		}
		return result;
	}

	/**
	 * Every front ImageSliceViewer whose study is MAMMO or TOMO goes into the rest list. Couples
	 * are then made side by side: row i of two one-column screens of equal height, else column 0
	 * with column 1 of each optimized two-column screen. For example, a 2x3 screen yields three
	 * couples.
	 */
	public CoupleViewers getCoupleViewers() {
		CoupleViewers result = new CoupleViewers();

		result.addAllToRest(getViewersOnFront().stream()
				.filter(element -> {
					if (element instanceof ImageSliceViewer && ((ImageSliceViewer) element).getDicomStudy() != null) {
						MammoModality mammoClassification = ((ImageSliceViewer) element).getDicomStudy().getMammoClassification();
						return mammoClassification == MammoModality.MAMMO || mammoClassification == MammoModality.TOMO;
					}
					return false;
				}).map(element -> (ImageSliceViewer) element)
				.collect(Collectors.toList()));

		if (hp != null) {
			// This test uses hp's configured sizes and ids, while getSlot inside addCoupleViewer
			// looks up the optimized positions.
			if (hp.getScreenConfiguration().size() == 2 && hp.getScreenConfiguration().get(0).getViewerHorizontally() == 1 && hp.getScreenConfiguration().get(1).getViewerHorizontally() == 1 &&
					hp.getScreenConfiguration().get(0).getViewerVertically() == hp.getScreenConfiguration().get(1).getViewerVertically()) {
				for (int i = 0; i < hp.getScreenConfiguration().get(0).getViewerVertically(); i++) {
					addCoupleViewer(hp.getScreenConfiguration().get(0).getId(), i, 0, hp.getScreenConfiguration().get(1).getId(), i, 0, result);
				}
			} else {
				for (Screen screen : optimizedScreens.values()) {
					if (screen != null && screen.getViewerHorizontally() == 2) {
						for (int i = 0; i < screen.getViewerVertically(); i++) {
							addCoupleViewer(screen.getId(), i, 0, screen.getId(), i, 1, result);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * A couple is added only when both positions hold a slot whose front viewer is an
	 * ImageSliceViewer; the modality is not checked here.
	 */
	private void addCoupleViewer(int screenId1, int row1, int column1, int screenId2, int row2, int column2, CoupleViewers coupleViewers) {
		DisplaySlot slot1 = getSlot(screenId1, row1, column1);
		DisplaySlot slot2 = getSlot(screenId2, row2, column2);
		if (slot1 == null || slot2 == null) {
			return;
		}
		ImageSliceViewer viewer1 = getImageSliceViewer(slot1);
		ImageSliceViewer viewer2 = getImageSliceViewer(slot2);
		if (viewer1 != null && viewer2 != null) {
			coupleViewers.addCouple(viewer1, viewer2);
		}
	}

	private ImageSliceViewer getImageSliceViewer(DisplaySlot slot) {
		return slot != null && slot.getViewerOnFront() != null && slot.getViewerOnFront().getViewer() != null && slot.getViewerOnFront().getViewer() instanceof ImageSliceViewer ? (ImageSliceViewer) slot.getViewerOnFront().getViewer() : null;
	}
}
