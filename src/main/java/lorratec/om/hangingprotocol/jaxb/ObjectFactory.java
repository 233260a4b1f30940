package lorratec.om.hangingprotocol.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
* This object contains factory methods for each Java content interface and Java
* element interface generated in the lorratec.om.hangingprotocol.jaxb package.
* <p>
* An ObjectFactory allows you to programatically construct new instances of the
* Java representation for XML content. The Java representation of XML content
* can consist of schema derived interfaces.
*/
@XmlRegistry
public class ObjectFactory {
  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package: lorratec.om.hangingprotocol.jaxb
   */
  public ObjectFactory() {
    // no code
  }

  /**
   * Create a new HangingProtocol object.
   */
  public HangingProtocol createHangingProtocol() {
    return new HangingProtocol();
  }

  /**
   * Create a new HangingProtocol.Actions object.
   */
  public HangingProtocol.Actions createHangingProtocolActions() {
    return new HangingProtocol.Actions();
  }

  /**
   * Create a new HangingProtocol.Actions.SubAction object.
   */
  public HangingProtocol.Actions.SubAction createHangingProtocolActionsSubAction() {
    return new HangingProtocol.Actions.SubAction();
  }

  /**
   * Create a new HangingProtocol.Comparison object.
   */
  public HangingProtocol.Comparison createHangingProtocolComparison() {
    return new HangingProtocol.Comparison();
  }

  /**
   * Create a new HangingProtocol.Display object.
   */
  public HangingProtocol.Display createHangingProtocolDisplay() {
    return new HangingProtocol.Display();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers object.
   */
  public HangingProtocol.Display.Viewers createHangingProtocolDisplayViewers() {
    return new HangingProtocol.Display.Viewers();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Viewer object.
   */
  public HangingProtocol.Display.Viewers.Viewer createHangingProtocolDisplayViewersViewer() {
    return new HangingProtocol.Display.Viewers.Viewer();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default object.
   */
  public HangingProtocol.Display.Viewers.Default createHangingProtocolDisplayViewersDefault() {
    return new HangingProtocol.Display.Viewers.Default();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default.Sort object.
   */
  public HangingProtocol.Display.Viewers.Default.Sort createHangingProtocolDisplayViewersDefaultSort() {
    return new HangingProtocol.Display.Viewers.Default.Sort();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default.Sort.SortConversion object. Like every
   * factory method here it returns a fresh, empty instance on each call and keeps no state, so one
   * ObjectFactory can be shared by callers.
   */
  public HangingProtocol.Display.Viewers.Default.Sort.SortConversion createHangingProtocolDisplayViewersDefaultSortSortConversion() {
    return new HangingProtocol.Display.Viewers.Default.Sort.SortConversion();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default.Sort.Fields object.
   */
  public HangingProtocol.Display.Viewers.Default.Sort.Fields createHangingProtocolDisplayViewersDefaultSortFields() {
    return new HangingProtocol.Display.Viewers.Default.Sort.Fields();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default.MultiDisplayStudy
   * object.
   */
  public HangingProtocol.Display.Viewers.Default.MultiDisplayStudy createHangingProtocolDisplayViewersDefaultMultiDisplayStudy() {
    return new HangingProtocol.Display.Viewers.Default.MultiDisplayStudy();
  }

  /**
   * Create a new HangingProtocol.Display.Screens object.
   */
  public HangingProtocol.Display.Screens createHangingProtocolDisplayScreens() {
    return new HangingProtocol.Display.Screens();
  }

  /**
   * Create a new HangingProtocol.Display.DoNotOpen object.
   */
  public HangingProtocol.Display.DoNotOpen createHangingProtocolDisplayDoNotOpen() {
    return new HangingProtocol.Display.DoNotOpen();
  }

  /**
   * Create a new HangingProtocol.Display.DoNotPreview object.
   */
  public HangingProtocol.Display.DoNotPreview createHangingProtocolDisplayDoNotPreview() {
    return new HangingProtocol.Display.DoNotPreview();
  }

  /**
   * Create a new HangingProtocol.Application object.
   */
  public HangingProtocol.Application createHangingProtocolApplication() {
    return new HangingProtocol.Application();
  }

  /**
   * Create a new HangingProtocol.FilterTags object.
   */
  public HangingProtocol.FilterTags createHangingProtocolFilterTags() {
    return new HangingProtocol.FilterTags();
  }

  /**
   * Create a new Or object.
   */
  public Or createOr() {
    return new Or();
  }

  /**
   * Create a new Check object.
   */
  public Check createCheck() {
    return new Check();
  }

  /**
   * Create a new And object.
   */
  public And createAnd() {
    return new And();
  }

  /**
   * Create a new HangingProtocol.Actions.Executes object.
   */
  public HangingProtocol.Actions.Executes createHangingProtocolActionsExecutes() {
    return new HangingProtocol.Actions.Executes();
  }

  /**
   * Create a new Checks object.
   */
  public Checks createHangingProtocolActionsSubActionChecks() {
    // Each Checks factory method returns the same shared Checks type rather than a nested class,
    // so the schema positions sub action, viewer, multi display study, do not open, do not preview
    // and application all hold one Checks structure.
    return new Checks();
  }

  /**
   * Create a new HangingProtocol.Comparison.CompareWithHistory object.
   */
  public HangingProtocol.Comparison.CompareWithHistory createHangingProtocolComparisonCompareWithHistory() {
    return new HangingProtocol.Comparison.CompareWithHistory();
  }

  /**
   * Create a new Checks object.
   */
  public Checks createHangingProtocolDisplayViewersViewerChecks() {
    return new Checks();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default.ViewerTitle object.
   */
  public HangingProtocol.Display.Viewers.Default.ViewerTitle createHangingProtocolDisplayViewersDefaultViewerTitle() {
    return new HangingProtocol.Display.Viewers.Default.ViewerTitle();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default.ForceDisplays object.
   */
  public HangingProtocol.Display.Viewers.Default.ForceDisplays createHangingProtocolDisplayViewersDefaultForceDisplays() {
    return new HangingProtocol.Display.Viewers.Default.ForceDisplays();
  }

  /**
   * Create a new HangingProtocol.Display.Viewers.Default.PartialView object.
   */
  public HangingProtocol.Display.Viewers.Default.PartialView createHangingProtocolDisplayViewersDefaultPartialView() {
    return new HangingProtocol.Display.Viewers.Default.PartialView();
  }

  /**
   * Create a new
   * HangingProtocol.Display.Viewers.Default.Sort.SortConversion.Item object.
   */
  public HangingProtocol.Display.Viewers.Default.Sort.SortConversion.Item createHangingProtocolDisplayViewersDefaultSortSortConversionItem() {
    return new HangingProtocol.Display.Viewers.Default.Sort.SortConversion.Item();
  }

  /**
   * Create a new
   * HangingProtocol.Display.Viewers.Default.Sort.Fields.Field object.
   */
  public HangingProtocol.Display.Viewers.Default.Sort.Fields.Field createHangingProtocolDisplayViewersDefaultSortFieldsField() {
    return new HangingProtocol.Display.Viewers.Default.Sort.Fields.Field();
  }

  /**
   * Create a new Checks object.
   */
  public Checks createHangingProtocolDisplayViewersDefaultMultiDisplayStudyChecks() {
    return new Checks();
  }

  /**
   * Create a new
   * HangingProtocol.Display.Viewers.Default.MultiDisplayStudy.Displays object.
   */
  public HangingProtocol.Display.Viewers.Default.MultiDisplayStudy.Displays createHangingProtocolDisplayViewersDefaultMultiDisplayStudyDisplays() {
    return new HangingProtocol.Display.Viewers.Default.MultiDisplayStudy.Displays();
  }

  /**
   * Create a new HangingProtocol.Display.Screens.Screen object.
   */
  public HangingProtocol.Display.Screens.Screen createHangingProtocolDisplayScreensScreen() {
    return new HangingProtocol.Display.Screens.Screen();
  }

  /**
   * Create a new Checks object.
   */
  public Checks createHangingProtocolDisplayDoNotOpenChecks() {
    return new Checks();
  }

  /**
   * Create a new Checks object.
   */
  public Checks createHangingProtocolDisplayDoNotPreviewChecks() {
    return new Checks();
  }

  /**
   * Create a new Checks object.
   */
  public Checks createHangingProtocolApplicationChecks() {
    return new Checks();
  }

  /**
   * Create a new HangingProtocol.FilterTags.Tag object.
   */
  public HangingProtocol.FilterTags.Tag createHangingProtocolFilterTagsTag() {
    return new HangingProtocol.FilterTags.Tag();
  }

}
