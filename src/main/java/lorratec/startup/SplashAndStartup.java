package lorratec.startup;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.runtime.ExitCode;

/**
 * <p>
 * Basic releases loader and splash screen implementation
 * </p>
 */
public class SplashAndStartup extends Frame {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * Layout of the text that loadImage stamps onto the splash image. Positions are drawString
   * baseline points in image pixels.
   */
  public static final Point PRODUCT_NAME_POSITION = new Point(35, 175);
  public static final Color PRODUCT_NAME_COLOR = new Color(200, 200, 200);
  public static final Font PRODUCT_NAME_FONT = new Font("Calibri", Font.ITALIC, 34);
  public static final Point PRODUCT_VERSION_POSITION = new Point(35, 200);
  public static final Color PRODUCT_VERSION_COLOR = new Color(200, 200, 200);
  public static final Font PRODUCT_VERSION_FONT = new Font("Calibri", Font.PLAIN, 24);
  public static final Point PRODUCT_COPYRIGHT_POSITION = new Point(35, 405);
  public static final Color PRODUCT_COPYRIGHT_COLOR = new Color(200, 200, 200);
  public static final Font PRODUCT_COPYRIGHT_FONT = new Font("Calibri", Font.PLAIN, 12);
  /**
   * When true, and the working directory is not named tmrl, loadImage also draws
   * VERSION_QUALIFIER_TEXT.
   */
  public static final boolean VERSION_QUALIFIER_ENABLED = true;
  public static final String VERSION_QUALIFIER_TEXT = "";
  public static final Point VERSION_QUALIFIER_POSITION = new Point(35, 225);
  public static final Color VERSION_QUALIFIER_COLOR = new Color(200, 200, 200);
  public static final Font VERSION_QUALIFIER_FONT = new Font("Calibri", Font.PLAIN, 24);
  public static final String PRODUCT_SLOGAN_TEXT = "Medora - Extending Human Life.";
  public static final Point PRODUCT_SLOGAN_POSITION = new Point(20, 309);
  public static final Color PRODUCT_SLOGAN_COLOR = new Color(200, 200, 200);
  public static final Font PRODUCT_SLOGAN_FONT = new Font("Calibri", Font.BOLD, 12);

  private Image splashImage = null;
  /**
   * Stops paint from drawing before showImage has finished loading, sizing and showing the image.
   */
  private boolean imageLoaded = false;
  /**
   * The single splash shared by start, hideSplash and isSplashStarted; null means no splash is
   * showing. showImage also uses it, so it must already point to the frame before showImage is
   * called.
   */
  private static SplashAndStartup instance = null;

  public SplashAndStartup() {
    super("Medora - Loading...");
  }

  /**
   * Returns false when the file cannot be read or the MediaTracker reports an error. An interrupt
   * while waiting ends the JVM through ExitDoor.
   */
  public boolean showImage(String filename) {
    splashImage = loadImage(filename);
    if (splashImage == null)
      return false;

    setFrameIcon();
    // Waits until the toolkit has fully loaded the image, so its width and height are known before
    // the frame is sized.
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(splashImage, 0);
    try {
      tracker.waitForID(0);
    } catch (InterruptedException e) {
      ExitDoor.exit(ExitCode.UNLOADED_IMAGE.getExitCode(), getClass().getName(), e,
          "Unable to show splash screen image");
    }

    if (tracker.isErrorID(0)) {
      LOGGER.error("splashloader: error loading image \"" + filename + "\"");
      return false;
    }

    positionAtCenter(splashImage.getWidth(null), splashImage.getHeight(null));
    // Called before setVisible, because AWT refuses to change decoration once the frame is
    // displayable.
    setUndecorated(true);

    // Acts on the static instance, which start sets to this same object before calling showImage.
    instance.positionAtCenter(splashImage.getWidth(null), splashImage.getHeight(null));
    instance.setVisible(true);
    instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    imageLoaded = true;
    // extra repaint after image has been loaded
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        repaint();
      }
    });
    return true;
  }

  private void setFrameIcon() {
    // The path is resolved against the working directory. If the file is missing, the frame keeps
    // its default icon.
    File iconFile = new File("icons/tm-logo64x64.gif");
    if (iconFile.exists()) {
      ImageIcon icon = new ImageIcon(iconFile.getPath());
      setIconImage(icon.getImage());
    }
  }

  /**
   * Reads the whole file into memory in 1024-byte chunks, then draws it onto a premultiplied ARGB
   * buffer of the same size and stamps the text. A read failure prints to standard output and
   * returns null.
   */
  private Image loadImage(String filename) {
    byte[] imagedata = null;
    InputStream in = null;
    try {
      in = new FileInputStream(filename);
      byte imgb[] = new byte[1024];
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      while (true) {
        int len = in.read(imgb);
        if (len < 0) {
          break;
        }
        out.write(imgb, 0, len);
      }
      out.close();
      in.close();
      imagedata = out.toByteArray();
    } catch (Exception e) {
      System.out.println("ERROR: while loading image :" + filename + " : " + e.getMessage());
      return null;
    }
    Image img = Toolkit.getDefaultToolkit().createImage(imagedata);
    // ImageIcon waits for the image to load, so its width and height are valid for sizing the
    // buffer.
    ImageIcon imgIcon = new ImageIcon(img);
    BufferedImage modifiedImg = new BufferedImage(imgIcon.getIconWidth(), imgIcon.getIconHeight(),
        BufferedImage.TYPE_INT_ARGB_PRE);
    Graphics2D g = modifiedImg.createGraphics();
    // first draw original image
    g.drawImage(img, 0, 0, imgIcon.getIconWidth(), imgIcon.getIconHeight(), null);
    // prepare graphics to ensure font quality is optimal
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Add product name
    g.setFont(PRODUCT_NAME_FONT);
    g.setColor(PRODUCT_NAME_COLOR);
    // Falls back to a built-in name when the system property is missing or empty.
    String productName = System.getProperty("lorratec.product.name");
    if (productName == null || productName.isEmpty()) {
      productName = "Medora";
    }
    g.drawString(productName, PRODUCT_NAME_POSITION.x, PRODUCT_NAME_POSITION.y);
    // Add version info
    g.setFont(PRODUCT_VERSION_FONT);
    g.setColor(PRODUCT_VERSION_COLOR);
    // If the property is missing, the concatenation prints "Version null".
    String productVersion = System.getProperty("lorratec.product.version");
    g.drawString("Version " + productVersion, PRODUCT_VERSION_POSITION.x, PRODUCT_VERSION_POSITION.y);
    // prepare the copyright label
    g.setFont(PRODUCT_COPYRIGHT_FONT);
    g.setColor(PRODUCT_COPYRIGHT_COLOR);
    int year = Calendar.getInstance().get(Calendar.YEAR);
    g.drawString("Copyright " + '\u00A9' + " 1999-" + year + " Medora S.A.", PRODUCT_COPYRIGHT_POSITION.x,
        PRODUCT_COPYRIGHT_POSITION.y);

    if (VERSION_QUALIFIER_ENABLED) {
      File userDir = new File(System.getProperty("user.dir"));
      // The qualifier is skipped only when the last element of the working directory path is tmrl,
      // compared case-insensitively, so a directory named TMRL also skips it.
      if (!userDir.getName().equalsIgnoreCase("tmrl")) {
        g.setFont(VERSION_QUALIFIER_FONT);
        g.setColor(VERSION_QUALIFIER_COLOR);
        g.drawString(VERSION_QUALIFIER_TEXT, VERSION_QUALIFIER_POSITION.x, VERSION_QUALIFIER_POSITION.y);
      }
    }
    g.dispose();
    return modifiedImg;
  }

  private void positionAtCenter(int width, int height) {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // For example, a 600x450 image on a 1920x1080 screen gets its top-left corner at (660, 315).
    setBounds((screenSize.width - width) / 2, (screenSize.height - height) / 2, width, height);
  }

  @Override
  public void paint(Graphics g) {
    if (imageLoaded) {
      g.drawImage(splashImage, 0, 0, null);
    }
  }

  @Override
  public void update(Graphics g) {
    // Calls paint directly, so the frame background is not cleared before the image is drawn.
    paint(g);
  }

  /**
   * Splash problems never stop startup: any throwable from the splash step is printed and startup
   * continues.
   */
  public static void start(String[] args) throws Exception {
    // show splash if enabled
    try {
      String imageFileName = System.getProperty("lorratec.splash.image");
      // The lorratec.splash.image property overrides the default icons/splash.png. The default is
      // used only if that file exists relative to the working directory.
      if (imageFileName == null) {
        String filename = "icons/splash.png";
        File f = new File(filename).getAbsoluteFile();
        if (f.exists()) {
          imageFileName = f.getAbsolutePath();
        }
      }
      // show splash because we have an image
      if (imageFileName != null) {
        instance = new SplashAndStartup();
        // hide splash if image cannot be load
        if (!instance.showImage(imageFileName)) {
          // Disposes the frame when the image could not be shown, so isSplashStarted reports false
          // afterwards.
          hideSplash();
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    // startup entity
    int exitCode = ExitCode.UNDEFINED.getExitCode();
    Throwable throwable = null;
    try {
      // the entity launcher is looked up and started through reflection
      Class launcherClass = Class.forName("lorratec.entity.EntityLauncher");
      Method startMethod = launcherClass.getMethod("start", String[].class);
      // start is static, so the class object only fills the receiver slot. args is wrapped in an
      // Object array so that invoke passes it as the single String[] parameter. The result is cast
      // to Integer, and any failure is caught below.
      exitCode = (Integer) startMethod.invoke(launcherClass, new Object[] { args });
    } catch (Throwable t) {
      throwable = t;
    } finally {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Hiding splashscreen before exit");
      }
      // Runs whether the launch succeeded or failed, so the splash is gone before ExitDoor prints
      // its exit report.
      hideSplash();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Splashscreen hidden before exit");
      }
    }
    // forcing here the JVM exit all the time instead of letting the JVM exit on its own
    ExitDoor.exit(exitCode, SplashAndStartup.class.getName(), throwable, "Normal End of the Entity");
  }

  public static void hideSplash() {
    // Once instance is null, further calls do nothing.
    if (isSplashStarted()) {
      instance.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      instance.dispose();
      instance = null;
    }
  }

  public static boolean isSplashStarted() {
    return instance != null;
  }

  @Override
  protected void finalize() throws Throwable {
    // Goes through the static instance, so it disposes whichever splash is current, not only this
    // object.
    hideSplash();
    super.finalize();
  }

}
