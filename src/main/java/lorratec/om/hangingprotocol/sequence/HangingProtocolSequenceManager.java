/*
 * Loads hanging protocol sequence presets, stored as .xml files in the hpSequenceV2 directory, and
 * finds the protocols to apply to a study. The single instance registers itself with PresetManager
 * in its constructor and also acts as that manager's PresetIndexer. A lookup scans allPreset in
 * order and stops at the first sequence with any protocol in scope for the document. It then
 * returns only that sequence's in-scope protocols.
 */
package lorratec.om.hangingprotocol.sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

@SuppressWarnings("PMD.UseUtilityClass")
public final class HangingProtocolSequenceManager extends PresetManager implements PresetManager.PresetIndexer {
    private static final HangingProtocolSequenceManager INSTANCE = new HangingProtocolSequenceManager();

    private HangingProtocolSequenceManager() {
        // Registration runs while INSTANCE is being built, during class initialisation.
        registerPresetManager(this);
    }

    public static HangingProtocolSequenceManager getInstance() {
        return INSTANCE;
    }

    // methods from PresetManager class
    @Override
    public String getDirectory() {
        return "hpSequenceV2";
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(".xml");
    }

    /**
     * The HP sequences are only loaded when the client profile is mammo
     */
    @Override
    protected List<Info> loadPresets() {
        final List<Info> list = new ArrayList<>();
        if (Capabilities.isMammo()) {
            list.addAll(super.loadPresets());
        }
        return list;
    }

    @Override
    protected Info createPreset() {
        return new HangingProtocolSequenceData();
    }

    private HangingProtocolSequenceData findApplicableSequence(final DocMM doc) {
        for (final Info info : allPreset) {
            // The cast expects every entry in allPreset to be a HangingProtocolSequenceData, the
            // type createPreset produces.
            final HangingProtocolSequenceData sequence = (HangingProtocolSequenceData) info;
            if (sequence.isInScope(doc)) {
                return sequence;
            }
        }
        // Null means no loaded sequence has a protocol in scope, which is also the result when
        // loading skipped everything.
        return null;
    }

    /**
     * Find all hanging protocols in the first sequence in scope with the specified study
     */
    public List<HangingProtocolData> findApplicableHangingProtocols(final DocMM doc) {
        // Starts empty so callers get an empty list, never null, when no sequence applies.
        List<HangingProtocolData> protocols = new ArrayList<>();
        final HangingProtocolSequenceData sequence = findApplicableSequence(doc);
        if (sequence != null) {
            protocols = sequence.findApplicableProtocols(doc);
        }
        return protocols;
    }

    /**
     * PresetIndexer method: presets with a group get index 1, presets without a group get -1.
     */
    @Override
    public int getIndex(final Info preset) {
        if (preset.getPresetGroup() == null) {
            return -1;
        }
        return 1;
    }
}
