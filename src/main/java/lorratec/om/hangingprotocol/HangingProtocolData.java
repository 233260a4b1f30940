/*
 * Holds the configuration of one hanging protocol and fills it from either an XML or a flat text
 * file. Reading peeks at the first line to pick a matching parser and wrapper, and the wrapper
 * then pushes the parsed values into this object through its setters. Many setters take raw text,
 * split it, store typed values, and usually log a bad value instead of throwing. Sorting ties
 * several setters together: the document comparator is built from the comparator type, the sort
 * criteria and the conversion map, using whatever those hold when it is built. copy() produces an
 * independent instance with a fresh id.
 */
package lorratec.om.hangingprotocol;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.db.Correspondancies;
import lorratec.extention.AbstractButtonExtension;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.StudyResolutionSizeList;
import lorratec.om.hangingprotocol.comparator.enums.DocumentComparatorType;
import lorratec.om.hangingprotocol.comparator.factory.DocumentComparatorFactory;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.ActionAlias;
import lorratec.om.hangingprotocol.enums.CompareLayout;
import lorratec.om.hangingprotocol.enums.CompareWithHistoryLayout;
import lorratec.om.hangingprotocol.enums.HistoryOrdering;
import lorratec.om.hangingprotocol.enums.LinkageOption;
import lorratec.om.hangingprotocol.enums.OptimizeOption;
import lorratec.om.hangingprotocol.enums.PreviewerOpeningMode;
import lorratec.om.hangingprotocol.filter.HangingProtocolFilterTags;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.parser.HangingProtocolParser;
import lorratec.om.hangingprotocol.parser.factory.HangingProtocolParserFactory;
import lorratec.om.hangingprotocol.parser.impl.FlatHangingProtocolParser;
import lorratec.om.hangingprotocol.parser.impl.XmlHangingProtocolParser;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceData;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.hangingprotocol.wrappedcomponent.Viewer;
import lorratec.om.hangingprotocol.wrapper.HangingProtocolWrapper;
import lorratec.om.hangingprotocol.wrapper.factory.HangingProtocolWrapperFactory;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Info;
import lorratec.om.image.SliceIndex;
import lorratec.om.image.mammo.partialView.PartialView;
import lorratec.util.Archivable;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

/**
 * Extends Info for the name, id, realName and file reading it inherits. Cloneable backs copy(),
 * which starts from Object.clone and then replaces the mutable members that need their own copies.
 */
public class HangingProtocolData extends Info implements Cloneable {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Stays at Integer.MAX_VALUE until an index is configured, and setIndex(String) keeps it there
	 * when its text does not parse.
	 */
	private int index = Integer.MAX_VALUE;
	private String description;
	private Archivable applicationCriteria;
	private Archivable doNotOpenCriteria;
	private Archivable doNotPreviewCriteria;
	private List<Screen> screenConfiguration;
	private List<Viewer> viewersConfiguration;
	private List<SortCriterion> sortCriteria;
	/**
	 * Holds key to value pairs loaded by setSortConversionFromFile. Loading adds to this map and
	 * never clears it; the comparator factory receives it together with the sort criteria.
	 */
	private Map<String, String> sortConversions = new HashMap<>();
	private PreviewerOpeningMode openPreviewerCriteria = PreviewerOpeningMode.NEVER;
	private Boolean autoRefLinesEverywhere;
	private String viewerTitle;
	/**
	 * Raw Comparator built by DocumentComparatorFactory in setSortCriteria and in read(String), or
	 * injected through setDocumentComparator.
	 */
	private Comparator documentComparator;
	/**
	 * Number of prior studies to compare with, taken from an "N-k" value; it stays 0 until one is
	 * set.
	 */
	private int compareWithHistory;
	private PartialView.PartType partialViewPartType = PartialView.PartType.WHOLE;
	private int partialViewOverlappingPercentage;
	private StudyResolutionSizeList studySizesList = new StudyResolutionSizeList();
	/**
	 * Final list that only grows: each setActionsToExecute call appends to it, so ids repeated
	 * across calls or within one list appear more than once.
	 */
	private final List<lorratec.awt.actions.Action> actionsToPerform = new ArrayList<>();
	private static final HistoryOrdering DEFAULT_HISTORY_ORDERING = HistoryOrdering.ASCENDING;
	private HistoryOrdering compareWithHistoryOrder  = DEFAULT_HISTORY_ORDERING;
	private boolean compareWithHistoryMirroring;
	private List<String> forceDisplay;
	private List<MultiDisplayStudy> multiDisplayStudies = new ArrayList<>();
	private HangingProtocolParam forcedHangingProtocolParam;
	private Action action = Action.OPEN;
	private ActionAlias actionAlias = null;
	private Action subAction;
	private Archivable subActionCriterion;
	private HangingProtocolParam.CompareLayout compareLayout = HangingProtocolParam.DEFAULT_COMPARE_LAYOUT;
	private String sequence = HangingProtocolSequenceData.DEFAULT_SEQUENCE_NAME;
	private Map<String, String> customDisplayLayoutProperties = new HashMap<>();
	private CompareWithHistoryLayout compareWithHistoryLayout = CompareWithHistoryLayout.NONE;
	private boolean partialView;
	private HangingProtocolFilterTags filterTags;
	private OptimizeOption optimizeOption;
	private LinkageOption linkageOption;
	private DocumentComparatorType documentComparatorType;
	private boolean zeroClickCompare = false;

	public HangingProtocolData() {
	}

	public Archivable getApplicationCriteria() {
		return this.applicationCriteria;
	}

	/**
	 * Sets the application criteria for the Hanging Protocol.
	 *
	 * @param criterias The string representation of the criteria, separated by the SEPARATOR
	 */
	public void setApplicationCriteria(final String criterias) {
		// Created only on first use, so repeated calls add tests to the same Archivable instead of
		// replacing it, and a blank value still leaves an empty, non-null criteria.
		if (this.applicationCriteria == null) {
			this.applicationCriteria = new Archivable();
		}
		try {
			if (StringUtils.isNotBlank(criterias)) {
				// String.split reads SEPARATOR as a regular expression, and each resulting piece
				// becomes one test.
				final List<String> splittedCriterias = Stream.of(criterias.split(FlatHangingProtocolParser.SEPARATOR)).collect(Collectors.toList());
				for (final String splittedCriteria : splittedCriterias) {
					this.applicationCriteria.addTest(splittedCriteria);
				}
			}
		} catch (Throwable t) {
			LOGGER.error("Trying to set APPLICATION to [" + criterias + "]", t);
			// Any failure discards the whole criteria, including tests added by earlier calls,
			// leaving the getter returning null.
			this.applicationCriteria = null;
		}
	}

	public Boolean isAutoRefLinesEverywhere() {
		// An explicit per-protocol value takes precedence; without one, the application property
		// decides, and it defaults to false.
		if (this.autoRefLinesEverywhere != null) {
			return this.autoRefLinesEverywhere;
		}
		return thisLorratecApplication.getBooleanProperty("autoReferenceLinesEverywhere", false);
	}

	public void setAutoRefLinesEverywhere(String s) {
		if (s == null) {
			return;
		}
		// Matching ignores case, so "yes", "Yes" and "YES" all give TRUE. A null value is ignored,
		// and an unrecognised word is only logged, so the previous setting stays.
		s = s.toUpperCase();
		if ("TRUE".equals(s) || "YES".equals(s)) {
			this.autoRefLinesEverywhere = Boolean.TRUE;
		} else if ("FALSE".equals(s) || "NO".equals(s)) {
			this.autoRefLinesEverywhere = Boolean.FALSE;
		} else {
			LOGGER.error("Wrong value for property AUTO_REF_LINES [" + s + "]");
		}
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Archivable getDoNotOpenCriteria() {
		return this.doNotOpenCriteria;
	}

	/**
	 * Sets the do not open criteria for the Hanging Protocol.
	 *
	 * @param criteria The string representation of the criteria, separated by the SEPARATOR
	 */
	public void setDoNotOpenCriteria(final String criteria) {
		// Works like setApplicationCriteria: lazy creation, accumulated tests, and null after any
		// failure.
		if (this.doNotOpenCriteria == null) {
			this.doNotOpenCriteria = new Archivable();
		}
		try {
			if (StringUtils.isNotBlank(criteria)) {
				final List<String> splittedCriterias = Stream.of(criteria.split(FlatHangingProtocolParser.SEPARATOR)).collect(Collectors.toList());
				for (final String splittedCriteria : splittedCriterias) {
					this.doNotOpenCriteria.addTest(splittedCriteria);
				}
			}
		} catch (Throwable t) {
			LOGGER.error("Trying to set DO_NOT_OPEN to [" + criteria + "]", t);
			this.doNotOpenCriteria = null;
		}
	}

	public void setDoNotPreviewCriteria(final String criteria) {
		// Follows the same lazy creation, accumulation and null-on-failure rules as the other
		// criteria setters.
		if (this.doNotPreviewCriteria == null) {
			this.doNotPreviewCriteria = new Archivable();
		}
		try {
			if (StringUtils.isNotBlank(criteria)) {
				final List<String> splittedCriterias = Stream.of(criteria.split(FlatHangingProtocolParser.SEPARATOR)).collect(Collectors.toList());
				for (final String splittedCriteria : splittedCriterias) {
					this.doNotPreviewCriteria.addTest(splittedCriteria);
				}
			}
		} catch (Throwable t) {
			LOGGER.error("Trying to set DO_NOT_PREVIEW to [" + criteria + "]", t);
			this.doNotPreviewCriteria = null;
		}
	}

	public Archivable getDoNotPreviewCriteria() {
		return this.doNotPreviewCriteria;
	}

	public List<Screen> getScreenConfiguration() {
		return this.screenConfiguration;
	}

	public Screen getScreen(final int id) {
		// Linear search by screen id, which returns null when no screen has that id. The list must
		// already be set by one of the setScreenConfiguration overloads.
		for (final Screen screen : this.screenConfiguration) {
			if (screen.getId() == id) {
				return screen;
			}
		}
		return null;
	}

	public void setScreenConfiguration(final String s) {
		// The only string setter here that throws on blank input; the others return or log.
		if (StringUtils.isBlank(s)) {
			throw new IllegalArgumentException("Parameter cannot be null or empty");
		}

		try {
			StringTokenizer st, st1;
			st1 = new StringTokenizer(s, ",");
			// Screens beyond the system count are not an error. The loop below stops at the system
			// count, so extra values are ignored.
			if (st1.countTokens() > ScreenUtilities.getNumberOfScreen()) {
				LOGGER.warn("Value contains more screen divisions that the number of configured screens on the system. Using only the first value(s)");
			}
			int screenIndex = 1;
			this.screenConfiguration = new ArrayList<>();
			while ((st1.hasMoreTokens()) && (screenIndex <= ScreenUtilities.getNumberOfScreen())) {
				// Each comma-separated item holds one or two numbers separated by tabs or spaces.
				// One number n becomes Screen(index, n, n); two numbers go in as given. An item
				// with any other count is skipped and does not use up a screen index.
				st = new StringTokenizer(st1.nextToken(), "\t ");
				if (st.countTokens() == 1) {
					final int nbV = Integer.parseInt(st.nextToken());
					this.screenConfiguration.add(new Screen(screenIndex++, nbV, nbV));
				} else if (st.countTokens() == 2) {
					this.screenConfiguration.add(new Screen(screenIndex++, Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken())));
				}
			}
		} catch (Throwable t) {
			// A non-numeric value ends up here. The configuration becomes null and replication is
			// skipped, so the caller sees no screens at all.
			LOGGER.error("Impossible to set NB_VIEWERS_PER_SCREEN to [" + s + "]");
			this.screenConfiguration = null;
			return;
		}

		// replicate the configured screens cyclically over the remaining system screens
		final int hpScreenConfigurationSize = this.screenConfiguration.size();
		// Worked example with four system screens and s = "2,3 2": parsing yields screen 1 from
		// "2" and screen 2 from "3 2". At i = 2 the position is 0, so screen 1 is copied as id 3;
		// at i = 3 the position is 1, so screen 2 is copied as id 4.
		if (hpScreenConfigurationSize < ScreenUtilities.getNumberOfScreen()) {
			int screenPositionToReplicate = 0;
			for (int i = hpScreenConfigurationSize; i < ScreenUtilities.getNumberOfScreen(); i++) {
				// Resets the position whenever it reaches a multiple of the parsed count, which
				// cycles through the parsed screens again from the start.
				if (screenPositionToReplicate % hpScreenConfigurationSize == 0) {
					screenPositionToReplicate = 0;
				}
				final Screen screenConfigurationToReplicate = this.screenConfiguration.get(screenPositionToReplicate++);
				final Screen screenCopy = new Screen();
				// Each copy is a separate Screen object, so changing a replicated screen leaves
				// its source untouched.
				screenConfigurationToReplicate.copyTo(screenCopy);
				final int screenCopyID = i + 1;
				screenCopy.setId(screenCopyID);
				this.screenConfiguration.add(screenCopy);
			}
		}
	}

	public void setScreenConfiguration(final List<Screen> screenConfiguration) {
		this.screenConfiguration = screenConfiguration;
	}

	public List<Viewer> getViewersConfiguration() {
		return this.viewersConfiguration;
	}

	public void setViewersConfiguration(final List<Viewer> viewersConfiguration) {
		this.viewersConfiguration = viewersConfiguration;
	}

	public PreviewerOpeningMode getOpenPreviewerCriteria() {
		return this.openPreviewerCriteria;
	}

	public void setOpenPreviewerCriteria(final PreviewerOpeningMode mode) {
		this.openPreviewerCriteria = mode;
	}

	/**
	 * Returns list for sort criteria
	 */
	public List<SortCriterion> getSortCriteria() {
		return this.sortCriteria;
	}

	/**
	 * Sets the sort criteria for the Hanging Protocol.
	 *
	 * @param s The string representation of the sort criteria.
	 */
	public void setSortCriteria(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}

		// conversion file (if needed)
		if (s.contains(";")) {
			final StringTokenizer st = new StringTokenizer(s, ";");
			s = st.nextToken();
			setSortConversionFromFile(st.nextToken());
		}

		// ascending or descending properties
		this.sortCriteria = getSignedPropertiesFromList(s, 1);
		if (this.sortCriteria == null) {
			LOGGER.error("In Hanging Protocol: Impossible to set SORT to [" + s + "] : " + name);
		}

		// The comparator is built even when the criteria are null. It uses the
		// documentComparatorType current at this call, so a type set afterwards has no effect
		// until the comparator is rebuilt, for example at the end of read(String).
		this.documentComparator = DocumentComparatorFactory.getInstance().getComparator(this.documentComparatorType, this.sortCriteria, this.sortConversions);
	}

	/**
	 * Returns a list of valid signed properties
	 */
	private List<SortCriterion> getSignedPropertiesFromList(final String list, final int defaultStarting) {
		List<SortCriterion> result = new ArrayList<>();
		try {
			if (list != null && !list.isEmpty()) {
				// Lowercases the whole list before splitting. For example, "Date,-Series" gives
				// "date" ascending and "series" descending, each translated into a complete id.
				final StringTokenizer st = new StringTokenizer(list.toLowerCase(), ",");
				final int numberTokens = st.countTokens();
				for (int i=0; i<numberTokens; i++) {
					String sProp = st.nextToken().trim();
					boolean ascending = true;
					if (sProp.startsWith("-")) {
						ascending = false;
						sProp = sProp.substring(1);
					}
					result.add(new SortCriterion(ascending, Correspondancies.getCompleteIDFromProperty(sProp, defaultStarting)));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Invalid list [" + list + "] : " + e.getMessage(), e);
			result = null;
		}
		return result;
	}

	public void setSortConversionFromFile(final String conversionFileName) {
		// The file name is resolved against the directory of the protocol file (realName), so
		// without a realName nothing can be located and the method returns silently.
		if (this.getRealName() == null || this.getRealName().isEmpty()) {
			return;
		}

		final File f = new File(new File(this.getRealName()).getParent() + File.separator + conversionFileName);
		try (BufferedReader bufr = new BufferedReader(new FileReader(f))){
			String line;
			while ((line = bufr.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				// Only the first two "=" fields are used, so "a=b=c" maps a to b. Lines without
				// "=" are skipped, and a repeated key overwrites the earlier value.
				final String[] fields = line.split("=");
				if (fields.length < 2) {
					continue;
				}
				this.getSortConversions().put(fields[0], fields[1]);
			}
		} catch (IOException e) {
			// A read error keeps the entries already loaded and only logs the failure.
			LOGGER.error("Impossible to open/read [" + conversionFileName + "]", e);
		}
	}

	public void setSortConversion(final Map<String, String> conversion) {
		this.sortConversions = conversion;
	}

	public Map<String, String> getSortConversions() {
		return this.sortConversions;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public void setIndex(final String s) {
		try {
			this.index = Integer.parseInt(s);
		} catch (Throwable t) {
			LOGGER.error("Impossible to set INDEX to [" + s + "]", t);
		}
	}

	public String getViewerTitle() {
		return this.viewerTitle;
	}

	public void setViewerTitle(final String viewerTitle) {
		this.viewerTitle = viewerTitle;
	}

	public int getCompareWithHistory() {
		return this.compareWithHistory;
	}

	public void setCompareWithHistory(final String nb) {
		try {
			// The expected form is "N-k<tab>ORDER". For example, "N-2\tDESCENDING" sets
			// compareWithHistory to 2 and the order from "DESCENDING". Only the first
			// comma-separated item of the first field is examined.
			final List<String> list = StringUtilities.getTokensList(nb, "\t");
			if (list.isEmpty()) {
				return;
			}
			final String studies = list.get(0);

			final List<String> list2 = StringUtilities.getTokensList(studies, ",");
			if (list2.isEmpty()) {
				return;
			}
			final String historyStudyString = list2.get(0);
			// Without the "N-" prefix the count is left unchanged, although a tab-separated order
			// is still applied below.
			if (historyStudyString.startsWith("N-")) {
				this.compareWithHistory = Integer.parseInt(historyStudyString.substring(2));
			}

			if (list.size() > 1) {
				final String historyOrderString = list.get(1);
				this.compareWithHistoryOrder = HistoryOrdering.getHistoryOrdering(historyOrderString);
			}
		} catch (Throwable t) {
			// A non-numeric count, or an error from HistoryOrdering, is only logged. Any order
			// already assigned earlier in this call remains.
			LOGGER.error("Impossible to set COMPARE_WITH_HISTORY to [" + nb + "]\nvalue must be 'N-1<tab>ASCENDING' or 'N-1<tab>DESCENDING'", t);
		}

	}

	public void setCompareWithHistoryLayout(CompareWithHistoryLayout layout) {
		this.compareWithHistoryLayout = layout;
	}

	public void setPartialView(final boolean activate) {
		// The flag and the part type are kept in step: on selects HP_PARTS and off selects WHOLE.
		this.partialView = activate;
		if (activate) {
			this.partialViewPartType = PartialView.PartType.HP_PARTS;
		} else {
			this.partialViewPartType = PartialView.PartType.WHOLE;
		}
	}

	public boolean isPartialView() {
		return this.partialView;
	}

	public int getPartialViewOverlappingPercentage() {
		return this.partialViewOverlappingPercentage;
	}

	public void setPartialViewOverlappingPercentage(final int value) {
		// Setting a percentage switches the part type to HP_PARTS even if setPartialView was never
		// called. The partialView flag itself is left untouched.
		this.partialViewPartType = PartialView.PartType.HP_PARTS;
		// Clamps the value into 1..15 and shows an error dialog when it has to adjust. For
		// example, 20 is stored as 15 and 0 is stored as 1.
		if (value > 15) {
			LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Overlapping percentage too high"),
					Language.translate("Value of overlapping percentage used: ") + "15%");
			this.partialViewOverlappingPercentage = 15;
		} else if (value < 1) {
			LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Overlapping percentage too small"),
					Language.translate("Value of overlapping percentage used: 1%"));
			this.partialViewOverlappingPercentage = 1;
		} else {
			this.partialViewOverlappingPercentage = value;
		}
	}

	public PartialView.PartType getPartialViewPartType() {
		return this.partialViewPartType;
	}

	public boolean setActionsToExecute(final String actionIdsStrList) {
		boolean allActionsDefined = true;
		// Ids are resolved against the actions registered on the application's reference frame,
		// and compared without regard to case.
		final List<lorratec.awt.actions.Action> definedActions = AbstractButtonExtension.getActions(thisLorratecApplication.getReferenceFrame());
		// Returns true without adding anything when the list is empty or the frame exposes no
		// actions.
		if ( actionIdsStrList != null && !actionIdsStrList.isEmpty() && definedActions != null) {
			for( String actionId : actionIdsStrList.split(",")) {
				boolean actionFound = false;
				actionId = actionId.trim();
				for( lorratec.awt.actions.Action action : definedActions) {
					if(action.getId().equalsIgnoreCase(actionId)) {
						this.actionsToPerform.add(action);
						actionFound = true;
						break;
					}
				}
				// An unknown id is logged and makes the result false, but the ids that were found
				// are still added.
				if(!actionFound) {
					allActionsDefined = false;
					LOGGER.error("HangingProtocolData: Action [" + actionId + "] configured for HP [" + this.name + "] doesn't exist");
				}
			}
		} else {
			return true;
		}
		return allActionsDefined;
	}

	@Override
	public String toString() {
		return this.getName();
	}

	public List<String> getForceDisplay() {
		return forceDisplay;
	}

	public void setForceDisplay(List<String> forceDisplay) {
		this.forceDisplay = forceDisplay;
	}

	public List<MultiDisplayStudy> getMultiDisplayStudies() {
		return multiDisplayStudies;
	}

	public void setMultiDisplayStudies(final List<MultiDisplayStudy> multiDisplayStudies) {
		this.multiDisplayStudies = multiDisplayStudies;
	}

	public void addMultiDisplayStudies(final MultiDisplayStudy multiDisplayStudy) {
		this.multiDisplayStudies.add(multiDisplayStudy);
	}

	public void setAction(final Action action) {
		this.action = action;
	}

	public void setActionAlias(final ActionAlias actionAlias) {
		this.actionAlias = actionAlias;
	}

	public void setSubAction(final String action) {
		try {
			// The prefix tests run on a trimmed, uppercased copy, while the criterion text is cut
			// from the original string, so its letter case is kept. For example, "JOIN
			// Modality=CT" gives JOIN with the test "Modality=CT".
			String actionCleaned = action.trim().toUpperCase();
			// Opening and compare actions are refused as sub-actions; they are only logged and
			// leave the current sub-action unchanged.
			if (actionCleaned.startsWith("OPEN ") || actionCleaned.startsWith("COMPARE ") ||
					actionCleaned.startsWith("ZERO_CLICK_COMPARE ") || actionCleaned.startsWith("ONE_CLICK_COMPARE ")) {
				LOGGER.error("HangingProtocolData("+ this.getName() +"): SUB_ACTION " + action + " is not valid");
			} else if (actionCleaned.startsWith("JOIN ")){
				this.subAction = Action.JOIN;
				this.subActionCriterion = new Archivable();
				this.subActionCriterion.addTest(action.substring("JOIN ".length()));
			} else if (actionCleaned.startsWith("FUSION ")){
				this.subAction = Action.FUSION;
				this.subActionCriterion = new Archivable();
				this.subActionCriterion.addTest(action.substring("FUSION ".length()));
			} else if (actionCleaned.contains ("\t")) {
				LOGGER.error("Probably tabs instead of spaces in the definition of the sub_action ("+ action +") in action ["+ getName() + "]");
			}
		} catch (Exception e) {
			LOGGER.error("Trying to set SUB_ACTION to [" + action + "] in action [" + getName() + "]", e);
			// A null action, which fails at trim(), ends here and clears the criterion, although
			// subAction keeps any previous value.
			this.subActionCriterion = null;
		}
	}

	public Archivable getSubActionCriterion() {
		return this.subActionCriterion;
	}

	public HangingProtocolParam getForcedHangingProtocolParam() {
		return forcedHangingProtocolParam;
	}

	public void setForcedHangingProtocolParam(final HangingProtocolParam forcedHangingProtocolParam) {
		this.forcedHangingProtocolParam = forcedHangingProtocolParam;
	}

	public HangingProtocolFilterTags getFilterTags() {
		return filterTags;
	}

	public void setFilterTags(final HangingProtocolFilterTags filterTags) {
		this.filterTags = filterTags;
	}

	public OptimizeOption getOptimizeOption() {
		return optimizeOption;
	}

	public void setOptimizeOption(final OptimizeOption optimizeOption) {
		this.optimizeOption = optimizeOption;
	}

	public LinkageOption getLinkageOption() {
		return linkageOption;
	}

	public void setLinkageOption(final LinkageOption linkageOption) {
		this.linkageOption = linkageOption;
	}

	public DocumentComparatorType getDocumentComparatorType() {
		return documentComparatorType;
	}

	public void setDocumentComparatorType(DocumentComparatorType documentComparatorType) {
		this.documentComparatorType = documentComparatorType;
	}

	public Action getAction() {
		return action;
	}

	public ActionAlias getActionAlias() {
		return actionAlias;
	}

	public Action getSubAction() {
		return subAction;
	}

	public HistoryOrdering getCompareWithHistoryOrder() {
		return compareWithHistoryOrder;
	}

	public HangingProtocolParam.CompareLayout getCompareLayout() {
		return this.compareLayout;
	}

	public void setCompareLayout(final CompareLayout compareLayout) {
		if (compareLayout != null) {
			try {
				// The layout value is "NAME" or "NAME<tab>MIRRORING". A null layout, or one with
				// no tokens, leaves the current settings in place.
				final List<String> list = StringUtilities.getTokensList(compareLayout.getValue(), "\t");
				if (list.isEmpty()) {
					return;
				}
				this.compareLayout = HangingProtocolParam.CompareLayout.getCompareLayout(list.get(0));
				// Mirroring is read only for VERTICAL with a second token; in every other case
				// compareWithHistoryMirroring keeps its previous value.
				if (list.size() > 1 && this.compareLayout == HangingProtocolParam.CompareLayout.VERTICAL) {
					final String mirroring = list.get(1);
					this.compareWithHistoryMirroring = "MIRRORING".equalsIgnoreCase(mirroring);
				}
			} catch (Throwable t) {
				LOGGER.error("Impossible to set COMPARE_LAYOUT to [" + compareLayout
						+ "]\nvalue must be 'HORIZONTAL' or 'VERTICAL' or 'VERTICAL<tab>MIRRORING'", t);
			}
		}
	}

	public HangingProtocolData copy() {
		try {
			// Object.clone copies field references. The members handled below get their own
			// instances, while the rest remain shared with the original, such as the sort
			// criteria, conversion map, multi-display studies and actions list.
			final HangingProtocolData clone = (HangingProtocolData) clone();
			if (customDisplayLayoutProperties != null) {
				clone.customDisplayLayoutProperties = new HashMap<>(customDisplayLayoutProperties);
			} else {
				clone.customDisplayLayoutProperties = null;
			}
			// Gives the copy a fresh random id, so it carries a different id from its source.
			clone.setId(UUID.randomUUID().toString());
			if (this.screenConfiguration != null) {
				clone.screenConfiguration = new ArrayList<>();
				for (final Screen screen : screenConfiguration) {
					final Screen screenCopy = new Screen();
					screen.copyTo(screenCopy);
					clone.screenConfiguration.add(screenCopy);
				}
			} else {
				clone.screenConfiguration = null;
			}
			if (this.viewersConfiguration != null) {
				clone.viewersConfiguration = new ArrayList<>();
				for (final Viewer viewer : this.viewersConfiguration) {
					final Viewer viewerCopy = new Viewer();
					viewer.copyTo(viewerCopy);
					clone.viewersConfiguration.add(viewerCopy);
				}
			} else {
				clone.viewersConfiguration = null;
			}
			if (this.compareLayout != null) {
				// The layouts are re-resolved by name rather than assigned directly, and null
				// stays null.
				clone.compareLayout = HangingProtocolParam.CompareLayout.getCompareLayout(this.compareLayout.getName());
			} else {
				clone.compareLayout = null;
			}
			if (this.compareWithHistoryLayout != null) {
				clone.compareWithHistoryLayout = CompareWithHistoryLayout.valueOfIgnoreCase(this.compareWithHistoryLayout.name());
			} else {
				clone.compareWithHistoryLayout = null;
			}
			if (this.forcedHangingProtocolParam != null) {
				clone.forcedHangingProtocolParam = new HangingProtocolParam();
				this.forcedHangingProtocolParam.cloneParamsTo(clone.forcedHangingProtocolParam);
			} else {
				clone.forcedHangingProtocolParam = null;
			}

			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public boolean isMirrorFlip(final ImageWindowParam param) {
		// All three conditions must hold: VERTICAL compare layout, mirroring enabled, and slice
		// indexes of the name-based kind.
		return this.compareLayout == HangingProtocolParam.CompareLayout.VERTICAL
				&& this.compareWithHistoryMirroring
				&& param.getSliceIndexes() instanceof SliceIndex.NameSliceIndex;
	}

	public boolean isCompareWithHistoryMirroring() {
		return compareWithHistoryMirroring;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(final String sequence) {
		this.sequence = sequence;
	}

	public Map<String, String> getCustomDisplayLayoutProperties() {
		return customDisplayLayoutProperties;
	}

	public void setCompareWithHistoryOrder(final HistoryOrdering compareWithHistoryOrder) {
		this.compareWithHistoryOrder = compareWithHistoryOrder;
	}

	public CompareWithHistoryLayout getCompareWithHistoryLayout() {
		return compareWithHistoryLayout;
	}

	public StudyResolutionSizeList getStudySizesList() {
		return studySizesList;
	}

	public boolean useViewerBooking() {
		// Viewer booking applies only when a non-empty viewers configuration exists.
		return this.getViewersConfiguration() != null && !this.getViewersConfiguration().isEmpty();
	}

	@Override
	public String dumpToString() {
		String result = "HANGING PROTOCOL:\n";
		result += "index = " + index + "\n";
		result += "description = " + description + "\n";
		result += "applicationCriteria  = " + applicationCriteria + "\n";
		result += "doNotOpenCriteria = " + doNotOpenCriteria + "\n";
		result += "doNotPreviewCriteria = " + doNotPreviewCriteria + "\n";
		StringBuilder nbvps = new StringBuilder("nbViewersPerScreen = ");
		if (this.screenConfiguration != null) {
			for (final Screen screen : this.screenConfiguration) {
				nbvps.append(screen).append(";");
			}
		}
		result += nbvps + "\n";
		result += "sortCriteria = " + sortCriteria + "\n";
		// Only reports whether conversions are loaded, printed as true or false, not the pairs
		// themselves.
		result += "sortConversions = " + (sortConversions != null && !sortConversions.isEmpty()) + "\n";
		result += "openPreviewerCriteria = " + openPreviewerCriteria + "\n";
		result += "autoRefLinesEverywhere = " + this.autoRefLinesEverywhere + "\n";
		result += "viewerTitle = " + viewerTitle + "\n";
		result += "compareWithHistory = " + compareWithHistory + "\n";
		result += "zeroClickCompare = " + this.zeroClickCompare + "\n";
		String actions = "actionsToExecute = ";
		if (actionsToPerform != null) {
			for( lorratec.awt.actions.Action action : actionsToPerform) {
				actions += action.getId() + ";";
			}
		}
		// Unlike the earlier entries, the actions line gets no trailing newline.
		result += actions;
		return result;
	}

	public Comparator getDocumentComparator() {
		return documentComparator;
	}

	public void setDocumentComparator(final Comparator documentComparator) {
		this.documentComparator = documentComparator;
	}

	public boolean hasActionsToPerform() {
		return this.actionsToPerform != null && !this.actionsToPerform.isEmpty();
	}

	public List<lorratec.awt.actions.Action> getActionsToPerform() {
		return actionsToPerform;
	}

	@Override
	protected void read(final BufferedReader reader) throws Exception {
		// The style is detected before any parsing; the chosen wrapper and parser come as a
		// matching pair for that style.
		final boolean configurationXmlStyle = isConfigurationXmlStyle(reader);

		final HangingProtocolWrapper wrapper = HangingProtocolWrapperFactory.getInstance().getHangingProtocolWrapper(configurationXmlStyle);
		final HangingProtocolParser parser = HangingProtocolParserFactory.getInstance().getHangingProtocolParser(configurationXmlStyle);

		// XML content goes through parseHangingProtocol and flat content through parse. In both
		// cases the wrapper then populates this instance.
		if (configurationXmlStyle) {
			wrapper.createHangingProtocol(this, parser.parseHangingProtocol(reader));
		} else {
			wrapper.createHangingProtocol(this, parser.parse(reader));
		}
	}

	@Override
	public void read(final String filename) {
		try (final BufferedReader reader = new BufferedReader(new FileReader(filename));) {

			// When the file is XML, it is parsed again by name through the XML parser, and
			// realName is set first. Flat files are handed to Info.read.
			if (StringUtils.isNotBlank(filename) && isConfigurationXmlStyle(reader)) {
				this.setRealName(filename);
				final HangingProtocolWrapper wrapper = HangingProtocolWrapperFactory.getInstance().getHangingProtocolWrapper(true);
				wrapper.createHangingProtocol(this, XmlHangingProtocolParser.getInstance().parseHangingProtocol(filename));
			} else {
				super.read(filename);
			}
		} catch (final Exception e) {
			LOGGER.error("Problem while parsing the file " + filename, e);
		}
		// After parsing, the comparator is rebuilt when conversions were loaded, so it reflects
		// the final type, criteria and conversions rather than those present when SORT was
		// applied.
		if (sortConversions != null  && !sortConversions.isEmpty()) {
			this.documentComparator = DocumentComparatorFactory.getInstance()
					.getComparator(this.documentComparatorType, this.sortCriteria, this.sortConversions);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HangingProtocolData)) {
			return false;
		}
		// Equality relies on Info.equals plus customDisplayLayoutProperties; no other field of
		// this class is compared.
		if (!super.equals(o)) {
			return false;
		}

		final HangingProtocolData that = (HangingProtocolData) o;

		return (customDisplayLayoutProperties != null ? customDisplayLayoutProperties.equals(that.customDisplayLayoutProperties) : that.customDisplayLayoutProperties == null);
	}

	@Override
	public int hashCode() {
		// Combines the same two parts as equals, which keeps equal objects hashing alike.
		int result = super.hashCode();
		result = 31 * result + (customDisplayLayoutProperties != null ? customDisplayLayoutProperties.hashCode() : 0);
		return result;
	}

	/**
	 * Peeks at the first line of the reader to detect an XML style configuration.
	 */
	private boolean isConfigurationXmlStyle(final BufferedReader reader) {
		final String line;
		try {
			// mark and reset give the chosen parser the stream back from its start after the peek.
			// An IOException from any of the three calls makes the method report flat style.
			reader.mark(50);
			line = reader.readLine();
			reader.reset();
		} catch (IOException e) {
			LOGGER.warn("Problem while checking configuration style", e);
			return false;
		}
		// Only a leading "<" counts as XML, so leading whitespace or an empty file yields flat
		// style.
		return line != null && line.startsWith("<");
	}

	public boolean isHistoric() {
		// Any compare-with-history layout other than NONE counts as historic.
		return this.compareWithHistoryLayout != CompareWithHistoryLayout.NONE;
	}

	public void setZeroClickCompare(final boolean zeroClickCompare) {
		this.zeroClickCompare = zeroClickCompare;
	}

	public boolean isZeroClickCompare() {
		return zeroClickCompare;
	}
}
