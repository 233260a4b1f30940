/*
 * Registers the TmDicomizer user actions in an ActionList; each action keeps the TMDGUI it was
 * built with and, when fired, calls exactly one method on it. Each action computes its enablement
 * in isActionEnabled from the GUI's study and video state, so the actions hold no state of their
 * own beyond the GUI reference and an optional toolbar name. Default keys are shared in pairs: V
 * for start and stop video, SPACE for pause and resume. The enable conditions within each pair
 * exclude each other.
 */
package lorratec.entity.tmd;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ToggleAction;
import lorratec.util.Language;

/**
 All the TMDicomizerActions for the Tmdicomizer.
 */
public class TMDActions extends ActionList
{
	/**
	 * The GUI passed here becomes the target of every action created in addActions.
	 */
	public TMDActions(TMDGUI iw)
	{
		addActions(iw);
	}

	/**
	 * Adds nine actions, all bound to the same TMDGUI, in the order they enter the ActionList.
	 */
	private void addActions(TMDGUI tmdg)
	{
		addAction(new NewStudyAction(tmdg));
		addAction(new StartVideoAction(tmdg));
		addAction(new EndVideoAction(tmdg));
		addAction(new ResumeVideoAction(tmdg));
		addAction(new PauseVideoAction(tmdg));
		addAction(new TakePhotoAction(tmdg));
		addAction(new EndAndSendStudyAction(tmdg));
		addAction(new ManageStudiesAction(tmdg));				
		addAction(new ExitAction(tmdg));
	}

	/**
	 * Base for plain (non-toggle) actions: stores the GUI for subclasses and allows the inherited
	 * toolbar button name to be overridden.
	 */
	public abstract static class TMDAction extends Action
	{
		private TMDGUI tmdGui;
		/**
		 * Null unless set by the five-argument constructor or setToolbarButtonName; while null,
		 * the inherited name is used.
		 */
		private String toolbarButtonName;

		public TMDAction(TMDGUI tmdi, String actionID)
		{
			super(actionID);
			tmdGui = tmdi;
		}

		/**
		 * Without an explicit icon file, the generic action.gif is used.
		 */
		public TMDAction(TMDGUI tmdi, String actionID, String title)
		{
			super(actionID, title, "action.gif");
			tmdGui = tmdi;
		}

		public TMDAction(TMDGUI tmdi, String actionID, String title, String iconFile)
		{
			super(actionID, title, iconFile);
			tmdGui = tmdi;
		}

		public TMDAction(TMDGUI tmdi, String actionID, String title, String toolbarButtonName, String iconFile)
		{
			super(actionID, title, iconFile);
			tmdGui = tmdi;
			this.toolbarButtonName = toolbarButtonName;
		}

		public TMDGUI getTMDicomizerGUI()
		{
			return tmdGui;
		}
		
		/**
		 * Falls back to the Action superclass name whenever no override is set, including after
		 * setToolbarButtonName(null).
		 */
		public String getToolbarButtonName()
	    {
	        return toolbarButtonName != null ? toolbarButtonName : super.getToolbarButtonName();
	    }
		
	    public void setToolbarButtonName(String name)
	    {
	        this.toolbarButtonName = name;
	    }
	}
	
	/**
	 * Toggle counterpart of TMDAction with the same GUI reference and the same action.gif default,
	 * but without the toolbar-name override.
	 */
	protected abstract static class TMDToggleAction extends ToggleAction
	{
		private TMDGUI tmdGui;
		
		public TMDToggleAction(TMDGUI tmdi, String actionID)
		{
			super(actionID);
			this.tmdGui = tmdi;
		}

		public TMDToggleAction(TMDGUI tmdi, String actionID, String title)
		{
			super(actionID, title, "action.gif");
			this.tmdGui = tmdi;
		}

		public TMDToggleAction(TMDGUI tmdi, String actionID, String title, String iconFile)
		{
			super(actionID, title, iconFile);
			this.tmdGui = tmdi;
		}

		public TMDGUI getTMDicomizerGUI()
		{
			return tmdGui;
		}
	}

	
	// Overall actions

	protected static class NewStudyAction extends TMDAction
	{
		public NewStudyAction(TMDGUI tmdg)
		{
			super(tmdg, "newstudy", Language.translate("New study"), "newStudy.gif");
			setTooltip(Language.translate("Start a new study") + " (N)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().doNewStudy();
		}
		
	    /**
	     * Returns true if this action is enabled at the moment
	     */
	    public boolean isActionEnabled() 
	    {
	    	// Reported enabled only while no study is open, so N is offered only between studies.
	    	return !getTMDicomizerGUI().isInAStudy();
	    }
	}
	
	protected static class StartVideoAction extends TMDAction
	{
		public StartVideoAction(TMDGUI tmdg)
		{
			super(tmdg, "startvideo", Language.translate("Start recording the video"), "videoRecord.gif");
			setTooltip(Language.translate("Start recording the video") + " (V)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().doStartVideo();
		}
		
	    /**
	     * Returns true if this action is enabled at the moment
	     */
	    public boolean isActionEnabled() 
	    {
	    	// Requires an open study and no recording yet; EndVideoAction shares V with the
	    	// opposite recording condition, so inside a study exactly one of the two is enabled.
	    	return getTMDicomizerGUI().isInAStudy() && !getTMDicomizerGUI().isVideoRecordingStarted();
	    }
	}
	
	protected static class EndVideoAction extends TMDAction
	{
		public EndVideoAction(TMDGUI tmdg)
		{
			super(tmdg, "endvideo", Language.translate("Stop recording this video"), "videoStop.gif");
			setTooltip(Language.translate("Stop recording this video") + " (V)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().doStopVideo();
		}
	    /**
	     * Returns true if this action is enabled at the moment
	     */
	    public boolean isActionEnabled() 
	    {
	    	return getTMDicomizerGUI().isInAStudy() && getTMDicomizerGUI().isVideoRecordingStarted();
	    }
	}
	
	
	protected static class ResumeVideoAction extends TMDAction
	{
		public ResumeVideoAction(TMDGUI tmdg)
		{
			super(tmdg, "resumevideo", Language.translate("Resume the recording of the video"), "videoRestart.gif");
			setTooltip(Language.translate("Resume the recording of the video") + " (SPACE)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Passing false to doPauseVideo resumes; PauseVideoAction passes true.
			getTMDicomizerGUI().doPauseVideo(false);
		}
		/**
	     * Returns true if this action is enabled at the moment
	     */
	    public boolean isActionEnabled() 
	    {
	    	// Unlike start and stop, pause and resume check only that recording has started and
	    	// the pause state, not isInAStudy.
	    	return getTMDicomizerGUI().isVideoRecordingStarted() && getTMDicomizerGUI().isVideoPaused();
	    }
	}

	protected static class PauseVideoAction extends TMDAction
	{
		public PauseVideoAction(TMDGUI tmdg)
		{
			super(tmdg, "pausevideo", Language.translate("Pause the recording of the video"), "videoPause.gif");
			setTooltip(Language.translate("Pause the recording of the video") + " (SPACE)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().doPauseVideo(true);
		}
		/**
	     * Returns true if this action is enabled at the moment
	     */
	    public boolean isActionEnabled() 
	    {
	    	return getTMDicomizerGUI().isVideoRecordingStarted() && !getTMDicomizerGUI().isVideoPaused();
	    }
	}
	
	protected static class TakePhotoAction extends TMDAction
	{
		public TakePhotoAction(TMDGUI tmdg)
		{
			super(tmdg, "takephoto", Language.translate("Take a photo"), "photo.gif");
			setTooltip(Language.translate("Take a photo of the current video stream") + " (ENTER)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().doTakePhoto();
		}
	    /**
	     * Returns true if this action is enabled at the moment
	     */
	    public boolean isActionEnabled() 
	    {
	    	// A photo is allowed whenever a study is open, whether or not video is recording or
	    	// paused.
	    	return getTMDicomizerGUI().isInAStudy();
	    }
	}

	
	protected static class EndAndSendStudyAction extends TMDAction
	{
		public EndAndSendStudyAction(TMDGUI tmdg)
		{
			super(tmdg, "endstudy", Language.translate("Conclude study"), "endStudy.gif");
			setTooltip(Language.translate("End this study and send it to the server") + " (E)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().doEndStudy();
		}
	    /**
	     * Returns true if this action is enabled at the moment
	     */
	    public boolean isActionEnabled() 
	    {
	    	return getTMDicomizerGUI().isInAStudy();
	    }
	}
	
	protected static class ManageStudiesAction extends TMDAction
	{
		public ManageStudiesAction(TMDGUI tmdg)
		{
			super(tmdg, "managestudies", Language.translate("Manage studies"), "manageStudies.gif");
			setTooltip(Language.translate("Manage all the studies present on this computer") + " (M)");
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
		}

		/**
		 * No isActionEnabled override here, so enablement follows the Action base class.
		 */
		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().manageStudies();
		}
	}	
	
	protected static class ExitAction extends TMDAction
	{
		public ExitAction(TMDGUI tmdg)
		{
			// Exit sets no default accelerator, unlike the actions above, and also relies on the
			// base class for enablement.
			super(tmdg, "exit", Language.translate("Exit"), "exitTMD.gif");
			setTooltip(Language.translate("Exit") + "...");
		}

		public void actionPerformed(ActionEvent e)
		{
			getTMDicomizerGUI().doExit();
		}
	}

	
}
