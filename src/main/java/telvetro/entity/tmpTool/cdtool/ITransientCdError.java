package telvetro.entity.tmpTool.cdtool;

/**
 * This interface is implemented by all BurnExceptions that are transient errors.
 * If an error implement this interface, this means that the request to generate
 * this cd can be safely resent and might succeed. If the exception does not
 * implement this interface, this means we have something that is really/hard 
 * wrong/permanent, and so resending the request won't help.
 */
@SuppressWarnings({"squid:S2094"})
public interface ITransientCdError
{

}
