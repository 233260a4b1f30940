/*
 * Stores measure annotations received as a JSON list and can forward them to remote servers.
 * perform parses the JSON into AnnotationResource objects, has MeasureService save them when their
 * document exists and log the change, and, when isFromTmr is true, passes both the raw JSON and
 * the parsed list to sendToRemoteServers. With MeasureDataModel.MEASURE_POINTS_CONVERSION on,
 * resources accepted by isBackwardsCompatibleAnnotation are converted to MeasureDataModel and
 * queued as an AddMeasuresMessage, and the rest are queued as JSON; with it off, the JSON is
 * queued as is.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.Point;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.annotation.calculation.Calculation;
import com.lorratec.model.core.annotation.calculation.Measure;
import com.lorratec.model.core.annotation.markup.GeometricShape;
import com.lorratec.model.core.annotation.markup.Markup;
import com.lorratec.model.core.annotation.markup.ShapeMarkup;
import com.lorratec.model.core.annotation.markup.TextMarkup;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.enums.PointType;
import com.lorratec.model.core.resources.AnnotationResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.measure.message.AddMeasuresJsonMessage;
import lorratec.measure.message.AddMeasuresMessage;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class AddMeasuresMessageJsonHandler implements MessageHandler<AddMeasuresJsonMessage>{
	/** A logger. */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
	
	/**
	 * Returns an empty Message on success. Any exception becomes a single ErrorMessage holding the
	 * exception message, for example a bad JSON payload or a store that cannot be cast to
	 * LorratecDatabaseStoreInterface.
	 */
	public Message perform(AddMeasuresJsonMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException,
	NoDBconnectionException{
		
		Message answer = new Message();
 		
		try{
			
			List<AnnotationResource> annotationResources = 
					JsonUtil.fromJsonList(msg.getJson(), AnnotationResource.class); 
			
			MeasureService measureService = MeasureService.getInstance();
			// Saving comes before logging and forwarding, so a failed save skips both and nothing
			// reaches the remote servers.
			measureService.saveMeasuresIfDocumentExists(annotationResources,
					(LorratecDatabaseStoreInterface) momoRMIImpl.getLorratecSQL());

			measureService.logMeasuresModifications(annotationResources, (LorratecDatabaseStoreInterface) momoRMIImpl.getLorratecSQL(), momoRMIImpl.getConnectionInfo());
			LOGGER.info("Measure added (" + annotationResources.toString() + ")");
			
			if (msg.isFromTmr()) {
				Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// Passing both forms lets sendToRemoteServers skip a second parse, or skip
				// re-serializing when conversion is off.
				sendToRemoteServers(msg.getJson(), annotationResources, remoteServers);
			}
		}catch(Exception e){
	      	LOGGER.error(e.getMessage(), e);
	      	answer.put(new ErrorMessage(e.getMessage()));
	    }
		return answer;
	}
	
	/**
	 * Takes the same resources as JSON, as a parsed list, or both. The branch in use derives its
	 * form from the other when its own is null or empty, and returns without queuing when both
	 * are. Each queued message gets its own random UUID string and goes to the same remoteServers
	 * vector. Exceptions are not caught here.
	 */
	public static void sendToRemoteServers(String jsonAnnotationResources, List<AnnotationResource> annotationResources,
			Vector<RemoteServer> remoteServers) throws IOException {
		if (MeasureDataModel.MEASURE_POINTS_CONVERSION) {
			if (annotationResources == null || annotationResources.isEmpty()) {
				if (jsonAnnotationResources == null || jsonAnnotationResources.isEmpty()) {
					return;
				}
				annotationResources = JsonUtil.fromJsonList(jsonAnnotationResources, AnnotationResource.class);
			}
			List<MeasureDataModel> measureDataModels = new ArrayList<>();
			List<AnnotationResource> notBackwardsCompatibleAnnotations = new ArrayList<>();
			// Example: take an SUV measure whose first two images come from different series, a
			// short axis measure on a calibrated image, and a measure of another type on one
			// series with no region points. The first and third are converted, and the second goes
			// in the JSON message.
			for (AnnotationResource annotationResource: annotationResources) {
				if (isBackwardsCompatibleAnnotation(annotationResource)) {
					MeasureDataModel measureDataModel = MeasureDataModelConverter.getInstance().convert(annotationResource);
					measureDataModels.add(measureDataModel);
				} else {
					notBackwardsCompatibleAnnotations.add(annotationResource);
				}
			}
			// One call queues up to two messages, one per non-empty group.
			if (!measureDataModels.isEmpty()) {
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(
						new SendMessageToRemoteServerReceiverVector(
								new AddMeasuresMessage(measureDataModels, false), 
								UUID.randomUUID().toString()),
						remoteServers
						);
			}
			if (!notBackwardsCompatibleAnnotations.isEmpty()) {
				String jsonNotBackwardsCompatibleAnnotations = JsonUtil.toJsonList(notBackwardsCompatibleAnnotations, AnnotationResource.class);
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(
						new SendMessageToRemoteServerReceiverVector(
								new AddMeasuresJsonMessage(jsonNotBackwardsCompatibleAnnotations, false), 
								UUID.randomUUID().toString()),
						remoteServers
						);
			}
		} else {
			// JSON that was supplied is forwarded unchanged.
			if (jsonAnnotationResources == null || jsonAnnotationResources.isEmpty()) {
				if (annotationResources == null || annotationResources.isEmpty()) {
					return;
				}
				jsonAnnotationResources = JsonUtil.toJsonList(annotationResources, AnnotationResource.class);
			}
			routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(
					new SendMessageToRemoteServerReceiverVector(
							new AddMeasuresJsonMessage(jsonAnnotationResources, false), 
							UUID.randomUUID().toString()),
					remoteServers
					);
		}
	}

	/**
	 * Gives true only for a measure with a type that getType maps to a non-null value. When the
	 * first two images come from different series, the type must be SUV. Otherwise no markup point
	 * may be a region point, and a SHORT_AXIS measure also needs an uncalibrated image and series.
	 * A null at any level gives false.
	 */
	public static boolean isBackwardsCompatibleAnnotation(AnnotationResource annotationResource) {
		boolean isBackwardsCompatible = false;
		SemanticAnnotation semanticAnnotation = annotationResource != null ? annotationResource.getAnnotation() : null;
		Calculation calculation = semanticAnnotation != null ? semanticAnnotation.getCalculation() : null;
		Measure measure = calculation != null ? calculation.getMeasure() : null;
		MeasureType measureType = measure != null ? MeasureType.getType(measure.getType()) : null;
		List<Image> annotationImages = semanticAnnotation != null ? semanticAnnotation.getImages() : null;
		if (measureType != null) {
			boolean fusionViewer = false;
			// Only the first two images are compared, by series internal ID. A missing image or
			// series counts as an empty ID, so two images without series are not treated as
			// fusion.
			if (annotationImages != null && annotationImages.size() > 1) {
				Image firstImage = annotationImages.get(0);
				Series firstSeries = firstImage != null ? firstImage.getSeries() : null;
				String firstSeriesInternalId = firstSeries != null ? firstSeries.getInternalId() : "";
				Image secondImage = annotationImages.get(1);
				Series secondSeries = secondImage != null ? secondImage.getSeries() : null;
				String secondSeriesInternalId = secondSeries != null ? secondSeries.getInternalId() : "";
				if (!firstSeriesInternalId.equals(secondSeriesInternalId)) {
					fusionViewer = true;
				}
			}
			if (fusionViewer) { // On fusion images only SUV measures are converted
				if (measureType == MeasureType.SUV) {
					isBackwardsCompatible = true;
				}
			} else if (!usesRegionPoint(semanticAnnotation)) { // Annotations using region points are not converted
				if (measureType == MeasureType.SHORT_AXIS) { // Short axis measures are converted only when uncalibrated
					// semanticAnnotation is non-null here, since measureType was derived from it.
					// A missing annotated image or series counts as uncalibrated.
					Image annotatedImage = semanticAnnotation.retrieveAnnotatedImage();
					boolean isImageCalibrated = annotatedImage != null && annotatedImage.isCalibrated();
					Series series = annotatedImage != null ? annotatedImage.getSeries() : null;
					boolean isSeriesCalibrated = series != null && series.isCalibrated();
					if (!isImageCalibrated && !isSeriesCalibrated) {
						isBackwardsCompatible = true;
					}
				} else {
					isBackwardsCompatible = true;
				}
			}
		}
		return isBackwardsCompatible;
	}

	/**
	 * True when the text markup point or any shape markup point has type REGION_POINT; null
	 * markup, shapes or points count as no match.
	 */
	private static boolean usesRegionPoint(SemanticAnnotation semanticAnnotation) {
		boolean usesRegionPoint = false;
		Markup markup = semanticAnnotation != null ? semanticAnnotation.getMarkup() : null;
		TextMarkup textMarkup = null;
		ShapeMarkup shapeMarkup = null;
		if (markup != null) {
			textMarkup = markup.getTextMarkup();
			shapeMarkup = markup.getShapeMarkup();
		}
		if (textMarkup != null) {
			Point textMarkupPoint = textMarkup.getPoint();
			usesRegionPoint = usesRegionPoint || (textMarkupPoint != null && textMarkupPoint.getPointType() == PointType.REGION_POINT);
		}
		if (!usesRegionPoint && shapeMarkup != null) {
			GeometricShape geometricShape = shapeMarkup.getGeometricShape();
			List<Point> shapeMarkupPoints = geometricShape != null ? geometricShape.getPoints() : null;
			if (shapeMarkupPoints != null && !shapeMarkupPoints.isEmpty()) {
				usesRegionPoint = usesRegionPoint ||
						shapeMarkupPoints.stream().anyMatch(p -> p != null && p.getPointType() == PointType.REGION_POINT);
			}
		}
		return usesRegionPoint;
	}
}
