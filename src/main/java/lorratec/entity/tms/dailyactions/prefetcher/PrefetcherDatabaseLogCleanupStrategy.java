/*
 * Holds the retention days read from the databaseLogCleanup section's maxAge; the constructor
 * hands it to the DAO, and perform() cleans the prefetcher table only when
 * shouldDatabaseBeCleaned() is true.
 */
package lorratec.entity.tms.dailyactions.prefetcher;

/**
 * Configuration class for the TmPrefetcher entries cleanup in the TM database
 */
@SuppressWarnings("nls")
public class PrefetcherDatabaseLogCleanupStrategy
{

	private int nbRetentionDays;

	public PrefetcherDatabaseLogCleanupStrategy(int nbRetentionDays)
	{
		this.nbRetentionDays = nbRetentionDays;
	}

	public int getNbRetentionDays()
	{
		return nbRetentionDays;
	}

	public boolean shouldDatabaseBeCleaned()
	{
		// Any nonzero value enables cleanup, including a negative one; 30 enables it, 0 disables
		// it.
		return (nbRetentionDays != 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("NumberRetentionDays=").append(nbRetentionDays);
		return sb.toString();
	}

}
