package lorratec.awt.filedrop;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * Lets files be dropped on a component: the listener gets the dropped files, and a component that
 * is a {@link DropTargetComponent} shows where they would go while they are dragged over it.
 */
public class FileDrop
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Gets the files dropped.
	 */
	public interface Listener
	{
		/**
		 * @param files the files dropped
		 */
		void filesDropped(File[] files);
	}

	/**
	 * A component showing where dragged files would be dropped.
	 */
	public interface DropTargetComponent
	{
		/**
		 * Files are dragged over the component.
		 */
		void showDropFeedback(DropTargetDragEvent evt);

		/**
		 * The drag left the component or ended.
		 */
		void stopDropFeedback(DropTargetEvent evt);
	}

	private final Component component;
	private final Listener listener;

	/**
	 * Makes the component accept dropped files.
	 *
	 * @param component the component
	 * @param listener gets the dropped files
	 */
	public FileDrop(Component component, Listener listener)
	{
		this.component = component;
		this.listener = listener;
		new DropTarget(component, DnDConstants.ACTION_COPY, new DropHandler(), true);
	}

	private final class DropHandler extends DropTargetAdapter
	{
		@Override
		public void dragEnter(DropTargetDragEvent evt)
		{
			dragOver(evt);
		}

		@Override
		public void dragOver(DropTargetDragEvent evt)
		{
			if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				evt.acceptDrag(DnDConstants.ACTION_COPY);
				if (component instanceof DropTargetComponent)
				{
					((DropTargetComponent) component).showDropFeedback(evt);
				}
			}
			else
			{
				evt.rejectDrag();
			}
		}

		@Override
		public void dragExit(DropTargetEvent evt)
		{
			stopFeedback(evt);
		}

		@Override
		public void drop(DropTargetDropEvent evt)
		{
			try
			{
				if (!evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					evt.rejectDrop();
					return;
				}
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				@SuppressWarnings("unchecked")
				List<File> files = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				listener.filesDropped(files.toArray(new File[files.size()]));
				evt.dropComplete(true);
			}
			catch (UnsupportedFlavorException | IOException e)
			{
				LOGGER.error("Unable to read the dropped files", e);
				evt.dropComplete(false);
			}
			finally
			{
				stopFeedback(evt);
			}
		}

		private void stopFeedback(DropTargetEvent evt)
		{
			if (component instanceof DropTargetComponent)
			{
				((DropTargetComponent) component).stopDropFeedback(evt);
			}
		}
	}
}
