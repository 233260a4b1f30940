/*
 * Trackball camera interaction that treats two left-button releases closer together than the
 * double-click interval as a double click and sends a DoubleClickEvent to the registered
 * listeners. The interval comes from the desktop "awt.multiClickInterval" property and falls back
 * to 100 ms when that property is not an Integer.
 */
package telvetro.om.image.mpr.vrt;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import vtk.vtkInteractorStyleTrackballCamera;

import java.awt.Toolkit;

public class VrtInteractorStyle extends vtkInteractorStyleTrackballCamera{

	static final long DEFAULT_DOUBLE_CLICK_TIMEOUT = 100;
	/**
	 * Zero until the first release, so the first click is never taken as a double click.
	 */
	long lastClickTime;
	long doubleClickTimeout = systemDoubleClickTimeout(); // in ms
	DefaultEventProducer eventProducer = new DefaultEventProducer();
	
	public VrtInteractorStyle() {
		super();
	}

	private static long systemDoubleClickTimeout() {
		Object value = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		return value instanceof Integer ? ((Integer) value).longValue() : DEFAULT_DOUBLE_CLICK_TIMEOUT;
	}
	
	public class DoubleClickEvent extends Event<VrtInteractorStyle> {

		private static final long serialVersionUID = 1L;

		/**
		 * Construct an event with the enclosing interactor style as source
		 */
		public DoubleClickEvent() {
			super(VrtInteractorStyle.this);
		}
	}

	@Override
	public void OnLeftButtonUp() {
		long now = System.currentTimeMillis();
		if( (now - lastClickTime) < doubleClickTimeout) {
			DoubleClickEvent event = new DoubleClickEvent();
			eventProducer.fireEvent(event);
			// Clearing the time stops a third quick click from counting as another double click; a
			// release that completes a double click is not passed to the superclass.
			lastClickTime = 0;
		} else {
			lastClickTime = now;
			super.OnLeftButtonUp();
		}
	}

	@Override
	public void OnLeftButtonDown() {
		super.OnLeftButtonDown();
	}

	public void addListener(IEventListener listener) {
		eventProducer.addEventListener(listener);
	}
}
