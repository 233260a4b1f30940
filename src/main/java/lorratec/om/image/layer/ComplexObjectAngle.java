/*
 * Draws a three-point angle measurement on an image slice. Clicks one to three call setPoint1,
 * setPoint2 and setPoint3; before the third click, mouse moves drag the free end of the line being
 * drawn. setPoint1 builds the angle and its first line, setPoint2 fixes that line's end and starts
 * the second line from the same first point, and setPoint3 finishes both lines, places the label
 * and fills the move group. They must run in that order, since each uses objects the previous one
 * built. loadFromDataModel replays the three steps from a stored measure, and getDataModel writes
 * points, label, value and colour back when an update is pending.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.AngleDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectAngle extends ComplexObject{
	/**
	 * Static, so every instance shares it; it stays at 3.
	 */
	private static int nbOfClicks = 3;
	/**
	 * Filled in setPoint3, emptied by removeMoveGroups and returned by getMoveGroups.
	 */
	private MoveGroup angleGroup = new MoveGroup(this);
	
	/**
	 * Constructeur de la classe ComplexObjectAngle.
	 */
	public ComplexObjectAngle(){
		super();
	}
	
	/**
	 * Constructeur.
	 * @param measure qui contient les données de la mesure Angle.
	 * @param imageSlice
	 */
	public ComplexObjectAngle(AngleDataModel measure, ImageSlice imageSlice){
		super();
		// The inherited dataModel is later read by loadFromDataModel and written by getDataModel.
		dataModel = measure;
		currentImageSlice = imageSlice;
	}
	
	@Override
	public void loadFromDataModel(){
		// Indices 1 to 3 match those used by setPoint in getDataModel.
		setPoint1(toImagePoint(dataModel.getPointAt(1)));
		setPoint2(toImagePoint(dataModel.getPointAt(2)));
		setPoint3(toImagePoint(dataModel.getPointAt(3)));
		// Runs after setPoint3 has computed a label position, so the stored label position
		// replaces the computed one.
		getParams().getBasicAngle().getParams().getLabelPosition().getParams()
		.setImagePoint(toImagePoint(dataModel.getLabelPosition()));
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
	}
	
	@Override
	protected ComplexObjectParams initialiseParams(){
		return new ComplexObjectAngleParams();
	}
	
	@Override
	public void actionWhenClick(MouseEvent me){
		if(currentImageSlice!=null){
			ImagePoint meImagePoint=toImagePoint(new ScreenPoint(me.getX(),me.getY()),currentImageSlice);
			// nbClicks picks which point this click sets; any other count is ignored.
			if(nbClicks==1){
				setPoint1(meImagePoint);
			}else if(nbClicks==2){
				setPoint2(meImagePoint);
			}else if(nbClicks==3){
				setPoint3(meImagePoint);
				// When notRecorded is set, the third click still completes the shape, but no data
				// model is created and the measure is not completed.
				if(!notRecorded){
					if(dataModel==null){
						dataModel = new AngleDataModel(false);
						initiateMeasureDataModel(dataModel);
					}
					measureCompleted(true);
				}
			}
		}
	}
	
	/**
	 * Remplit le premier point de l'angle avec le point clique
	 * @param point de l'image où l'utilisateur à clique
	 */
	public void setPoint1(ImagePoint point){
		// Each call builds a new angle, so calling it again discards any earlier points.
		getParams().setBasicAngle(new BasicObjectAngle(new BasicObjectLine(point,this),
				new BasicObjectLine(this),this));
		addBasicObject(getParams().getBasicAngle().getFirstLine(),true);
		addBasicObject(getParams().getBasicAngle().getFirstLine().getFirstExtremity(),true);
		addBasicObject(getParams().getBasicAngle().getFirstLine().getSecondExtremity(),true);
	}
	
	/**
	 * Remplit le deuxieme point de l'angle avec le point clique
	 * @param point de l'image où l'utilisateur à clique
	 */
	public void setPoint2(ImagePoint point){
		getParams().getBasicAngle().getFirstLine().getSecondExtremity().getParams().setImagePoint(point);
		// Both lines now hold the same first extremity object, so they meet at the first clicked
		// point, and moving that point moves both lines.
		getParams().getBasicAngle().getSecondLine().setFirstExtremity(getParams().getBasicAngle().getFirstLine().getFirstExtremity()); //Partager le meme premier point
		// The second line's free end starts at the second point and is moved by actionWhenMove
		// until the third click.
		getParams().getBasicAngle().getSecondLine().getSecondExtremity().getParams().setImagePoint(point);
		addBasicObject(getParams().getBasicAngle().getSecondLine(),true);
		// The shared first extremity is not added again, since setPoint1 already added it.
		addBasicObject(getParams().getBasicAngle().getSecondLine().getSecondExtremity(),true);
	}
	
	/**
	 * Remplit le troisieme point de l'angle avec le point clique
	 * @param point de l'image où l'utilisateur à clique
	 */
	public void setPoint3(ImagePoint point){
		getParams().getBasicAngle().getSecondLine().getSecondExtremity().getParams().setImagePoint(point);
		getParams().getBasicAngle().getFirstLine().finishLine();
		getParams().getBasicAngle().getSecondLine().finishLine();
		getParams().getBasicAngle().computeLabelPosition();
		addBasicObject(getParams().getBasicAngle(),false);
		//Les deux lignes
		angleGroup.addMovedBasicObject(getParams().getBasicAngle().getFirstLine());
		angleGroup.addMovedBasicObject(getParams().getBasicAngle().getSecondLine());
		//L'angle
		angleGroup.addIndependentBasicObject(getParams().getBasicAngle());
		//Les deux extrémités de la première ligne
		angleGroup.addIndependentBasicObject(getParams().getBasicAngle().getFirstLine().getFirstExtremity());
		angleGroup.addIndependentBasicObject(getParams().getBasicAngle().getFirstLine().getSecondExtremity());
		//Le troisième point
		angleGroup.addIndependentBasicObject(getParams().getBasicAngle().getSecondLine().getSecondExtremity());
		// Called last, once every basic object of the angle exists.
		setBasicObjectsActionsProducer();
	}
	
	/**
	 * Cree l'angle avec les points passes en parametre
	 * @param point1 Premier point de l'angle
	 * @param point2 Deuxieme point de l'angle
	 * @param point3 Troisieme point de l'angle
	 */
	public void createAngle(ImagePoint point1,ImagePoint point2,ImagePoint point3){
		setPoint1(point1);
		setPoint2(point2);
		setPoint3(point3);
	}
	
	@Override
	public void actionWhenMove(MouseEvent me){
		if(currentImageSlice!=null){
			ImagePoint meImagePoint=toImagePoint(new ScreenPoint(me.getX(),me.getY()),currentImageSlice);
			// After the first click the first line's free end follows the cursor; after the
			// second, the second line's does. From the third click on, moves change nothing.
			if(nbClicks==1){
				getParams().getBasicAngle().getFirstLine().getSecondExtremity().getParams().setImagePoint(meImagePoint);
			}else if(nbClicks==2){
				getParams().getBasicAngle().getSecondLine().getSecondExtremity().getParams().setImagePoint(meImagePoint);
			}
		}
	}
	
	@Override
	protected void actionWhenPressed(MouseEvent me){}
	
	@Override
	protected void actionWhenDragged(MouseEvent me){}
	
	@Override
	public int getNbOfClicks(){
		return nbOfClicks;
	}
	
	@Override
	public List<Action> getActions(){
		return getCommonActions();
	}
	
	@Override
	protected void removeMoveGroups(){
		angleGroup.clearAll();
	}
	
	@Override
	public ComplexObjectAngle newComplexObject(){
		return new ComplexObjectAngle();
	}
	
	@Override
	protected List<MoveGroup> getMoveGroups(){
		// A new list is built on each call, holding only the angle group.
		List<ComplexObject.MoveGroup> listMoveGroup = new ArrayList<ComplexObject.MoveGroup>();
		listMoveGroup.add(angleGroup);
		return listMoveGroup;
	}
	
	@Override
	public ComplexObjectAngleParams getParams(){
		return (ComplexObjectAngleParams)super.getParams();
	}
	
	@Override
	public void setParams(ComplexObjectParams complexObjectParams){
		// Params of any other type are ignored without error.
		if(complexObjectParams instanceof ComplexObjectAngleParams){
			super.setParams(complexObjectParams);
		}
	}
	
	@Override
	public MeasureDataModel getDataModel(){
		// Returns null until a data model exists and the angle has been built.
		if(dataModel != null && getParams().getBasicAngle()!=null){
			// The model is rebuilt only while measureisBeingUpdated is set; the flag is cleared
			// afterwards, so later calls return it unchanged.
			if(measureisBeingUpdated){
				String caption = dataModel.getCaption(MeasureValueType.ANGLE_A1);
				String description = dataModel.getDescription(MeasureValueType.ANGLE_A1);
				dataModel.setLabelPosition(buildContextualPoint(getParams().getBasicAngle().getParams()
						.getLabelPosition().getParams().getPoint()));
				dataModel.setUnit("°");
				//Getting point1
				dataModel.setPoint(buildContextualPoint(getParams().getBasicAngle().getFirstLine()
						.getFirstExtremity().getParams().getPoint()),1);
				//Getting point2
				dataModel.setPoint(buildContextualPoint(getParams().getBasicAngle().getFirstLine()
						.getSecondExtremity().getParams().getPoint()),2);
				//Getting point3
				dataModel.setPoint(buildContextualPoint(getParams().getBasicAngle().getSecondLine()
						.getSecondExtremity().getParams().getPoint()),3);
				// A label value of "-1" adds no value to the model.
				if(!"-1".equals(getParams().getBasicAngle().getLabelValue())){
					dataModel.addValue(getParams().getBasicAngle().getLabelValue(),caption,
							MeasureValueType.ANGLE_A1,description);
				}
				
				// Stored as "r,g,b", for example "255,0,0", the string read back through ColorRGB
				// in loadFromDataModel.
				dataModel.setColorRGB(getColor().getRed()+","+getColor().getGreen()+","+getColor().getBlue());
				measureisBeingUpdated = false;
			}
			return dataModel;
		}else{
			return null;
		}
	}
}
