/*
 * JAX-RS client interface whose audit method POSTs an AuditMessage as XML to the /audit path.
 */
package com.lorratec.audit;

import com.lorratec.audit.model.atna.AuditMessage;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

@Path("/audit")
public interface AuditServiceRestApi {
    @POST
    @Path("/")
    @Consumes({MediaType.APPLICATION_XML})
    void audit(AuditMessage auditMessage);
}
