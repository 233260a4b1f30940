/*
 * Rotates an MPR slice's reslice axes around a fixed axis in steps of a set angle, controlled by a
 * slider bar drawn near the bottom of the slice. A background PrecomputeThread first sweeps every
 * step angle from -180 to 180 through the slice's filter. Until that sweep is done, the bar only
 * offers a prompt to start it; afterwards the angle can be set by clicking or dragging the slider,
 * the mouse wheel, Alt-drag or drag mode, or by playback in either direction on a separate thread.
 * The Swing event thread and the worker threads share _currentAngle, _playing, _precomputing and
 * _precomputationDone. setImageSlice must run before anything else, and rotateSlice depends on the
 * default axes that the first paint captures.
 */
package telvetro.om.image.mpr.actors;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.SliceActorBorderVisibleStrategy;
import lorratec.om.image.SliceActorBorderVisibleStrategy.SliceBorder;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithVisibleStrategy;
import lorratec.om.image.actors.ISliceActorWithWheelListener;
import lorratec.util.Language;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSlice.FusionVoxelDataSourceToUse;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithMaximizableSlices;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

/**
 * The actor is its own mouse listener and its own Runnable for the playback thread, so all input
 * and playback go through one instance's fields.
 */
public class MprHorizontalRotationActor implements ISliceActor, 
ISliceActorWithVisibleStrategy,
ISliceActorWithWheelListener,
MouseListener, MouseMotionListener, Runnable {

	private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
	private static final Cursor CURSOR = MprCursor.getSliceHorizontalRotationCursor();

	/**
	 * The constructor replaces this with the mpr.horizontalRotationAngleStep property.
	 */
	private static final int DEFAULT_ANGLE_STEP = 10;
	private static final int DEFAULT_MAX_ANGLE = 180;
	private static final int DEFAULT_MAJOR_ANGLE_TICK = 90;
	private static final int DEFAULT_MINOR_ANGLE_TICK = 10;
	/**
	 * In angle steps per second: run waits 1000 / _playSpeed ms, so 7 gives about 142 ms per step.
	 */
	private static final float DEFAULT_PLAY_SPEED = 7f;
	/**
	 * getPadding never returns less than this many pixels.
	 */
	private static final int MIN_PADDING = 110;
	/**
	 * Converts dragged pixels to degrees in mouseDragged.
	 */
	private static final float DEFAULT_DRAG_FACTOR = 0.5f;

	private static final String PLAYING_THREAD_NAME = "MPR-Rot-";
	private static final String PLAY_SPEED_PROPERTY = "mpr.rotatingPlaySpeed";

	private MprImageWindowSlice _slice;
	/**
	 * Captured on the first paint and used as the base of every rotation, so _currentAngle is an
	 * absolute angle and steps never add up.
	 */
	private VoxelResliceAxes _default_rescliceAxes = null;
	private int _original_imageSize = 0;
	/**
	 * Starts at 1 so paint draws no progress line until the precompute thread resets it to 0.
	 */
	private float _precomputeProgress = 1;
	private PrecomputeThread _precomputeThread = null;
	private boolean _precomputationDone = false;
	/**
	 * Kept within [-_max_angle, _max_angle] in degrees; a positive angle is drawn left of the
	 * slider centre.
	 */
	private int _currentAngle = 0;
	private int _max_angle = DEFAULT_MAX_ANGLE;
	private int _angleStep = DEFAULT_ANGLE_STEP;
	private int _majorAngleTick = DEFAULT_MAJOR_ANGLE_TICK;
	private int _minorAngleTick = DEFAULT_MINOR_ANGLE_TICK;

	private float _dragFactor = DEFAULT_DRAG_FACTOR;

	private boolean _playing = false;

	private boolean _precomputing = false;

	/**
	 * -1, 0 or +1; multiplied by _angleStep on each playback tick.
	 */
	private int _playingDirection = 0;
	/**
	 * Volatile because each playback thread keeps comparing itself to it to learn whether it has
	 * been replaced.
	 */
	private volatile Thread _playingThread = null;
	private float _playSpeed = thisLorratecApplication.getFloatProperty(PLAY_SPEED_PROPERTY, DEFAULT_PLAY_SPEED);

	private boolean _dragRotation = false;

	/**
	 * -1 outside a drag; setDragMode(false) resets it.
	 */
	private int _drag_x0 = -1;
	private int _drag_angle0 = 0;

	private FusionVoxelDataSourceToUse _voxelDataSourceToUse;
	private int positionFromBottom = 35;

	/**
	 * Fraction of the slice width kept free on each side of the slider.
	 */
	private float padding = 0.2f;
	private int skin_height = 4;
	private int majorTickSize = 10;
	private int minorTickSize = 2;
	private int skin_posHeight = 10;
	private int skin_posWidth = 10;
	private int buttonSize = majorTickSize;
	private int buttonSpacing = 10;
	private int boundsPadding = 10;

	private final SliceActorBorderVisibleStrategy visibleStrategy = 
		new SliceActorBorderVisibleStrategy(new SliceBorder[] { SliceBorder.Bottom }, Integer.MAX_VALUE);

	/**
	 * Sweeps the filter through every step angle at minimum priority after a start delay,
	 * publishing _precomputeProgress and repainting the slice so paint can draw progress.
	 */
	private class PrecomputeThread extends Thread {

		private static final int START_DELAY = 2000;
		private static final int THREAD_PRIORITY = Thread.MIN_PRIORITY;
		private static final String THREAD_NAME = "PrecomputeRotation-";

		private MprImageWindowSlice slice;

		public PrecomputeThread(MprImageWindowSlice slice) {
			super(THREAD_NAME + slice.getMprId());
			this.slice = slice;
			setPriority(THREAD_PRIORITY);
		}

		@Override
		public void run() {
			MPR_LOGGER.info("Starting rotating MIP precomputation on "+slice.getName()+"...");
			_precomputing = true;
			// wait needs this thread object's monitor; an interrupt only ends the delay early.
			synchronized (this) {
				try {
					wait(START_DELAY);
				} catch (InterruptedException e) {
				}
			}
			long time = System.currentTimeMillis();

			MprImageWindowSliceFilter filter = null;
			// CT uses the main filter; FUSION and PT prefer the fusion filter and fall back to the
			// main one when it is null.
			switch(_voxelDataSourceToUse) {
			case CT:
				filter = slice.getFilter();
				break;
			case FUSION:
			case PT:
				filter = slice.getFusionFilter();
				if(filter == null)
					filter = slice.getFilter();
				break;
			default:
				filter = slice.getFilter();
			}
			if(filter == null) {
				MPR_LOGGER.error("No filter found for precomputation ("+_voxelDataSourceToUse+")");
				return;
			}

			VoxelResliceAxes axes = filter.getVoxelResliceAxes();

			// The sweep always covers ±DEFAULT_MAX_ANGLE, not _max_angle.
			int maxAngle = DEFAULT_MAX_ANGLE;

			_precomputeProgress = 0;
			int total = 0;
			// Clearing _precomputing, as cleanMemory does, ends the loop early; the lines after
			// the loop still run and set _precomputationDone.
			for(int angle = -maxAngle; angle <= maxAngle && _precomputing; angle += _angleStep) {
				if(MPR_LOGGER.isTraceEnabled())
					MPR_LOGGER.trace(" > Precomputing at angle step "+angle);
				// Each angle rotates the axes read before the loop, so the angles never
				// accumulate.
				VoxelResliceAxes rotatedAxes = axes.rotateInDegrees(_rotationAxis, angle);
				filter.setVoxelResliceAxes(rotatedAxes);
				filter.updateImagePixelData(null, null, null);

				// With step 10 the first angle -180 gives 1/361 and the last angle 180 gives
				// 361/361 = 1, over 37 angles.
				_precomputeProgress = (float)(angle + maxAngle + 1) / (float)(2 * maxAngle + 1);
				slice.repaint();
				total ++;
				synchronized(this) {
					try {
						wait(100);
					} catch (InterruptedException e) {}
				}
			}


			_precomputationDone = true;
			_precomputing = false;
			MPR_LOGGER.info("End of rotating MIP precomputation: "+total+" images in "+(System.currentTimeMillis() - time)+" ms");
		}
	}


	public MprHorizontalRotationActor(FusionVoxelDataSourceToUse voxelDataSourceToUse) {
		_voxelDataSourceToUse = voxelDataSourceToUse;
		_angleStep = thisLorratecApplication.getIntProperty("mpr.horizontalRotationAngleStep", DEFAULT_ANGLE_STEP);
	}

	private boolean _isValid = true;

	private VoxelPosition3D _rotationAxis = null;

	/**
	 * Takes the rotation axis once from the slice's current Z axis; later calls keep it.
	 */
	private void init() {
		if(_rotationAxis == null) {
			_rotationAxis = _slice.getVoxelResliceAxes().getZAxe();
		}
	}

	@Override
	public void setImageSlice(ImageSlice imageSlice) {
		if(imageSlice instanceof MprImageWindowSlice)
			_slice = (MprImageWindowSlice)imageSlice;

		MprWorkspace workspace = ((MprImageWindowSlice)imageSlice).getMprImageWindow().getWorkspace();
		if(!(workspace instanceof IWorkspaceWithMaximizableSlices) ||
				!((IWorkspaceWithMaximizableSlices)workspace).isSliceMaximizable((MprImageWindowSlice)imageSlice)) {
			_isValid = false;
		}

		if(_isValid) {
			init();
		}
	}

	@Override
	public void cleanMemory() {
		_precomputing = false;
		_playing = false;
	}

	@Override
	public void buildPopupMenu(JComponent menu, MouseEvent me) {
	}

	@Override
	public double getPaintPriority() {
		return 0;
	}

	@Override
	public Cursor getActorCursor(MouseEvent e) {
		// Drag mode gives the rotation cursor, a point inside the bar gives the default cursor,
		// Alt gives the rotation cursor, and otherwise no cursor is chosen.
		Cursor cursor;
		if(_dragRotation)
			cursor = CURSOR;
		else if(getBounds().contains(e.getPoint()))
			cursor = Cursor.getDefaultCursor();
		else if(isMouseControlActive(e))
			cursor = CURSOR;
		else cursor = null;
		return cursor;
	}

	@Override
	public MouseListener getMouseListener() {
		return this;
	}

	@Override
	public MouseMotionListener getMouseMotionListener() {
		return this;
	}

	@Override
	public double getScopePriority(MouseEvent e) {
		double priority = 0;
		// A valid actor claims scope 1 for every event; an invalid one claims 0.
		if(_isValid)
			priority = 1;
		return priority;
	}

	@Override
	public void paint(Graphics g) {
		if(!_isValid) {
			return;
		}

		if(_slice.isDuringExportImage())
			return;

		// The axes present at the first paint become the rotation base used by rotateSlice.
		if(_default_rescliceAxes == null) {
			_default_rescliceAxes = _slice.getVoxelResliceAxes();
			_original_imageSize = _slice.getDisplayedImageDimension().height;
		}
		int posY0, posY, posX1, posX2;

		int sliderWidth = _slice.getWidth() - 2 * getPadding();

		// Nothing is drawn while drag mode is on.
		if(!_dragRotation) {

			g.setColor(new Color(0, 0, 0, 0.7f));
			posY0 = posY = _slice.getHeight() - positionFromBottom;
			Rectangle bounds = getBounds();
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.setColor(Color.WHITE);

			if(!_precomputationDone && !_precomputing) {
				if(!_precomputing) {
					String msg = Language.translate("Click to compute rotating MIP");
					FontMetrics metrics = g.getFontMetrics();
					int h = 4, v = 8;
					// Centres the prompt horizontally and frames it with 4 px vertical and 8 px
					// horizontal padding.
					int posx = _slice.getWidth()/2 - metrics.stringWidth(msg)/2; 
					int posy = bounds.y + bounds.height/2 + metrics.getAscent()/2;
					g.drawString(msg, posx, posy);
					g.drawRoundRect(posx - v, posy - metrics.getAscent() - h,
							metrics.stringWidth(msg)+2*v, 2*h+metrics.getHeight(), 16, 16);
				}
			} else {

				int middle = _slice.getWidth()/2;
				// Pixels per degree: a 800 px slice has padding max(160, 110) = 160, slider 480
				// px, scale 480/360 ≈ 1.33, so the 90° ticks sit 120 px from the centre.
				float scale = (float)sliderWidth/(2*_max_angle);
				int angleValue;
				// Ticks are drawn in mirrored pairs around the centre, tall at multiples of
				// _majorAngleTick.
				for(angleValue = 0; angleValue <= _max_angle; angleValue += _minorAngleTick) {
					posX1 = (int)(middle - scale * angleValue);
					posX2 = (int)(middle + scale * angleValue);
					if(angleValue % _majorAngleTick == 0) {
						g.drawLine(posX1, posY0, posX1, posY0 + majorTickSize);
						g.drawLine(posX2, posY0, posX2, posY0 + majorTickSize);
					} else {
						g.drawLine(posX1, posY0, posX1, posY0 + minorTickSize);
						g.drawLine(posX2, posY0, posX2, posY0 + minorTickSize);
					}
				}

				posY = posY0 + majorTickSize + 2;

				int[] xpos = new int[3];
				int[] ypos = new int[3];
				// Subtracting places positive angles left of centre, matching the sign flip in
				// changeValue.
				int currentPos = (int)(middle - _currentAngle * scale);
				xpos[0] = currentPos - skin_posWidth/2;
				ypos[0] = posY + skin_posHeight;
				xpos[1] = currentPos;
				ypos[1] = posY;
				xpos[2] = currentPos + skin_posWidth/2;
				ypos[2] = ypos[0];
				g.fillPolygon(xpos, ypos, 3);

				// The progress line shows only while a sweep is under way, strictly between 0 and
				// 1.
				if(_precomputeProgress > 0 && _precomputeProgress < 1) {
					posY = _slice.getHeight() - positionFromBottom - 5;
					g.drawLine(getPadding() - 1, posY, (int)(getPadding() + sliderWidth * _precomputeProgress) - 1, posY);
				}

				drawDragModeButton(g);

				if(_precomputationDone) {
					posY = _slice.getHeight() - positionFromBottom + buttonSize/2;
					posX1 = middle + sliderWidth/2 + buttonSpacing;
					// The right button plays direction -1 and shows a pause bar pair while doing
					// so; the left button does the same for +1.
					if(_playing && _playingDirection < 0) {
						g.fillRect(posX1, posY - buttonSize/2, 3, buttonSize);
						g.fillRect(posX1 + 5, posY - buttonSize/2, 3, buttonSize);
					} else {
						xpos[0] = posX1;
						ypos[0] = posY - buttonSize/2;
						xpos[1] = posX1 + buttonSize;
						ypos[1] = posY;
						xpos[2] = posX1;
						ypos[2] = posY + buttonSize/2;
						g.fillPolygon(xpos, ypos, 3);
					}
					posX2 = middle - (sliderWidth/2 + buttonSpacing);
					if(_playing && _playingDirection > 0) {
						g.fillRect(posX2 - 3, posY - buttonSize/2, 3, buttonSize);
						g.fillRect(posX2 - 8, posY - buttonSize/2, 3, buttonSize);
					} else {
						xpos[0] = posX2;
						ypos[0] = posY - buttonSize/2;
						xpos[1] = posX2 - buttonSize;
						ypos[1] = posY;
						xpos[2] = posX2;
						ypos[2] = posY + buttonSize/2;
						g.fillPolygon(xpos, ypos, 3);
					}
				}
			}
		}		
	}

	/**
	 * Paints the square drag-mode button with a rotation cursor image inset 2 × pad on each side.
	 */
	public void drawDragModeButton(Graphics g) {
		g.setColor(new Color(0, 0, 0, 0.7f));
		Rectangle buttonBounds = getDragModeButtonBounds();

		int pad = 5;
		Dimension cursorSize = new Dimension(buttonBounds.width - 4*pad, buttonBounds.height - 4*pad);

		g.fillRect(buttonBounds.x, buttonBounds.y, buttonBounds.width, buttonBounds.height);
		g.setColor(Color.WHITE);
		g.drawRoundRect(buttonBounds.x + pad, buttonBounds.y + pad, buttonBounds.width - 2*pad, buttonBounds.height - 2*pad, 16, 16);
		BufferedImage cursorImage = MprCursor.createHorizontalRotationCursorImage(cursorSize);
		g.drawImage(cursorImage, 
				buttonBounds.x + buttonBounds.width/2 - cursorSize.width/2,
				buttonBounds.y + buttonBounds.height/2 - cursorSize.height/2, null);
	}

	/**
	 * A square as tall as the slider bounds, placed 50 px left of them.
	 */
	public Rectangle getDragModeButtonBounds() {
		Rectangle bounds = getBounds();
		int posx = bounds.x - 50;
		int posy = bounds.y;
		return new Rectangle(posx, posy, bounds.height, bounds.height);
	}

	/**
	 * 20% of the slice width, at least MIN_PADDING: a 400 px slice gives 80, raised to 110.
	 */
	public int getPadding() {
		int hpadding = (int)(padding * _slice.getWidth());
		if(hpadding < MIN_PADDING) hpadding = MIN_PADDING;
		return hpadding;
	}

	@Override
	public void setCurrent(boolean current) {
	}

	@Override
	public boolean isCurrent() {
		return false;
	}

	/**
	 * The slider area widened on each side by boundsPadding plus a play button and its spacing, 30
	 * px in total; its height is 4+10+10 plus 15 = 39 px.
	 */
	private Rectangle getBounds() {
		Point positionOnScreen = new Point(getPadding() - boundsPadding - (buttonSpacing + buttonSize), 
				_slice.getHeight() - positionFromBottom - boundsPadding);
		return new Rectangle(positionOnScreen, 
				new Dimension(_slice.getWidth() - 2*(getPadding() - boundsPadding - buttonSpacing - buttonSize), 
						getComponentHeight() + (int)(1.5 * boundsPadding)));
	}

	public int getComponentHeight() {
		return skin_height + majorTickSize + skin_posHeight;
	}

	@Override
	public IVisibleStrategy getVisibleStrategy() {
		return visibleStrategy;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Angle is set relative to the press: with factor 0.5 and step 10, a 45 px drag right
		// gives round(2.25) = 2 steps, so 20° is subtracted from the start angle. Past the limit
		// it wraps, so 190 becomes -170.
		if(isMouseControlActive(e) && _precomputationDone) {
			double deltaPos = (e.getX() - _drag_x0);
			int nbSteps = (int)Math.round(deltaPos * _dragFactor / _angleStep);
			int deltaAngle = nbSteps * _angleStep;
			_currentAngle = _drag_angle0 - deltaAngle;
			if(_currentAngle > _max_angle)
				_currentAngle -= 2 * _max_angle;
			else if(_currentAngle < - _max_angle)
				_currentAngle += 2 * _max_angle;
			rotateSlice();
			e.consume();
		} else if(getBounds().contains(e.getPoint())) {
			changeValue(e.getX(), e.getY());
			e.consume();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Buttons are tested in the row posY0 to posY0 + buttonSize; clicking the active
		// direction's button stops playback, while the other one switches direction and starts
		// playback if stopped. Before the sweep, a click in the bar force-starts it.
		if(getBounds().contains(e.getPoint())) {
			if(_precomputationDone) {
				int middle = _slice.getWidth()/2;
				int posY0 = _slice.getHeight() - positionFromBottom;
				int sliderWidth = _slice.getWidth() - 2 * getPadding();
				int posX1 = middle + sliderWidth/2 + buttonSpacing;
				int posX2 = middle - (sliderWidth/2 + buttonSpacing);
				boolean playClicked = false;
				if(e.getY() >= posY0 && e.getY() <= posY0 + buttonSize) {
					if(e.getX() >= posX1 && e.getX() <= posX1 + buttonSize) {
						if(_playingDirection == -1) {
							switchPlayMode();
						} else {
							_playingDirection = -1;
							if(!_playing)
								switchPlayMode();
						}
						playClicked = true;
					} else if(e.getX() <= posX2 && e.getX() >= posX2 - buttonSize) {
						if(_playingDirection == 1) {
							switchPlayMode();
						} else {
							_playingDirection = 1;
							if(!_playing)
								switchPlayMode();
						}
						playClicked = true;
					}
				} else if(!(playClicked)) {
					if(e.getX() >= middle - sliderWidth/2 && e.getX() <= middle + sliderWidth/2)
						changeValue(e.getX(), e.getY());
				}
			} else if(!_precomputing) {
				startPrecomputation(true);
			}
			e.consume();
		} else if(getDragModeButtonBounds().contains(e.getPoint())) {
			setDragMode(true);
			e.consume();
		}
	}

	/**
	 * Leaving drag mode resets the drag origin but does not change the cursor.
	 */
	public void setDragMode(boolean dragMode) {
		if(dragMode) {
			_dragRotation = true;
			_slice.setCursor(CURSOR);
		} else {
			_dragRotation = false;
			_drag_x0 = -1;
		}
	}

	/**
	 * Stopping only clears flags; the running thread exits after its current wait.
	 */
	public void switchPlayMode() {
		if(_playing) {
			_playing = false;
			_playingDirection = 0;
		} else {
			// A new thread on every start. An older thread stops once it sees it is no longer
			// the current playing thread.
			_playingThread = new Thread(this, PLAYING_THREAD_NAME+_slice.getMprId());
			_playing = true;
			_playingThread.start();
		}
	}

	/**
	 * 0 when stopped, otherwise the playing direction.
	 */
	public int getPlayMode() {
		int ret = 0;
		if(_playing) {
			ret = _playingDirection;
		}
		return ret;
	}

	/**
	 * A nonzero mode sets the direction first so a newly started thread uses it.
	 */
	public void setPlayMode(int playMode) {
		if(playMode != 0) {
			_playingDirection = playMode;
			if(!_playing)
				switchPlayMode();
		} else {
			if(_playing) {
				switchPlayMode();
			}
		}
	}
	/**
	 * A point left of the slider gives +_max_angle and one right of it gives -_max_angle. Inside,
	 * with scale 0.75, a point 100 px right of centre gives 75°: step0 = 70 and step1 = 80 are
	 * equally near, a tie keeps step0, and the angle becomes -70.
	 */
	private void changeValue(int posx, int posy) {

		int min = getPadding();
		int max = _slice.getWidth() - getPadding();
		if(posx < min) {
			_currentAngle = _max_angle;
		} else if(posx > max) {
			_currentAngle = -_max_angle;
		} else {		
			int middle = _slice.getWidth()/2;
			int sliderWidth = _slice.getWidth() - 2 * getPadding();
			float scale = (float)(2*_max_angle)/(float)(sliderWidth);
			float cur = (posx - middle) * scale;
			// snap to the nearest multiple of the angle step
			int step0 = (int)(cur/_angleStep) * _angleStep;
			int step1 = (int)(cur/_angleStep) * _angleStep + (cur < 0 ? -_angleStep : _angleStep);
			_currentAngle = -(Math.abs(cur - step0) > Math.abs(cur - step1) ? step1 : step0);
		}

		rotateSlice();
	}

	/**
	 * Rotation is skipped while a sweep runs because the sweep is driving the filter's axes.
	 */
	private void rotateSlice() {
		if(!_precomputing) {
			VoxelResliceAxes rotatedAxes = _default_rescliceAxes.rotateInDegrees(_rotationAxis, _currentAngle);
			_slice.setVoxelResliceAxes(rotatedAxes, false, true);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Before the sweep, a press in the bar is only consumed. After it, Alt or drag mode
		// records the drag origin and angle that mouseDragged measures from.
		if(_precomputationDone) {
			_slice.setCursor(getActorCursor(e));
			if(getBounds().contains(e.getPoint())) {
				int sliderWidth = _slice.getWidth() - 2 * getPadding();
				int middle = _slice.getWidth()/2;
				if(e.getX() >= middle - sliderWidth/2 && e.getX() <= middle + sliderWidth/2)
					changeValue(e.getX(), e.getY());
				e.consume();
			} else if(isMouseControlActive(e)) {
				_drag_x0 = e.getX();
				_drag_angle0 = _currentAngle;
				_slice.setCursor(getActorCursor(e));
				e.consume();
			} else if(getDragModeButtonBounds().contains(e.getPoint())) {
				e.consume();
			}
		} else {
			if(getBounds().contains(e.getPoint())) {
				e.consume();
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Every release ends drag mode, even when the event is not consumed.
		if(getBounds().contains(e.getPoint()) ||
				getDragModeButtonBounds().contains(e.getPoint()) ||
				_dragRotation) {
			e.consume();
		}
		setDragMode(false);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	public void startPrecomputation() {
		startPrecomputation(false);
	}

	/**
	 * The check and the thread creation share one lock, and _precomputeThread is never cleared, so
	 * each actor starts at most one sweep. forceStart overrides a false property.
	 */
	public void startPrecomputation(boolean forceStart) {
		synchronized (this) {
			if((thisLorratecApplication.getBooleanProperty("mpr.horizontalRotationPrecomputation", true) || forceStart) 
					&&
					!_precomputationDone && _precomputeThread == null) {
				_precomputeThread = new PrecomputeThread(_slice);
				_precomputeThread.start();
			}
		}
	}

	@Override
	public void onMouseWheelMoved(MouseWheelEvent e) {
		if(_precomputationDone) {
			// Unlike dragging and playback, the wheel clamps at ±_max_angle instead of wrapping.
			// The event is consumed even before the sweep is done.
			_currentAngle += _angleStep * e.getWheelRotation();
			if(_currentAngle > _max_angle)
				_currentAngle = _max_angle;
			else if(_currentAngle < -_max_angle)
				_currentAngle = -_max_angle;
			rotateSlice();
		}
		e.consume();
	}

	@Override
	public void run() {
		// The loop checks _playing and that this is still the current playing thread, so
		// stopping takes effect after the current wait.
		while(_playing && Thread.currentThread() == _playingThread) {
			synchronized (this) {
				try {
					wait((long)(1000f/_playSpeed));
				} catch (InterruptedException e) {}
			}
			if(!_playing || Thread.currentThread() != _playingThread)
				break;
			_currentAngle += _playingDirection * _angleStep;
			if(_currentAngle > _max_angle)
				_currentAngle -= 2 * _max_angle;
			else if(_currentAngle < -_max_angle)
				_currentAngle += 2 * _max_angle;
			if(_slice.isShowing())
				rotateSlice();
		}
	}

	/**
	 * Alt held in the slice's viewer or drag mode turns mouse dragging into rotation.
	 */
	private boolean isMouseControlActive(MouseEvent e) {
		boolean active = false;
		if(_slice.getImageSliceViewer().isKeyPressed(KeyEvent.VK_ALT) ||
				_dragRotation) {
			active = true;
		}
		return active;
	}	

	/**
	 * Pixels-to-degrees factor used by mouseDragged; a larger value rotates faster per pixel.
	 */
	public void setDragFactor(float dragFactor) {
		_dragFactor = dragFactor;
	}
}
