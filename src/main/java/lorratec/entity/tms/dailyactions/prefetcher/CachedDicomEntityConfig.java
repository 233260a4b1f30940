package lorratec.entity.tms.dailyactions.prefetcher;

import com.lorratec.core.config.model.objects.DicomEntityConfig;

/**
 * Subclass of DicomEntityConfig which store an additional information (cacheDuration) 
 * used by a Prefetcher for checking purpose
 * 
 */
public class CachedDicomEntityConfig extends DicomEntityConfig
{
	/**
	 * The value is in days; zero means no lookup of previous sendings is done by PrefetcherDAO.
	 */
	private int cacheDuration = 0;
	
	/**
	 * Constructor with only AE title
	 * 
	 * @param aet
	 * 			the AE title
	 * @param cacheDuration
	 * 			the CacheDuration
	 */
	public CachedDicomEntityConfig(String aet, int cacheDuration)
	{
		super(aet);
		// The setter is called from the constructor, so a subclass overriding it runs before its
		// own fields are initialised.
		this.setCacheDuration(cacheDuration);
	}
	
	/**
	 * Constructor
	 * 
	 * @param aet
	 * 			AeTitle
	 * @param ip
	 * 			IP
	 * @param port
	 * 			port
	 * @param cacheDuration
	 * 			the cache duration
	 */
	public CachedDicomEntityConfig(String aet, String ip, int port, int cacheDuration)
	{
		super(aet, ip, port);
		this.setCacheDuration(cacheDuration);
	}
	
	/**
	 * Set the cache duration
	 * 
	 * @param cacheDuration
	 * 			the cache duration
	 */
	public void setCacheDuration(int cacheDuration)
	{
		this.cacheDuration = cacheDuration;
	}
	
	/**
	 * Return the cache duration for this AETitle
	 * 
	 * @return
	 * 			the cacheDuration 
	 */
	public int getCacheDuration()
	{
		return cacheDuration;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		// Gives "1day" for one and "2days" for two; zero and negative values also print "day".
		sb.append(" CacheDuration=").append(cacheDuration).append((cacheDuration > 1) ? "days" : "day");
		return sb.toString();
	}
}
