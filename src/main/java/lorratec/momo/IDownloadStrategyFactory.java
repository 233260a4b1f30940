package lorratec.momo;

/**
 * Any object that not only implements {@link IDownloadStrategy},
 * but also takes the responsibility of creating and caching such objects
 * shall implements this interface IDownloadStrategyFactory.
 *  
 */
public interface IDownloadStrategyFactory {
	
	/**
	 * This method is defined to allow to write generic code in the workflow
	 * and decouple {@link IDownloadStrategy} and {@link IDownloadStrategyFactory} 
	 * @return The current download strategy
	 */
	public IDownloadStrategy getDownloadStrategy();
}
