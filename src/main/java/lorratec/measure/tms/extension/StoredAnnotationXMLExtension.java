package lorratec.measure.tms.extension;

import com.lorratec.annotation.repository.AnnotationRepositoryApi;
import com.lorratec.annotation.repository.event.StoredAnnotationEvent;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.annotation.semantics.SemanticSerializedData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import lorratec.extention.BasicExtension;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class StoredAnnotationXMLExtension extends BasicExtension implements IEventListener {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private File directory;

	public StoredAnnotationXMLExtension() {
		super();
	}

	@Override
	public boolean performLoadingOperations(Map<String, String> map) {
		try {
			// Any failure here, including a missing "dir" entry, is only logged, and the listener
			// is still registered and true returned. If directory stays null, later files resolve
			// against the working directory.
			directory = new File(map.get("dir"));
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
		}
		catch (Throwable t) {
			LOGGER.error("Impossible to get/create the directory where the xml files must be put", t);
		}
		AnnotationRepositoryApi.getInstance().getEventProducer().addEventListener(this);

		return true;
	}

	@Override
	public void eventReceived(Event<?> event) {
		if (event instanceof StoredAnnotationEvent) {
			SemanticSerializedData data = ((StoredAnnotationEvent) event).getSource();
			// Millisecond timestamps name the files; when two events fall in the same millisecond
			// a numeric suffix is appended so the later one gets its own file.
			String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS").format(new Date());
			File annotationFile = new File(directory, timeStamp + ".xml");
			int suffix = 1;
			while (annotationFile.exists()) {
				annotationFile = new File(directory, timeStamp + "_" + suffix++ + ".xml");
			}
			try {
				// A write failure is logged and that event's data is not saved.
				FileUtils.writeStringToFile(annotationFile, data.getData(), StandardCharsets.UTF_8);
			}
			catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
}
