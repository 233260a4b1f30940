/*
 * A menu action that opens a help resource, either a local file under the program path or an
 * http(s) URL. The constructor resolves the target once into fileUrl or httpUrl.
 * addOnlineHelpMenuItems parses the onlineHelpUrl property into one HelpAction per entry and adds
 * each to the help menu. actionPerformed hands the target to the shell. isValid restricts the
 * action to modes where tmr.isTmr or tmr.isTmrHE holds and shell execution is available.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JMenu;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class HelpAction extends Action {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * On a successful construction exactly one of fileUrl and httpUrl is set. Both stay null if
     * the constructor caught an error, which leaves the action disabled.
     */
    private String fileUrl = null;
    private URL httpUrl = null;
    /**
     * Makes sure the missing-PDF error is logged only once per instance, even though isValid may
     * be called many times.
     */
    private boolean errorMessageWrittenInTheLogs = false;

    public HelpAction(String name, String helpUrl) {
        super(name, Language.translate(name), "lamp.gif");
        try {
            // The scheme test ignores case, so "HTTPS:" also takes the URL branch.
            if (!helpUrl.toLowerCase().startsWith("http:")
                && !helpUrl.toLowerCase().startsWith("https:")) {
                helpUrl = helpUrl.replace("$M", thisLorratecApplication.getRoughProperties("localManualFiles"));
                File file = new File(thisLorratecApplication.getProperties("prgPath"), helpUrl);
                if (!file.exists()) {
                    // Fall back to the English manual: the part of the base name between
                    // "TMReceptionReferenceManual " and " AddOn" is replaced by "EN"
                    String oldBaseName = FilenameUtils.getBaseName(helpUrl);
                    // If either marker is absent, substringBetween returns null and
                    // StringUtils.replace returns the name unchanged, so the same path is built
                    // again. The fallback file is not checked for existence here; isValid catches
                    // a missing PDF later.
                    String newBaseName = StringUtils.replace(oldBaseName, StringUtils.substringBetween(oldBaseName, "TMReceptionReferenceManual ", " AddOn"), "EN");
                    helpUrl = helpUrl.replace(oldBaseName, newBaseName);
                    file = new File(thisLorratecApplication.getProperties("prgPath"), helpUrl);
                }
                this.fileUrl = file.getAbsolutePath();
            } else {
                this.httpUrl = new URL(helpUrl);
            }
        } catch (Throwable t) {
            LOGGER.error("Trying to assign url [" + helpUrl + "]", t);
        }
    }

    /**
     * Entries in the property are separated by ";" and each has the form "url,title". For example,
     * "u1,\"Guide {$version$}\";u2" gives two items: "Guide " followed by the major.minor version,
     * and "Help", the default title. Entries with an empty url or a blank title are skipped.
     */
    public static void addOnlineHelpMenuItems(JMenu mnuHelp) {
        if ((tmr.isTmr() || tmr.isTmrHE()) && !thisLorratecApplication.getProperties("onlineHelpUrl").isEmpty()) {
            StringTokenizer st = new StringTokenizer(thisLorratecApplication.getProperties("onlineHelpUrl"), ";");
            while (st.hasMoreTokens()) {
                String item = st.nextToken();
                StringTokenizer itemST = new StringTokenizer(item, ",");
                String url = null;
                if (itemST.hasMoreTokens()) {
                    url = itemST.nextToken();
                }
                String title;
                if (itemST.hasMoreTokens()) {
                    title = itemST.nextToken();
                } else {
                    title = "Help";
                }
                if (url != null && !url.isEmpty()
                        && StringUtils.isNotBlank(title)) {
                    // The leading and trailing quotes are stripped independently of each other.
                    if (title.startsWith("\"") && title.length() > 1) {
                        title = title.substring(1);
                    }
                    if (title.endsWith("\"")) {
                        title = title.substring(0, title.length() - 1);
                    }
                    String currentVersion = thisLorratecApplication.getVersionMajorMinorNumber();
                    title = title.replace("{$version$}", currentVersion);
                    // The language placeholder is filled with whatever Language.translate returns
                    // for "EN".
                    url = url.replace("{$language$}", Language.translate("EN"));
                    url = url.replace("{$version$}", currentVersion);

                    ActionList.addActionMenuItem(mnuHelp, new HelpAction(title, url));
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Does nothing when neither target was resolved. A shell failure is only logged.
        if ((fileUrl != null && !fileUrl.isEmpty()) || httpUrl != null) {
            try {
                if (httpUrl != null) {
                    thisLorratecApplication.shellExecute(httpUrl);
                } else {
                    thisLorratecApplication.shellExecute(new File(fileUrl));
                }
            } catch (Exception e) {
                LOGGER.error("Could not open:" + (httpUrl != null ? httpUrl : fileUrl), e);
            }
        }
    }

    @Override
    public boolean isValid() {
        if ((tmr.isTmr() || tmr.isTmrHE())
            && ((fileUrl != null && !fileUrl.isEmpty()) || httpUrl != null)) {
            // Only local .pdf targets are checked for existence. Other local files count as valid
            // even if they are missing.
            if (fileUrl != null && fileUrl.endsWith(".pdf") && !new File(fileUrl).exists()) {
                if (!errorMessageWrittenInTheLogs) {
                    LOGGER.error("Url [" + fileUrl + "] not found ==> action not valid");
                    errorMessageWrittenInTheLogs = true;
                }
                return false;
            }
            return thisLorratecApplication.isShellExecuteAvailable();
        }
        return false;
    }

    @Override
    public boolean isActionEnabled() {
        // Enabled whenever a target was resolved, independent of the mode and file checks in
        // isValid.
        return (fileUrl != null && !fileUrl.isEmpty()) || httpUrl != null;
    }

}
