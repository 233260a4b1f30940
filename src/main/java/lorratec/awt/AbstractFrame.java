/*
 * Gives Swing frames a shared layout and life cycle. A subclass calls buildMainPane to get a
 * central panel above a bottom strip: a free panel on the left and OK, Close and hook buttons on
 * the right. OK runs validateInput and closes only on success. Close and Escape close with a false
 * result, and both paths end in onClose. Static helpers centre a window on its owner, set the
 * default icon, and save or restore a window's bounds and state in user Preferences.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public abstract class AbstractFrame extends JFrame implements AbstractComponent {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private JPanel mainPanel = null;
	/**
	 * Set to true only by a successful OK and back to false by Close, Escape or closeFrame.
	 * Closing from the title bar leaves it unchanged.
	 */
	protected boolean result = false;
	private JPanel buttonsPanel;
	private JButton cancelButton;
	private String okButtonName = Language.translate("OK");
	private JButton okButton = null;
	private JPanel bottomLeftPanel;

	public AbstractFrame(final String title) {
		super(title);
	}
	
	public AbstractFrame(final String title, Image iconImage) {
		this(title);
		setIconImage(iconImage);
	}	

	public AbstractFrame(String title, String okButtonName) {
		super(title);
		this.okButtonName = okButtonName;
	}

	/**
	 * Subclasses must call this before getMainPanel or getBottomLeftPanel return anything but
	 * null. The main panel fills the centre, and the bottom strip holds the free left panel and
	 * the right-aligned button row.
	 */
	protected void buildMainPane() {
		Container contentPane = getContentPane();
		mainPanel = new JPanel();
		contentPane.add(mainPanel);
		contentPane.setLayout(new BorderLayout());
		contentPane.add(mainPanel, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		contentPane.add(bottomPanel, BorderLayout.SOUTH);

		bottomLeftPanel = new JPanel();
		bottomPanel.add(bottomLeftPanel, BorderLayout.CENTER);

		buttonsPanel = new JPanel();
		bottomPanel.add(buttonsPanel, BorderLayout.EAST);

		buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		// Buttons from this hook sit left of OK, and those from addButtonsAfterOKCancel sit right
		// of Close, because the flow layout keeps insertion order.
		addButtonsBeforeOKCancel(buttonsPanel);

		JButton okButton = getOkButton();
		okButton.setDefaultCapable(true);
		getRootPane().setDefaultButton(okButton);
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onOk();
			}
		});
		buttonsPanel.add(okButton);

		cancelButton = getCancelButton();
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onCancel();
			}
		});
		buttonsPanel.add(cancelButton);

		addButtonsAfterOKCancel(buttonsPanel);

		AbstractDialog.equalizeButtonSizes(buttonsPanel);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// The title-bar close only disposes, through DISPOSE_ON_CLOSE, and runs onClose. It skips
		// onCancel, so result is not reset.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				onClose();
			}
		});

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				onCancel();
			}
		};
		addEscapeActionListener(this, actionListener);

	}

	protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Language.translate("Close"));
		}
		return cancelButton;
	}

	public JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(okButtonName);
		}
		return okButton;
	}

	protected void addButtonsAfterOKCancel(JPanel buttonsPanel) {
	}

	public static void addEscapeActionListener(JFrame frame, ActionListener listener) {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW fires the listener whichever component in the window has focus.
		frame.getRootPane().registerKeyboardAction(listener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * If validateInput returns false, the frame stays open. On true, the frame is disposed before
	 * onClose runs, so onClose sees a true result.
	 */
	private void onOk() {
		try {
			if (validateInput()) {
				result = true;
				dispose();
				onClose();
			}
		} catch (Throwable e) {
			// Any exception or error from validation is shown with its message in an error dialog,
			// and the frame stays open.
			LorratecDialog.dialog(Language.translate("Error"), e.getMessage(), Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
		}
	}

	private void onCancel() {
		result = false;
		dispose();
		onClose();
	}

	protected void onClose() {
	}

	public void closeFrame() {
		onCancel();
	}

	protected abstract boolean validateInput() throws Exception;

	public static void positionRelativeToOwner(Window dialog, Window owner) {
		if (owner != null) {
			Rectangle bounds = owner.getBounds();
			// Centres the window on its owner, clamped at zero. An owner at (100,100) sized
			// 800x600 and a 400x300 window give (300,250). A null owner changes nothing.
			int xpos = Math.max(0, bounds.x + (bounds.width - dialog.getSize().width) / 2);
			int ypos = Math.max(0, bounds.y + (bounds.height - dialog.getSize().height) / 2);
			dialog.setLocation(xpos, ypos);
		}
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public boolean getResult() {
		return result;
	}
	
	public void pack(){
		// Button sizes are equalized before packing, so the packed size accounts for the final
		// button widths.
		AbstractDialog.equalizeButtonSizes(buttonsPanel);
		super.pack();
	}
	
	public static ImageIcon getDefaultFrameIcon(){
		return ImageIconManager.getInstance().retrieveIcon("icons/tm-logo.png");
	}

	public static void setFrameIcon(Frame frame) {
		if(frame == null) return;
		ImageIcon imageIcon = getDefaultFrameIcon();		
		if(imageIcon != null){
			frame.setIconImage(imageIcon.getImage());
		}
	}

	public JPanel getBottomLeftPanel() {
		return bottomLeftPanel;
	}
	
	
	/**
	 * Stores five ints suffixed by id. For example, id Main gives frameStateMain, frameWidthMain,
	 * frameHeightMain, frameXMain and frameYMain, which restoreBoundsFromPreferences reads. A
	 * window that is not a JFrame stores Frame.NORMAL.
	 */
	public static void saveBoundsInpreferences(final Window comp, Class clazz, final String id) {
		try {
			// The node follows clazz's package, so the same id used from different packages keeps
			// separate values.
			Preferences preferences = Preferences.userNodeForPackage(clazz);
			Rectangle bounds = comp.getBounds();
			if(comp instanceof JFrame){
				preferences.putInt("frameState"+id, ((JFrame)comp).getExtendedState());
			} else {
				preferences.putInt("frameState"+id, Frame.NORMAL);
			}
			preferences.putInt("frameWidth"+id, bounds.width);
			preferences.putInt("frameHeight"+id, bounds.height);
			preferences.putInt("frameX"+id, bounds.x);
			preferences.putInt("frameY"+id, bounds.y);			
			
		} catch (RuntimeException e) {			
			LOGGER.error(e.getMessage(),e);	
		}
		
	}
	
	/**
	 * Restaura o posicionamento,tamanho e o estado para a janela do comp recebido em argumento, obedecendo as restrições mínimas de
	 * dimensões do frame e, se possivel, se encontrar dentro da área utilizavel da tela
	 * @param comp
	 * @param clazz
	 * @param id
	 */
	public static void restoreBoundsFromPreferences(final Window comp, Class clazz, String id) {

		try {
			Preferences preferences = Preferences.userNodeForPackage(clazz);
			String dialogId = id;
			// -1 marks a value that was never stored.
			int state = preferences.getInt("frameState"+dialogId, -1);
			int width = preferences.getInt("frameWidth"+dialogId, -1);
			int height = preferences.getInt("frameHeight"+dialogId, -1);
			int x = preferences.getInt("frameX"+dialogId, -1);
			int y = preferences.getInt("frameY"+dialogId, -1);
			// nothing stored yet: the window keeps the bounds it was given
			if (width < 0 || height < 0) {
				return;
			}

			Dimension minimumSize = comp.getMinimumSize();

			// The width and height from here on include the minimum size.
			width = Math.max(width, minimumSize.width);
			height = Math.max(height, minimumSize.height);

			Rectangle bounds = new Rectangle(x, y, width, height);

			GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();

			GraphicsDevice[] devices = environment.getScreenDevices();
			// Builds, across all screens, the range of accepted window origins. A window may hang
			// off left or top by two thirds of its size and off right or bottom by at most two
			// thirds. With one 1920x1080 screen and a 900x600 window, x must lie strictly between
			// -600 and 1620, and y between -400 and 880.
			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;
			for (GraphicsDevice device : devices) {
				DisplayMode displayMode = device.getDisplayMode();
				int posX = device.getDefaultConfiguration().getBounds().x;
				int posY = device.getDefaultConfiguration().getBounds().y;
				minX = Math.min(posX - (width * 2 / 3), minX); // Os parenteses ajudam a ordenar
				minY = Math.min(posY - (height * 2 / 3), minY); // as operações de * e / antes
				maxX = Math.max(posX + displayMode.getWidth() - (width / 3), maxX); // da + e -
				maxY = Math.max(posY + displayMode.getHeight() - (height / 3), maxY);
			}
			//bounds original ja possui as dimensões mínimas

			//testar se os bounds originais referem-se a um monitor desligado ou reorganizado.
			//nota: considere que resoluções e posicionamento são importantes
			Point dialogMiddlePoint = new Point(bounds.x+(bounds.width/2), bounds.y+(bounds.height/2));
			Rectangle screenBounds = ScreenUtilities.getScreenBounds(dialogMiddlePoint);
			if (screenBounds!=null && bounds.width <= screenBounds.width && bounds.height <= screenBounds.height) {
				//corrigir a posição e da janela para não ficar fora da área útil da tela
				if (bounds.x+bounds.width>screenBounds.x+screenBounds.width) {
					bounds.x = screenBounds.x+screenBounds.width-bounds.width;
				}
				if (bounds.y+bounds.height>screenBounds.y+screenBounds.height) {
					bounds.y = screenBounds.y+screenBounds.height-bounds.height;
				}
			}

			// Attempt changes only if we do believe that the bounds are non-offensive
			if (width > 0 && height > 0 && x > minX && y > minY && x < maxX && y < maxY) {

				//seta exendedState. Se for MAXIMIZED, já seta bounds previamente (sem estado),
				//com uma margem de 8 pixels de cada lado
				if (state == Frame.MAXIMIZED_BOTH && comp instanceof JFrame) {
					// A frame that is already maximized is left alone. Otherwise the stored size
					// is inset 8 pixels per side, so 1920x1040 at (0,0) becomes 1904x1024 at
					// (8,8), and then the maximized state is applied.
					if (((JFrame)comp).getExtendedState() != Frame.MAXIMIZED_BOTH) {
						comp.setBounds(new Rectangle(x + 8, y + 8, width - 16, height - 16));
						comp.setPreferredSize(new Dimension(width - 16, height - 16));
						((JFrame)comp).setExtendedState(state);
					}
				} else {
					// Any other stored state is not reapplied. Only the adjusted bounds are set,
					// and they also become the preferred size.
					comp.setBounds(bounds);
					comp.setPreferredSize(new Dimension(bounds.width, bounds.height));
				}

			}
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(),e);
		}
	}




}
