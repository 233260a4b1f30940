package lorratec.service.interfaces;

import lorratec.net.Message;

/** represents the remote interface that allows the communication between the TMR and the Monitoring and Management servers
 *
 * "Momo Service"
 */
public interface MomoRMI extends Service
{

  /** triggers the execution of the request sent by a remote tmr
   *
   * @param request the request to execute
   * @return the result of the execution of the request on the server side
   * @throws Exception
   */
  Message execute(Object request) throws Exception;

}
