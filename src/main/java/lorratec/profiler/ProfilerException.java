/*
 * Service exception type that profile lookups declare, with an optional message.
 */
package lorratec.profiler;

import lorratec.service.ServiceException;

public class ProfilerException extends ServiceException {

	public ProfilerException() {}

	public ProfilerException(final String msg) {
		super(msg);
	}

}
