/*
 * Adds a menu button, configured by one config file, that starts an external program on the
 * selected series. A press reads the selection from a slice viewer or a browser window, retrying
 * with a doubling delay while it is empty. It drops the patients whose documents cannot be opened
 * and collects patients, exams, series, a preferred study, the current time, a client session and
 * the EPR instance into PropertiesObjects. That object and the plugin's configuration go to
 * CommandUtilities.launchApplication. Which configuration files become buttons is decided by
 * getExtentions, and isValid disables a button whose configured program file does not exist.
 */
package lorratec.extention;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.EPRInstanceManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.PropertiesObjects;

/**
 * Menu button that starts an external program on the selected series; it is configured by a
 * *.plugin.lorratec.cfg file.
 */
public class PluginCommand extends AbstractButtonExtension {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private File configFile = null;
	/**
	 * This property holds a comma-separated list of modalities that
	 * chooseBestCandidateAmongStudies ranks below the others. The default is used when the
	 * property is not set.
	 */
	private static final String INVALID_MODALITIES = "plugin.invalidModality";
	private static final String DEFAULT_INVALID_MODALITIES = "OT,SD,SR,PDF,DOC";
	/**
	 * The array is loaded from the property on the first call to isBasicModality and reused after
	 * that.
	 */
	private String[] invalidModalities;
	/**
	 * This flag makes the missing-program message appear only once per instance, even though
	 * isValid may be called many times.
	 */
	private boolean errorReported = false;
	
	public PluginCommand(File configFile) {
		this.configFile = configFile;
	}

	@Override
	protected File getConfigFile() {
		return configFile;
	}


	/**
	 * The action id is the config file name up to its first dot, e.g. "viewer3d" for
	 * "viewer3d.plugin.lorratec.cfg".
	 */
	@Override
	protected String getActionId() {
		// Instances built by getExtentions always come from names ending in
		// ".plugin.lorratec.cfg", so indexOf finds a dot.
		String name = configFile.getName();
		int len = name.indexOf(".");
		return name.substring(0, len);
	}
	
	protected boolean launchApplication(List<ElMM> studies) throws IOException {
		// By default the call waits for the launched process to end.
		return launchApplication(studies, true);
	}
	
	protected boolean launchApplication(List<ElMM> studies, boolean waitForProcessToEnd) throws IOException 
	{
		// An empty list, or a first element that is not an ElMM, returns false before any work is
		// done.
		if (studies.isEmpty() || ! (studies.get(0) instanceof ElMM))
			return false;
		
		PropertiesObjects objs = new PropertiesObjects();
			
		// This may remove series from the caller's list through warningIfVipPatient, so "series"
		// can end up empty even though studies was not.
		addCommandProperties(objs, studies);
		
		if (((Vector)objs.get("series")).isEmpty()) {
			LOGGER.error("No valid series selected.");
			return false;
		}
		
		// A launch needs an available connection. Without one the method logs an error and returns
		// false.
		if (DMManager.getBrowserDMManager().getMomo().isConnectionAvailable() == false) {
			LOGGER.error("Session not initialized. Unable to launch the plugin!");
			return false;
		}
	
		if (ClientSessionManager.getCurrentSession() != null)
			objs.put(ClientSessionManager.getCurrentSession().getCategory(), ClientSessionManager.getCurrentSession());
		else { // no current session: a dummy one is created
			try {
				ClientSession dummyCS = new ClientSession();
				dummyCS.setUserLogin("");
				dummyCS.setUserPassword("");
				objs.put(dummyCS.getCategory(), dummyCS);
			}
			catch(Throwable t) {
				LOGGER.error("Impossible to create the dummyCS", t);
			}
		}

		objs.put(EPRInstanceManager.getInstance().getCategory(), EPRInstanceManager.getInstance());
		return launch(waitForProcessToEnd, objs);
	}
	
	protected boolean launch(boolean waitForProcessToEnd, PropertiesObjects objs) throws IOException {
		// The string literals are the keys of the plugin configuration entries that
		// CommandUtilities reads from getProperties().
		return CommandUtilities.launchApplication(objs, getProperties(), "thirdPartySoftware",
				"thirdPartyCommandUrl", "thirdPartyUrl", "saveCommandTo", "okExitCode", waitForProcessToEnd);
	}
	
	protected void addCommandProperties(PropertiesObjects objs, List<ElMM> studies)
	{
		// Each series is mapped to its document reference, and these references build the patient
		// list.
		Vector<DocMM> docs = VectorUtilities.collect(studies, new Operation<ElMM, DocMM>() {
			@Override
			public DocMM perform(ElMM object) 
			{
				return object.getDmRef();
			}});
		
		BrowserPatientList list = new BrowserPatientList();
		list.fillFromDocMMs(docs, null);
		objs.put("patients", list.getData());
		
		// "now" carries the current time together with the local date format.
		objs.put("now", new CalendarPropertiesAdapter(Calendar.getInstance(), Language.getLocalDateFormat()));
		
		List<BrowserExam> exams = new ArrayList<BrowserExam>(); 
		for (BrowserPatient patient : list.getData()) {
			exams.addAll(patient.getData());
		}
		// This runs before the objects are stored, so "studies" and "series" hold only patients
		// whose documents can be opened.
		warningIfVipPatient(exams, studies);
		
		if (studies!=null && !studies.isEmpty()) {
			objs.put("study", chooseBestCandidateAmongStudies(studies));
			objs.put("patient", studies.get(0).getPatient());
			// "studies" is an enumeration of exams, while "series" is the filtered ElMM list.
			objs.put("studies", Collections.enumeration(exams));
			objs.put("series", studies);
		}
		else LOGGER.error("PluginComand.addCommandProperties("+ configFile.getName() +"): studies is empty");
	}

	private ElMM chooseBestCandidateAmongStudies(List<ElMM> studies)
	{
		if (studies == null || studies.isEmpty()) return null;
		
		// The first study is the fallback when no rule can narrow the list.
		ElMM bestCandidate = studies.get(0);

		List<ElMM> _studies = studies;
		try {
			// 1st rule: prefer a study whose modality is not one of the modalities to ignore
			_studies = testPredicate(_studies, s -> (s instanceof IModality && isBasicModality(((IModality) s).getModality())));
			
			bestCandidate = _studies.get(0);
			
			// 2nd rule: prefer a study with at least 10 slices
			_studies = testPredicate(_studies, s -> (s instanceof El2D && ((El2D)s).getNbSlices() > 9));
			
			bestCandidate = _studies.get(0);
	
			// 3rd rule: prefer a study with an exam orientation
			_studies = testPredicate(_studies, s -> !((ElMM) s).getExamOrientation().isEmpty());
			
			bestCandidate = _studies.get(0);
			
			return bestCandidate;
		}
		catch(Throwable e) {
			// Exceptions are how the method leaves the rule chain, so reaching this point returns
			// a valid choice, not an error.
			return bestCandidate;
		}
	}
	
	private List<ElMM> testPredicate(List<ElMM> _studies, Predicate predicate)
			throws ArrayIndexOutOfBoundsException {
		// Filtering is done only while at least two candidates remain. At one candidate, the
		// thrown exception ends the chain.
		if (_studies.size() > 1)
			return getSubList(_studies, predicate);
		throw new ArrayIndexOutOfBoundsException("Only one candidate remains, it is not enough to test further conditions."); //in this way we exit the rule
	}

	private List<ElMM> getSubList(List<ElMM> _studies, Predicate predicate)
	{
		// The predicate is raw, so the filtered stream is collected and cast back to List<ElMM>.
		return (List) _studies.stream().filter(predicate).collect(Collectors.toList());
	}
	
	private boolean isBasicModality(String modality) {
		// A study with an empty modality never passes rule 1.
		if (modality.isEmpty())
			return false;
		if (invalidModalities == null) {
			// The list is split on commas without trimming, so each entry is compared exactly as
			// written.
			invalidModalities = thisLorratecApplication.getProperties(INVALID_MODALITIES, DEFAULT_INVALID_MODALITIES).split(",");
		}
		// The match is exact and case-sensitive, so with the defaults "CT" passes and "SR" does
		// not.
		return !Arrays.asList(invalidModalities).contains(modality);
	}

	private void warningIfVipPatient(List<BrowserExam> exams, List<ElMM> studies) 
	{
		Patient currentPatient = null;
		boolean toDelete = false;
		
		ListIterator<BrowserExam> iter = exams.listIterator();
		while (iter.hasNext()) {
			BrowserExam exam = iter.next();
			// Exams of one patient come in a row, because the list was built patient by patient.
			// The access check runs on the first exam of each run, and its result carries over to
			// the rest of that run.
			if (currentPatient==null || !currentPatient.equals(exam.getPatient())) {
				toDelete = false;
				currentPatient = exam.getPatient();
				if(!DMManager.getBrowserDMManager().canBeOpened(exam.getBasicElHeader().getDmRef())) {
					toDelete = true;					
				}
			}
			if (toDelete) {
				// The exam is dropped, and every series of that patient is removed from the
				// caller's list, which launchApplication then sees.
				iter.remove();
				ListIterator<ElMM> iterStudies = studies.listIterator();
				while(iterStudies.hasNext()) {
					ElMM study = iterStudies.next();
					if (study.getPatient().equals(currentPatient)) {
						iterStudies.remove();
					}
				}
			}
		}
	}
	
	protected List getSelectedStudies(JFrame iw) {
		// A slice viewer yields its single study, and a browser window yields its selected
		// elements. Any other frame yields null.
		if (iw instanceof ImageSliceViewer) {
			Vector v = new Vector();
			v.addElement(((ImageSliceViewer)iw).getDicomStudy());
			return v;
		}
		if (iw instanceof BorneGUI) {
			return ((BorneGUI)iw).getSelectedElements();
		}
		return null;
	}
	
	@Override
	protected boolean onButtonPressed(JFrame iw) {
		
		try {
			// The defaults are 3 attempts, starting with a 500 ms pause.
			int maxAttempts = thisLorratecApplication.getIntProperty("plugin-command.launch-attempts.max", 3);
			int sleepMilliseconds = thisLorratecApplication.getIntProperty("plugin-command.launch-attempts.sleep-milliseconds", 500);
			
			makeLaunchAttempts(iw, 1, maxAttempts, sleepMilliseconds);
		} catch (Exception e) {
			// Passwords in the exception text are masked before logging.
			LOGGER.error("PluginCommand.onButtonPressed: " + StringUtilities.maskPasswordForLogging(e.toString()));
		}	
		
		// The press always reports true, whether or not the launch succeeded.
		return true;
	}

	private void makeLaunchAttempts(JFrame iw, int attempt, int maxAttempts, int sleepMilliseconds) 
			throws InterruptedException, IOException {

		LOGGER.info("'{}' plugin command launch attempt {} of {}...", getActionName(), attempt, maxAttempts);
		
		List<ElMM> selectedStudies = getSelectedStudies(iw);
		if (selectedStudies.isEmpty()) {
			LOGGER.info("'{}' plugin command launch attempt {} of {}: no selection found", getActionName(), attempt, maxAttempts);
			if (attempt < maxAttempts) {
				Thread.sleep(sleepMilliseconds);
				
				// The pause doubles on each retry. With the defaults, the code waits 500 ms and
				// then 1000 ms before the third and final attempt.
				makeLaunchAttempts(iw, attempt + 1, maxAttempts, sleepMilliseconds * 2);
			} else {
				LOGGER.error("'{}' plugin command launch failed due to no selection found after {} attempts", getActionName(), maxAttempts);
			}
		} else {
			LOGGER.info("'{}' plugin command launch attempt {} of {}: selection found, proceed to the launch...", getActionName(), attempt, maxAttempts);
			
			// The result of the launch is not checked here.
			launchApplication(selectedStudies);
		}
	}

	@Override
	protected String getActionName() {
		return getProperties().getProperty("thirdPartySoftwareName");
	}
	
	
	@Override
	protected String getActionIcon() {
		String file = getProperties().getProperty("thirdPartySoftwareIcon");
		// A blank icon setting falls back to the inherited icon. Otherwise the trimmed path is
		// used.
		if (!file.trim().isEmpty())
			return file.trim();
		
		return super.getActionIcon();
	}
	
	
	@Override
	protected String getMenu() {
		return getProperties().getProperty("menu");
	}

	public static Vector getExtentions() {
		Vector exts = new Vector();
		// Unlike ImageProcessingViewer, this folder path is read as an absolute-path property.
		File cfgFolder = new File(thisLorratecApplication.getAbsolutePathProperty("localCommandPluginsPath"));
		if (!cfgFolder.exists()) {
			return exts;
		}		
			
		String[] files = cfgFolder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".plugin.lorratec.cfg");
			}
		});


		PluginCommand ip;		
		for (String file : files) {	
			// Config files named *.file.plugin.lorratec.cfg get the variant that passes data
			// through a generated command file.
			if (new File(file).getName().endsWith(".file.plugin.lorratec.cfg"))
				ip = new PluginCommandFile(new File(cfgFolder, file));
			else
				ip = new PluginCommand(new File(cfgFolder, file));
			
			exts.addElement(ip);
		}
		return exts;
	}
	
	@Override
	public boolean isValid() {
		File file = getProgramToExecute(getProperties().getProperty("thirdPartySoftware"));
		// When no program is configured, file is null and the command counts as valid. Only a
		// configured file that does not exist disables the button.
		if(file!=null && !file.exists()) {
			if(!errorReported) {
				LOGGER.info("Disable plugin because application is not found:"+file.getAbsolutePath());
				errorReported = true;
			}
			return false;
		}
		return true;
	}
	
	static File getProgramToExecute(String property) {
		if(property!=null && !property.isEmpty()) {
			// For a quoted command, the path runs up to the closing quote, so "\"/opt/my
			// tool/run\" -a" gives "/opt/my tool/run". An unquoted "run -a" gives "run".
			if(property.startsWith("\"")) {
				return new File(property.substring(1).split("\"")[0]);
			} else {
				return new File(property.split(" ")[0]);
			}
		}
		return null;
	}
}
