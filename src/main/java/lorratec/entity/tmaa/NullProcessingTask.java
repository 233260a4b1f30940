/*
 * Timer task whose run method does nothing.
 */
package lorratec.entity.tmaa;

import java.util.TimerTask;

final class NullProcessingTask extends TimerTask
{
	public void run()
	{
	}
}
