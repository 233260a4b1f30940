package telvetro.entity.tmpTool.cdtool;

import lorratec.entity.tmpTool.PublisherException;

/**
 * Basic burn exception class. Use this to report unrecoverable errors.
 */
public class BurnException extends PublisherException
{
    /**
     * Reports an unrecoverable burn error with no message.
     */
    public BurnException()
    {
        super();
    }

    public BurnException(String o_strErrorMessage)
    {
        super(o_strErrorMessage);
    }
}
