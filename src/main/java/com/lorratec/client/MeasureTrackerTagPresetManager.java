/*
 * Supplies one shared preset manager for files ending in ".mfu" kept in an "mfu" folder, whose
 * presets hold plain-text tag lists. getAllTags walks the inherited getAllPreset result and joins
 * the tags of every MeasureTrackerTagPreset found.
 */
package com.lorratec.client;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class MeasureTrackerTagPresetManager extends PresetManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MeasureTrackerTagPresetManager instance;
    private static final String EXTENSION = ".mfu";
    private static final String FOLDER_NAME = "mfu";

    /**
     * Both constructors register the new manager with registerPresetManager.
     */
    private MeasureTrackerTagPresetManager() {
        super();
        registerPresetManager(this);
    }

    public MeasureTrackerTagPresetManager(File directory) {
        super(directory);
        registerPresetManager(this);
    }

    public static MeasureTrackerTagPresetManager getInstance() {
        if (instance == null) {
            instance = new MeasureTrackerTagPresetManager();
        }
        return instance;
    }

    @Override
    protected Info createPreset() {
        return null;
    }

    @Override
    public List<String> getExtension() {
        return Collections.singletonList(EXTENSION);
    }

    @Override
    public String getDirectory() {
        return FOLDER_NAME;
    }

    /**
     * Tags keep the order of getAllPreset and are not de-duplicated; presets of other types are
     * skipped.
     */
    public List<String> getAllTags() {
        List<String> tags = new ArrayList<>();
        for (Info preset : getAllPreset()) {
            if (preset != null && preset instanceof MeasureTrackerTagPreset) {
                MeasureTrackerTagPreset tagsPreset = (MeasureTrackerTagPreset) preset;
                tags.addAll(tagsPreset.getTags());
            }
        }
        return tags;
    }

    public static class MeasureTrackerTagPreset extends Info {
        private List<String> tags = new ArrayList<>();

        @Override
        protected void read(BufferedReader reader) throws Exception {
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) tags.add(line);
            }
        }

        public List<String> getTags() {
            return tags;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("List of Measure Follow up tags [").append(tags.size()).append("]");
            if (!tags.isEmpty())
                sb.append(" : ");
            // Every tag is followed by ", ", including the last one.
            for (String tag : tags) {
                sb.append(tag).append(", ");
            }
            return sb.toString();
        }
    }
}
