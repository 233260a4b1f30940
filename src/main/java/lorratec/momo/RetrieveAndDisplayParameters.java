/*
 * Holds the options for one retrieve-and-display request. These cover cache writing, waiting for
 * completion, the study spy thread, step-by-step display, the display range, forced
 * hanging-protocol parameters, opening a viewer, the user, the window spy and the download
 * strategy. The three constructors differ in which values are passed and which are defaulted.
 * Single values are then changed through setters, all of which except setDownloadStrategy return
 * this so calls can be chained. The fields are package-visible, so code in the same package can
 * read them directly.
 */
package lorratec.momo;

import lorratec.db.UserIdentification;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.dicomWindowSpy;

public class RetrieveAndDisplayParameters {
   boolean writeToCache;
   boolean waitFinished;
   boolean useStudySpyThread;
   boolean stepByStep;
   momo.ControllerDisplayRange controllerDisplayRange;
   HangingProtocolParam forcedViewerParams;
   boolean openViewer;
   UserIdentification userIdentification;
   /**
    * dicomWindowSpy and downloadStrategy are set by no constructor, so they stay null unless their
    * setters are called.
    */
   dicomWindowSpy dicomWindowSpy;
   IDownloadStrategy downloadStrategy = null;
   
   
   /**
    * The parameter order differs from the field order: useStudySpyThread and stepByStep come
    * before waitFinished. Boolean arguments passed in field order would therefore land in the
    * wrong fields.
    */
   public RetrieveAndDisplayParameters(boolean writeToCache, boolean useStudySpyThread, boolean stepByStep, boolean waitFinished, momo.ControllerDisplayRange controllerDisplayRange, HangingProtocolParam forcedViewerParams, boolean openViewer, UserIdentification userIdentification) {
      this.writeToCache = writeToCache;
      this.waitFinished = waitFinished;
      this.useStudySpyThread = useStudySpyThread;
      this.stepByStep = stepByStep;
      this.controllerDisplayRange = controllerDisplayRange;
      this.forcedViewerParams = forcedViewerParams;
      this.openViewer = openViewer;
      this.userIdentification = userIdentification;
   }
   
   /**
    * Does not wait for completion and always opens a viewer. The user is taken from the
    * application when the object is built.
    */
   public RetrieveAndDisplayParameters(boolean writeToCache, boolean useStudySpyThread, momo.ControllerDisplayRange range, HangingProtocolParam forcedViewerParams) {
      this.writeToCache = writeToCache;
      this.waitFinished = false;
      this.useStudySpyThread = useStudySpyThread;
      // Read once at construction, with false when the "stepByStep" property is not set, so later
      // changes to the property do not affect an existing instance.
      this.stepByStep = thisLorratecApplication.getBooleanProperty("stepByStep", false);
      this.controllerDisplayRange = range;
      this.forcedViewerParams = forcedViewerParams;
      this.openViewer = true;
      this.userIdentification = thisLorratecApplication.getUserIdentification();
   }

   /**
    * Uses the same waiting, viewer and step-by-step defaults as the four-argument form. It also
    * turns cache writing off, turns the study spy thread on, and leaves the display range and
    * forced parameters null.
    */
   public RetrieveAndDisplayParameters() {
      this.writeToCache = false;
      this.waitFinished = false;
      this.useStudySpyThread = true;
      this.stepByStep = thisLorratecApplication.getBooleanProperty("stepByStep", false);
      this.controllerDisplayRange = null;
      this.forcedViewerParams = null;
      this.openViewer = true;
      this.userIdentification = null;  // Will use the default one.
   }

   public boolean isWriteToCache()
   {
      return writeToCache;
   }

   public RetrieveAndDisplayParameters setWriteToCache(boolean writeToCache)
   {
      this.writeToCache = writeToCache;
      return this;
   }

   public boolean isWaitFinished()
   {
      return waitFinished;
   }

   public RetrieveAndDisplayParameters setWaitFinished(boolean waitFinished)
   {
      this.waitFinished = waitFinished;
      return this;
   }

   public boolean isUseStudySpyThread()
   {
      return useStudySpyThread;
   }

   public RetrieveAndDisplayParameters setUseStudySpyThread(boolean useStudySpyThread)
   {
      this.useStudySpyThread = useStudySpyThread;
      return this;
   }

   public boolean isStepByStep()
   {
      return stepByStep;
   }

   public RetrieveAndDisplayParameters setStepByStep(boolean stepByStep)
   {
      this.stepByStep = stepByStep;
      return this;
   }

   public momo.ControllerDisplayRange getControllerDisplayRange()
   {
      return controllerDisplayRange;
   }

   public RetrieveAndDisplayParameters setControllerDisplayRange(momo.ControllerDisplayRange controllerDisplayRange)
   {
      this.controllerDisplayRange = controllerDisplayRange;
      return this;
   }

   public HangingProtocolParam getForcedViewerParams()
   {
      return forcedViewerParams;
   }

   public RetrieveAndDisplayParameters setForcedViewerParams(HangingProtocolParam forcedViewerParams)
   {
      this.forcedViewerParams = forcedViewerParams;
      return this;
   }

   public boolean isOpenViewer()
   {
      return openViewer;
   }

   public RetrieveAndDisplayParameters setOpenViewer(boolean openViewer)
   {
      this.openViewer = openViewer;
      return this;
   }
   
   public UserIdentification getUserIdentification()
   {
      return userIdentification;
   }

   /**
    * Sets the User Identification for the report retrieving. 
    * If not set, it will use the default one ({@link thisLorratecApplication#getUserIdentification()}).
    * 
    */
   public RetrieveAndDisplayParameters setUserIdentification(UserIdentification userIdentification)
   {
      this.userIdentification = userIdentification;
      return this;
   }

   public dicomWindowSpy getDicomWindowSpy()
   {
      return dicomWindowSpy;
   }

   public RetrieveAndDisplayParameters setDicomWindowSpy(dicomWindowSpy dicomWindowSpy)
   {
      this.dicomWindowSpy = dicomWindowSpy;
      return this;
   }

   public IDownloadStrategy getDownloadStrategy() {
      return downloadStrategy;
   }

   /**
    * Returns void, unlike the other setters, so in a chained call it can only come last.
    */
   public void setDownloadStrategy(IDownloadStrategy downloadStrategy) {
      this.downloadStrategy = downloadStrategy;
   }
}
