/*
 * Requests the report doctors and carries no data beyond the identifier passed to the Message
 * constructor.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * Requests the report doctors.
 *
 */
public class GetReportDoctorsMessage extends Message {

    static final long serialVersionUID = 123456L;

    public GetReportDoctorsMessage(String ident) {
        super(ident);
    }

}
