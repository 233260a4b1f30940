package telvetro.entity.tmpTool.cdtool;

/**
 * Specialization for transient errors. Use this to report transient errors.
 */
public class BurnTransientException extends BurnException implements ITransientCdError
{
    /**
     * Transient form of BurnException; the ITransientCdError marker lets callers tell a retriable
     * burn failure from a permanent one.
     */
    public BurnTransientException()
    {
        super();
    }

    public BurnTransientException(String o_strErrorMessage)
    {
        super(o_strErrorMessage);
    }
}
