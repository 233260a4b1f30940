/*
 * Action list for one preview frame: the constructor registers four scroll actions and a filter
 * toggle, each holding the frame it was built for. Scroll actions call DisplayOptimizer on that
 * frame, or on PreviewFramesManager's current previewer when it is null; the toggle flips local
 * state and passes it to toggleFiltering.
 */
package lorratec.om.image.previewer;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.om.image.DisplayOptimizer;
import lorratec.util.Language;

public class PreviewFrameActions extends ActionList
{

	public PreviewFrameActions(PreviewFrame pf)
	{
		addActions(pf);
	}

	private void addActions(PreviewFrame pf)
	{	
		addAction(new ScrollRightAllScreensAction(pf));
		addAction(new ScrollRightEndAction(pf));
		addAction(new ScrollLeftAllScreensAction(pf));
		addAction(new ScrollLeftEndAction(pf));
		addAction(new ToggleHPFilter(pf));
	}
	
	public static class ToggleHPFilter extends Action
	{
		public final static String ID="ToggleHPFilter";
		private boolean active;
		PreviewFrame previewFrame = null;
		
		public ToggleHPFilter(PreviewFrame originatedPreviewFrame)
		{
			super(ID,Language.translate("Enable/Disable filters"));
			previewFrame = originatedPreviewFrame;
			// Starts true, so the first trigger switches filtering off.
			active=true;
		}
		
		/**
		 * Resyncs the flag without calling toggleFiltering, so the next trigger flips from the
		 * value set here.
		 */
		public void setActive(boolean active)
		{
			this.active = active;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			active=!active;			
			previewFrame.toggleFiltering(active);
		}
	}


	public static class ScrollLeftEndAction extends Action
	{
		/**
		 * A null frame means the action follows whichever previewer PreviewFramesManager reports
		 * as current when it is triggered.
		 */
		PreviewFrame previewFrame = null;

		public ScrollLeftEndAction(PreviewFrame originatedPreviewFrame)
		{
			super("ScrollLeftEnd",Language.translate("Scroll to the first viewers"));
			previewFrame = originatedPreviewFrame;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The boolean selects the end: true scrolls to the first viewers here, false to the
			// last in ScrollRightEndAction.
			DisplayOptimizer.scrollToExtremityLeftRight(previewFrame != null ? previewFrame : PreviewFramesManager.getInstance()
					.getCurrentPreviewer(), true);
		}
	}

	public static class ScrollLeftAllScreensAction extends Action
	{
		PreviewFrame previewFrame = null;

		public ScrollLeftAllScreensAction(PreviewFrame originatedPreviewFrame)
		{
			super("ScrollLeftAllScreens",Language.translate("Scroll all the viewers left"));
			previewFrame = originatedPreviewFrame;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Of the two flags, the last picks the direction, true here for left and false in the
			// right-hand action; the first is true in both.
			DisplayOptimizer.scrollOneTwoScreenLeftRight(previewFrame != null ? previewFrame : PreviewFramesManager.getInstance()
					.getCurrentPreviewer(), true, true);
		}
	}

	public static class ScrollRightAllScreensAction extends Action
	{
		PreviewFrame previewFrame = null;

		public ScrollRightAllScreensAction(PreviewFrame originatedPreviewFrame)
		{
			super("ScrollRightAllScreens",Language.translate("Scroll all the viewers right"));
			previewFrame = originatedPreviewFrame;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			DisplayOptimizer.scrollOneTwoScreenLeftRight(previewFrame != null ? previewFrame : PreviewFramesManager.getInstance()
					.getCurrentPreviewer(), true, false);
		}
	}

	public static class ScrollRightEndAction extends Action
	{
		PreviewFrame previewFrame = null;

		public ScrollRightEndAction(PreviewFrame originatedPreviewFrame)
		{
			super("ScrollRightEnd",Language.translate("Scroll to the last viewers"));
			previewFrame = originatedPreviewFrame;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			DisplayOptimizer.scrollToExtremityLeftRight(previewFrame != null ? previewFrame : PreviewFramesManager.getInstance()
					.getCurrentPreviewer(), false);
		}
	}


	

}
