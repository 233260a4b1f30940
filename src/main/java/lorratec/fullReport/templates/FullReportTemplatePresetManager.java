/*
 * Manages the stored full report templates as presets: files ending in .fullreporttemplate in a
 * fullreporttemplate directory. Each file becomes an empty FullReportTemplate from createPreset,
 * which its read hook then fills. Both constructors register the manager with
 * registerPresetManager, and getInstance lazily builds one shared instance with the no-argument
 * constructor.
 */
package lorratec.fullReport.templates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class FullReportTemplatePresetManager extends PresetManager {

	private static FullReportTemplatePresetManager instance = null;

	public static FullReportTemplatePresetManager getInstance() {
		if (instance == null) {
			instance = new FullReportTemplatePresetManager();
		}
		return instance;
	}

	public FullReportTemplatePresetManager() {
		// registering the instance in the list used for saving while
		// app is running
		registerPresetManager(this);
	}

	/**
	 * Read all the template of the mentioned type.
	 * 
	 * @param dataDir
	 */
	public FullReportTemplatePresetManager(File dataDir) {
		super(dataDir);
		registerPresetManager(this);
	}

	@Override
	public List<String> getExtension() {
		return Collections.singletonList(".fullreporttemplate");
	}

	@Override
	public String getDirectory() {
		return "fullreporttemplate";
	}

	@Override
	protected Info createPreset() {
		return new FullReportTemplate();
	}

	public List<FullReportTemplate> getFullReportTemplates() {

		List<FullReportTemplate> availableFullReportTemplates = new ArrayList<>();

		Iterator<Info> i = getAllPreset().iterator();

		// Keeps only presets that are FullReportTemplate instances, in the order getAllPreset
		// gives them; the result is a new list built on each call.
		while (i.hasNext()) {
			Info info = i.next();
			if (info instanceof FullReportTemplate) {
				availableFullReportTemplates.add((FullReportTemplate) info);
			}
		}

		return availableFullReportTemplates;
	}
}
