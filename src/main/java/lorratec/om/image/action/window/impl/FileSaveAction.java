/*
 * Saves the window's study on the local PC through the window, bound to the platform's menu
 * shortcut plus S. It is hidden in the lite edition and in a TMD instance, and enabled only after
 * decompression.
 */
package lorratec.om.image.action.window.impl;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class FileSaveAction
extends ImageWindowAction
{
	public FileSaveAction(ImageWindow iw)
	{
		super(iw, "FileSave", Language.translate("Save on local PC") + " ...", "save_32.png");
		// The menu shortcut mask is Ctrl on most platforms and Command on macOS.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		getImageWindow().doFileSave();
	}

	@Override
	public boolean isValid()
	{
		// Both conditions must hold: not the lite edition, and not a TMD instance.
		return !tmr.isTmrLite() && !thisLorratecApplication.isCurrentInstanceTMD();
	}

	@Override
	public boolean isActionEnabled()
	{
		// A missing window disables the action instead of failing.
		return getImageWindow() != null ? getImageWindow().isDecompressionFinished() : false;
	}

}
