package lorratec.entity.tmrhe;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

/**
 * The static instance is created lazily without synchronization, so getPresetManager should be
 * called from one thread.
 */
public class qrPresetManager extends PresetManager
{
	private static qrPresetManager theInstance;
	public static qrPresetManager getPresetManager()
	{
		if(theInstance == null)
		{
			theInstance = new qrPresetManager();
		}
		return theInstance;
	}

	private qrPresetManager()
	{
		registerPresetManager(this);		
	}

	public qrPresetManager(File dir)
	{
		super(dir);
		registerPresetManager(this);
	}

	/**
	 * Preset files are recognised by the ".qrinfo" extension in the "qrinfo" directory.
	 */
	public List<String> getExtension()
	{
		return Collections.singletonList(".qrinfo");
	}
	public String getDirectory()
	{
		return "qrinfo";
	}

	/**
	 * Get a preset defined for the given AE Title
	 * @param aeTitle The AE Title to find
	 * @return A preset containing the AE Title or null
	 */
	public QrInfo getPresetFromAET(String aeTitle)
	{
		Vector presets = getAllPreset();
		QrInfo qr;
		for (int i=0; i<presets.size(); i++)
		{
			qr = (QrInfo)presets.elementAt(i);
			// Presets with a null database AE title are skipped; the first match
			// wins.
			if (qr.getHisAeTitle() != null && qr.getHisAeTitle().equals(aeTitle))
				return qr;
		}
		return null;
	}
	protected Info createPreset()
	{
		return new QrInfo();
	}
}
