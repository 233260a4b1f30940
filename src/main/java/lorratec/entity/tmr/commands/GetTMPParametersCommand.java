/*
 * Fetches parameters through DMManager.getTMPParameters and keeps them for getParameters, which
 * returns null until performCommand has run.
 */
package lorratec.entity.tmr.commands;

import java.util.List;

import lorratec.entity.tmr.DMManager;
import lorratec.service.interfaces.GetTMPParametersMessage;

/** Command to get parameters */
public class GetTMPParametersCommand extends DMManagerCommand {
  private List<GetTMPParametersMessage.TMPParameter> parameters;

  /** {@inheritDoc} */
  @Override
  public void performCommand(DMManager dm) {
    parameters = dm.getTMPParameters();
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "DMManagerCommand:GetTMPParametersCommand";
  }

  public List<GetTMPParametersMessage.TMPParameter> getParameters() {
    return parameters;
  }
}
