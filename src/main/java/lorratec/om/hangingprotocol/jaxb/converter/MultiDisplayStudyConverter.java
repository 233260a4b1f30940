/*
 * Maps each multi-display-study element from the XML model onto a new MultiDisplayStudy object,
 * keeping the input order. Its checks are flattened to text through CheckConverter.
 */
package lorratec.om.hangingprotocol.jaxb.converter;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.hangingprotocol.MultiDisplayStudy;
import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public final class MultiDisplayStudyConverter
    implements Converter<List<MultiDisplayStudy>, List<HangingProtocol.Display.Viewers.Default.MultiDisplayStudy>> {

  private static final MultiDisplayStudyConverter INSTANCE = new MultiDisplayStudyConverter();

  private MultiDisplayStudyConverter() {
    super();
  }

  public static MultiDisplayStudyConverter getInstance() {
    return INSTANCE;
  }

  @Override
  public List<MultiDisplayStudy> convert(
      List<HangingProtocol.Display.Viewers.Default.MultiDisplayStudy> pValue) {
    List<MultiDisplayStudy> result = new ArrayList<>();
    for (HangingProtocol.Display.Viewers.Default.MultiDisplayStudy displayStudy : pValue) {
      MultiDisplayStudy multiDisplayStudy = new MultiDisplayStudy();
      // Stores the checks as text, for example "CHECK (field,value)", not as a tree.
      multiDisplayStudy.setChecks(CheckConverter.getInstance().convert(displayStudy.getChecks()));
      // Hands over the list returned by getDisplay() itself; no copy is made here.
      multiDisplayStudy.setDisplays(displayStudy.getDisplays().getDisplay());
      result.add(multiDisplayStudy);
    }
    return result;
  }

}
