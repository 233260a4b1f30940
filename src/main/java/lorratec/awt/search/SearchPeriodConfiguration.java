package lorratec.awt.search;

/**
 * The configuration of the search periods offered to the user.
 */
public interface SearchPeriodConfiguration
{
	/**
	 * Told when the user changed the list of the periods offered.
	 */
	interface Callback
	{
		/**
		 * The list of the periods was changed and saved.
		 */
		void periodListModified();
	}
}
