package lorratec.generic;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.rmi.registry.Registry;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ApplicationGUI;
import lorratec.db.UserIdentification;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmp.tmp;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.SaveUserParametersCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.onlineinfo.items.CurrentUserInstanceOnlineInfo;
import lorratec.generic.ui.LogWindow;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.net.ClientSessionManager;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.Controlable;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.ProgressModelManager;
import lorratec.util.SafeFileWriter;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.System_Out_Display_EmailLogger;
import lorratec.util.System_Out_Display_FileLogger;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.mail.MailProperties;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.IFunctionProperties;
import lorratec.util.properties.IPropertyObject;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.thisLorratecApplicationCommon;

public class thisLorratecApplication extends thisLorratecApplicationCommon {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    public static final String MAMMO_HISTORY_JOINS_PARALLEL = "mammo.history.joins.parallel";
    private static UserPropertiesSource userPropertiesSource = UserPropertiesSource.FILE;

    private static Set<String> dynamicProperties = new HashSet<>();

    protected static LogWindow graphicalLogger = null;

    public enum UserPropertiesSource {
        FILE, SERVER
    }

    //if refuseIncomingConnectionsReasons is not empty then you should refuse new import sessions
    private static Vector<String> refuseIncomingConnectionsReasons = new Vector<String>();

    private static Vector<IRefuseIncomingConnectionsListener> refuseIncomingConnectionsListener = new Vector<IRefuseIncomingConnectionsListener>();

    private static profile prof = null;
    private static entityProfile appProf = null;
    private static String registryUrl; // Url of the rmi registry

    private static JarInfo jarInfo = null;
    private static UserInstance currentUserInstance = null;

    private static ProgressModelManager progressModelManager = null;

    public enum PropertyType {
        ENTITY, DEFAULT_USER, USER, JAVA, CODE, OTHER
    }

    public thisLorratecApplication() throws IOException {
        super();
    }

    @Override
    protected void init() throws IOException {
        // Put the lorratec.entity directory in user.dir when no static config file is found
        Properties props = System.getProperties();

        String staticCfgFilePath = props.getProperty("static.lorratec.cfg");
        if ((staticCfgFilePath == null) || "".equals(staticCfgFilePath)) {
            staticCfgFilePath = "static.lorratec.cfg";
        }

        File staticCfgFile = new File(staticCfgFilePath);
        if (!staticCfgFile.exists()) {
            staticCfgFile = new File(props.getProperty("user.dir"), staticCfgFilePath);
        }

        if (staticCfgFile.exists()) {
            includeThisEntityFile(staticCfgFilePath, props.getProperty("user.dir"));
        } else {
            String enti = System.getProperty("lorratec.entity", "");
            if (enti.compareTo("") == 0) {
                enti = "tmr";
            }
            String pl = System.getProperty("lorratec.home");
            if ((pl == null) || (pl.compareTo("") == 0) || (pl.compareTo("null") == 0)) {
                pl = System.getProperty("java.home") + File.separator +
                        ".." +
                        File.separator +
                        ".." +
                        File.separator +
                        "lorratec";
            }
            String userDir = pl + File.separator + "entity" + File.separator + enti;
            props.put("user.dir", userDir);
            System.setProperties(props);

            includeThisEntityFile(staticCfgFilePath, userDir);
        }

        /* Include the entity configuration file, then the default user file */
        boolean configFilesFound = false;
        try {
            includeThisEntityFile(getProperties("globalName") + ".lorratec.cfg", getProperties("localCfgPath"));
            if (getProperties("userInteractive").compareTo("yes") == 0) {
                includeThisFile("default.user.lorratec.cfg", getProperties("localCfgPath"), false, defaultUserProperties);
            }
            configFilesFound = true;
        } catch (IOException ioe) {
            // files could not be read
            System_Out_Display.addSaveError("thisLorratecApplication.constructor: first try: config files not found");
        }

        if (!configFilesFound ||
                ((!getBooleanProperty("standAlone", false)) && ((getProperties("defaultServer").compareTo("") == 0) || (getProperties("defaultServer").compareTo("TMS-diff.hospital.country") == 0)))) {

            // if configFilesFound then there is an error in the globalName.lorratec.cfg file content...
            if(configFilesFound) {
                System_Out_Display.addSaveError("Property 'defaultServer' empty or not well configured.");
            }

            LorratecDialog.errorDialog(
                    getReferenceFrame(),
                    Language.translate("Missing configuration files"),
                    Language.translate("The system can't find the basic configuration files.")
                            + "\n"
                            + Language.translate("Contact your local IT manager.")
            );
            ExitDoor.exit(ExitCode.MISSING_CONFIGURATION_FILES.getExitCode()
                    ,getClass().getName()
                    ,null
                    ,"Missing configuration files"
            );
        }

        if (!isReadOnlyFileSystem()) {
            //register file logger
            System_Out_Display.addLogger(new System_Out_Display_FileLogger());
        }
        if (MailProperties.isMailEnabled()) { // done after the configuration files are loaded
            //register email logger
            System_Out_Display.addLogger(new System_Out_Display_EmailLogger());
        }
        generateMyGlobalVersion();
        setName(getProperties("lorratecName"));
        setLorratecName(getProperties("lorratecName"));
        userInteractive = (getProperties("userInteractive").compareTo("yes") == 0);

        if ((graphicalLogger == null) && isGraphical()) {
            graphicalLogger = new LogWindow();
        }

        if (getProperties("autoMsgDisplay").compareTo("yes") == 0) {
            setSodVisible(true);
        }
        generateTempDir();
        // read the last creation number from the Number file if it exists
        String dir = getProperties("localBasePath") + File.separator;
        DataInputStream inFile = null;
        boolean errorNumber = false;
        if (new File(dir + "Number").exists()) {
            try {
                inFile = new DataInputStream(
                        new BufferedInputStream(new SentinelFileInputStream(dir + "Number"), 128));
            } catch (IOException e) {
                System_Out_Display.addSaveError("thisLorratecApplication.thisLorratecApplication: 'Number' file exists but can't open it: " + e.toString());
                errorNumber = true;
            }

            // and read it
            try {
                lastCreationNumber = inFile.readLong();
                inFile.close();
            } catch (Exception e) {
                try {
                    inFile.close();
                } catch (Exception e1) {
                }
                System_Out_Display.addSaveError("thisLorratecApplication.thisLorratecApplication: 'Number' file exists but impossible to extract value: " + e.toString());
                errorNumber = true;
            }
            if (errorNumber)
                lastCreationNumber = 1;
        }
        addDefaultPropertiesObjects();
    }

    public static void addDefaultPropertiesObjects() {
        PropertiesObjects.addDefaultObjects("telemisapplication", new ThisLorratecApplicationPropertiesAdapter());
        PropertiesObjects.addDefaultObjects("thistelemisapplication", new ThisLorratecApplicationAllPropertiesAdapter());
    }

    /**
     * @return a translated string, saying the current application is a
     *         prototype version
     */
    public static String getPrototypeString() {
        return Language.translate("PROTOTYPE");
    }

    /**
     * @return a suffix for frame title, telling the current software is a
     *         prototype
     */
    public static String getPrototypeTitleSuffix() {
        String s = getPrototypeString();
        return "  -  " + s + " - " + s + " - " + s + " - " + s + " - " + s
                + " - " + s;
    }

    public static void setReferenceFrame(JFrame e) {
        refFrame = e;
    }

    public static void setReferenceControlable(Controlable e) {
        refControler = e;
    }

    public static BasicEntity getReferenceEntity() {
        return BasicEntity.isStarted() ? BasicEntity.getInstance() : null;
    }

    public static void setProgress(int value) {
        if (getReferenceControlable() != null) {
            getReferenceControlable().setControlerProgress(value, 1);
        }

    }

    public static profile getProfile() {
        return getProfile(true);
    }

    public static profile getProfile(boolean profileIsMandatory) {
        if (prof == null) { // search the profile
            prof = profile.findEntityProfile(getName());

            if ((prof == null) && profileIsMandatory) { // no profile found
                LorratecDialog.dialog(Language.translate("Error"),
                        Language.translate("Can't find the software profile")
                                + " (" + getName() + ")\n"
                                + Language.translate("There should be a profile."),
                        Language.translate("OK"), null, null,
                        LorratecDialog.ICON_ERROR);
            }

            if (prof!=null) {
                String lorratecName = getProperties("lorratecName");
                String profileName = prof.getLogin();
                if ((prof instanceof entityProfile) &&
                        !"".equals(lorratecName) &&
                        !StringUtils.equalsIgnoreCase(profileName,lorratecName)) { // entity profile lorratecName != name in profile
                    String error = "lorratecName != name in profile ("+lorratecName+"!="+profileName+")";
                    if(WatchdogManager.getInstance().isEnabled()){
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                                "system_check",
                                "check-lorratec-name",
                                error);
                    } else {
                        System_Out_Display.addEmergency(error);
                    }
                }
            }
        } // endif

        return prof;
    }

    public static UserInstance getCurrentUserInstance() {
        return currentUserInstance;
    }

    public static UserIdentification getUserIdentification(){
        UserInstance userInstance = getCurrentUserInstance();
        if(userInstance != null){
            return new UserIdentification(userInstance.getGroupLogin(), userInstance.getLogin());
        } else {
            String login = getProfile().getLogin();
            return new UserIdentification(login);
        }
    }

    public static boolean hasProfile() {
        return (prof != null);
    }

    public static void setProfile(profile p) {
        prof = p;
    }

    public static void setCurrentUserInstance(UserInstance userInst) {
        currentUserInstance = userInst;
        CurrentUserInstanceOnlineInfo.register();
    }

    public static long getLongProperty(String key)
            throws LorratecProperties.NoSuchPropertyException,
            LorratecProperties.PropertyNumberFormatException {
        return properties.getLongProperty(key);
    }

    public static float getFloatProperty(String key)
            throws LorratecProperties.NoSuchPropertyException,
            LorratecProperties.PropertyNumberFormatException {
        return properties.getFloatProperty(key);
    }

    public static float getFloatProperty(String key, float defaultValue) {
        return properties.getFloatProperty(key, defaultValue);
    }

    public static long getLongProperty(String key, long defaultValue) {
        return properties.getLongProperty(key, defaultValue);
    }

    public static void setBooleanProperty(String string, boolean b) {
        properties.setBooleanProperty(string, b);
    }

    public static long getDurationProperty(String key)
            throws LorratecProperties.PropertyNumberFormatException,
            LorratecProperties.NoSuchPropertyException {
        return properties.getDurationProperty(key);
    }

    public static long getDurationProperty(String key, String defaultDuration) {
        return properties.getDurationProperty(key, defaultDuration);
    }

    public static List<String> getListProperty(String key, String separator) {
        return properties.getListProperty(key, separator);
    }

    public static List<String> getListProperty(String string) {
        return getListProperty(string, ";");
    }

    public static List<String> getListProperty(String key, String separator,
                                               String defaultValue) {
        return properties.getListProperty(key, separator, defaultValue);
    }

    public static String getAbsolutePathProperty(String key) {
        return properties.getAbsolutePathProperty(key);
    }


    /**
     * This method will save one of the application parameters physically on
     * the hard disk drive. Advantage: the changes won't be lost even if PC
     * reboots.
     *
     ** @throws IOException if there is an error while accessing the disk or
     *                      writing the parameter file.
     *
     * @param filePathName
     * @param parameter
     */
    public static void saveThisParameter(String filePathName, String parameter)
            throws IOException {
        saveThisParameter(filePathName, parameter, getProperties(parameter),
                null);
    }

    /**
     * This method will save one of the application parameters physically on
     * the hard disk drive. Advantage: the changes won't be lost even if PC
     * reboots.
     *
     ** @throws IOException if there is an error while accessing the disk or
     *                      writing the parameter file.
     *
     * @param parameter
     */
    public static void saveThisParameter(String parameter) throws IOException {
        String propertyFile = getPropertyFile(parameter);
        if (propertyFile != null && (new File(propertyFile)).exists()) {
            saveThisParameter(propertyFile, parameter, getProperties(parameter),
                    null,getProperties().getPropertyObject(parameter).getAnnotations());
        }
    }

    /**
     * This method will save some the application parameters physically on
     * the hard disk drive. Advantage: the changes won't be lost even if PC
     * reboots.
     *
     * @param file, the file to save the parameters in
     * @param propertyNames, the list of properties to save
     *
     ** @throws IOException if there is an error while accessing the disk or
     *                      writing the parameter file.
     */
    public static void saveTheseParameters(File file, Collection<String> propertyNames) throws IOException {
        Map<String, String> variableValueMap = new HashMap<String, String>();
        for (String variable : propertyNames) {
            if (variable != null) {
                variableValueMap.put(variable, getProperties(variable));
            }
        }
        saveTheseParameters(file.getAbsolutePath(), variableValueMap, null, null);
    }

    public static void saveUserParameters(final Frame dialogOwner, final Collection<String> propertyNames) {
        for (String propertyName: propertyNames) {
            if (codeProperties.isPropertyDefined(propertyName)) {
                userProperties.setProperty(propertyName, getProperties().getPropertyObject(propertyName));
                codeProperties.removeProperty(propertyName);
            }
        }

        if (userPropertiesSource == UserPropertiesSource.SERVER) {
            saveUserParametersOnServer(dialogOwner, propertyNames);
        } else {
            saveUserParametersInFile(dialogOwner, propertyNames);
        }
    }

    private static void saveUserParametersOnServer(final Frame dialogOwner, final Collection<String> propertyNames) {
        DMManager dmm = DMManager.getBrowserDMManager();
        if (dmm != null) {
            dmm.setCommand(new SaveUserParametersCommand(dialogOwner, propertyNames), CommandPriority.PRIORITY_NORMAL);
        }
    }

    private static void saveUserParametersInFile(final Frame dialogOwner, final Collection<String> propertyNames) {
        if (isReadOnlyFileSystem()) {
            System_Out_Display.addSaveError("Impossible to save following properties on a read only file system:" + VectorUtilities.toString(propertyNames, ","));
            return;
        }
        File file = getUserParameterFile();
        try {
            saveTheseParameters(file, propertyNames);
        } catch (IOException e) {
            System_Out_Display.addSaveError("saveUserParameters('"
                    + file.getAbsolutePath() + "'): " + e.toString());
            LorratecDialog.dialog(
                    Language.translate("Options"), Language
                    .translate("Impossible to write the application option file."),
                    Language.translate("OK"), null, dialogOwner,
                    LorratecDialog.ICON_ERROR);
        }
    }

    public static void saveThisUserParameter(final Frame dialogOwner, final String propertyName) {
        saveUserParameters(dialogOwner, VectorUtilities.newVector(propertyName));
    }

    public static void saveThisEntityParameter(final Frame dialogOwner, final String propertyName) {
        saveThisEntityParameter(dialogOwner, propertyName, false);
    }

    private static void saveThisEntityParameter(final Frame dialogOwner, final String propertyName, boolean silent) {
        if (isReadOnlyFileSystem()) {
            System_Out_Display.addSaveError("Impossible to save property '" + propertyName + "' on a read only file system");
            return;
        }
        File file = getEntityConfigFile();
        try {
            saveThisParameter(file.getAbsolutePath(), propertyName, getProperties(propertyName), null);
        } catch (IOException e) {
            System_Out_Display.addSaveError("saveEntityParameters('" + file.getAbsolutePath() + "'): " + e.toString());
            if (!silent) {
                LorratecDialog.dialog(
                        Language.translate("Options"), Language
                        .translate("Impossible to write the application option file."),
                        Language.translate("OK"), null, dialogOwner,
                        LorratecDialog.ICON_ERROR);
            }
        }
    }

    /**
     * Saves one parameter with its value and comment in the given file.
     *
     * @param filePathName
     * @param variable
     * @param value
     * @param comment
     * @throws IOException
     */
    public static void saveThisParameter(String filePathName, String variable,
                                         String value, String comment) throws IOException {
        Map<String, String> variableValueMap = new HashMap<String, String>();
        Map<String, String> variableCommentMap = new HashMap<String, String>();
        if (variable != null) {
            variableValueMap.put(variable, value);
        }
        if (comment != null) {
            variableCommentMap.put(variable, comment);
        }
        saveTheseParameters(filePathName, variableValueMap, variableCommentMap,
                null);
    }

    public static void saveThisParameter(String filePathName, String variable,
                                         String value, String comment, Collection<String> colAnnotations) throws IOException {
        Map<String, String> variableValueMap = new HashMap<String, String>();
        Map<String, String> variableCommentMap = new HashMap<String, String>();
        Map<String, String> variableAnnotationsMap = new HashMap<String, String>();
        if (variable != null) {
            variableValueMap.put(variable, value);
        }
        if (comment != null) {
            variableCommentMap.put(variable, comment);
        }

        if (colAnnotations != null) {
            String annot = "";
            boolean first = true;
            Iterator<String> it = colAnnotations.iterator();
            while (it.hasNext()) {
                if (first) {
                    annot += it.next();
                    first = false;
                } else {
                    annot += ";" + it.next();
                }
            }
            variableAnnotationsMap.put(variable, annot);
        }
        saveTheseParameters(filePathName, variableValueMap, variableCommentMap,
                variableAnnotationsMap);
    }

    public static void changePropertyAndSave(String variable, String value)
            throws IOException {
        if (StringUtils.isBlank(variable) || (value == null)) {
            return;
        }
        LorratecProperty p = getProperties().getPropertyObject(variable);
        Object source = p.getSource();
        if (source instanceof File) {
            saveThisParameter(((File) source).getAbsolutePath(), variable,
                    value, p.getComment());
        }
        p.setValue(value);
        getProperties().firePropertiesChanged();
    }

    public static void saveTheseProperties(String filePathName,
                                           List<com.lorratec.config.model.Property> properties) throws IOException {
        Map<String, String> variableValueMap = new HashMap<String, String>();
        Map<String, String> variableCommentMap = new HashMap<String, String>();
        for (com.lorratec.config.model.Property p : properties) {
            String name = p.getName();
            String comment = p.getDescription();
            if (StringUtils.isNotEmpty(comment)) {
                variableCommentMap.put(name, comment.replaceAll("\n", " "));
            }
            variableValueMap.put(name, p.getValue());
        }
        saveTheseParameters(filePathName, variableValueMap, variableCommentMap,
                null);
    }

    public static void saveThesePropertiesIfChanged(String filePathName,
                                                    List<com.lorratec.config.model.Property> properties) throws IOException {
        Map<String, String> variableValueMap = new HashMap<String, String>();
        Map<String, String> variableCommentMap = new HashMap<String, String>();
        boolean save = false;
        for (com.lorratec.config.model.Property p : properties) {
            String name = p.getName();
            LorratecProperties lorratecProperties = getProperties();
            String comment = p.getDescription();
            if (StringUtils.isNotEmpty(comment)) {
                variableCommentMap.put(name, comment.replaceAll("\n", " "));
            }
            variableValueMap.put(name, p.getValue());
            if (!save
                    && StringUtils.isNotEmpty(lorratecProperties
                    .getProperty(name))
                    && (!lorratecProperties.getProperty(name).equals(p.getValue()) || lorratecProperties
                    .getPropertyComment(name).equals(comment))) {
                save = true;
            }
        }
        saveTheseParameters(filePathName, variableValueMap, variableCommentMap,
                null);
    }

    public static void saveTheseProperties(String filePathName,
                                           Map<String, String> propertiesMap) throws IOException {
        saveTheseParameters(filePathName, propertiesMap, new HashMap(), null);
    }

    private static synchronized void saveTheseParameters(
            String filePathName,
            Map<String, String> variableValueMap,
            Map<String, String> variableCommentMap,
            Map<String, String> variableAnnotationMap) throws IOException {
        File outFile = new File(filePathName);
        BufferedWriter config_out_new = null;
        if (!outFile.exists()) {
            outFile.createNewFile();
        }
        try {
            final BufferedWriter out = config_out_new = new BufferedWriter(
                    new SafeFileWriter(outFile));

            final ConfigurationFile cfgFile = new ConfigurationFile(outFile);

            /*
             * Wrap the listeners
             */
            final Set<String> variablesNotSaved = new HashSet<String>(
                    variableValueMap.keySet());
            class MyListener implements ConfigurationFileCommon.IConfigurationFileListener {

                @Override
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
                        throws ConfigurationFileCommon.ParsingException {
                    try {
                        String line;
                        if (!variableValueMap.containsKey(prop.getName())) {
                            line = prop.getLine();
                        } else {
                            // The property has been modified
                            variablesNotSaved.remove(prop.getName());
                            String theValue = (String) variableValueMap.get(prop
                                    .getName());
                            if (prop.getName().startsWith("local")
                                    || (prop.getName().endsWith("Path"))) {
                                theValue = resetFileSeparator(theValue);
                            }

                            String theComment;
                            if ((variableCommentMap != null)
                                    && variableCommentMap.containsKey(prop
                                    .getName())) {
                                theComment = (String) variableCommentMap
                                        .get(prop.getName());
                            } else {
                                theComment = prop.getComment();
                            }
                            String theAnnotations = "";
                            if ((variableAnnotationMap != null)
                                    && variableAnnotationMap.containsKey(prop
                                    .getName())) {
                                theAnnotations = (String) variableAnnotationMap
                                        .get(prop.getName());
                            } else {
                                Collection<String> colAnnotations = prop
                                        .getAnnotations();
                                boolean first = true;
                                Iterator<String> it = colAnnotations.iterator();
                                while (it.hasNext()) {
                                    if (first) {
                                        theAnnotations += it.next();
                                        first = false;
                                    } else {
                                        theAnnotations += ";" + it.next();
                                    }
                                }
                            }

                            if (theAnnotations.compareTo("") != 0) {
                                theAnnotations = "(" + theAnnotations + ")";
                            }

                            line = prop.getName() + theAnnotations + " = "
                                    + theValue;

                            if (theComment != null && !"".equals(theComment)) {
                                line += "  # " + theComment;
                            }
                        }
                        out.write(line);
                        out.newLine();
                        return true;
                    } catch (IOException e) {
                        throw new ConfigurationFileCommon.ParsingException(e.getMessage());
                    }
                }
            }

            MyListener listener = new MyListener();

            cfgFile.load(listener, new ConfigurationFileCommon.INonPropertyLineListener() {
                @Override
                public boolean onNonPropertyLine(String line)
                        throws ConfigurationFileCommon.ParsingException {
                    try {
                        out.write(line);
                        out.newLine();
                        return true;
                    } catch (IOException ioe) {
                        throw new ConfigurationFileCommon.ParsingException(ioe.getMessage());
                    }
                }
            }, true);

            /*
             * Append the properties not yet present in the file
             */
            for (String variable : variablesNotSaved) {
                String value = variableValueMap.get(variable);
                String comment = (variableCommentMap == null) ? null
                        : variableCommentMap.get(variable);
                String line = null;
                if (variable == null) {
                    continue;
                }
                if (variable.startsWith("local")
                        || (variable.endsWith("Path"))) {
                    line = variable + " = " + resetFileSeparator(value);
                } else {
                    line = variable + " = " + value;
                }
                if (comment != null) {
                    line += "  # " + comment;
                }
                config_out_new.write(line);
                config_out_new.newLine();
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (ConfigurationFileCommon.ParsingException e) {
            throw new IOException(e.getMessage());
        } catch (RuntimeException e) {
            System_Out_Display.addSaveError(e);
            throw e;
        } finally {
            if (config_out_new != null) {
                config_out_new.flush();
                config_out_new.close();
            }
        }

    }

    public static void deleteTheseParameters(String filePathName, final List<String> variables) throws IOException {
        File outFile = new File(filePathName);
        BufferedWriter config_out_new = null;
        if (!outFile.exists()) {
            throw new FileNotFoundException("File not found: " + outFile.getAbsolutePath());
        }
        try {
            config_out_new = new BufferedWriter(new SafeFileWriter(outFile));
            final BufferedWriter out = config_out_new;

            final ConfigurationFile cfgFile = new ConfigurationFile(outFile);

            /*
             * Wrap the listeners
             */
            class MyListener implements ConfigurationFileCommon.IConfigurationFileListener {

                @Override
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
                        throws ConfigurationFileCommon.ParsingException {

                    try {
                        if (!variables.contains(prop.getName())) {
                            // The property hasn't been deleted
                            out.write(prop.getLine());
                            out.newLine();
                        }
                        return true;
                    } catch (IOException e) {
                        throw new ConfigurationFileCommon.ParsingException(e.getMessage());
                    }
                }
            }

            MyListener listener = new MyListener();

            cfgFile.load(listener, new ConfigurationFileCommon.INonPropertyLineListener() {
                @Override
                public boolean onNonPropertyLine(String line)
                        throws ConfigurationFileCommon.ParsingException {
                    try {
                        out.write(line);
                        out.newLine();
                        return true;
                    } catch (IOException ioe) {
                        throw new ConfigurationFileCommon.ParsingException(ioe.getMessage());
                    }
                }
            }, true);

        } catch (IOException ioe) {
            throw ioe;
        } catch (ConfigurationFileCommon.ParsingException e) {
            throw new IOException(e.getMessage());
        } catch (RuntimeException e) {
            System_Out_Display.addSaveError(e);
            throw e;
        } finally {
            if (config_out_new != null) {
                config_out_new.flush();
                config_out_new.close();
            }
        }

    }

    private static File getUserParameterFile() {
        File defaultFile = getDefaultUserParameterFile();
        File outFile;

        if (!(getProfile() instanceof entityProfile)) {
            outFile = new File(getPrivateKeyPath(), getUserConfigFileName(getName()));
        } else {
            // entity profile -> save in local config path
            outFile = defaultFile;
        }
        return outFile;
    }

    private static File getDefaultUserParameterFile() {
        return new File(getProperties("localCfgPath"), "default.user.lorratec.cfg");
    }

    public static boolean includeThisUserFile(String name) throws IOException {
        String path = getPrivateKeyPath();
        String filename = getUserConfigFileName(name);
        return includeThisUserFile(filename, path);
    }

    public static boolean includeThisUserFile(String filename, String path) throws IOException {
        System_Out_Display.addSaveMsg("TTA.includeThisUserFile: path=[" + path + "], name = [" + filename + "]");
        userProperties.removeAll();
        if (includeThisFile(filename, path, false, userProperties)) {
            System_Out_Display.addSaveMsg("TTA.includeThisUserFile: user file correctly loaded");
            userPropertiesSource = UserPropertiesSource.FILE;
            return true;
        } else {
            System_Out_Display.addSaveMsg("TTA.includeThisUserFile: user file impossible to load");
            return false;
        }
    }

    /**
     * This method will save the application parameters physically on the hard
     * disk drive. Advantage:
     * the changes won't be lost even if PC reboots.
     * <p>
     * This saving is done using the thisLorratecApplication#saveTheseParameters
     * mechanism.
     *
     * @param dialogOwner   the parent of the modal dialog
     * @param parameters    list of parameter names to be saved
     */
    public static void saveEntityParameters(Frame dialogOwner,
                                            Collection<String> parameters) {
        File file = getEntityConfigFile();
        try {
            System_Out_Display.addSaveMsg("Saved " + file.getAbsolutePath());
            saveTheseParameters(file, parameters);
        } catch (IOException e) {
            System_Out_Display.addSaveError("saveEntityParameters('"
                    + file.getAbsolutePath() + "'): " + e.toString());
            LorratecDialog.dialog(
                    Language.translate("Options"), Language
                    .translate("Impossible to write the application option file."),
                    Language.translate("OK"), null, dialogOwner,
                    LorratecDialog.ICON_ERROR);
        }

    }

    /**
     * This method will save one application parameter on the
     * hard disk drive. Advantage:
     * the changes won't be lost even if PC reboots.
     *
     * @param frame parent for the modal dialog
     * @param variable parameter name
     * @param value parameter value
     * @param comment parameter comment
     */
    public static void saveEntityParameter(Frame frame, String variable, String value, String comment) {
        if (frame == null) {
            frame = getReferenceFrame();
        }
        try {
            File file = getEntityConfigFile();
            saveThisParameter(file.getAbsolutePath(), variable, value, comment);
        } catch (IOException e) {
            LorratecDialog.dialog(
                    Language.translate("Save Parameters"), Language
                    .translate("There was an error while trying to save a parameter in the application configuration file!"),
                    Language.translate("OK"), null, frame,
                    LorratecDialog.ICON_ERROR);
        }
    }

    private static String resetFileSeparator(String param) {

        String tempToken = null;
        StringTokenizer tokenizer = null;
        StringBuffer resultStringBuffer = new StringBuffer("");

        if (param.contains(File.separator)) {
            tokenizer = new StringTokenizer(param, File.separator, true);

            while (tokenizer.hasMoreTokens()) {
                tempToken = tokenizer.nextToken().trim();

                if (tempToken.compareTo(File.separator) == 0) {
                    resultStringBuffer.append("/");
                } else {
                    resultStringBuffer.append(tempToken);
                }
            }
            param = resultStringBuffer.toString();
        }
        return param;
    }

    private static File getEntityConfigFile() {
        return new File(getProperties("localCfgPath"), getProperties("globalName") + ".lorratec.cfg");
    }

    /**
     * Convert Lorratec property into the format in which the property must be
     * written in lorratec.cfg file.
     * Expected property format is (ex.): /bases/Lorratec/dicomraw/tmscp
     * Returned property format will be: bases/Lorratec/dicomraw/tmscp
     *
     * @param key property key (i.e. name)
     * @return value of the property
     */
    private static String getPropertyToSave(String key, LorratecProperties propertiesTable) {
        String value = propertiesTable.getProperty(key);

        if (key.startsWith("local")) {
            String prgPath = propertiesTable.getProperty("prgPath");
            // remove prgPath; e.g. if prgPath=/System/Volumes/C/Lorratec and
            // value=/System/Volumes/C/Lorratec/dicomraw/tmscp, the new value to
            // return will be: dicomraw/tmscp
            if (value.startsWith(prgPath) && (value.length() > prgPath.length()))
                value = value.substring(prgPath.length() + 1);
        } else if (key.endsWith("Path")) {
            StringTokenizer st = new StringTokenizer(value, ";");
            String newValue = "";
            String singleValue;
            while (st.hasMoreTokens()) {
                singleValue = st.nextToken();
                try {
                    String currentDir = (new File("")).getCanonicalPath();
                    if (!(singleValue.startsWith("a:") ||
                            singleValue.startsWith("A:")) &&
                            (propertiesTable.getProperty("CDDirectory").isEmpty() ||
                                    !singleValue.startsWith(propertiesTable.getProperty("CDDirectory"))) &&
                            singleValue.startsWith(currentDir) &&
                            singleValue.length() > currentDir
                                    .length())
                        singleValue = singleValue.substring(currentDir.length() + 1);
                } catch (IOException ignored) {
                }
                newValue += singleValue;
                if (st.hasMoreTokens())
                    newValue += ";";
            }
            value = newValue;
        }
        return value;
    }

    private static String privateKeyPath = null;

    public static String getPrivateKeyPath() {
        if (privateKeyPath == null) {
            privateKeyPath = getProperties("privateKeyPath");
        }
        return privateKeyPath;
    }

    public static entityProfile getApplicationProfile() {
        if (appProf == null) {
            appProf = entityProfile.findProfile(getProperties("lorratecName"));
        }
        return appProf;
    }

    public static String getApplicationProfileLogin(){
        profile profile = getApplicationProfile();
        if(profile != null) {
            return profile.getLogin();
        }
        return null;
    }

    public static void setRegistry(Registry r, String url) {
        registry = r;
        registryUrl = url;
    }

    public static Registry getRegistry() {
        return registry;
    }

    public static String buildRegistryUrl(String id) {
        return registryUrl + id;
    }

    public static boolean isCurrentInstanceTMRorBigger() {
        BasicEntity referenceEntity = getReferenceEntity();
        if(referenceEntity != null) { // current application is a lorratec entity
            return referenceEntity instanceof tmr;
        } else { // else guess from the configured globalName
            // TODO : use noHistory mode of TM-Browser
            String globalName = getProperties("globalName");
            return "tmr".equals(globalName) || "tmrhe".equals(globalName);
        }
    }

    public static boolean isCurrentInstanceAClient() {
        return isCurrentInstanceTMRorBigger() || isCurrentInstanceTMPC() || isCurrentInstanceTMAAC();
    }

    public static boolean isCurrentInstanceTMAAC() {
        return "tmaac".equals(getProperties("globalName"));
    }

    public static boolean isCurrentInstanceTMAA() {
        return "tmaa".equals(getProperties("globalName"));
    }

    public static boolean isCurrentInstanceTMPC() {
        return "tmpc".equals(getProperties("globalName"));
    }

    public static boolean isCurrentInstanceABackend() {
        String globalName = getProperties("globalName").toLowerCase();
        return "tms".equals(globalName) || "tmp".equals(globalName) || "tmptool".equals(globalName) || "tmaa".equals(globalName) || "tmwkl".equals(globalName);
    }

    public static boolean isMammoParallelJoins() {
        return getBooleanProperty(MAMMO_HISTORY_JOINS_PARALLEL, false);
    }

    /**
     * @return true if the EPRPortRange property is set
     */
    public static boolean isCitrixEnabled() {
        String prop = getProperties("EPRPortRange");
        return prop != null && !prop.isEmpty();
    }

    public static boolean isCurrentInstanceTMPublisher() {
        if(getReferenceEntity()!=null) { // current application is a lorratec entity
            return getReferenceEntity() instanceof tmp;
        } else { // else guess from the configured globalName
            // TODO : use noHistory mode of TM-Browser
            return "tmp".equalsIgnoreCase(getProperties("globalName"));
        }
    }


    /**
     * return true if current LorratecEntity is a LorratecServer-like Entity
     * ie LorratecServer, TM-Publisher
     *
     * @return true if current LorratecEntity is a LorratecServer-like Entity
     */
    public static boolean isCurrentInstanceTMServer() {
        String globalName = getProperties("globalName").toLowerCase();
        return "tms".equals(globalName) || "tmp".equals(globalName);
    }

    public static boolean isCurrentInstanceTMD() {
        return "tmd".equals(getProperties("globalName"));
    }

    private static Boolean isPrototype = null;
    private static Boolean forceOldProfiles = null;

    public static synchronized long getUniqueNumber() {
        long number = 0;
        String dir = getProperties("localBasePath") + File.separator;
        number = (new Date()).getTime();

        if (number <= lastCreationNumber) {
            number = lastCreationNumber + 1;
        }
        lastCreationNumber = number;

        DataOutputStream outFile = null;
        try {
            outFile = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(dir + File.separator + "Number"), 128));
            outFile.writeLong(number + 1);
            outFile.close();
        } catch (Exception e) {
            try {
                outFile.close();
            } catch (Exception e1) {
            }
            System_Out_Display.addSaveError("thisLorratecApplication.getUniqueNumber: Can't write " + e.toString());
        }
        return number;
    }

    /**
     * Search for a class file with given name in directories listed in the
     * java.class.path system property.
     *
     * @param resourceName Name of the class file to search.
     * @return Corresponding File or <I>null</I> if not found.
     */
    public static File getResource(String resourceName) {
        String classPath = System.getProperty("java.class.path");
        String separator = System.getProperty("path.separator");
        StringTokenizer tokenizer = new StringTokenizer(classPath, separator);

        while (tokenizer.hasMoreTokens()) {
            String pathElt = tokenizer.nextToken();

            File file = new File(pathElt);
            if (file.exists() && (file.isDirectory())) {
                file = new File(file, resourceName);
            }

            if (file.exists()
                    && (file.getName().toLowerCase().equals(resourceName
                    .toLowerCase()))) {
                return file;
            }
        }

        return null;
    }

    /**
     * @return the version number followed by the build number of the jar
     */
    public static String getFullVersionNumber() {
        return getVersionNumber() + "." + getJarInfo().buildNumber;
    }

    /**
     * @return a non empty string extracted from the JAR of this progam, using
     *         JarInfo.
     * @see #getJarInfo()
     */
    public static String getFullJarInfoVersionNumber() {
        return getJarInfo().getFullVersion();
    }

    /**
     * @return a jar info containing infos about the jar of this program
     */
    public static JarInfo getJarInfo() {
        if (jarInfo == null) {
            jarInfo = new JarInfo();
        }
        return jarInfo;
    }

    /**
     * @return code of last stopped execution for this program, or -1 if
     *         no information.
     */
    public static int getPreviousReturnCode() {
        try {
            String propValue = System.getProperty("lorratec.previousExitCode");
            if (propValue == null) {
                return -1;
            }
            return Integer.valueOf(propValue).intValue();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return Calendar object with time this program was last booted
     */
    public static Calendar getBootTime() {
        return bootTime;
    }

    /**
     * Gets the name of this application
     * @return name of this application (if thisLorratecApplication
     * is a lorratec.entity.BasicEntity) else null
     */
    public static String getApplicationName() {
        if (getReferenceEntity() != null) {
            return getReferenceEntity().getName();
        } else {
            return null;
        }
    }

    public static PropertyType getPropertyType(String key) {
        LorratecProperties props = properties.getLorratecProperties(key);
        if (props == codeProperties) {
            return PropertyType.CODE;
        } else if (props == systemProperties) {
            return PropertyType.JAVA;
        } else if (props == userProperties) {
            return PropertyType.USER;
        } else if (props == defaultUserProperties) {
            return PropertyType.DEFAULT_USER;
        } else if (props == entityProperties) {
            return PropertyType.ENTITY;
        }
        return PropertyType.OTHER;
    }

    public static String getPropertyComment(String key) {
        return properties.getPropertyComment(key);
    }

    public static boolean getPropertyIsSynchronized(String key) {
        return properties.getPropertyIsSynchronized(key);
    }

    public static boolean setPropertyIsSynchronized(String key, boolean isSynchronized) {
        LorratecProperties props = properties.getLorratecProperties(key);
        if (props == codeProperties) {
            return codeProperties.setPropertyIsSynchronized(key, isSynchronized);
        } else if (props == systemProperties) {
            return systemProperties.setPropertyIsSynchronized(key, isSynchronized);
        } else if (props == userProperties) {
            return userProperties.setPropertyIsSynchronized(key, isSynchronized);
        } else if (props == defaultUserProperties) {
            return defaultUserProperties.setPropertyIsSynchronized(key, isSynchronized);
        } else if (props == entityProperties) {
            return entityProperties.setPropertyIsSynchronized(key, isSynchronized);
        }
        return false;
    }

    /**
     * @return the default My Document path.
     * @see #getMyDocPaths()
     */
    public static String getMyDocPath() {
        String[] paths = getMyDocPaths();
        return ((paths != null) ? paths[0] : null);
    }

    /**
     * return true if the specified path corresponds to:
     * - a directory declared in myDocPath of lorratec.cfg or user.lorratec.cfg
     * - OR the cache directory
     *
     * @return true if the specified path is in myDocPath
     * of lorratec.cfg or user.lorratec.cfg, or the cache
     */
    public static boolean isThisPathInTheMyDocPathOrCache(File f) {
        if (f != null && f.exists() && f.isDirectory()) {
            File canonicalF = null;
            try {
                canonicalF = f.getCanonicalFile();
            } catch (IOException ignored) {
            }
            // check multi-paths if any
            String[] paths = getMyDocPaths();
            if (paths != null && canonicalF != null) {
                for (String path : paths) {
                    try {
                        if (canonicalF.equals(new File(path).getCanonicalFile())) {
                            return true;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
            // check cache
            try {
                File canonicalCache = new File(thisLorratecApplication.getProperties("localHeaderPath")).getCanonicalFile();
                if (canonicalCache != null && canonicalCache.isDirectory() && canonicalCache.equals(canonicalF)) {
                    return true;
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * return true if the specified File is a file which is located in
     * the cache directory
     *
     * @return true if the specified File is a file which is located in the cache
     */
    public static boolean isThisFileInTheCache(File f) {
        if (f != null && f.exists() && f.isFile()) {
            File canonicalF = null;
            try {
                // check cache
                canonicalF = f.getCanonicalFile().getParentFile();
                File canonicalCache = new File(thisLorratecApplication.getProperties("localHeaderPath")).getCanonicalFile();
                if (canonicalCache != null && canonicalCache.isDirectory() && canonicalCache.equals(canonicalF)) {
                    return true;
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    private static String PROPERTIES_VALUE_TOKEN_MY_DOCUMENTS = "sys_var_myDocuments";

    static {
        initDynamicProperties();
    }

    /**
     * @return the paths declared in myDocPath (separated by ';'), with the
     *         My Documents token replaced, or null if myDocPath is empty
     */
    public static String[] getMyDocPaths() {
        String myDocPath = getProperties("myDocPath",
                "{$" + PROPERTIES_VALUE_TOKEN_MY_DOCUMENTS + "$}/Lorratec/saved/header");
        if (myDocPath != null) {
            if ("".equals(myDocPath)) {
                return null;
            }
            if (myDocPath.contains(PROPERTIES_VALUE_TOKEN_MY_DOCUMENTS)) {
                PropertiesObjects context = new PropertiesObjects();
                context.put(PROPERTIES_VALUE_TOKEN_MY_DOCUMENTS,
                        new JFileChooser().getFileSystemView().getDefaultDirectory().getAbsolutePath());
                FileTemplate ft = new FileTemplate(context);
                try {
                    myDocPath = ft.generateFromString(myDocPath);
                } catch (FileTemplateException e) {
                    System_Out_Display.addSaveError(e);
                }
            }
            StringTokenizer st = new StringTokenizer(myDocPath, ";");
            if (st.hasMoreTokens()) {
                String[] paths = new String[st.countTokens()];
                int cur = 0;
                while (st.hasMoreTokens()) {
                    paths[cur++] = st.nextToken();
                }
                return paths;
            }
        }
        return new String[0];
    }

    public static int setThreadPriority(int newPriority) {
        BasicEntity instance = BasicEntity.isStarted() ? BasicEntity.getInstance() : null;
        if (instance != null) {
            return instance.setThreadPriority(newPriority);
        }
        return -1;
    }

    public static String getEntityPrivateKeyPath() {
        return getPrivateKeyPath();
    }

    public static String getUserPrivateKeyPath() {
        return getPrivateKeyPath();
    }

    public static class ThisLorratecApplicationPropertiesAdapter implements IFunctionProperties {

        public ThisLorratecApplicationPropertiesAdapter() {
        }

        public static class ProfilePropertiesAdapter implements IFunctionProperties {
            private final profile profile;

            public ProfilePropertiesAdapter(profile profile) {
                this.profile = profile;
            }

            @Override
            public String getCategory() {
                return "profile";
            }

            public String getName() {
                //TODO name is depreciated, use getLogin()
                return profile.getName();
            }

            public String getLogin() {
                return profile.getLogin();
            }
        }

        public static class UserIdentificationAdapter implements IFunctionProperties {
            private final UserIdentification userIdentification;

            public UserIdentification getUserIdentification() {
                return userIdentification;
            }

            public UserIdentificationAdapter(UserIdentification userIdentification) {
                this.userIdentification = userIdentification;
            }

            @Override
            public String getCategory() {
                return "userIdentification";
            }

            public String getUserId() {
                return userIdentification.getUserId();
            }

            public String getUserInstanceLogin() {
                return userIdentification.getUserInstanceLogin();
            }

            public UserIdentification getNormalized(String tmsAddress) {
                return userIdentification.getNormalized(tmsAddress);
            }

            public String getDisplayedUserIdentification() {
                return userIdentification.getDisplayedUserIdentification();
            }
        }

        @Override
        public String getCategory() {
            return "thistelemisapplication";
        }

        public String getName() {
            return thisLorratecApplication.getName();
        }

        public IPropertyObject getProfile() {
            profile profile = thisLorratecApplication.getProfile();
            if (profile == null) return null;
            return new ProfilePropertiesAdapter(profile);
        }

        public IPropertyObject getUserIdentification() {
            UserIdentification userIdentification = thisLorratecApplication.getUserIdentification();
            if (userIdentification == null) return null;
            return new UserIdentificationAdapter(userIdentification);
        }

        public IPropertyObject getProperties() {
            return thisLorratecApplication.getProperties().getPropertiesAdapter();
        }

        public IPropertyObject getApplicationProfile() {
            entityProfile applicationProfile = thisLorratecApplication.getApplicationProfile();
            if (applicationProfile == null) return null;
            return new ProfilePropertiesAdapter(applicationProfile);
        }

        public IPropertyObject getNow() {
            return new CalendarPropertiesAdapter(Calendar.getInstance());
        }
    }

    /**
     * Exposes all the application properties by name.
     */
    private static class ThisLorratecApplicationAllPropertiesAdapter implements IStringProperties {
        public ThisLorratecApplicationAllPropertiesAdapter() {
        }

        @Override
        public Vector<String> getAvailablePropertyNames() {
            return new Vector<String>(thisLorratecApplication.getProperties().getAllPropertyNames());
        }

        @Override
        public Object getPropertyValue(String property) throws PropertiesException {
            return thisLorratecApplication.getProperties(property);
        }

        @Override
        public String getCategory() {
            return "thisLorratecApplication";
        }
    }

    public static boolean isWindowsOs() {
        String osName = System.getProperty("os.name");
        return osName!=null && osName.startsWith("Windows");
    }

    public static String getUserConfigFileName(String userName) {
        String defaultFilename = ( (userName != null && !userName.isEmpty()) ? userName + ".user.lorratec.cfg" : "default.user.lorratec.cfg" );
        return System.getProperty("lorratec.userConfigFileName", defaultFilename);
    }

    /**
     * Indicates if shellExecute is available on a system.
     * @return true on Mac OS X or if the shellExecute command exists
     */
    public static boolean isShellExecuteAvailable() {
        if(isMacOsX()) {
            return true;
        } else {
            String shellExecute = getProperties("shellExecute");
            return shellExecute != null && !shellExecute.isEmpty() && new File(shellExecute).exists();
        }
    }

    /**
     * Execute the file with ShellExecute.
     * @param file
     * @throws java.io.IOException
     */
    public static Process shellExecute(File file) throws IOException {
        return Runtime.getRuntime().exec(new String[] {getShellExecuteCommand(), file.getAbsolutePath() });
    }

    /**
     * Execute the url request with ShellExecute.
     * @param url
     * @throws java.io.IOException
     */
    public static Process shellExecute(URL url) throws IOException {
        return Runtime.getRuntime().exec(new String[] {getShellExecuteCommand(), url.toExternalForm() });
    }

    /**
     * Gives the command line for ShellExecute
     * @return "open" on Mac OS X, else the shellExecute property
     */
    public static String getShellExecuteCommand() {
        String command;
        if(isMacOsX()) {
            command = "open";
        } else {
            command = getProperties("shellExecute");
        }
        return command;
    }

    public static ProgressModelManager getProgressModelManager() {
        return progressModelManager;
    }

    public static void createProgressModelManager() {
        progressModelManager = new ProgressModelManager();
    }

    public static Map<String, LorratecProperty> getUserProperties() {
        return Collections.unmodifiableMap(userProperties.getPropertiesObjectsMap());
    }

    public static void setUserPropertiesFromServer(Collection<UserProperty> collection) {
        userProperties.removeAll();

        // todo use TypeDescriptionSource
        for (UserProperty prop: collection) {
            Object source = new ClientSessionManager.ServerUserPropertySource(prop.getTypeDescription());
            userProperties.setProperty(prop.getName(), prop.getValue(), prop.getComment(), source, null);
        }
        userProperties.firePropertiesChanged();
        userPropertiesSource = UserPropertiesSource.SERVER;
    }

    public static void setUserPropertiesSavedOnServer() {
        userPropertiesSource = UserPropertiesSource.SERVER;
    }

    public static boolean isForceOldProfles() {
        if (forceOldProfiles == null) {
            forceOldProfiles = getBooleanProperty("forceUsingOldProfilesAndKeys", false);
        }
        return forceOldProfiles;
    }

    public static void registerDynamicProperty(String propertyName) {
        if (propertyName != null) {
            dynamicProperties.add(propertyName);
        }
    }

    public static boolean isDynamicProperty(String propertyName) {
        return dynamicProperties.contains(propertyName);
    }

    private static void initDynamicProperties() {
        registerDynamicProperty("findProcessCommandLine");
        registerDynamicProperty("reportModificationLimit");
        registerDynamicProperty("diskFreeSpaceCmd");
        registerDynamicProperty("reportDaysLimit");
        registerDynamicProperty("forceNewDocId");
        registerDynamicProperty("identification.study.subKeySeparator");
        registerDynamicProperty("testingConnection");
        registerDynamicProperty("traceMailbox");
        registerDynamicProperty("traceReceiveDoc");
        registerDynamicProperty("reportModificationLimit");
        registerDynamicProperty("searchPeriodUsesCreationDate");
        registerDynamicProperty("reportDoctorsFromDb");
        registerDynamicProperty("deleteDicomPrintFiles");
        registerDynamicProperty("rt.allowMultipleOpening");
        registerDynamicProperty("rt.useOnlyDicomReferences");
        registerDynamicProperty("prototype");
    }

    public static boolean isPrototype() {
        if (isPrototype == null) {
            isPrototype = getBooleanProperty("prototype", false);
        }

        return isPrototype;
    }

    private static boolean usePureSqlSearch = false;

    public static boolean isUsePureSqlSearch() {
        return usePureSqlSearch;
    }

    public static void setUsePureSqlSearch(boolean useIt) {
        usePureSqlSearch = useIt;
        if (isCurrentInstanceTMServer()) {
            saveEntityParameter(null, "usePureSqlSearch", "" + useIt, "Set to TRUE to force the TM-Server to use only SQL to search for documents. Set to FALSE to let the server use accelerators like Lucene");
        }
    }

    /**
     * @return true if the application should refuse any new incoming connections WARNING: Some special connections are still enabled.
     */
    public static boolean isRefuseIncomingConnections() {
        return !refuseIncomingConnectionsReasons.isEmpty() || getBooleanProperty("refuseIncomingConnections", false);
    }

    public static void addNewRefuseIncomingConnectionsReason(String reason) {
        if (reason != null && !reason.isEmpty()) {
            if (refuseIncomingConnectionsReasons.isEmpty() == true) {
                for (IRefuseIncomingConnectionsListener listener : refuseIncomingConnectionsListener) {
                    listener.setRefuseIncomingConnections();
                }
            }
            if (refuseIncomingConnectionsReasons.contains(reason.toUpperCase()) == false) {
                refuseIncomingConnectionsReasons.add(reason.toUpperCase());
                updateRefuseIncomingConnectionsGUI(null);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("RefuseIncomingConnections: adding [" + reason + "]");
                }
            }
            if (ClientSessionManager.getSessionStarter() != null) {
                ClientSessionManager.getSessionStarter().closeAllActiveSessions();
            }
        }
    }


    public static void updateRefuseIncomingConnectionsGUI(String additionalMessage) {
        if (isRefuseIncomingConnections()) {
            ApplicationGUI.setInfo("REFUSE INCOMING CONNECTIONS: " + getRefuseIncomingConnectionsReasons());
        } else {
            ApplicationGUI.setInfo((additionalMessage != null && !additionalMessage.isEmpty()) ? additionalMessage : " ");
        }
    }

    public static void addRefuseIncomingConnectionsListener(IRefuseIncomingConnectionsListener listener) {
        if (listener == null) {
            return;
        }

        if (!refuseIncomingConnectionsListener.contains(listener)) {
            refuseIncomingConnectionsListener.addElement(listener);
        }
    }

    /**
     * @return 5 in case of TM-Home, else 30
     */
    public static int getDefaultNumberOfImagesDownloadedInOneRequest() {
        return (thisLorratecApplication.getBooleanProperty("TMHome", false) ? 5 : 30);
    }

    public static void removeRefuseIncomingConnectionsReason(String reason) {
        if (reason == null) {
            return;
        }
        boolean reasonWasInTheVector = refuseIncomingConnectionsReasons.removeElement(reason.toUpperCase());
        updateRefuseIncomingConnectionsGUI(refuseIncomingConnectionsReasons.isEmpty() ? null : refuseIncomingConnectionsReasons.lastElement());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("RefuseIncomingConnections: removing [" + reason + "]");
        }
        if (refuseIncomingConnectionsReasons.isEmpty() && reasonWasInTheVector) {
            for (IRefuseIncomingConnectionsListener listener : refuseIncomingConnectionsListener) {
                listener.unsetRefuseIncomingConnections();
            }
        }
    }

    private static String getRefuseIncomingConnectionsReasons() {
        String result = "";
        for (String reason : refuseIncomingConnectionsReasons) {
            if (!result.isEmpty()) {
                result = result + " - " + reason;
            } else {
                result = result + reason;
            }
        }
        return result;
    }

    public static void setSodVisible(boolean visible) {
        if (getGraphicalLogger() != null) {
            if (getGraphicalLogger().isVisible()){
                getGraphicalLogger().toFront();
            } else {
                getGraphicalLogger().setVisible(visible);
            }
        }
    }

    public static void toggleSodVisible(Window parent) {
        LogWindow logger = getGraphicalLogger();
        if (logger != null) {
            logger.setVisible(!logger.isVisible(),parent);
        }
    }

    public static void setSodVisible(boolean value, Window father_win) {
        if (getGraphicalLogger() != null) {
            getGraphicalLogger().setVisible(value, father_win);
        }
    }

    private static LogWindow getGraphicalLogger() {
        return graphicalLogger;
    }

    public static boolean hasReportAssignPermission() {
        return thisLorratecApplication.getBooleanProperty("reportPermission", false) || thisLorratecApplication.getBooleanProperty("reportPermissionAssign", false);
    }
}
