package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.BasicEntity;
import lorratec.entity.LookAndFeelManager;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.dm;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.security.keyCreator.KeyCreator;
import lorratec.util.event.Event;
import telvetro.video2.gui.VideoImageWindow;

/**
 * A new video window, which plays its own video, is kept; the one shown before is closed.
 */
class ViewerManagerVideoTest {

	@BeforeAll
	static void startTmr(@TempDir Path dir) throws Exception {
		// The video windows are Swing windows.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// a tmr as at start: its configuration and profile, the entity, its look and feel, the MPR factory (for the viewers' actions)
		Path profiles = dir.resolve("profiles");
		assertTrue(new KeyCreator().process(new String[] { "-o" + profiles, "entity", "tmr", "tmr.hospital.fr", "tmr.hospital.fr", "127.0.0.1", "4019", "tmr" }));
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + dir + "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(dir.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\nlocalProfilePath = " + profiles + "\nprivateKeyPath = " + profiles
				+ "\nforceUsingOldProfilesAndKeys = true\n");
		System.setProperty("user.dir", dir.toString());
		new thisLorratecApplication();
		new BasicEntity("tmr") {
			@Override
			protected boolean initialize(String[] args) {
				return true;
			}

			@Override
			protected void cleanup() {
			}
		};
		LookAndFeelManager.getInstance().setLookAndFeel(LookAndFeelManager.getInstance().getDefault());
		ExtensionManager.loadExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory", "telvetro.om.image.mpr.MprImageWindowFactory");
	}

	@Test
	void theNewVideoWindowReplacesTheCurrentOne() throws Exception {
		VideoImageWindow first = new VideoImageWindow(videoStudy("doc1"), false);
		VideoImageWindow second = new VideoImageWindow(videoStudy("doc2"), false);
		first.setURL(new ViewerURL("user", "doc1", "el1", "1"));
		second.setURL(new ViewerURL("user", "doc2", "el2", "2"));
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(ViewerManager.getViewerList().contains(second));
		assertFalse(ViewerManager.getViewerList().contains(first));
		second.dispose();
	}

	/** Closing a video window drops its study before ViewerManager removes it; every listener still gets its RemoveViewerEvent. */
	@Test
	void closingAVideoWindowWithoutItsStudyReachesEveryListener() throws Exception {
		VideoImageWindow video = new VideoImageWindow(videoStudy("doc3"), false);
		// as for OPEN_EXTERNAL_VIDEO, the window's URL names another document than its study
		video.setURL(new ViewerURL("user", "video3", "video3", "3"));
		video.setVisible(true);
		ComparisonManager.getInstance().addViewerOnBlacklist(video, "");
		List<Event<?>> removed = new ArrayList<>();
		ViewerManager.getEventProducer().addEventListener(e -> { if (e instanceof ViewerManager.RemoveViewerEvent) removed.add(e); });
		SwingUtilities.invokeAndWait(() -> video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_CLOSING)));
		assertEquals(1, removed.size());
	}

	/** OK to "Open default viewer ?" for a document that no viewer holds: it is not found, nothing throws. */
	@Test
	void openingTheDefaultViewerOfAnUnknownDocumentFindsNothing() throws Exception {
		Object[] result = { null };
		Thread asking = new Thread(() -> {
			try {
				result[0] = ViewerManager.showViewerOfDm("doc-none", true);
			} catch (Throwable t) {
				result[0] = t;
			}
		});
		asking.start();
		while (asking.isAlive()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					SwingUtilities.invokeLater(() -> pressOk(w));
				}
			}
			asking.join(100);
		}
		assertEquals(Boolean.FALSE, result[0]);
	}

	private static void pressOk(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && "OK".equals(((JButton) child).getText())) {
				((JButton) child).doClick();
			} else if (child instanceof Container) {
				pressOk((Container) child);
			}
		}
	}

	/** A study shown as ElBundle shows a video opened from a file. */
	private static DisplayedStudy videoStudy(String id) {
		dicomStudy ds = new dicomStudy();
		ds.setDmRef(new dm());
		ds.getDmRef().setId(id);
		ImageWindowParam p = ImageWindowParam.findDefaultParameters(ds, 1);
		p.setMatrixDimension(new Dimension(1, 1));
		return new DisplayedStudy(ds, p);
	}
}
