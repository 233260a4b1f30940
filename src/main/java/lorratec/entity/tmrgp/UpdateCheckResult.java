/*
 * Holds what the update server reported, filled by the parser through setters: its current
 * version, a message and a download URL. isVersionAvailable decides whether to offer an update by
 * comparing the installed version with the server's part by part. A malformed part counts as no
 * update and is logged.
 */
package lorratec.entity.tmrgp;

import lorratec.util.System_Out_Display;

/**
 * Version update.
 */
public class UpdateCheckResult
{
    private String currentVersion;
    private String message;
    private String url;
    
    public boolean isVersionAvailable(final String versionNumber)
    {
        try
        {
            // compareVersions returns 1 when its second argument is higher, so a positive value
            // means the server is newer; installed 2.3 against server 2.10 compares 2 with 2, then
            // 3 with 10, giving 1.
            return compareVersions(versionNumber, currentVersion) > 0;
        }
        catch (NumberFormatException e)
        {
            System_Out_Display.addSaveError(e, "Errors while comparing the versions");
            return false;
        }
    }
    
    /**
     * @param version1 first version to compare.
     * @param version2 second version to compare.
     * @return 1, 0, -1 if version2>version1, version1==version2, version1>version2
     * @throws NumberFormatException if the versions are incorrect
     */
    static int compareVersions(final String version1, final String version2) throws NumberFormatException
    {
        // Splits at the first dot and compares the leading parts numerically, recursing into the
        // rests only on a tie. The side with fewer parts is padded with .0, so 1.2 against 1.2.0
        // goes on to 2.0 against 2.0 and gives 0.
        if (version1.contains(".") && version2.contains("."))
        {
            final String main1 = version1.substring(0, version1.indexOf("."));
            final String main2 = version2.substring(0, version2.indexOf("."));
            final int mainCompare = compareVersions(main1, main2);
            if (mainCompare == 0)
            {
                // equal, jump to sub part
                return compareVersions(version1.substring(version1.indexOf(".") + 1), version2.substring(version2.indexOf(".") + 1));
            }
            return mainCompare;
        }
        else if (version1.contains("."))
        {
            return compareVersions(version1, version2 + ".0");
        }
        else if (version2.contains("."))
        {
            return compareVersions(version1 + ".0", version2);
        }
        // DEV, BUILD and NUMBER count as the highest possible part
        int v1 = "DEV".equalsIgnoreCase(version1) || "BUILD".equalsIgnoreCase(version1) || "NUMBER".equalsIgnoreCase(version1) ? Integer.MAX_VALUE : Integer.parseInt(version1);
        int v2 = "DEV".equalsIgnoreCase(version2) || "BUILD".equalsIgnoreCase(version2) || "NUMBER".equalsIgnoreCase(version2) ? Integer.MAX_VALUE : Integer.parseInt(version2);
        // The sign is inverted compared with Comparable: a smaller first value yields 1.
        if (v1 == v2)
        {
            return 0;
        }
        else if (v1 < v2)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    public void setCurrentVersion(final String currentVersion)
    {
        this.currentVersion = currentVersion;
    }

    public void setMessage(final String message)
    {
        this.message = message;
    }

    public void setUrl(final String url)
    {
        this.url = url;
    }

    public String getCurrentVersion()
    {
        return currentVersion;
    }

    public String getUrl()
    {
        return url;
    }

    public String getMessage()
    {
        return message;
    }
}
