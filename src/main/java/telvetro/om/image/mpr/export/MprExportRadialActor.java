/*
 * Draws, on one slice, the line where each reslice plane of a radial export crosses that slice.
 * The line whose index equals the export's progress value gets the progress colour. When the actor
 * is interactive and current, it also highlights the painted line nearest the mouse. A mouse
 * release then builds new reslice axes through the focus point from that line and hands them to
 * the export panel. Start and end events come from the manager, and parameter events come from the
 * export itself, which the actor subscribes to on start. setImageSlice must run before any paint
 * or event, since every path uses imageSlice.
 */
package telvetro.om.image.mpr.export;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.export.MprExportType;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class MprExportRadialActor extends MprExportAbstractActor
	implements ISliceActor,IEventListener{
	 
	/**
	 * Set by onNewExport and cleared by onEndExport, so nothing is drawn until an export has
	 * started.
	 */
	private boolean show=false;

	/**
	 * Only the three-argument constructor sets this; when false, the hover highlight and both
	 * mouse handlers do nothing.
	 */
	private boolean isInteractive=false;
   
   //on-screen segments of the export slices
   private List<LineSegment<ScreenPosition2D>> lines= new ArrayList<LineSegment<ScreenPosition2D>>();
   
   private boolean isCurrent;
  
   public KeyListener getKeyListener() {
		return null;
	}

   
   public MprExportRadialActor(MprExportManager manager,
                             MprFocusPointManager focusPointManager,
                             boolean interactive)
   {
		super(focusPointManager);
      isInteractive=interactive;

		manager.addEventListener(this);
   }

   /**
    * Leaves isInteractive false, giving a display-only actor.
    */
   public MprExportRadialActor(MprExportManager manager,
                             MprFocusPointManager focusPointManager)
   {
		super(focusPointManager);

		manager.addEventListener(this);
   }
   
	@Override
	public void cleanMemory() {
   } 
   	
	@Override
	public Cursor getActorCursor(MouseEvent e) {
		return null;
	}
   
   @Override
   public double getScopePriority(MouseEvent e) {
      // A constant priority, whatever the mouse position.
      return 0.3;
   }
   
   @Override
   public double getPaintPriority() {
      return 1;
   }
   
	@Override
	public void paint(Graphics g) {
		if ( !show || export == null 
         || export.getParameters().getExportType() != MprExportType.RADIAL) {
			return;
      }
      
		// Clips are applied to a copy so they do not leak into the caller's Graphics.
		Graphics2D g2 = (Graphics2D)g.create();
      
      //clip to the export focus point when this slice passes through it
      if ( Math.abs(imageSlice.
               computeSpacePosition3D(focusPointManager.getFocusPoint())
                  .getZ() )<1 ){
         g2.clip(computeClip(g2,focusPointManager));
      }
         
      //clip to the slice's own focus point when it differs
      if ( !imageSlice.getFocusPointManager().getFocusPoint().equals(
                     this.focusPointManager.getFocusPoint())){
         g2.clip(computeClip(g2,imageSlice.getFocusPointManager()));
      }
      

		List voxelResliceAxes=export.getVoxelResliceAxes();
      
      lines.clear();
      
      // Counts every reslice axes, including ones with no intersection, so the index matches the
      // progress value; e.g. with the first axes missing the slice, the third is still index 2.
      int count=0;
      for (Iterator iter=voxelResliceAxes.iterator();iter.hasNext();){
         VoxelResliceAxes axes=(VoxelResliceAxes)iter.next();
         
         Line2D line2D=
            imageSlice.getVoxelResliceAxes().computeIntersection(axes);
         
         // A null intersection draws nothing but still advances count.
         if ( line2D != null ){
            line2D=imageSlice.computeScreenLine(line2D);
         
            boolean selected=export.getProgressModel()!=null
               && export.getProgressModel().getValue()==count;
               
            if ( selected){
               g2.setColor(colorProgress);
            }
            else{
               g2.setColor(color);
            }
            
		      LineSegment line=paintLine(g2,line2D,selected);
            
            // paintLine may return null, so only segments actually drawn are kept for hit-testing.
            if ( line != null){
               lines.add(line);
            }
         }
         count++;      
      }
      
      //highlight the line closest to the mouse
      if ( isCurrent && isInteractive ){
         g2.setStroke(strokeSelected);
         g2.setColor(color);
         g2.setComposite(
               AlphaComposite.getInstance(AlphaComposite.SRC_ATOP
                  ,alphaSelected));
         
         // Integer.MAX_VALUE as the limit means the nearest segment is chosen however far the
         // mouse is.
         LineSegment<ScreenPosition2D> closestLineSegment=
            findClosestLineSegment(lines,lastActiveMousePosition,
               Integer.MAX_VALUE);
         
         if ( closestLineSegment != null ){
            closestLineSegment.drawLine(g2);
         }
      }
	}
   
	@Override
	public void setCurrent(boolean current) {
		// Repaints only on a real change, to avoid needless redraws.
		if ( isCurrent != current ){
			isCurrent=current;
			imageSlice.repaint();
      }
	}
   
	@Override
	public boolean isCurrent() {
		return isCurrent;
	}

   @Override
	public void setImageSlice(ImageSlice imageSlice){
		// The two adapters assigned below are inherited fields; both only act while the actor is
		// current.
		this.imageSlice=(MprImageWindowSlice)imageSlice;

		mouseMotionAdapter=new MouseMotionAdapter(){
         @Override
         public void mouseMoved(MouseEvent e){
            if ( isCurrent){
               lastActiveMousePosition=
                  new ScreenPosition2D(MprExportRadialActor.this.imageSlice,e);
               MprExportRadialActor.this.imageSlice.refresh();
            }
         }
		};
      
      mouseAdapter=new MouseAdapter(){
         @Override
			public void mousePressed(MouseEvent e){
            if ( isCurrent){
               onMousePressed(e);
            }
         }
         
         @Override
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

	private void onEndExport(){
		if( export != null){
			export.getEventProducer().removeEventListener(this);
      }

		export=null;

		show=false;
		imageSlice.refresh();
	}

	/**
	 * Re-sending the current export is ignored; a different one first ends the old export, so the
	 * actor never listens to two exports.
	 */
	private void onNewExport(MprExport export){
		if( this.export != export){
			if( this.export != null){
				onEndExport();
         }

			this.export=export;
			this.export.getEventProducer().addEventListener(this);

			//in the generic workspace, only show on slices perpendicular to the rotation axis
			show= ( ! (((MprImageWindow)export.getRefPanel().getImageSliceViewer())
                .getWorkspace() instanceof MprWorkspaceGeneric))
				|| (imageSlice.getVoxelResliceAxes() != null && export.getRotationAxe()
					.computeAngleInDegree(imageSlice.getVoxelResliceAxes().getZAxe()) < 0.5);

			imageSlice.refresh();
		}
	}
   
   private void onMousePressed(MouseEvent e){
      // Requires painted lines; the press stores the position that onMouseReleased later uses to
      // pick the nearest line.
      if (   export != null
            && !e.isConsumed()
            && !lines.isEmpty()
            && isInteractive
            ){
         lastActiveMousePosition=
            new ScreenPosition2D(imageSlice,e);
         e.consume();
      }
   }   
   
   private void onMouseReleased(MouseEvent e)
   {         
      if (export != null && !e.isConsumed() 
            && isInteractive
         && export.getParameters().getExportType()==MprExportType.RADIAL )
      {
         // A popup trigger is consumed without changing the axes.
         if ( e.isPopupTrigger()){
            e.consume();
            return;
         }
         
         LineSegment<ScreenPosition2D> closestLineSegment=
            findClosestLineSegment(lines,lastActiveMousePosition,
               Integer.MAX_VALUE);
         
         if ( closestLineSegment != null ){
            // The segment direction is a screen vector; mapping it and the screen origin to voxels
            // and subtracting removes the translation, leaving the in-plane voxel direction.
            ScreenPosition2D screenXAxe=new ScreenPosition2D(
                        closestLineSegment.getLine().getDirection().getX(),
                        closestLineSegment.getLine().getDirection().getY());
            
            VoxelPosition3D voxelXAxe= imageSlice.computeVoxelPosition(screenXAxe)
                  .minus(imageSlice.computeVoxelPosition(
                           new ScreenPosition2D(0.0,0.0))).getNormalized();
				// Y is the slice normal and Z = X × Y; e.g. X=(1,0,0), Y=(0,0,1) gives Z=(0,-1,0),
				// so the new plane holds both the picked line and the slice normal.
				VoxelPosition3D voxelYAxe= imageSlice.getVoxelResliceAxes().getZAxe().getNormalized();
				VoxelPosition3D voxelZAxe= voxelXAxe.crossProduct(voxelYAxe).getNormalized();
            
            VoxelResliceAxes newVoxelResliceAxes = new VoxelResliceAxes();
            newVoxelResliceAxes.setOrigin(focusPointManager.getFocusPoint());
            newVoxelResliceAxes.setXAxe(voxelXAxe);
            newVoxelResliceAxes.setYAxe(voxelYAxe);
            newVoxelResliceAxes.setZAxe(voxelZAxe);

				export.getExportPanel().setVoxelResliceAxes(newVoxelResliceAxes);
         }
         // Cleared so a later release without a new press picks nothing.
         lastActiveMousePosition=null;
         e.consume();
      }
   }
   
	@Override
	public void eventReceived(Event event) {
		if( event instanceof MprExportStartEvent){
			MprExportStartEvent evt= (MprExportStartEvent)event;

			onNewExport(evt.getExport());
		}
		else if( event instanceof MprExportEndEvent){
			MprExportEndEvent evt= (MprExportEndEvent)event;
			// End events for any other export are ignored.
			if( evt.getExport() == export){
				onEndExport();
         }
		}
		else if( event instanceof MprExportParamChangedEvent){
			onParametersChanged();
      }
	}

	@Override
	public void buildPopupMenu(JComponent menu, MouseEvent me) {
	}
}
