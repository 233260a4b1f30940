/*
 * Keeps a named integer counter persisted as the property id + "Counter" in a configuration file
 * and notifies listeners once when it reaches a limit. The value is never cached: getValue and
 * increment read the file each time, and setValue and increment write it back through the
 * application's parameter saver. A failed save is logged and sent to the watchdog when that is
 * enabled, otherwise shown as an emergency, and the limit check still runs on the intended value.
 */
package telvetro.entity.tmpTool.rimagedevice;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class Counter
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private File file;
    private int limit;
    private String description;
    private String id;
    private Vector listeners = new Vector();
    /**
     * Set the first time a checked value meets the limit; nothing in this class clears it, so
     * listeners are notified at most once per instance.
     */
    private boolean isLimitReached = false;

    public Counter(String id, String description, int limit)
    {
        // Defaults to a file named Counters in the directory given by the localCfgPath application
        // property.
        this(id, description, limit, new File(thisLorratecApplication.getProperties("localCfgPath"), "Counters"));
    }

    public Counter(String id, String description, int limit, File counterFile)
    {
        this.id = id;
        this.description = description;
        this.limit = limit;
        this.file = counterFile;
    }

    private int readValue()
    {
        try
        {
            // An unreadable file, or a property text that parseInt rejects (null included), reads
            // as 0, so a new counter starts from zero.
            ConfigurationFile cfgFile = new ConfigurationFile(file);
            String prop = cfgFile.getProperty(getCounterProperty());
            return Integer.parseInt(prop);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    private String getCounterProperty()
    {
        return id + "Counter";
    }

    private void saveValue(int value) throws IOException
    {
        // A missing file is first created holding one empty line, so the parameter saver has an
        // existing file to write into.
        if (!file.exists())
        {
            BufferedWriter writer = null;
            try
            {
                writer = new BufferedWriter(new FileWriter(file));
                writer.newLine();
            }
            finally
            {
                if (writer != null) writer.close();
            }
        }
        thisLorratecApplication.saveThisParameter(file.getAbsolutePath(), getCounterProperty(), "" + value, getDescription());
    }

    public String getDescription()
    {
        return description;
    }

    public File getFile()
    {
        return file;
    }

    public String getId()
    {
        return id;
    }

    public int getLimit()
    {
        return limit;
    }

    public int getValue()
    {
        return readValue();
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Rechecks against the stored value, so lowering the limit below the current count fires the
     * listeners at once unless they were already notified, e.g. count 50 and new limit 40.
     */
    public void setLimit(int newLimit)
    {
        this.limit = newLimit;
        checkLimit(getValue());
    }

    public void setValue(int value)
    {
        try
        {
            saveValue(value);
        }
        catch (IOException e)
        {
            //Turn this exception to an emergency error or a watchdog failure
            String error = "Impossible to save counter value " + id;
            if(WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error, e);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", id, error, e);
            }
            else
            {
                System_Out_Display.addEmergency(e, error);
            }
        }
        // Runs even when saving failed, so listeners react to the requested value rather than the
        // stored one.
        checkLimit(value);
    }

    private void checkLimit(int value)
    {
        // A limit of 0 or less turns the check off. Example: with limit 100 and stored value 99,
        // increment() reads 99, saves 100 and fires the listeners; a later 101 fires nothing.
        if (limit > 0 && value >= limit)
        {
            if (!isLimitReached)
            {
                isLimitReached = true;
                for (int i = 0; i < listeners.size(); i++)
                {
                    CounterThresholdListener listener = (CounterThresholdListener) listeners.elementAt(i);
                    listener.onLimitReached(this);
                }
            }
        }
    }

    public int increment(int amount)
    {
        // Read-modify-write on the file; the returned value is the computed sum even if saving it
        // failed.
        int val = readValue();
        val += amount;
        try
        {
            saveValue(val);
        }
        catch (IOException e)
        {
            //Turn this exception to an emergency error or a watchdog failure
            String error = "Impossible to save counter value " + id;
            if(WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error, e);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", id, error, e);
            }
            else
            {
                System_Out_Display.addEmergency(e, error);
            }
        }
        checkLimit(val);
        return val;
    }

    public int increment()
    {
        return increment(1);
    }

    public void addListener(CounterThresholdListener l)
    {
        listeners.addElement(l);
    }

    public void removeListener(CounterThresholdListener l)
    {
        listeners.removeElement(l);
    }

    public boolean isLimitReached()
    {
        return isLimitReached;
    }

    public interface CounterThresholdListener
    {
        public void onLimitReached(Counter counter);
    }
}
