package lorratec.extention;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.extension.Extension;

/**
 * Interface pour inserer dans le viewer
 *
 */
public interface ButtonExtension extends Extension
{
	/**
	 * Called with the frame that will own the button.
	 */
	public Action getAction( JFrame owner ) ;
}
