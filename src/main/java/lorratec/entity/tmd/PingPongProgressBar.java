/*
 * Progress bar over 0 to 100 that starts in indeterminate mode.
 */
package lorratec.entity.tmd;

import javax.swing.JProgressBar;

public class PingPongProgressBar extends JProgressBar
{
	public PingPongProgressBar()
	{
		super(0, 100);
		this.setIndeterminate(true);
	}
}
