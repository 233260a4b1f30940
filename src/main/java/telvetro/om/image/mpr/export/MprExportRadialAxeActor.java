/*
 * Draws the rotation axis of a radial export on its reference slice, as a line from the slice
 * focus point along the axis. It claims the mouse only near that line and away from the focus
 * point. A left-button drag turns the axis toward the mouse, and a double-click negates the export
 * direction. A popup trigger opens a menu with the export action. Visibility needs a radial export
 * with no progress model, shown on its own reference slice.
 */
package telvetro.om.image.mpr.export;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.export.MprExportType;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class MprExportRadialAxeActor extends MprExportAbstractActor
	implements ISliceActor, IEventListener{

	private boolean show=false;

	/**
	 * Returned for every mouse position; whether the actor is in scope is decided by
	 * getScopePriority.
	 */
	private Cursor mouseCursor= new Cursor(Cursor.N_RESIZE_CURSOR);
   
   /**
    * The segment from the last paint; null when nothing was drawn, which disables scope and drag.
    */
   private LineSegment line= null;
   
	public MprExportRadialAxeActor(MprExportManager manager
         ,MprFocusPointManager focusPointManager){

		super(focusPointManager);
      
		manager.addEventListener(this);
   }

   public KeyListener getKeyListener() {
		return null;
	}
   
	@Override
	public void cleanMemory() {
   } 
   
	@Override
	public Cursor getActorCursor(MouseEvent e) {
		return mouseCursor;
	}
   
	private MouseMotionAdapter mouseMotionAdapter;
   
   @Override
	public MouseListener getMouseListener() {
		return mouseAdapter;
	}
   
	private MouseAdapter mouseAdapter;
   
   @Override
	public MouseMotionListener getMouseMotionListener() {
		return mouseMotionAdapter;
	}
   
   @Override
	public double getPaintPriority() {
		return 1;
	}

   @Override
	public double getScopePriority(MouseEvent e) {
		// Priority 0.2 only within HANDLE_DISTANCE of the line and farther than the central free
		// space from the focus point, leaving the centre to other actors.
		if( isVisible()){
         ScreenPosition2D screenPosition=new ScreenPosition2D(imageSlice,e);
         
         if ( line != null && 
               screenPosition.computeDistanceTo(line) < HANDLE_DISTANCE
               && screenPosition.computeDistanceTo(
                     imageSlice.computeScreenPosition(imageSlice
                        .getFocusPoint())) > getCentralFreeSpaceSize()
               ){
            return 0.2;
         }
      }
      return 0;
	}
   
   public boolean isVisible(){
      return show && export != null 
			&& export.getParameters().getExportType() == MprExportType.RADIAL
         && export.getProgressModel() == null
         && export.getRefPanel() == imageSlice;
   }
   
	@Override
	public void paint(Graphics g)
      {
      // Reset first so a hidden paint leaves no stale handle for scope or drag checks.
      line=null;
      
      if ( ! isVisible() ){
         return;
      }
      
      Graphics2D g2=(Graphics2D)g.create();
      
		g2.clip(computeClip(g2,imageSlice.getFocusPointManager()));
		g2.clip(computeClip(g2,focusPointManager));
      
      SpacePosition3D rotationAxe=export.getParameters().getRotationAxe();
      SpacePosition3D firstSpacePoint=imageSlice.computeSpacePosition3D(
                           imageSlice.getFocusPoint());
      
      // Two points, the focus point and the focus point plus the axis, fix the drawn line's
      // direction.
      SpacePosition3D secondSpacePoint=firstSpacePoint.plus(rotationAxe);

      Line2D line2D=new Line2D(
               new SpacePosition2D(firstSpacePoint)
               ,new SpacePosition2D(secondSpacePoint));
      
      line2D=imageSlice.computeScreenLine(line2D);
		g2.setColor(color);
      // isCurrent is passed as the selected flag, so the axis is drawn highlighted while it has
      // the mouse.
      line=paintLine(g2,line2D,isCurrent);
}
   
	@Override
	public void setCurrent(boolean current){
		if( isCurrent != current){
			isCurrent=current;
			imageSlice.repaint();
         
         // Shows the usage hint while current and clears it when the actor stops being current.
         ImageSliceViewer imageSliceViewer=imageSlice.getImageSliceViewer();
         if ( imageSliceViewer != null ){
            if ( current ){
               imageSliceViewer.setInfoLine(Language.translate(
               "Drag to change scope. Use mouse wheel to change spacing."
               ));
            }
            else{
               imageSliceViewer.setInfoLine(null);
            }
         }		
      }
   }
   
	@Override
	public boolean isCurrent(){
		return isCurrent;
   }
   
  private boolean isCurrent;
   
   @Override
	public void setImageSlice(ImageSlice imageSlice){
		this.imageSlice=(MprImageWindowSlice)imageSlice;
      
   		// Drag is forwarded unconditionally; onMouseDragged itself checks isCurrent and the
   		// pressed button.
   		mouseMotionAdapter=new MouseMotionAdapter(){
         @Override
			public void mouseDragged(MouseEvent e){
            MprExportRadialAxeActor.this.onMouseDragged(e);
         }
      };

			mouseAdapter=new MouseAdapter(){
				public void mousePressed(MouseEvent e){
               if ( isCurrent){
                  onMousePressed(e);
               }
				}
         
				public void mouseReleased(MouseEvent e){
               if ( isCurrent){
                  onMouseReleased(e);
               }
				}
         
			};
		}

	private void onParametersChanged(){
		imageSlice.refresh();
	}

	@Override
	public void eventReceived(Event event){
		if( event instanceof MprExportStartEvent){
			MprExportStartEvent evt= (MprExportStartEvent)event;

			onNewExport(evt.getExport());
		}
		else if( event instanceof MprExportEndEvent){
			MprExportEndEvent evt= (MprExportEndEvent)event;
			if( evt.getExport() == export){
				onEndExport();
         }
		}
		else if( event instanceof MprExportParamChangedEvent){
			onParametersChanged();
      }
	}

	private void onEndExport(){
		if( export != null){
			export.getEventProducer().removeEventListener(this);
      }
		export=null;
		show=false;
		imageSlice.refresh();
	}

	private void onNewExport(MprExport export){
		if( this.export != export){
			if( this.export != null){
				onEndExport();
         }

			this.export=export;
			this.export.getEventProducer().addEventListener(this);
         
			show=true;
         
			imageSlice.refresh();
		}
	}

	@Override
	public void buildPopupMenu(JComponent menu, MouseEvent me) {
	}
   
  /**
   * Set on press and reset to 0 on release, so drags act only after a button 1 press.
   */
  private int lastMouseButtonPressed;
  
	protected void onMouseDragged(MouseEvent e)
      {
      
		if( e.isConsumed()){
			return;
      }
      
     if( lastMouseButtonPressed != MouseEvent.BUTTON1 ) {
        return;
     }      
      
      if ( isCurrent && line != null ){
         ScreenPosition2D screenPosition=new ScreenPosition2D(imageSlice,e);
         // The new axis is the normalized direction from the focus point to the space position
         // under the mouse.
         SpacePosition3D axeDirection=new SpacePosition3D(
                  imageSlice.computeSpacePosition(screenPosition)
                  ).minus(imageSlice.computeSpacePosition3D(
                        imageSlice.getFocusPoint())).getNormalized();

         // Written on every drag event; e.g. focus at (10,10) and mouse at (13,14) give (3,4),
         // normalized to (0.6,0.8).
         export.getParameters().setRotationAxe(axeDirection);
      
         e.consume();
      }
	}
   
	private void onMousePressed(MouseEvent e){
		if( e.isConsumed()){
			return;
      }
      
      // Recorded before the popup check, so a popup press also blocks dragging.
      lastMouseButtonPressed=e.getButton();
      
      if ( e.isPopupTrigger() ){
         onPopupMenu(e);
         e.consume();
         return;
      }
  
     if( e.getButton() != MouseEvent.BUTTON1 ) {
        return;
     }      
      
      // A double-click negates the direction, turning a value d into -d.
      if ( e.getClickCount() ==2 ){
         //reverse direction
         export.getParameters().setDirection(-export.getParameters().getDirection());
      }
      
      // Left presses are consumed so other actors do not also react.
      e.consume();
      return;
	}
   
   private void onMouseReleased(MouseEvent e){
		if( e.isConsumed()){
			return;
      }

      
      // Checked on release as well, since AWT reports popup triggers on press or release depending
      // on the platform.
      if ( e.isPopupTrigger() ){
         onPopupMenu(e);
         e.consume();
         return;
      }
     
      lastMouseButtonPressed=0;
      
      e.consume();
      return;
   }
   
    private void onPopupMenu(MouseEvent e)
      {
      // The menu is shown only when it holds at least one item.
      JPopupMenu menu=new JPopupMenu();
      
     MprExportAction mprExportAction=new MprExportAction(
           imageSlice.getMprImageWindow());

     menu.add(mprExportAction.getMenuItem());
      
      if ( menu.getComponentCount()>0 ){
			menu.show(imageSlice,e.getX(),e.getY());
      }
 
   }
}
