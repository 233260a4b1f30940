package lorratec.om.image.anatomicalcomparison.v3.registration;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.dicom.DicomModalityType;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ComparisonStrategyAnatomicV3;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.anatomicalcomparison.v3.AnatomicalViewerGroup;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.DicomUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.enums.ImageOrientation;

/**
 * This class is a singleton that manages the registration.
 * It stores the registrators.
 *
 */
public class RegistrationManager {
    // Anatomical Comparison Version
    private static final String TM_REGISTRATION_ALGORITHM_PROPERTY_VERSION = "tm.registration.algorithm.version";
    private static final String TM_REGISTRATION_ALGORITHM_FAILOVER_PROPERTY_HEURISTIC = "tm.registration.algorithm.failover";
    private static final String TM_REGISTRATION_ALGORITHM_V3_MAXIMUM_ANGLES_PROPERTY = "tm.registration.algorithm.external.maxrotations";

    private static final String TM_REGISTRATION_ALGORITHM_PROPERTY_CLASS = "tm.registration.algorithm.class";
    private static final String TM_REGISTRATION_ALGORITHM_CLASS = "lorratec.om.image.anatomicalcomparison.v3.registration.FeiRegistrator";

    public enum AnatomicalComparisonVersion { NONE, V2, EXTERNAL }
    public enum AnatomicalComparisonVersionFailoverHeuristic { NONE, EXTERNAL }
    public enum AnatomicalComparisonRestrictionCause {
        NONE, BY_CONFIG, BY_REQUEST, BY_VIEWER_2D, IS_MACOSX, IS_32_BITS, IS_TMRGP, IS_MACOSX_AND_MODALITY_V2UNFRIENDLY,
        IS_32_BITS_AND_MODALITY_V2UNFRIENDLY, IS_TMRGP_AND_MODALITY_V2UNFRIENDLY, UNFRIENDLY_MODALITY_FOUND_FOR_V2,
        COMPARISON_GROUP_SIZE_2PLUS_FOR_V2, UNFRIENDLY_MODALITY_FOUND_AND_COMPARISON_GROUP_SIZE_2PLUS_FOR_V2
    }

    private static RegistrationManager instance = null;

    /**
     * List of registrators used for the registration.
     */
    private List<Registrator> registrators = new ArrayList<>();

    /**
     * The preset anatomicalComparisonVersion managed by this manager.
     */
    private AnatomicalComparisonVersion anatomicalComparisonVersion = AnatomicalComparisonVersion.EXTERNAL;

    /**
     * The preset heuristic to decide if a failover anatomicalComparisonVersion applies.
     */
    private AnatomicalComparisonVersionFailoverHeuristic anatomicalComparisonVersionFailoverAlgorithmHeuristic;

    /**
     * The preset maximum acceptable rotations angles for algorithm V3.
     */
    private double[] maxValidRotationsAlgorithmV3 = null;

    /**
     * The restriction, if any, on the anatomicalComparisonVersion managed by this manager.
     */
    private AnatomicalComparisonVersion anatomicalComparisonRestrictedToVersion = AnatomicalComparisonVersion.EXTERNAL;
    private boolean foundModalitiesUnfriendlyToAlgoV2 = false;
    private AnatomicalComparisonRestrictionCause restrictionCause = AnatomicalComparisonRestrictionCause.NONE;
    private boolean forceComparisonRestriction = false;

    private static final Logger REGISTR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);

    /**
     * The list of modalities used in the ongoing comparison
     */
    private Set<String> modalitiesNames = new HashSet<>();

    private int sizeOfUnfriendlyModalities = 0;
    /**
     * Creates the manager, initialised without any viewer.
     */
    private RegistrationManager() {
        reset(new HashSet<>());
    }

    /**
     * Reset all the preset set in configuration for the registration manager
     * Reconcile the display and modality references with the applicable anatomicalComparisonVersion
     *
     * @param viewersToConsiderDisplays The viewers to be taken into account in determining the elected anatomicalComparisonVersion
     *
     */
    public void reset(Set<ImageSliceViewer> viewersToConsiderDisplays) {
        REGISTR_LOGGER.info("Reseting Manager with " + viewersToConsiderDisplays.size() + " viewer(s)");

        // We retrieve the preset Version from the properties
        String presetAlgorithmVersion = thisLorratecApplication.getProperties(TM_REGISTRATION_ALGORITHM_PROPERTY_VERSION, AnatomicalComparisonVersion.EXTERNAL.toString());
        AnatomicalComparisonVersion presetAnatomicalComparisonVersion;
        // The property is matched case-insensitively against the enum names; any other value falls
        // back to EXTERNAL rather than failing.
        try {
            presetAlgorithmVersion = presetAlgorithmVersion.toUpperCase();
            presetAnatomicalComparisonVersion = AnatomicalComparisonVersion.valueOf(presetAlgorithmVersion);
        } catch (IllegalArgumentException e) {
            REGISTR_LOGGER.warn("Unknown preset algorithm version (" + presetAlgorithmVersion + "). Default value ("+ AnatomicalComparisonVersion.EXTERNAL +") considered instead.");
            presetAnatomicalComparisonVersion = AnatomicalComparisonVersion.EXTERNAL;
        }

        // Revert to the preset version on each reset
        anatomicalComparisonVersion = presetAnatomicalComparisonVersion;
        // Every per-comparison flag is cleared before reconciliation, because
        // reconcileDisplayAlgorithmVersion and addModalities rebuild them from the given viewers.
        forceComparisonRestriction = false;
        restrictionCause = AnatomicalComparisonRestrictionCause.NONE;
        foundModalitiesUnfriendlyToAlgoV2 = false;
        sizeOfUnfriendlyModalities = 0;
        modalitiesNames.clear();
        // With no viewers only the preset is restored; no reconciliation, restriction or
        // registrator loading takes place, which is how the constructor starts.
        if (!viewersToConsiderDisplays.isEmpty()) {
            // We attempt to reconcile with the Display of the viewers
            AnatomicalComparisonVersion displayAlgorithmVersion = reconcileDisplayAlgorithmVersion(viewersToConsiderDisplays);
            String electionLogMessage;
            if (displayAlgorithmVersion != null) {
                // The Display configuration of the viewers takes precedence over the preset
                anatomicalComparisonVersion = displayAlgorithmVersion;
                electionLogMessage = "elected through .display reconciliation";
            } else {
                // No algorithm prescribed by the Display configuration, we go with the preset
                anatomicalComparisonVersion = presetAnatomicalComparisonVersion;
                electionLogMessage = "selected by user preferred algorithm '" + TM_REGISTRATION_ALGORITHM_PROPERTY_VERSION + "'";
            }
            // Any election other than EXTERNAL is recorded as a configuration restriction,
            // including NONE.
            if (anatomicalComparisonVersion != AnatomicalComparisonVersion.EXTERNAL) {
                restrictionCause = AnatomicalComparisonRestrictionCause.BY_CONFIG;
            } else {
                restrictionCause = AnatomicalComparisonRestrictionCause.NONE;
            }

            // Failover is only ever returned when the reconciled version is V2; with EXTERNAL or
            // NONE this yields null and nothing below applies.
            AnatomicalComparisonVersion failoverAlgorithmVersion = isFailoverNeeded(anatomicalComparisonVersion);
            if (failoverAlgorithmVersion != null) {
                String electionLogMessageComponent = "";
                int comparisonGroupsSize = ComparisonManager.getInstance().getNumberOfComparisonGroups();
                // The cause chosen here holds only until the platform check below, which
                // overwrites it on Mac OS X, TMRGP or non 64-bit Windows.
                if (foundModalitiesUnfriendlyToAlgoV2 && comparisonGroupsSize > 2) {
                    electionLogMessageComponent = "unfriendly to v2 and in comparison groups 3+";
                    restrictionCause = AnatomicalComparisonRestrictionCause.UNFRIENDLY_MODALITY_FOUND_AND_COMPARISON_GROUP_SIZE_2PLUS_FOR_V2;// it stills be overrided by IS_MACOSX, IS_32_BITS, IS_TMRGP
                } else if (foundModalitiesUnfriendlyToAlgoV2) {
                    electionLogMessageComponent = "unfriendly to v2";
                    restrictionCause = AnatomicalComparisonRestrictionCause.UNFRIENDLY_MODALITY_FOUND_FOR_V2;// it stills be overrided by IS_MACOSX, IS_32_BITS, IS_TMRGP
                } else if (comparisonGroupsSize > 2) {
                    electionLogMessageComponent = "in comparison groups 3+";
                    restrictionCause = AnatomicalComparisonRestrictionCause.COMPARISON_GROUP_SIZE_2PLUS_FOR_V2;// it stills be overrided by IS_MACOSX, IS_32_BITS, IS_TMRGP
                }
                // A NONE failover leaves the current version at V2; the viewers concerned are
                // freed later in getElectedAnatomicalComparisonVersionWithManagedFailover, so only
                // the log reflects it here.
                if (failoverAlgorithmVersion == AnatomicalComparisonVersion.NONE) {
                    electionLogMessage += (" with PARTIAL (apply only to viewer(s) '"+ electionLogMessageComponent +"') failover heuristic '"+ TM_REGISTRATION_ALGORITHM_FAILOVER_PROPERTY_HEURISTIC +"' selected to ("+ failoverAlgorithmVersion +")");
                } else if (failoverAlgorithmVersion == AnatomicalComparisonVersion.EXTERNAL) {
                    electionLogMessage += (" with COMPLETE (apply to all viewer) failover heuristic '"+ TM_REGISTRATION_ALGORITHM_FAILOVER_PROPERTY_HEURISTIC +"' selected to ("+ failoverAlgorithmVersion +")");
                    anatomicalComparisonVersion = failoverAlgorithmVersion;
                }
            }

            REGISTR_LOGGER.info("Algorithm (" + anatomicalComparisonVersion + ") " + electionLogMessage);

            // Platform restriction is applied last, so it overrides both the display election and
            // any failover chosen above, and it replaces the restriction cause set by the failover
            // branch.
            if (thisLorratecApplication.isMacOsX() || tmr.isTmrGP() || !thisLorratecApplication.isWindows64bits()) {

                // When no V2-unfriendly modality is present the platform is limited to V2;
                // otherwise comparison is turned off entirely, since neither the external
                // algorithm nor V2 is usable.
                if (!foundModalitiesUnfriendlyToAlgoV2) {
                    anatomicalComparisonRestrictedToVersion = AnatomicalComparisonVersion.V2;
                    if (tmr.isTmrGP()) {
                        restrictionCause = AnatomicalComparisonRestrictionCause.IS_TMRGP;
                    } else {
                        restrictionCause = thisLorratecApplication.isMacOsX() ? AnatomicalComparisonRestrictionCause.IS_MACOSX : AnatomicalComparisonRestrictionCause.IS_32_BITS;
                    }
                } else {
                    anatomicalComparisonRestrictedToVersion = AnatomicalComparisonVersion.NONE;
                    if (tmr.isTmrGP()) {
                        restrictionCause = AnatomicalComparisonRestrictionCause.IS_TMRGP;
                    } else {
                        restrictionCause = thisLorratecApplication.isMacOsX() ? AnatomicalComparisonRestrictionCause.IS_MACOSX_AND_MODALITY_V2UNFRIENDLY : AnatomicalComparisonRestrictionCause.IS_32_BITS_AND_MODALITY_V2UNFRIENDLY;
                    }
                }

                // The restricted version also becomes the current version, so a later
                // switchAnatCompVersion cycles from here and skips EXTERNAL when the restriction
                // is V2.
                anatomicalComparisonVersion = anatomicalComparisonRestrictedToVersion;
                REGISTR_LOGGER.info("(" + anatomicalComparisonVersion + ") algorithm forced because of the restriction (" + restrictionCause + ")");
            }

            // Local registrator's instantiation
            initRegistrator();
        }
    }

    /**
     * Initialize and store the registrators used for the registration.
     */
    private void initRegistrator() {
        if (isRegistrationEnabled()) {

            // No external registrator is instantiated when operating through the V2 algorithm
            if (anatomicalComparisonVersion == AnatomicalComparisonVersion.V2) {
                REGISTR_LOGGER.info("Algorithm (" + AnatomicalComparisonVersion.V2 + ") selected, no registrator to load");
            } else {

                // Registrators are loaded once per manager; later resets reuse the list, so a
                // change to the class property is not picked up until the list is empty again.
                if (registrators.isEmpty()) {

                    // Registrator class names are separated by ';'
                    String[] algorithmClassNames = thisLorratecApplication.getProperties(TM_REGISTRATION_ALGORITHM_PROPERTY_CLASS, TM_REGISTRATION_ALGORITHM_CLASS).split(";");
                    if (algorithmClassNames != null && algorithmClassNames.length > 0) {
                        for (String algorithmClassName : algorithmClassNames) {
                            try {
                                // Each class needs a public no-argument constructor and must
                                // implement Registrator, otherwise the cast or instantiation fails
                                // and lands in the catch below.
                                Registrator registrator = (Registrator) Class.forName(algorithmClassName).newInstance();
                                registrator.initRegistrator();
                                registrators.add(registrator);

                                REGISTR_LOGGER.info("Registrator \"" + algorithmClassName + "\" instantiated");

                            } catch (Throwable e) {                                                      // Throwable so that Errors (e.g. native loading) are caught too
                                if (thisLorratecApplication.isWindows64bits()) {
                                    REGISTR_LOGGER.error("Unable to instantiate the registrator \"" + algorithmClassName + "\" (win 64 bits), switching to V2 algorithm", e);
                                } else {
                                    REGISTR_LOGGER.info("Unable to instantiate the registrator \"" + algorithmClassName + "\" (win 32 bits or MacOs), switching to V2 algorithm");
                                }
                                // reset the manager to V2
                                anatomicalComparisonVersion = AnatomicalComparisonVersion.V2;
                            }
                        }

                        if (registrators.isEmpty()) {
                            REGISTR_LOGGER.info("No registrator instantiated");
                        }
                    } else {
                        REGISTR_LOGGER.info("No registration algorithm specified");
                    }
                }
            }
        } else {
            REGISTR_LOGGER.info("Registration disabled");
        }
    }

    /**
     * Returns the instance of the RegistrationManager.
     *
     * @return the instance of the RegistrationManager
     */
    public static RegistrationManager getInstance() {
        // Lazy creation is not synchronized, so the first call is expected from a single thread.
        if (instance == null) {
            instance = new RegistrationManager();
        }
        return instance;
    }

    /**
     * Tests if the registration is enabled.
     *
     * @return {@code true} if registration is enabled
     *         {@code false} if registration is disabled
     */
    public boolean isRegistrationEnabled() {
        // Both V2 and EXTERNAL count as enabled; only NONE disables registration.
        return anatomicalComparisonVersion != AnatomicalComparisonVersion.NONE;
    }

    /**
     * Tests if the registration restriction is forced.
     *
     * @return {@code true} if forced
     * {@code false} if not forced
     */
    public boolean isForcedComparisonRestriction() {
        return forceComparisonRestriction;
    }

    /**
     * Performs the registration on the reference group with the model group
     *
     * @param referenceGroup the reference {@link AnatomicalViewerGroup} for the registration
     * @param modelGroup     the model {@link AnatomicalViewerGroup} for the registration
     *
     * @return the result of the registration
     */
    public RegistrationResult performRegistration(AnatomicalViewerGroup referenceGroup, AnatomicalViewerGroup modelGroup) {

        // Both groups are required; a null in either logs a warning and yields a null result
        // instead of an exception.
        if (referenceGroup == null) {
            REGISTR_LOGGER.warn("Reference viewer group is null. Registration aborted.");
            return null;
        }
        if (modelGroup == null) {
            REGISTR_LOGGER.warn("Model viewer group is null. Registration aborted.");
            return null;
        }

        Registrator registrator = getCompareRegistrator(referenceGroup.getBaseViewer(), modelGroup.getBaseViewer());
        // A null return also occurs under V2, where no registrator is loaded, or when no
        // registrator accepts this pair of base viewers.
        if (registrator == null) {
            REGISTR_LOGGER.debug("No valid registrator found to perform the registration and returns the transformation");
            return null;
        }
        REGISTR_LOGGER.debug("Registration performing to returns transformation with "+registrator.getClass().getName());
        return registrator.performRegistration(referenceGroup, modelGroup);

    }

    /**
     * Performs the registration on the reference viewer with the model viewer and apply the
     * matrix on the model viewer directly.
     *
     * @param referenceGroup the reference viewer for the registration
     * @param modelGroup     the model viewer for the registration
     */
    public void performCompareRegistration(AnatomicalViewerGroup referenceGroup, AnatomicalViewerGroup modelGroup) {

        if (referenceGroup == null) {
            REGISTR_LOGGER.warn("Reference viewer group is null. Compare registration aborted.");
            return;
        }
        if (modelGroup == null) {
            REGISTR_LOGGER.warn("Model viewer group is null. Compare registration aborted.");
            return;
        }

        Registrator registrator = getCompareRegistrator(referenceGroup.getBaseViewer(), modelGroup.getBaseViewer());
        if (registrator == null) {
            REGISTR_LOGGER.debug("No valid registrator found to perfom the registration in comparison mode");
            return;
        }

        REGISTR_LOGGER.debug("Registration performing in comparison mode with "+registrator.getClass().getName());
        registrator.performCompareRegistration(referenceGroup, modelGroup);
    }

    /**
     * Find the first registrator valid the specified reference and model viewer.
     *
     * @param referenceViewer the reference viewer
     * @param modelViewer     the model viewer
     *
     * @return the registrator valid for the specified viewers, null if none
     */
    private Registrator getCompareRegistrator(ImageSliceViewer referenceViewer, ImageSliceViewer modelViewer) {
        // Order matters: the first registrator in load order that accepts the pair wins.
        for (Registrator reg : registrators) {
            if (reg.isCompareValid(referenceViewer, modelViewer)) {
                return reg;
            }
        }
        return null;
    }

    /**
     * Switch the anatomicalComparisonVersion during a user session
     */
    public void switchAnatCompVersion() {
        // Cycle is NONE, V2, EXTERNAL, NONE; when restricted to V2 the EXTERNAL step is skipped so
        // the cycle becomes NONE, V2, NONE.
        if (anatomicalComparisonVersion == AnatomicalComparisonVersion.NONE) {
            anatomicalComparisonVersion = AnatomicalComparisonVersion.V2;
        } else if (anatomicalComparisonVersion == AnatomicalComparisonVersion.V2) {
            anatomicalComparisonVersion = anatomicalComparisonRestrictedToVersion == AnatomicalComparisonVersion.V2 ? AnatomicalComparisonVersion.NONE : AnatomicalComparisonVersion.EXTERNAL ;
        } else if (anatomicalComparisonVersion == AnatomicalComparisonVersion.EXTERNAL) {
            anatomicalComparisonVersion = AnatomicalComparisonVersion.NONE;
        }
    }

    /**
     * Force the comparison restriction to no more allow elect another Anatomical Comparison version than the one forced
     *
     * @param restrictionCause The reason for the comparison restriction
     *
     */
    @Deprecated
    public void forceComparisonRestriction(AnatomicalComparisonRestrictionCause restrictionCause) {
        // From EXTERNAL any cause other than NONE drops to V2; from V2 only BY_REQUEST raises to
        // EXTERNAL; in every other case nothing changes except the log.
        if (anatomicalComparisonVersion == AnatomicalComparisonVersion.EXTERNAL && restrictionCause != AnatomicalComparisonRestrictionCause.NONE) {
            // Once set, the flag makes getElectedAnatomicalComparisonVersionWithManagedFailover
            // skip reconciliation; only reset clears it.
            forceComparisonRestriction = true;
            this.restrictionCause = restrictionCause;
            anatomicalComparisonVersion = AnatomicalComparisonVersion.V2;

        } else if (anatomicalComparisonVersion == AnatomicalComparisonVersion.V2 && restrictionCause == AnatomicalComparisonRestrictionCause.BY_REQUEST) {
            forceComparisonRestriction = true;
            this.restrictionCause = restrictionCause;
            anatomicalComparisonVersion = AnatomicalComparisonVersion.EXTERNAL;
        }

        REGISTR_LOGGER.info("Algorithm ({}) forced comparison by restriction '{}'.", anatomicalComparisonVersion, restrictionCause);
    }

    /**
     * set the restriction cause by user demand
     * 
     * @param restrictionCause
     */
    public void setRestrictionCause(AnatomicalComparisonRestrictionCause restrictionCause) {
        this.restrictionCause = restrictionCause;
    }

    /**
     * Retrieve the current anatomicalComparisonVersion managed by the manager
     *
     * @return The current anatomicalComparisonVersion associated with this manager
     *
     */
    public AnatomicalComparisonVersion getAnatomicalComparisonVersion() {
        return anatomicalComparisonVersion;
    }

    /**
     * Retrieve the current main restriction cause preventing a V3 comparison
     *
     * @return The current restriction cause
     *
     */
    public AnatomicalComparisonRestrictionCause getRestrictionCause() {
        return restrictionCause;
    }

    /**
     * Tells if there is a failover commanded by the failover heuristic of the Registration
     * Only applies when the reconciled version is AnatomicalComparisonVersion.V2
     *
     * @param anatomicalComparisonVersionReconciled The reconciled comparison version
     *
     * @return The Comparison Version elected by the Failover Heuristic
     * null : no failover
     *
     */
    private AnatomicalComparisonVersion isFailoverNeeded(AnatomicalComparisonVersion anatomicalComparisonVersionReconciled) {
        AnatomicalComparisonVersionFailoverHeuristic presetAlgorithmVersionFailoverHeuristic = this.getFailoverAlgorithmHeuristic();
        AnatomicalComparisonVersion anatomicalComparisonVersionToBeElectedByFailover = null;
        String logMsg = null;

        // Only V2 can fail over; 3 or more comparison groups take precedence over an unfriendly
        // modality in the log message, though either triggers the failover.
        if (anatomicalComparisonVersionReconciled != null && anatomicalComparisonVersionReconciled == AnatomicalComparisonVersion.V2) {
            // We can only failover from V2 as of now
            int comparisonGroupsSize = ComparisonManager.getInstance().getNumberOfComparisonGroups();
            if (comparisonGroupsSize > 2) {
                logMsg = "3+ comparison groups";
            } else if (foundModalitiesUnfriendlyToAlgoV2) {
                logMsg = "one unfriendly modality for it";
            }

            if (logMsg != null) {
                if (presetAlgorithmVersionFailoverHeuristic == AnatomicalComparisonVersionFailoverHeuristic.NONE) {
                    anatomicalComparisonVersionToBeElectedByFailover = AnatomicalComparisonVersion.NONE;
                } else if (presetAlgorithmVersionFailoverHeuristic == AnatomicalComparisonVersionFailoverHeuristic.EXTERNAL) {
                    anatomicalComparisonVersionToBeElectedByFailover = AnatomicalComparisonVersion.EXTERNAL;
                }

                if (REGISTR_LOGGER.isDebugEnabled()) {
                    REGISTR_LOGGER.debug("Algorithm (" + AnatomicalComparisonVersion.V2 + ") was elected in the presence of at least "+ logMsg +". Failover heuristic is elected to algorithm ("+ anatomicalComparisonVersionToBeElectedByFailover +")");
                }
            }
        }

        return anatomicalComparisonVersionToBeElectedByFailover;
    }

    /**
     * @return The Local configuration failover heuristic to behave when an issue is raised
     */
    public AnatomicalComparisonVersionFailoverHeuristic getFailoverAlgorithmHeuristic() {
        return refreshFailoverAlgorithmHeuristic(false);
    }

    /**
     * Refresh the preset failover
     * @return The Local configuration failover algorithm heuristic
     */
    public AnatomicalComparisonVersionFailoverHeuristic refreshFailoverAlgorithmHeuristic(boolean forcePropertyRetrieval) {
        // The property is read once and cached; pass true to reread it after a configuration
        // change.
        if (anatomicalComparisonVersionFailoverAlgorithmHeuristic == null || forcePropertyRetrieval) {
            // We retrieve the preset failover heuristic from the properties
            String presetAlgorithmFailoverHeuristic = thisLorratecApplication.getProperties(TM_REGISTRATION_ALGORITHM_FAILOVER_PROPERTY_HEURISTIC, AnatomicalComparisonVersionFailoverHeuristic.EXTERNAL.toString());
            AnatomicalComparisonVersionFailoverHeuristic presetAlgorithmVersionFailoverHeuristic;
            try {
                presetAlgorithmFailoverHeuristic = presetAlgorithmFailoverHeuristic.toUpperCase();
                presetAlgorithmVersionFailoverHeuristic = AnatomicalComparisonVersionFailoverHeuristic.valueOf(presetAlgorithmFailoverHeuristic);
            } catch (IllegalArgumentException e) {
                REGISTR_LOGGER.warn("Unknown properties for algorithm failover heuristic ("+ presetAlgorithmFailoverHeuristic +"). Default value ("+ AnatomicalComparisonVersionFailoverHeuristic.EXTERNAL +") considered instead.");
                presetAlgorithmVersionFailoverHeuristic = AnatomicalComparisonVersionFailoverHeuristic.EXTERNAL;
            }

            anatomicalComparisonVersionFailoverAlgorithmHeuristic = presetAlgorithmVersionFailoverHeuristic;
        }
        return anatomicalComparisonVersionFailoverAlgorithmHeuristic;
    }

    /**
     * @return The Local configuration maximum acceptable rotations angles for algorithm V3
     */
    public double[] getMaximumRotationsForAlgorithmV3() {
        return refreshMaximumRotationsForAlgorithmV3(false);
    }

    /**
     * Refresh the preset maximum acceptable rotations angles for algorithm V3
     * @return The Local configuration maximum acceptable rotations angles for algorithm V3
     */
    public double[] refreshMaximumRotationsForAlgorithmV3(boolean forcePropertyRetrieval) {
        // Cached like the failover heuristic; a blank or unparsable property falls back to the
        // default rotations from ComparisonStrategyAnatomicV3.
        if (maxValidRotationsAlgorithmV3 == null || forcePropertyRetrieval) {
            // We retrieve the preset maximum rotations for the Algorithm V3 from the properties
            String presetMaxValidRotationsAlgorithmV3 = thisLorratecApplication.getProperties(TM_REGISTRATION_ALGORITHM_V3_MAXIMUM_ANGLES_PROPERTY);
            double[] maxValidRotationsAlgorithmV3Preset;
            try {
                if (StringUtils.isNotBlank(presetMaxValidRotationsAlgorithmV3)) {
                    maxValidRotationsAlgorithmV3Preset = StringUtilities.parse1DMatrix(presetMaxValidRotationsAlgorithmV3);
                    if (REGISTR_LOGGER.isDebugEnabled()) {
                        REGISTR_LOGGER.warn("Properties for the maximum acceptable rotations angles for algorithm V3 (" + AnatomicalComparisonVersion.EXTERNAL + "/FEI) loaded [" + StringUtilities.format1DMatrix(maxValidRotationsAlgorithmV3Preset, null));
                    }
                } else {
                    // A blank value is turned into the same exception as a parse failure so both
                    // take the default path below.
                    throw new IllegalArgumentException("Blank string for the MaxValidAngleRotations of algorithm (V3) "+ AnatomicalComparisonVersion.EXTERNAL );
                }
            } catch (IllegalArgumentException e) {
                REGISTR_LOGGER.warn("Unknown properties for the maximum acceptable rotations angles for algorithm V3 (" + AnatomicalComparisonVersion.EXTERNAL + "/FEI) [" + (StringUtils.isNotBlank(presetMaxValidRotationsAlgorithmV3) ? presetMaxValidRotationsAlgorithmV3 : "") +"]. Default value (" + StringUtilities.format1DMatrix(ComparisonStrategyAnatomicV3.DEFAULT_MAX_VALID_ROTATIONS, null) + "] considered instead.");
                // The default array itself is stored and returned, so callers must not modify the
                // returned array.
                maxValidRotationsAlgorithmV3Preset = ComparisonStrategyAnatomicV3.DEFAULT_MAX_VALID_ROTATIONS;
            }

            maxValidRotationsAlgorithmV3 = maxValidRotationsAlgorithmV3Preset;
        }
        return maxValidRotationsAlgorithmV3;
    }


    /**
     * .display reconciliation
     *
     * @param viewersToConsider The viewers to be taken into account in determining the elected anatomicalComparisonVersion by reconciliation
     *
     * @return the anatomicalComparisonVersion we may reconciliate with the Display of the viewers
     *          AnatomicalComparisonVersion.V2 is elected only if all the other possible reconciliated values are AnatomicalComparisonVersion.NONE
     *          null if could not reconcile, keeping thus the preset algorithm version also embedded by the manager
     *
     */
    private synchronized AnatomicalComparisonVersion reconcileDisplayAlgorithmVersion(Set<ImageSliceViewer> viewersToConsider) {

        AnatomicalComparisonVersion anatomicalComparisonVersionToBeElectedByDisplays = null;
        boolean containsModalitiesUnfriendlyToAlgoV2 = false;
        if (viewersToConsider != null && !viewersToConsider.isEmpty()) {
            Set<String> layoutsNames = new HashSet<>();
            // Every viewer's modalities are collected into modalitiesNames here, before any
            // election, so considerModalities reflects all viewers even when the loop below stops
            // early.
            viewersToConsider.forEach(viewer -> {

                // Modality reference
                addModalities(viewer);

                // Logger traces
                if (REGISTR_LOGGER.isDebugEnabled()) {
                    ImageWindowParam iwp = viewer.getImageWindowParam();
                    if (iwp != null) {
                        layoutsNames.add(iwp.getOriginalDisplayLayoutName());
                    } else {
                        REGISTR_LOGGER.debug("ImageWindowParam null, Unable to obtain the OriginalDisplayLayoutName for viewer #"+ viewer.hashCode());
                    }
                }
            });
            if (REGISTR_LOGGER.isDebugEnabled()) {
                REGISTR_LOGGER.debug("'.Display' reconciliation of the algorithm amongst "+ viewersToConsider.size() +" viewer(s), presenting "+ modalitiesNames.size() +" different(s) ["+ StringUtilities.concatenateStrings(modalitiesNames, ",") +"] modalities and involving "+ layoutsNames.size() +" different(s) ["+ StringUtilities.concatenateStrings(layoutsNames, ",") +"] configuration(s)");
            }

            for (ImageSliceViewer isv : viewersToConsider) {
                // Once an unfriendly modality is found the check is skipped for the remaining
                // viewers; the loop stops only when EXTERNAL is elected and one has been found.
                if (!containsModalitiesUnfriendlyToAlgoV2) {
                    // Remember whether at least one modality is not friendly for the V2 algorithm
                    containsModalitiesUnfriendlyToAlgoV2 = !isModalitiesFriendlyToAlgoV2(isv, true);
                }

                ImageWindowParam imageWindowParam = isv.getImageWindowParam();
                if(imageWindowParam == null) {
                    // No display parameters for this viewer
                    continue;
                }
                AnatomicalComparisonVersion isvRA = imageWindowParam.getRegistrationAlgorithm();
                if (isvRA == null) {
                    // No registration algorithm prescribed by this viewer's display
                    continue;
                }
                String electionLogMsg = "";
                // Election ranks NONE below V2 below EXTERNAL: the first prescribed value is
                // taken, V2 only replaces NONE, and EXTERNAL always wins.
                if (anatomicalComparisonVersionToBeElectedByDisplays == null) {
                    anatomicalComparisonVersionToBeElectedByDisplays = isvRA;
                    electionLogMsg = "initialisation";
                } else if (isvRA == AnatomicalComparisonVersion.V2) {
                    if (anatomicalComparisonVersionToBeElectedByDisplays == AnatomicalComparisonVersion.NONE) {
                        anatomicalComparisonVersionToBeElectedByDisplays = isvRA;
                        electionLogMsg = "upgrade";
                    }
                } else if (isvRA == AnatomicalComparisonVersion.EXTERNAL) {
                    anatomicalComparisonVersionToBeElectedByDisplays = AnatomicalComparisonVersion.EXTERNAL;
                    electionLogMsg = "upgrade";
                }

                if (REGISTR_LOGGER.isTraceEnabled()) {
                    REGISTR_LOGGER.trace(".Display reconciliation election "+ electionLogMsg +": algorithm ("+ anatomicalComparisonVersionToBeElectedByDisplays +")");
                }

                // EXTERNAL is the highest rank, so the remaining viewers cannot change the result.
                if (anatomicalComparisonVersionToBeElectedByDisplays == AnatomicalComparisonVersion.EXTERNAL && containsModalitiesUnfriendlyToAlgoV2) {
                    // No further analysis to run for the best version we know of
                    break;
                }
            }

            if (REGISTR_LOGGER.isDebugEnabled()) {
                REGISTR_LOGGER.debug("'.Display' reconciliation "+ (anatomicalComparisonVersionToBeElectedByDisplays != null ? "selected algorithm ("+ anatomicalComparisonVersionToBeElectedByDisplays +")" : "did not elect any algorithm"));
            }

            if (anatomicalComparisonVersionToBeElectedByDisplays == AnatomicalComparisonVersion.V2 && containsModalitiesUnfriendlyToAlgoV2) {
                if (REGISTR_LOGGER.isDebugEnabled()) {
                    REGISTR_LOGGER.debug("Viewers to compare include at least one modality not compatible with algorithm ("+ AnatomicalComparisonVersion.V2 +")");
                }
            }
        }

        // Written even when the viewer set is empty, so the flag always reflects the latest
        // reconciliation.
        foundModalitiesUnfriendlyToAlgoV2 = containsModalitiesUnfriendlyToAlgoV2;

        return anatomicalComparisonVersionToBeElectedByDisplays;
    }


    /**
     * Verifies that the modalities of the viewer are friendly to the use of the algorithm AnatomicalComparisonVersion.V2
     *
     * @param isv ImageViewerSlice from which modalities are getting tested
     *
     * @return {@code true} if the modality is compatible with the use of the algorithm V2
     *         {@code false} if the modality is not compatible with the use of the algorithm V2
     */
    public boolean isModalitiesFriendlyToAlgoV2(ImageSliceViewer isv) {
        return isModalitiesFriendlyToAlgoV2(isv, false);
    }

    public boolean isModalitiesFriendlyToAlgoV2(ImageSliceViewer isv, boolean logVerbose) {
        boolean compatible = false;

        String errorMsg = null;
        DisplayedStudy studyForComparison = null;
        if (isv != null) {
            // We perform the verification on the Study being attributed to the ImageViewer for Comparison
            boolean isFusionViewer = isv.isFusionViewer();
            // A fusion viewer is judged by the study it contributes to the comparison, not by its
            // own current study.
            studyForComparison = !isFusionViewer ? isv.getCurrentDisplayedStudy() : isv.getComparisonDisplayedStudyWithinFusion();
        }
        if (studyForComparison != null) {
            dicomStudy study = studyForComparison.getDicomStudy();
            if (study != null) {
                String modality = study.getModality();
                String logMsg = modality;

                // Non-CT modalities are always reported unfriendly; only CT with axial images
                // counts as compatible.
                if (DicomModalityType.CT.matches(modality)) {
                    // For CT modality, we verify images' orientations

                    Vector<dicomImage> images = study.getImages();
                    boolean foundOrientation = false;
                    if (images != null) {
                        // We get images' orientation from the image in the middle of the dicomImage vector
                        ImageOrientation orientation = DicomUtilities.getACSOrientation(images.get(images.size() / 2), true);
                        if (orientation != null) {
                            foundOrientation = true;
                            // Only Axial orientation is considered compatible
                            compatible = ImageOrientation.AXIAL.equals(orientation);

                            if (!compatible && REGISTR_LOGGER.isDebugEnabled()) {
                                if (logVerbose) {
                                    REGISTR_LOGGER.debug("'.Display' reconciliation identified " + orientation + " orientation images for the " + DicomModalityType.CT + " Viewer " + isv.hashCode());
                                }
                                logMsg += ("," + orientation);
                            }
                        }
                    }

                    // A CT with no images or no readable orientation stays incompatible.
                    if (!foundOrientation && REGISTR_LOGGER.isDebugEnabled()) {
                        if (logVerbose) {
                            REGISTR_LOGGER.debug("'.Display' reconciliation can't identify the images' orientation for the " + DicomModalityType.CT + " Viewer " + isv.hashCode());
                        }
                        logMsg += ", unknown";
                    }
                }

                if (logVerbose && !compatible && REGISTR_LOGGER.isDebugEnabled()) {
                    REGISTR_LOGGER.debug("'.Display' reconciliation found a modality ("+ logMsg +") not compatible with Registration Algorithm V2");
                }
            } else {
                errorMsg = "Unable to obtain the dicomStudy from the CurrentDisplayedStudy";
            }
        } else {
            errorMsg = "Unable to obtain the CurrentDisplayedStudy";
        }

        // A missing viewer or study is logged as an error and treated as incompatible.
        if (errorMsg != null) {
            REGISTR_LOGGER.error("{} for viewer #{} (probably closed by the user meanwhile an active comparison initialization)", errorMsg, isv != null ? Integer.valueOf(isv.hashCode()) : null);
        }

        return compatible;
    }

    public AnatomicalComparisonVersion getElectedAnatomicalComparisonVersionWithManagedFailover(Set<ImageSliceViewer> viewersToConsiderDisplays) {

        // A forced restriction bypasses reconciliation, keeping the forced version until reset is
        // called by another path.
        if (forceComparisonRestriction) {
            if (REGISTR_LOGGER.isDebugEnabled()) {
                REGISTR_LOGGER.debug("Forced comparison restriction set with '{}' by '{}': bypassing the Lookup for the elected Anatomical Comparison Algorithm version", anatomicalComparisonVersion, restrictionCause);
            }

            // Make sure the registrators are loaded for the forced version
            initRegistrator();
            return anatomicalComparisonVersion;

        } else {
            if (REGISTR_LOGGER.isDebugEnabled()) {
                Set<Integer> viewersHashCodes = new HashSet<>();
                viewersToConsiderDisplays.forEach(viewer -> viewersHashCodes.add(viewer.hashCode()));
                REGISTR_LOGGER.debug("Lookup for the elected Anatomical Comparison Algorithm version for "+ viewersToConsiderDisplays.size() +" viewer(s) ["+ StringUtilities.concatenateStrings(viewersHashCodes, ",") +"]");
            }

            // Algorithm version reconciliation
            reset(viewersToConsiderDisplays);

            boolean allViewersToFree = false;
            // Freeing applies only when the final version is V2 or NONE; with EXTERNAL every
            // viewer keeps its comparison.
            if (anatomicalComparisonVersion != AnatomicalComparisonVersion.EXTERNAL) {
                if (anatomicalComparisonVersion == AnatomicalComparisonVersion.NONE) {
                    allViewersToFree = true;
                }
                int comparisonGroupsSize = ComparisonManager.getInstance().getNumberOfComparisonGroups();
                AnatomicalComparisonVersionFailoverHeuristic failoverAlgorithmHeuristic = this.getFailoverAlgorithmHeuristic();

                // Failover to comparison version NONE for viewers in groups greater than 2 or not friendly for algorithm V2
                if (allViewersToFree || (failoverAlgorithmHeuristic == AnatomicalComparisonVersionFailoverHeuristic.NONE && (comparisonGroupsSize > 2 || foundModalitiesUnfriendlyToAlgoV2))) {
                    ImageSliceViewer[] viewersToConsiderDisplaysArray = viewersToConsiderDisplays.toArray(new ImageSliceViewer[viewersToConsiderDisplays.size()]);
                    for (int i = 0; i < viewersToConsiderDisplaysArray.length; i++) {

                        // Either all viewers are freed, or only those outside the first two comparison groups or unfriendly for V2
                        ImageSliceViewer isv = viewersToConsiderDisplaysArray[i];
                        boolean isViewerInFirstTwoComparisonGroup = ComparisonManager.getInstance().isViewerInFirstTwoComparisonGroup(isv);
                        boolean isModalitiesFriendlyToAlgoV2 = isModalitiesFriendlyToAlgoV2(isv, true);
                        // Under the NONE heuristic a viewer is freed when it lies outside the
                        // first two comparison groups or shows a modality unfriendly to V2.
                        if (allViewersToFree || (failoverAlgorithmHeuristic == AnatomicalComparisonVersionFailoverHeuristic.NONE && (!isViewerInFirstTwoComparisonGroup || !isModalitiesFriendlyToAlgoV2))) {
                            // The argument tells freeComparison whether all viewers are being
                            // freed, which the log below refers to as propagation.
                            isv.freeComparison(allViewersToFree);
                            if (REGISTR_LOGGER.isDebugEnabled()) {
                                dicomStudy study = isv.getCurrentDisplayedStudy().getDicomStudy();
                                Vector<dicomImage> images = study.getImages();
                                ImageOrientation orientation = images != null ? DicomUtilities.getACSOrientation(images.get(images.size() / 2), true) : null;
                                String logMsg = "";
                                if (!isViewerInFirstTwoComparisonGroup) {
                                    logMsg = "viewer which is not in the fist two comparison groups for ("+ AnatomicalComparisonVersion.V2 +")";
                                } else if (!isModalitiesFriendlyToAlgoV2) {
                                    logMsg = "modality ("+ study.getModality() + ( orientation != null ? ("," + orientation) : "") +") which is unfriendly to ("+ AnatomicalComparisonVersion.V2 +")";
                                }
                                REGISTR_LOGGER.debug("Viewer #"+ isv.hashCode() +" set to FREE mode because of "+ ( allViewersToFree ? ("the elected algorithm is ("+ AnatomicalComparisonVersion.NONE +")") : ("the failover heuristic ("+ AnatomicalComparisonVersionFailoverHeuristic.NONE +") applies to "+ logMsg) ));
                            }
                        }

                        // When all viewers are freed only the first is freed directly; the loop
                        // stops and the rest are left to propagation.
                        if (allViewersToFree) {
                            if (REGISTR_LOGGER.isDebugEnabled()) {
                                isv.getCurrentDisplayedStudy().getDicomStudy();
                                REGISTR_LOGGER.debug("Remaining viewer(s) set to FREE mode through propagation");
                            }
                            break;
                        }
                    }
                }
            }

            return anatomicalComparisonVersion;
        }
    }

    /**
     * Verifies whether at least one modality of the documents is among the activated modalities.
     * If no modality is activated, return true.
     *
     * @param docs
     *
     * @return {@code true} if no modality is activated or one modality is shared
     *         {@code false} if no modality is shared
     */
    public boolean considerModalities(List<DocMM> docs) {

        // An empty activated set accepts every document, including when reset has just cleared it.
        if (modalitiesNames.isEmpty()) {
            return true;
        }

        Set<String> modalityNames = new HashSet<>();
        docs.forEach(doc -> {
            String modalityName = doc.getModalityOfFirstElement();
            modalityNames.add(modalityName);

        });

        // Matching here is case-sensitive, unlike removeModality, which compares ignoring case.
        return modalityNames.stream().anyMatch(name -> modalitiesNames.contains(name));
    }

    public void addModalities(ImageSliceViewer viewer) {
        if (viewer != null) {
            boolean isFusionViewer = viewer.isFusionViewer();
            List<String> viewerModalities;
            // Fusion viewers contribute only their comparison modality, consistent with
            // isModalitiesFriendlyToAlgoV2.
            if (!isFusionViewer) {
                viewerModalities = viewer.getModalities();
            } else {
                viewerModalities = new ArrayList<>();
                String modality = viewer.getComparisonModalityWithinFusion();
                viewerModalities.add(modality);
            }

            viewerModalities.forEach(modality -> {
                boolean wasAdded = modalitiesNames.add(modality);
                if (REGISTR_LOGGER.isTraceEnabled()) {
                    REGISTR_LOGGER.trace("{} modality '{}' identified in viewer #{}. {} comparison ({} activated)",
                            wasAdded ? "New" : "Existing", modality, viewer.hashCode(),
                            wasAdded ? "Activating it for" : "Already activated in",
                            modalitiesNames.size());
                }
            });
        }
    }

    /**
     * Removes the modality reference from the activated modalities
     *
     * @param viewer The viewer from which the modality to be removed from the active comparison reference
     */
    public void removeModalities(ImageSliceViewer viewer, Set<ImageSliceViewer> remainingViewersToConsider) {
        if (viewer != null) {
            boolean isFusionViewer = viewer.isFusionViewer();
            List<String> modalitiesToRemove;
            if (!isFusionViewer) {
                modalitiesToRemove = viewer.getModalities();
            } else {
                modalitiesToRemove = new ArrayList<>();
                String modality = viewer.getComparisonModalityWithinFusion();
                modalitiesToRemove.add(modality);
            }
            modalitiesToRemove.forEach(modality -> {
                // Each modality is removed only when none of the remaining viewers still shows it,
                // so shared modalities stay activated.
                boolean wasRemoved = removeModality(modality, remainingViewersToConsider);
                if (REGISTR_LOGGER.isTraceEnabled()) {
                    REGISTR_LOGGER.trace("Modality '{}' of viewer #{} {}removed from the activated modalities. {} in the ongoing comparison ({} activated)",
                            modality, viewer.hashCode(), wasRemoved ? "" : "not ", wasRemoved ? "No present anymore" : "Still present",
                            modalitiesNames.size());
                }
            });
        }
    }

    private boolean removeModality(String modalityToRemove, Set<ImageSliceViewer> remainingViewersToConsider) {
        boolean stillPresent = false;

        Iterator<ImageSliceViewer> iterator = remainingViewersToConsider.iterator();

        while (iterator.hasNext()) {
            ImageSliceViewer viewer = iterator.next();

            boolean isFusionViewer = viewer.isFusionViewer();
            List<String> viewerModalities;
            if (!isFusionViewer) {
                viewerModalities = viewer.getModalities();
            } else {
                viewerModalities = new ArrayList<>();
                String modality = viewer.getComparisonModalityWithinFusion();
                viewerModalities.add(modality);
            }
            // Reassigned for each viewer; the break keeps a true result from being overwritten by
            // later viewers.
            stillPresent = viewerModalities.stream().anyMatch(modalityToRemove::equalsIgnoreCase);
            if (stillPresent) {
                break;
            }
        }

        if (!stillPresent) {
            // Removal uses the exact string while presence was tested ignoring case.
            modalitiesNames.remove(modalityToRemove);
            if (REGISTR_LOGGER.isTraceEnabled()) {
                REGISTR_LOGGER.trace("Modality {} not present anymore in the ongoing comparison, deactivating it", modalityToRemove);
            }
        }

        return !stillPresent;
    }

    public Set<String> getActivatedModalities() {
        // The live set is returned, so changes by callers alter the manager's state.
        return modalitiesNames;
    }

    public int getSizeOfUnfriendlyModalities() {
        return sizeOfUnfriendlyModalities;
    }

    /**
     * This counter is only changed by these methods and cleared by reset; the manager never
     * derives it from the viewers itself.
     */
    public void increaseSizeOfUnfriendlyModalities() {
        sizeOfUnfriendlyModalities++;
    }

    public void decreaseSizeOfUnfriendlyModalities() {
        sizeOfUnfriendlyModalities--;
    }
}
