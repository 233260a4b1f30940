package lorratec.awt.icon;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.actions.AbstractActionButton;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.om.image.toolbar.MouseContainerForToolbar;
import lorratec.om.image.toolbar.SingleToolbarManager;

public final class IconEffectsUtilities {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Only AbstractActionButton instances change, and only when UIManager holds an
	 * IconEffectsFactory under "Lorratec.Toolbar.EffectsFactory"; anything else is left untouched.
	 * Null throws IllegalArgumentException.
	 */
	public static void applyIconEffectsOnButton(Component cmp) {
		if (cmp == null) {
			throw new IllegalArgumentException("The provided component cannot be null");
		}

		// Checking if there's an icon effects factory available to work on
		final Object obj = UIManager.get("Lorratec.Toolbar.EffectsFactory");
		if (cmp instanceof AbstractButton && cmp instanceof AbstractActionButton && obj != null && obj instanceof IconEffectsFactory) {
			final IconEffectsFactory factory = (IconEffectsFactory) obj;
			final AbstractButton button = (AbstractButton) cmp;

			// Changing swing properties of the button
			ActionsToolbar.changeSwingProperties(button, true);

			final Action action = ((AbstractActionButton) cmp).getTheAction();

			// Removing all borders and backgrounds so only the icon is painted
			button.setBorderPainted(false);
			button.setOpaque(false);
			button.setContentAreaFilled(false);

			// Retrieving the icon that has been provided (if possible)
			final ImageIcon originalIcon = action != null && action.getIcon() instanceof ImageIcon ? (ImageIcon) action.getIcon() : null;

			// Without an ImageIcon on the action the button keeps its defaults but still loses its
			// border and background.
			if (originalIcon != null) {
				// We need to use custom icons as per the provided factory
				applyCustomIcons(factory, originalIcon, button);

				// Adding a property change so we catch when the icon is updated
				action.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals("SmallIcon") && evt.getSource() instanceof Action) {
							applyCustomIcons(factory, (ImageIcon) ((Action) evt.getSource()).getIcon(), button);
						}
					}

				});
			}
		}
	}

	/**
	 * Does nothing if any argument is null; failures are logged, not rethrown.
	 */
	public static void applyCustomIcons(IconEffectsFactory factory, ImageIcon icon, AbstractButton button) {
		if (factory != null && icon != null && button != null) {
			try {
				// Finding out the real computed size for the button and taking the smallest side to generate a square icon
				final Dimension realSize = computeIconButtonSize(button);
				// Uses the smaller side so the generated icon is square and fits, e.g. 40x32 gives
				// 32x32.
				final int value = Math.min(realSize.width, realSize.height);
				final Dimension dim = new Dimension(value, value);

				// Sets the gap to zero after the size is computed, because the size computation
				// subtracts the current gap.
				button.setIconTextGap(0);
				buildAndSetCustomIcon(button, factory, icon, dim);
			} catch (Exception e) {
				LOGGER.error("Something fails when trying to customize the icon : ", e);
			}
		}
	}

	/**
	 * Available icon area is the preferred size minus insets and, when text shows, the font size
	 * plus icon-text gap. For example, a height of 60 with a 12 pt font, a gap of 4 and insets of
	 * 2 and 2 gives 40. The result can be negative for small buttons.
	 */
	public static Dimension computeIconButtonSize(AbstractButton button) {
		final Dimension size = button.getPreferredSize();
		final Insets insets = button.getInsets();

		/*
		 * In order to find out if the text is displayed or not, we're looking at
		 * the parents, which may be an ActionsToolbar or a MouseContainerForToolbar
		 */
		final boolean isTextDisplayed;
		if (button.getParent() != null && button.getParent() instanceof ActionsToolbar) {
			isTextDisplayed = ((ActionsToolbar) button.getParent()).areTextDisplayed();
		} else if (button.getParent() != null && button.getParent().getParent() != null && button.getParent().getParent() instanceof ActionsToolbar) {
			isTextDisplayed = ((ActionsToolbar) button.getParent().getParent()).areTextDisplayed();
		} else if (button.getParent() != null
				&& button.getParent().getParent() != null
				&& button.getParent().getParent().getParent() != null
				&& (button.getParent().getParent().getParent() instanceof MouseContainerForToolbar)) {
			// The button is inside a MouseContainerForToolbar
			isTextDisplayed = true;
		} else {
			isTextDisplayed = SingleToolbarManager.getInstance().isSingleToolbarTextDisplay();
		}

		final int iconTextGap = button.getIconTextGap();
		final int height = size.height
				- (isTextDisplayed ? button.getFont().getSize() + iconTextGap : 0)
				- insets.top
				- insets.bottom;
		final int width = size.width
				- insets.left
				- insets.right;
		return new Dimension(width, height);
	}

	/**
	 * Holds the factory, button and action; its enter and exit handlers currently change nothing.
	 */
	public static class IconEffectsMouseAdapter extends MouseAdapter {

		IconEffectsFactory factory;
		AbstractButton button;
		Action action;
		ImageIcon originalIcon;

		public IconEffectsMouseAdapter(IconEffectsFactory factory, AbstractButton button, Action action) {
			if (factory == null || button == null) {
				throw new IllegalArgumentException("The provided IconEffectsFactory and ActionButton cannot be null !");
			}

			this.factory = factory;
			this.button = button;
			this.action = action;
			this.originalIcon = action != null && action.getIcon() instanceof ImageIcon ? (ImageIcon) action.getIcon() : null;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			if (action != null) {
				if (originalIcon != null) {
				}
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (action != null) {
				if (originalIcon != null) {
				}
			}
		}
	}

	/**
	 * Each state gets its own factory image of the same size.
	 */
	public static void buildAndSetCustomIcon(AbstractButton button, IconEffectsFactory factory, ImageIcon icon, Dimension dim) {
		button.setIcon(factory.createNormalIcon(icon, dim));
		button.setSelectedIcon(factory.createSelectedIcon(icon, dim));
		button.setDisabledIcon(factory.createDisableIcon(icon, dim));
		button.setRolloverIcon(factory.createNormalOverIcon(icon, dim));
		button.setRolloverSelectedIcon(factory.createSelectedOverIcon(icon, dim));
	}
}
