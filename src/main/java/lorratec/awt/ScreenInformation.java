package lorratec.awt;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * Cette classe permet de focaliser toutes les informations propres à l'écoute
 * et l'analyse de la configuration des écrans qui sont branchés à l'ordinateur.
 */
public class ScreenInformation {
	// Definition d'un logical screen : un ecran "mappe" est un logical-screen
	private List<Screen> logicalScreens;

	enum LocationOnScreen {
		NOWHERE, WHOLE, TOP_HALF, BOTTOM_HALF, LEFT_HALF, RIGHT_HALF;

		/**
		 * The enum constants are shared singletons, so screenNumber set on one constant is seen by
		 * every caller holding that constant; a later getLocation call overwrites the value an
		 * earlier caller read.
		 */
		int screenNumber = 0;
	}

	/**
	 * The instance is built eagerly at class load, so screen detection runs when the class is
	 * first touched, not when getInstance is first called.
	 */
	private static ScreenInformation instance = new ScreenInformation();

	private static Integer maximizationOffset = null; // offset d'une fenetre maximisee par rapport a l'ecran

	private ScreenInformation() {
		detectLogicalScreens();
	}

	public static ScreenInformation getInstance() {
		return instance;
	}

	/**
	 * Construit la liste des logical-Screens de l'ordinateur.
	 */
	private void detectLogicalScreens() {
		logicalScreens = new ArrayList<Screen>();

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();

		for (GraphicsDevice gd : gs) {
			Screen screen = new Screen();
			screen.setBounds(gd.getDefaultConfiguration().getBounds());
			// The primary flag is set only for a screen whose top-left is at 0,0, so a layout with
			// no screen at the origin leaves getPrimaryScreen returning null.
			screen.setPrimaryScreen(screen.position.equals(new Point(0, 0))); // ecran principal est en 0,0
			screen.setResolution(gd.getDisplayMode().getBitDepth());
			// The insets are read once at detection time; later taskbar moves or resizes are not
			// reflected until the list is rebuilt.
			screen.setToolBars(Toolkit.getDefaultToolkit().getScreenInsets(gd.getDefaultConfiguration())); // attention, ne marche pas
                                                      // si tu changes le type de barre dans windows et que cela
                                                      // a des proprietes differentes (nb de pixels)
                                                      // ex : taskbar a gauche et taskbar a droite
			logicalScreens.add(screen);
		} // endfor
		// Screens are ordered left to right by x, and every 1-based screen number in this class,
		// including the saved preference keys, follows this order.
		logicalScreens = VectorUtilities.sort(logicalScreens, new Comparator<Screen>() {
			@Override
			public int compare(Screen scr1, Screen scr2) {
				// Subtraction is used as the comparison; screen coordinates are small enough that
				// it cannot overflow.
				return scr1.getPosition().x - scr2.getPosition().x; // tri suivant X
			}
		});
	}

	/**
	 * Maximise une fenetre temporaire sur chaque ecran pour mesurer l'offset
	 * entre les bounds d'une fenetre maximisee et celles de l'ecran.
	 * L'offset mesure sur l'ecran en 0,0 est le meme pour tous les ecrans.
	 */
	public void recomputeTaskBars() {
		for (Screen screen : getList()) {
			// Cree une temporaire et la maximise
			JFrame frame = new JFrame();
			// The 10x10 frame is placed 20 pixels inside the screen so that the window manager
			// maximizes it on that screen rather than a neighbour.
			frame.setBounds(screen.getBounds(true).getLocation().x + 20, screen.getBounds(true).getLocation().y + 20, 10, 10);
			frame.setVisible(true);
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			// Recupere le offset (attention : negatif)
			Rectangle frameBounds = frame.getBounds();
			frame.dispose();
			// Compare offset avec larg. barre des taches
			Rectangle screenBounds = screen.getBounds(true);
			// The offset is only measured on the screen at 0,0 and then reused for the others; if
			// no screen sits at the origin it stays null.
			if (screenBounds.x == 0 && screenBounds.y == 0) {
				// Requiring equal negative x and y keeps only a symmetric border, for example
				// bounds at -8,-8 give an offset of 8.
				if (frameBounds.x < 0 && frameBounds.y < 0 && frameBounds.x == frameBounds.y) {
					maximizationOffset = -frameBounds.x; // stocke le offset (tjrs positif). Tester les 2 "if" pour isoler le cas screen0
				}
			}
			if (maximizationOffset != null) {
				// The grown rectangle is the usable area of this screen; the toolbar insets of the
				// screen are derived from it.
				frameBounds.grow(-maximizationOffset, -maximizationOffset); // annule l'offset du fenetre maximized par apport au screen
				screen.setToolBars(new Insets(frameBounds.y - screenBounds.y, frameBounds.x - screenBounds.x, screenBounds.y
						+ screenBounds.height - frameBounds.y - frameBounds.height, screenBounds.x + screenBounds.width - frameBounds.x
						- frameBounds.width));
			}
		}
	}

	/**
	 * Returns null when no screen was flagged primary.
	 */
	public Screen getPrimaryScreen() {
		return IterableUtils.find(getList(), new Predicate<Screen>() {
			@Override
			public boolean evaluate(Screen screen) {
				return screen.isPrimaryScreen();
			}
		});
	}

	/**
	 * Definit la liste de tous les ecrans detectes par l' OS.
	 */
	public List<Screen> getList() {
		if (logicalScreens == null) {
			detectLogicalScreens();
		}
		return logicalScreens;
	}

	/**
	 * Retourne le nombre d'ecrans/clones disponible pour l'ordinateur courant.
	 */
	public int getNumberOfLogicalScreens() {
		return getList().size();
	}

	/**
	 * La largeur en pixel de l'ecran le plus large.
	 */
	public int getMaxWidth() {
		// Throws NoSuchElementException if no screen was detected; the same holds for the other
		// min and max getters.
		return getSortedList(true).lastElement().getDimension().width;
	}

	/**
	 * La largeur en pixel de l'ecran le moins large.
	 */
	public int getMinWidth() {
		return getSortedList(true).firstElement().getDimension().width;
	}

	/**
	 * La hauteur en pixel de l'ecran le plus grand.
	 */
	public int getMaxHeight() {
		return getSortedList(false).lastElement().getDimension().height;
	}

	/**
	 * La hauteur en pixel de l'ecran le plus petit.
	 */
	public int getMinHeight() {
		return getSortedList(false).firstElement().getDimension().height;
	}

	/**
	 * Le rectangle d'encadrement de tous les ecrans.
	 */
	public Rectangle getEnclosingBounds() {
		// With an empty list the extremes stay at their sentinels and the width and height
		// overflow, so callers need at least one screen.
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (Screen screen : getList()) {
			int x1 = screen.getBounds(true).x;
			int y1 = screen.getBounds(true).y;

			if (x1 < minX) {
				minX = x1;
			}
			if (y1 < minY) {
				minY = y1;
			}
			int x2 = x1 + screen.getBounds(true).width;
			int y2 = y1 + screen.getBounds(true).height;
			if (x2 > maxX) {
				maxX = x2;
			}
			if (y2 > maxY) {
				maxY = y2;
			}
		}
		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * La largeur totale d'affichage. Ajoute la largeur des tous les screens.
	 */
	public int getTotalWidth() {
		// Widths are simply summed, which matches the enclosing width only when screens sit side
		// by side without gaps or overlap.
		int total = 0;
		for (Screen screen : getList()) {
			total += screen.getBounds(true).width;
		}
		return total;
	}

	private Vector<Screen> getSortedList(final boolean sortByWidthOrHeight) {
		Vector<Screen> sortedScreens = VectorUtilities.sort(getList(), new Comparator<Screen>() {
			@Override
			public int compare(Screen s1, Screen s2) {
				if (sortByWidthOrHeight) {
					return s1.getDimension().width - s2.getDimension().width;
				} else {
					return s1.getDimension().height - s2.getDimension().height;
				}
			}
		});
		return sortedScreens;
	}

	/**
	 * Determine si un point est affichable sur un des ecrans.
	 * 
	 * @param p
	 *            un point.
	 * @return true si le point appartient a un ecran.
	 */
	boolean isDisplayable(Point p) {
		// si le point n'est contenu dans aucun ecran, le point n'est pas
		// affiche
		boolean visible = false;
		for (Screen screen : getList()) {
			if (screen.getBounds(true).contains(p)) {
				visible = true;
			}
		}
		return visible;
	}

	public boolean isDisplayable(Rectangle r) {
		int offset = 20;
		// Each corner is tested 20 pixels inward, so a window counts as displayable when any
		// corner has at least that much overlap with some screen; windows narrower than 40 pixels
		// test points outside themselves.
		return isDisplayable(new Point(r.x + offset, r.y + offset)) ||// 4 angles
		isDisplayable(new Point((r.x + r.width) - offset, r.y + offset)) || isDisplayable(new Point(r.x + offset, (r.y + r.height) - offset))
				|| isDisplayable(new Point((r.x + r.width) - offset, (r.y + r.height) - offset));
	}

	/**
	 * A vector must hold exactly x, y, width, height in that order; anything else is treated as
	 * not displayable.
	 */
	public boolean isDisplayable(Vector<Integer> v) {
		if (v != null && v.size() == 4) {
			Rectangle r = new Rectangle(v.get(0), v.get(1), v.get(2), v.get(3));
			return isDisplayable(r);
		} else {
			return false;
		}
	}

	public LocationOnScreen getLocation(Vector<Integer> v) {
		if (v != null && v.size() == 4) {
			Rectangle r = new Rectangle(v.get(0), v.get(1), v.get(2), v.get(3));
			return getLocation(r);
		} else {
			// Returns null, not NOWHERE, for a malformed vector, so callers must check for null.
			return null;
		}
	}

	// Retourne la position par rapport au logical-screen
	LocationOnScreen getLocation(Rectangle r) {
		LocationOnScreen result = LocationOnScreen.NOWHERE;
		result.screenNumber = 0; // ecran inconnu
		Point p1 = r.getLocation();
		// p2 aliases p1, so translating it moves p1 as well; neither point is used after this.
		Point p2 = p1;
		p2.translate(r.width, r.height);
		int i = 0;
		for (Screen fr : getList()) {
			i++;
			Rectangle screenBounds = fr.getBounds(true);
			// The 50-pixel margin lets a window slightly overflowing a screen still match it; the
			// bounds rectangle is a fresh copy, so the screen is untouched.
			screenBounds.grow(50, 50); // marge de 50 pixels autour de l'ecran
			// Halves are tested before the whole screen, so a window fitting in a half reports
			// that half; when halves and screens overlap, the last matching screen in the list
			// wins.
			if ((new Rectangle(screenBounds.x, screenBounds.y, screenBounds.width, screenBounds.height / 2)).contains(r)) {
				result = LocationOnScreen.TOP_HALF;
				result.screenNumber = i; // l'ecran en question
			} else if ((new Rectangle(screenBounds.x, screenBounds.y + (screenBounds.height / 2), screenBounds.width,
					screenBounds.height / 2)).contains(r)) {
				result = LocationOnScreen.BOTTOM_HALF;
				result.screenNumber = i; // l'ecran en question
			} else if ((new Rectangle(screenBounds.x, screenBounds.y, screenBounds.width / 2, screenBounds.height)).contains(r)) {
				result = LocationOnScreen.LEFT_HALF;
				result.screenNumber = i; // l'ecran en question
			} else if ((new Rectangle(screenBounds.x + (screenBounds.width / 2), screenBounds.y, screenBounds.width / 2,
					screenBounds.height)).contains(r)) {
				result = LocationOnScreen.RIGHT_HALF;
				result.screenNumber = i; // l'ecran en question
			} else if (screenBounds.contains(r)) {
				result = LocationOnScreen.WHOLE;
				result.screenNumber = i; // l'ecran en question
			}
		}
		return result;
	}

	@Override
	public String toString() {
		String result = "";
		int screenNb = 0;
		// Reads the field directly, so it is empty until detection has run.
		for (Screen screen : logicalScreens) {
			screenNb++;
			result += "=====[SCREEN #" + screenNb + "]=====" + "\n";
			result += screen.toString() + "=====================" + "\n\n";
		}
		return result;
	}

	/**
	 * Persiste le nombre d'ecrans ainsi que les informations de chaque ecrans.
	 */
	public void saveConfiguration() {
		try {
			Preferences preferences = java.util.prefs.Preferences.userNodeForPackage(getClass());
			// Only entries for the current screen count are rewritten; entries for higher indices
			// saved with more screens stay in the store.
			preferences.remove("NumberOfScreens");
			preferences.putInt("NumberOfScreens", getList().size());
			int i = 0;
			for (Screen screen : getList()) {
				i++;
				preferences.remove("Screen" + i + "_x");
				preferences.remove("Screen" + i + "_y");
				preferences.remove("Screen" + i + "_w");
				preferences.remove("Screen" + i + "_h");
				preferences.putInt("Screen" + i + "_x", screen.getBounds(true).x);
				preferences.putInt("Screen" + i + "_y", screen.getBounds(true).y);
				preferences.putInt("Screen" + i + "_w", screen.getBounds(true).width);
				preferences.putInt("Screen" + i + "_h", screen.getBounds(true).height);
			}

		} catch (RuntimeException e) {
			System_Out_Display.addSaveError(e);
		}
	}

	/**
	 * Compare la configuration des ecrans detectes avec ceux sauvegardes.
	 * 
	 * @return true si la configuration a change.
	 */
	boolean configurationChanged() {
		boolean somethingChanged = false;
		Preferences preferences = java.util.prefs.Preferences.userNodeForPackage(getClass());

		// A -1 default marks a missing entry, which is never reported as a change, so nothing
		// saved yet means unchanged.
		int nbOfScreens = preferences.getInt("NumberOfScreens", -1);
		if ((nbOfScreens != -1) && (nbOfScreens != getList().size()))
			somethingChanged = true;

		int i = 0;
		for (Screen screen : getList()) {
			i++;
			int sx = preferences.getInt("Screen" + i + "_x", -1);
			int sy = preferences.getInt("Screen" + i + "_y", -1);
			int sw = preferences.getInt("Screen" + i + "_w", -1);
			int sh = preferences.getInt("Screen" + i + "_h", -1);
			if (((sx != -1) && (sx != screen.getBounds(true).x)) || ((sy != -1) && (sy != screen.getBounds(true).y))
					|| ((sw != -1) && (sw != screen.getBounds(true).width)) || ((sh != -1) && (sh != screen.getBounds(true).height))) {
				somethingChanged = true;
			}
		}
		return somethingChanged;
	}

	/**
	 * Renvoie sous forme d'une String la configuration des ecrans actuelle.
	 */
	public String getConfigurationString() {
		String conf = "";
		int i = 0;
		for (Screen screen : getList()) {
			i++;
			int sx = screen.getBounds(true).x;
			int sy = screen.getBounds(true).y;
			int sw = screen.getBounds(true).width;
			int sh = screen.getBounds(true).height;
			conf += Language.translate("Screen") + " #" + i + " : (x,y)=(" + sx + "," + sy + ") - (w,h)=(" + sw + "," + sh + ")" + "\n";
		}
		return conf;
	}

	/**
	 * Renvoie sous forme d'une String la configuration des ecrans sauvegardee
	 * dans les preferences utilisateurs.
	 */
	public String getLastSavedConfigurationString() {
		String conf = "";
		Preferences preferences = java.util.prefs.Preferences.userNodeForPackage(getClass());
		int nbOfScreens = preferences.getInt("NumberOfScreens", -1);
		// les ecrans sont sauvegardes a partir de l'indice 1
		for (int i = 1; i <= nbOfScreens; i++) {
			int sx = preferences.getInt("Screen" + i + "_x", -1);
			int sy = preferences.getInt("Screen" + i + "_y", -1);
			int sw = preferences.getInt("Screen" + i + "_w", -1);
			int sh = preferences.getInt("Screen" + i + "_h", -1);
			conf += Language.translate("Screen") + " #" + i + " : (x,y)=(" + sx + "," + sy + ") - (w,h)=(" + sw + "," + sh + ")" + "\n";
		}
		return conf;
	}

	/**
	 * La configuration des ecrans a-t-elle change par rapport a celle precedemment sauvegardee?
	 * Dans le cas affirmatif, l'utilisateur est invite a corriger la configuration.
	 * 
	 * @param owner
	 * @return true si l'utilisateur choisit de reconfigurer les ecrans.
	 */
	public boolean checkConfigurationChange(Frame owner) {
		Preferences preferences = java.util.prefs.Preferences.userNodeForPackage(getClass());
		boolean doCheck = preferences.getBoolean("CheckScreenConfigChange", true);
		if (doCheck && configurationChanged()) {
			LorratecDialog dialog = new LorratecDialog(Language.translate("Screen Setup changed"), Language
					.translate("The screen setup seems to have changed.")
					+ "\n"
					+ Language.translate("While the configuration is still compatible with the new hardware setup, it might not be optimal.")
					+ "\n\n" + Language.translate("What do you want to do ?"), owner, true);
			dialog.setIcon(LorratecDialog.ICON_WARNING);
			Vector<String> buttons = new Vector<String>();
			buttons.addElement(Language.translate("Configure"));
			buttons.addElement(Language.translate("Ignore this time"));
			buttons.addElement(Language.translate("Never ask again"));
			dialog.setButtons(buttons);
			// The second button, "Ignore this time", is the default, so dismissing the dialog
			// keeps the current configuration.
			dialog.setDefaultButton(1);
			if (owner == null) {
				// Without an owner the dialog is placed on the leftmost screen; this throws if the
				// list is empty.
				Screen firstAvailableScreen = getList().get(0);
				dialog.setLocation(firstAvailableScreen.getPosition());
			}
			dialog.setVisible(true);
			int result = dialog.getResult();
			switch (result) { // 0 = button 1 = button 2....
			case 0:
				return true;
			case 1:
				return false;
			case 2:
				// Disables the check permanently for this user; only a change to this preference
				// turns it back on.
				preferences.putBoolean("CheckScreenConfigChange", false);
				return false;
			}
		} // endif
		return false;
	}

	/**
	 * Structure de donnee definissant la position et la taille d'un ecran.
	 */
	public static class Screen {
		/**
		 * Bit depths up to 12 are reported as black and white, so a 16-bit or deeper mode counts
		 * as color.
		 */
		private static final int MAX_BLACK_AND_WHITE_BITDEPTH = 12;

		public enum Orientation {
			HORIZONTAL("Horizontal"), VERTICAL("Vertical");

			private final String nickname;

			Orientation(String nickname) {
				this.nickname = nickname;
			}

			public String getNickname() {
				return nickname;
			}
		};

		// Attribute --------------------------------------------------
		private Dimension dimension;
		private Point position;
		private boolean primaryScreen;
		private int resolution;
		private Insets toolBars; // C'est la taille en pixels (top, bottom, left, right) des barres (mais pas le System-menu : la taskbar si tu préfères)

		// Miscellaneous --------------------------------------------------
		@Override
		public String toString() {
			String result = "[Screen]" + "\n";
			if (isPrimaryScreen())
				result += "  !!PRIMARY SCREEN!! " + "\n";
			result += "  Resolution(BitDepth) : " + getResolution() + " ==> ";
			if (isBlackAndWhite()) {
				result += "  B/W";
			} else {
				result += "  Color";
			}
			result += " -  " + getOrientation();
			result += "\n  Bounds = [x=" + getPosition().x + ",y=" + getPosition().y + ",w=" + getDimension().width + ",h="
					+ getDimension().height + "]" + "\n";
			Rectangle withbounds = getBounds(true);
			Rectangle withoutbounds = getBounds(false);
			result += "  toolbars    : [top=" + toolBars.top + ",left=" + toolBars.left + ",right=" + toolBars.right + ",bottom="
					+ toolBars.bottom + "]" + "\n";
			result += "  ==> Including toolbars    : " + withbounds + "\n";
			result += "  ==> Excluding toolbars : " + withoutbounds + "\n";

			return result;
		}

		// SET and GET --------------------------------------------------
		public void setBounds(Rectangle bounds) {
			setPosition(bounds.getLocation());
			setDimension(bounds.getSize());
		}

		public Rectangle getBounds(boolean includingToolBars) {
			if (includingToolBars) {
				return new Rectangle(getPosition(), getDimension());
			} else {
				// Insets are subtracted from the full bounds, for example a 1920x1080 screen with
				// a 40-pixel bottom taskbar gives 1920x1040 at the same origin.
				return new Rectangle(getPosition().x + getToolBars().left, getPosition().y + getToolBars().top, getDimension().width
						- getToolBars().right - getToolBars().left, getDimension().height - getToolBars().top - getToolBars().bottom);
			}
		}

		public Dimension getDimension() {
			return dimension;
		}

		public void setDimension(Dimension dimension) {
			this.dimension = dimension;
		}

		public Point getPosition() {
			return position;
		}

		public Point getPositionWithTaskBar() {
			return new Point(position.x + getToolBars().left, position.y + getToolBars().top);
		}

		public void setPosition(Point position) {
			this.position = position;
		}

		public Orientation getOrientation() {
			// A square screen is reported as vertical.
			return getDimension().width > getDimension().height ? Orientation.HORIZONTAL : Orientation.VERTICAL;
		}

		public boolean isPrimaryScreen() {
			return primaryScreen;
		}

		public void setPrimaryScreen(boolean primaryScreen) {
			this.primaryScreen = primaryScreen;
		}

		public int getResolution() {
			return resolution;
		}

		public void setResolution(int resolution) {
			this.resolution = resolution;
		}

		public boolean isBlackAndWhite() {
			return (getResolution() <= MAX_BLACK_AND_WHITE_BITDEPTH);
		}

		public Insets getToolBars() {
			return toolBars;
		}

		public void setToolBars(Insets toolBars) {
			this.toolBars = toolBars;
		}

	} // end class Screen

	/**
	 * @param screen a screen
	 * @param point a point on the desktop
	 * @return whether the point lies outside the whole screen, task bars included
	 */
	public static boolean isPointOutsideScreen(Screen screen, Point point) {
		return !screen.getBounds(true).contains(point);
	}

	// ONLINE-INFO ----------------------------------------------------------------
	// Methode qui doit retourner un IOnlineinfo
	public IOnlineInfo getOnlineInfo() {
		return new ScreenOnlineInfo();
	}

	public static class ScreenOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {
		@Override
		public int[] getColumnWidth() {
			return null;
		}

		@Override
		public String getName() {
			return "Screens";
		}

		@Override
		public Vector getPath() {
			return VectorUtilities.newVector("System");
		}

		@SuppressWarnings("serial")
		@Override
		public TableModel getTableModel() {
			// preparation du modele de donnees
			DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Property", "Value" }, 0);

			// ajout des donnees
			List<Screen> list = ScreenInformation.getInstance().getList();
			model.addRow(new Object[] { "Number of screens detected", list.size() });
			int count = 1;
			for (Screen screen : list) {
				String prefix = "[" + count + "] ";
				model.addRow(new Object[] { "-----", "-----" });
				model.addRow(new Object[] { prefix + "Primary? ", screen.isPrimaryScreen() ? "yes" : "no" });
				model.addRow(new Object[] { prefix + "Dimension excluding toolbar(s) WxH ",
						screen.getBounds(false).width + " X " + screen.getBounds(false).height });
				model.addRow(new Object[] { prefix + "Dimension including toolbar(s) WxH ",
						screen.getBounds(true).width + " X " + screen.getBounds(true).height });
				model.addRow(new Object[] { prefix + "Position excluding toolbar(s) X,Y ",
						screen.getBounds(false).x + " , " + screen.getBounds(false).y });
				model.addRow(new Object[] { prefix + "Position including toolbar(s) X,Y ",
						screen.getBounds(true).x + " , " + screen.getBounds(true).y });
				model.addRow(new Object[] { prefix + "Resolution ", screen.getResolution() + " bits" });
				model.addRow(new Object[] { prefix + "Orientation ", "" + screen.getOrientation().getNickname() });
				Insets toolBars = screen.getToolBars();
				model.addRow(new Object[] {
						prefix + "Toolbars (Top, Bottom, Left, Right) ",
						toolBars.top + " , " + toolBars.bottom + " , " + toolBars.left
								+ " , " + toolBars.right
				});
				model.addRow(new Object[] { prefix + "Black&White? ", screen.isBlackAndWhite() ? "yes" : "no" });
				count++;
			}
			return model;
		}

		@Override
		public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
			JPopupMenu menu = new JPopupMenu();
			// standard action : update
			JMenuItem menuItem = new JMenuItem("Recompute system toolbars");
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ScreenInformation.getInstance().recomputeTaskBars(); // recompute screen offsets
					OnlineInfoGui.notifyOnlineInfoChanged(ScreenOnlineInfo.this); // notification to refresh view
				}
			});
			menu.add(menuItem);

			return menu;
		}
	} // end inner class ScreenOnlineInfo

	// Test main --------------------------------------------------
	public static void main(String[] args) {
		ScreenInformation.getInstance().recomputeTaskBars();
		System.out.println("Screen config = " + ScreenInformation.getInstance());
		int i = 0;
		for (Screen screen : ScreenInformation.getInstance().getList()) {
			i++;
			JFrame frame = new JFrame();
			frame.setBounds(screen.getBounds(false));
			frame.setTitle("-------- Screen " + i + " dimensions exluding toolbars");
			frame.setVisible(true);
		}
	}
}
