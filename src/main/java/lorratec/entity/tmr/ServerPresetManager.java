/*
 * Specializes PresetManager for server presets: files ending in .server under a directory named
 * server, each loaded as a serverInfo. getPresetManager creates the shared instance on its first
 * call, and both constructors register their instance with PresetManager.
 */
package lorratec.entity.tmr;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class ServerPresetManager extends PresetManager
{
	private static ServerPresetManager theInstance;
	
    public static ServerPresetManager getPresetManager()
    {
        if (theInstance == null)
        {
            theInstance = new ServerPresetManager();
        }
        return theInstance;
    }
	
	private ServerPresetManager()
	{
		// do initialization.
        registerPresetManager(this);
	}
	
	public ServerPresetManager(File presetDirectory)
	{
		super(presetDirectory);
		registerPresetManager(this);
	}
	
	@Override
	public List<String> getExtension()
	{
	    return Collections.singletonList(".server");
	}
	
	@Override
	public String getDirectory()
	{
		return "server";
	}
	
	@Override
	protected Info createPreset()
	{
	    return new serverInfo();
	}		
}
