package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;

/**
 * Présente l'ensemble des viewers d'imagerie médicale partageant le même repère anatomique (frame of reference)
 * <p>
 * Un viewer de base est choisi (taille de la série supérieure) et sert de référence à la comparaison.
 */

public class ComparisonViewerGroup {
    private final static Logger REGISTR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
    /**
     * Indique si le groupe a été initialisé
     */
    protected boolean initialized = false;
    /**
     * Indique le repère utilisé par les viewers du groupe
     */
    protected String frameOfReference = "";
    /**
     * Indique le viewer de base servant à la comparaison
     */
    protected ImageSliceViewer baseViewer = null;
    /**
     * Indique la liste des viewers permettant d'obtenir le même repère anatomique
     */
    protected List<ImageSliceViewer> viewers = new ArrayList<>();
    /**
     * Indique l'ensemble des transformations liées au groupe. Les clefs sont les repères Frame of Reference permettant
     * d'aligner les images composant les viewers avec le repère du base viewer considéré.
     */
    protected Map<String, Matrix> transformations = new HashMap<>();
    /**
     * Indique la stratégie utilisée pour comparer le viewer de base avec les autres viewers du groupe.
     */
    protected ComparisonStrategy comparisonStrategy = null;
    /**
     * This is kept apart from comparisonStrategy; addViewer and the remove methods update both.
     */
    protected ComparisonStrategyBedPosition bedPositionStrategy = null;
    /**
     * Indique l'ID chain Allocator au moment de l'initalization du groupe
     */
    protected String initializeIDChain = "";

    /**
     * The group always starts with one viewer and is not initialized until initialize() is called.
     */
    public ComparisonViewerGroup(String frameOfReference, ImageSliceViewer viewer) {
        this.frameOfReference = frameOfReference;
        viewers.add(viewer);
    }

    /**
     * Returns false for null or an already present viewer. Once the group is initialized, a new
     * viewer is also enrolled in the strategies that exist.
     */
    public boolean addViewer(ImageSliceViewer viewer) {
        if (viewer == null) {
            return false;
        }
        if (this.viewers.contains(viewer)) {
            return false;
        }
        viewers.add(viewer);
        if (initialized) {
            if (bedPositionStrategy != null) {
                bedPositionStrategy.addViewer(viewer);
                bedPositionStrategy.enableCompareOnViewer(viewer);
            }
            if (comparisonStrategy != null) {
                comparisonStrategy.enableCompareOnViewer(viewer);
            }
        }
        return true;
    }

    public void removeViewer(ImageSliceViewer viewer) {
        // The viewer is taken out of the strategies' enabled maps before the list, so none of them
        // keep a viewer the group no longer holds.
        if (viewers.contains(viewer)) {
            if (bedPositionStrategy != null) {
                bedPositionStrategy.enabledViewers.remove(viewer);
            }
            if (comparisonStrategy != null) {
                comparisonStrategy.enabledViewers.remove(viewer);
            }
            viewers.remove(viewer);
            // Losing the base viewer triggers a new pick while viewers remain. If the group
            // becomes empty, initialized is reset, so the next initialize() picks again.
            if (baseViewer == viewer) {
                baseViewer = null;
                if (initialized) {
                    if (viewers.size() > 0) {
                        if (REGISTR_LOGGER.isDebugEnabled()) {
                            REGISTR_LOGGER.debug("Removed Base Viewer #{} of comparison group {}, selecting another one", viewer.hashCode(), frameOfReference);
                        }
                        selectBaseViewer();
                    } else {
                        initialized = false;
                    }
                }
            }
        }
    }

    public void removeViewers(Set<ImageSliceViewer> viewers) {
        // An AtomicBoolean is used because a local variable changed inside the lambda must be
        // effectively final.
        final AtomicBoolean removedBaseViewer = new AtomicBoolean(false);
        viewers.forEach(viewer -> {
            if (this.viewers.contains(viewer)) {
                if (bedPositionStrategy != null) {
                    bedPositionStrategy.enabledViewers.remove(viewer);
                }
                if (comparisonStrategy != null) {
                    comparisonStrategy.enabledViewers.remove(viewer);
                }
                this.viewers.remove(viewer);
                if (baseViewer == viewer) {
                    removedBaseViewer.set(true);
                }
            }
        });
        // The base viewer is picked again only once, after the whole set is removed.
        if (removedBaseViewer.get()) {
            ImageSliceViewer removedBase = baseViewer;
            baseViewer = null;
            if (initialized) {
                if (this.viewers.size() > 0) {
                    if (REGISTR_LOGGER.isDebugEnabled()) {
                        REGISTR_LOGGER.debug("Removed Base Viewer #{} of comparison group {}, selecting another one", removedBase.hashCode(), frameOfReference);
                    }
                    selectBaseViewer();
                } else {
                    initialized = false;
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so callers' changes affect the group.
     */
    public List<ImageSliceViewer> getViewers() {
        return viewers;
    }

    public String getFrameOfReferenceUID() {
        return frameOfReference;
    }

    /**
     * Choisi le viewer de base servant à la comparaison
     */
    public void initialize() {
        // Runs only once; later calls do nothing until initialized is reset.
        if (!initialized) {
            selectBaseViewer();
            initialized = true;
        }
    }

    /**
     * Choisi le viewer de base servant à la comparaison
     */
    public void selectBaseViewer() {
        // CT viewers are preferred, then MR; if neither exists, all viewers are candidates.
        // Viewers without a study never go into the CT or MR lists.
        List<ImageSliceViewer> candidateViewers = new ArrayList<>(viewers);
        List<ImageSliceViewer> CTViewers = new ArrayList<>();
        List<ImageSliceViewer> MRViewers = new ArrayList<>();
        for (ImageSliceViewer isv : candidateViewers) {
            dicomStudy ds = isv.getDicomStudy();
            if (ds != null) {
                String modality = ds.getModality();
                if ("CT".equals(modality)) {
                    CTViewers.add(isv);
                } else if ("MR".equals(modality)) {
                    MRViewers.add(isv);
                }
            }
        }

        if (CTViewers.size() > 0) {
            candidateViewers = CTViewers;
        } else if (MRViewers.size() > 0) {
            candidateViewers = MRViewers;
        }

        // Size is rows times columns times slices of the first image, so 512x512 with 100 slices
        // gives 26,214,400.
        Optional<ImageSliceViewer> oneWithLargestROI = candidateViewers.stream().max(Comparator.comparing(v -> getVolumeSize(v)));

        // On commence par essayer de trouver un viewer calculée par reconstruction MPR
        List<ImageSliceViewer> MPRViewers = candidateViewers.stream().filter(v -> "3D".equals(v.getViewerType())).collect(Collectors.toList());
        Optional<ImageSliceViewer> oneMPRLargestROI = MPRViewers.stream().max(Comparator.comparing(v -> getVolumeSize(v)));
        oneMPRLargestROI.ifPresent(v -> {
            // A 3D viewer wins if its study volume is over 90% of the largest candidate's, for
            // example over 900 when the largest is 1000.
            if (v.getDicomStudy() != null && oneWithLargestROI.get().getDicomStudy() != null
                    && v.getDicomStudy().getVolumeSize() > oneWithLargestROI.get().getDicomStudy().getVolumeSize() * .9) {
                baseViewer = v;
            }
        });

        // Falls back to the largest candidate. With no candidates baseViewer stays null, and the
        // debug log line would then throw.
        if (baseViewer == null) {
            oneWithLargestROI.ifPresent(v -> baseViewer = v);
        }
        if (REGISTR_LOGGER.isDebugEnabled()) {
            REGISTR_LOGGER.debug("Comparison group {}, selected Base Viewer #{}", frameOfReference, baseViewer.hashCode());
        }
    }

    /**
     * Returns 0 for a viewer with no images; the size comes from the first image only.
     */
    public int getVolumeSize(ImageSliceViewer isv) {
        int volume = 0;
        List<dicomImage> images = isv.getDicomImages();
        if (images.size() > 0) {
            dicomImage im1 = images.get(0);
            volume = im1.getFinalHeight() * im1.getFinalWidth() * images.size();
        }
        return volume;
    }

    public ImageSliceViewer getBaseViewer() {
        return baseViewer;
    }

    public ComparisonStrategyBedPosition getComparisonBedPositionStrategy() {
        return bedPositionStrategy;
    }

    public void setComparisonBedPositionStrategy(ComparisonStrategyBedPosition strategy) {
        bedPositionStrategy = strategy;
    }

    public ComparisonStrategy getComparisonStrategy() {
        return comparisonStrategy;
    }

    public void setComparisonStrategy(ComparisonStrategy strategy) {
        this.comparisonStrategy = strategy;
    }

    /**
     * Ajoute au dictionnaire des transformations la transformation reliant le repère du base viewer au repère du viewer
     * passé en paramètre.
     */
    public void registerTransformation(String frameOfReferenceUID, PatientAxes axes, Matrix transformation) {
        // The transform is changed into the patient-axes basis as axes * T * axes^-1. The group's
        // own frame is never stored.
        if (!frameOfReferenceUID.equals(this.frameOfReference)) {
            transformations.put(frameOfReferenceUID, axes.times(transformation).times(axes.inverse()));
        }

        for (ImageSliceViewer viewer : this.viewers) {
        }
    }

    public void registerTransformation(String frameOfReferenceUID, Matrix transformation) {
        if (!frameOfReferenceUID.equals(frameOfReference)) {
            transformations.put(frameOfReferenceUID, transformation);
        }
    }

    /**
     * Retourne, dans le repère du viewer, la transformation reliant le base viewer au viewer associé au repère passé
     * en argument.
     *
     * @return Une matrice unitaire dans le cas où le repère passé en argument est le même que celui du base viewer
     */
    public Matrix getTransformation(String frameOfReference) {
        // The group's own frame always maps to a 4x4 identity. An unknown frame returns null.
        Matrix result = Matrix.identityMatrix(4);
        if (!frameOfReference.equals(this.frameOfReference)) {
            result = transformations.get(frameOfReference);
        }
        return result;
    }

    /**
     * Supprime l'application de n'importe quelle transformation apportée à l'affichage de l'image pour tous les viewers
     * du groupe de comparaison.
     */
    public void resetViewersRegistrationTransformation() {
        for (ImageSliceViewer isv : viewers) {
            if (REGISTR_LOGGER.isTraceEnabled()) {
                REGISTR_LOGGER.trace("Resetting {} viewer #{} transformation (from the comparison group {})", isv.getViewerType(), isv.hashCode(), this.frameOfReference);
            }
            isv.resetRegistrationTransformation();
        }
    }

    /**
     * Effectue l'alignement des plans de coupe sans appliquer la transformation d'enregistrement, pour chaque viewer
     * visible autre que le viewer de base.
     */
    public void syncResliceAxesWithNoTransformation() {
        for (ImageSliceViewer viewer : viewers) {
            // Linking is suspended on both viewers while the identity transform is set, then
            // resumed in reverse order.
            if (viewer != getBaseViewer() && viewer.isVisible()) {
                getBaseViewer().suspendLinkedViewer(true);
                viewer.suspendLinkedViewer(true);
                viewer.setRegistrationTransformation(Matrix.identityMatrix(4), getBaseViewer());
                viewer.repaint();
                viewer.suspendLinkedViewer(false);
                getBaseViewer().suspendLinkedViewer(false);
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the live key set of the transformation map.
     */
    public Set<String> getAllTransformationFrameOfReferenceUID() {
        return transformations.keySet();
    }

    public void setInitializeIDChain(String initializeIDChain) {
        this.initializeIDChain = initializeIDChain;
    }

    public String getInitializeIDChain() {
        return initializeIDChain;
    }


}
