package telvetro.om.image.dynamic;

import com.lorratec.core.collection.CollectionsUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.util.VectorUtilities;

public class DynamicImageSequenceManager {
	
	public enum DynamicImageType {
		MR_GE_SIEMENS, // MR , sous-type GE/SIEMENS
		MR_OTHER, // MR , sous-type toshiba/philips/technicare ?
		US, // US Duplex et PW (= categorie Multi-frame) 
		XA,
		SC_MF, // US Echo vidéo (= categorie Multi-frame) 
		ROTATING_MIP,
		OTHER // Cas general
	}
	
	public static interface DynamicImageSequenceStateListener {
		public void onPlaying(boolean playing);
		public void onDurationChanged(int durationInMillis);
	}
	
	private Map<Object, DynamicImageSequence> groups = new HashMap<Object, DynamicImageSequence>();
	private List<DynamicImageSequence> sequences;
	private final DisplayedStudy study;
	private List<DynamicImageSequenceStateListener> listeners = new ArrayList<DynamicImageSequenceStateListener>();
	private Object sync = new Object();

	private List<dicomHeader> headers = new ArrayList<dicomHeader>();
	private Map<dicomHeader, DynamicImageSequence> headersToSequences = new HashMap<dicomHeader, DynamicImageSequence>();
	private Map<DynamicImageSequence, List<dicomHeader>> sequencesToHeaders = new HashMap<DynamicImageSequence, List<dicomHeader>>();
	
	public DynamicImageSequenceManager(DisplayedStudy study) {
		this.study = study;
		this.sequences = new ArrayList<DynamicImageSequence>();
	}
	
	/**
	 * Inits the dynamic sequences according to preloaded headers. Returns true if the init was successful.
	 */
	public boolean init() {
		List<dicomHeader> headers = study.getDicomStudy().getPreloadedDicomHeaders();
		if (headers != null) {
			this.headers = headers;
			int i = 0;
			for (dicomHeader header : headers) {
				addHeader(header, i, i == headers.size() -1);
				i++;
			}
			return true;
		}
		return false;
	}
	
	public void addListener(DynamicImageSequenceStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	public void removeListener(DynamicImageSequenceStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Adds an image to the manager
	 * @param image The image index 
	 * @param displayedImage The image and param
	 * @return True if a new dynamic sequence was created
	 */
	public boolean addImage(int image, DicomImageAndParam displayedImage) {
		dicomImage di = displayedImage.getDicomImage();
		dicomHeader header = di.getDicomHeader();
		DynamicImageSequence sequence = headersToSequences.get(header);
		boolean createSlices = false;
		short nbSlices = study.getDicomStudy().getNbSlices();
		
		// A known header means its sequence already exists, so the image only needs appending.
		if (sequence != null) { // Header already known => sequence of list should be created and filled
			sequence.addImage(displayedImage);
		} else {
			if (!headers.contains(header)) headers.add(header);
			boolean isLast = areHeadersLoaded();
			createSlices = addHeader(header, image, isLast);

			// The last header arrived but the first sequence holds no images, so the sequences
			// were just rebuilt and all loaded images must be placed again.
			if (isLast && sequences.get(0).isEmpty()) { // Header not known but sequences already initialized and empty => a full initialisation was made
				// We should regroup the images for the sequence
				for (int i = 0; i < nbSlices; i++) {
					DicomImageAndParam image2 = study.getDicomImageAndParams().get(i);
					sequence = headersToSequences.get(image2.getDicomImage().getDicomHeader());
					if (sequence != null) sequence.addImage(image2); // Warning... could happen in some cases where image not preloaded ?
				}
			} else { // Header not known and sequences may now be initialized.
				sequence = headersToSequences.get(header);
				// We should add the image to the sequence if it exists
				if (sequence != null) sequence.addImage(displayedImage); // Warning... could happen in some cases where image not preloaded ?
			}
		}
		
		return createSlices;
	}

	public boolean areHeadersLoaded() {
		return headers.size() == study.getDicomStudy().getNbSlices();
	}

	public static DynamicImageType getImageType(dicomHeader header) {
		Object modality = header.getTlvValue(524310); // (0008,0016) SOP Class UID
		if (modality != null) {
			if (modality.equals("1.2.840.10008.5.1.4.1.1.4")) { // MR
				// An MR header carrying the cardiac image count tag counts as the GE/SIEMENS
				// sub-type.
				if (header.getTlvValue(1577104) != null) { // GE/SIEMENS
					return DynamicImageType.MR_GE_SIEMENS;
				}
				return DynamicImageType.MR_OTHER;
			} else if (modality.equals("1.2.840.10008.5.1.4.1.1.3.1") || modality.equals("1.2.840.10008.5.1.4.1.1.6.1")) { // US Multiframe
				return DynamicImageType.US;
			} else if (modality.equals("1.2.840.10008.5.1.4.1.1.12.1")) { // XA
				return DynamicImageType.XA;
			} else if (modality.equals("1.2.840.10008.5.1.4.1.1.7.4")) { // US Multiframe Secondary capture
				// A multi-frame secondary capture counts as US echo only if it has a recommended
				// frame rate; otherwise it falls through to the comment check.
				if (header.getTlvValue(532804) != null) { // US echo
					return DynamicImageType.SC_MF;
				}
			}
			
			String comments = (String)header.getTlvValue(2113536); // (0020,4000) Image Comments
			// Any SOP class whose image comments start with ROTATING_MIP is a rotating MIP.
			if (comments != null && comments.startsWith("ROTATING_MIP")) {
				return DynamicImageType.ROTATING_MIP;
			}
		}
		return DynamicImageType.OTHER;
	}
	
	/**
	 * Adds a header to global sequence
	 * @return True if a new sequence was created
	 */
	public synchronized boolean addHeader(dicomHeader header, int image, boolean completeInitialisation) {
		synchronized (sync) {
			if (header == null || header.isEmpty()) return false;
			
			DynamicImageType type = getImageType(header);
			DynamicImageSequence sequence;
			
			// OTHER and ROTATING_MIP images never split: they all go into the first sequence,
			// created on first use.
			if (type == DynamicImageType.OTHER || type == DynamicImageType.ROTATING_MIP) { // These images all go into a single sequence
				boolean createSlices = false;
				if (type == DynamicImageType.ROTATING_MIP) {
					if (sequences.isEmpty()) {
						sequences.add(new DynamicImageSequence());
						createSlices = true;
					}
					sequence = sequences.get(0);
					
					// Every known header is indexed again for the rotating MIP, each time against
					// the whole slice count.
					for (dicomHeader dh : headers) {
						sequence.init(dh, study.getDicomStudy().getNbSlices());
						indexHeaderForList(dh, sequence);
					}
				} else {
					if (sequences.isEmpty()) {
						sequences.add(new DynamicImageSequence());
						createSlices = true;
					}
					sequence = sequences.get(0);
					
					indexHeaderForList(header, sequence);
				}
				return createSlices;
			} else if (completeInitialisation) {
				int sortField = -1;
				if (type == DynamicImageType.US || type == DynamicImageType.XA || type == DynamicImageType.SC_MF) { // US : On part du Multi-frame, chaque fichier donne lieu a plusieurs sequences qu'on regroupe
					sortField = 2097171; // (0020,0013) Instance Number
					for (dicomHeader header2 : headers) {
						dispatchImageInSequence(header2, sortField, sequences);
					}
					
					// A single sequence from instance numbers means the split did not separate
					// anything, so grouping restarts by series number.
					if (sequences.size() == 1) {
						sortField = 2097169; // on reessaie avec le Series Number (0020,0011)
						groups.clear();
						sequences.clear();
						for (dicomHeader header2 : headers) {
							dispatchImageInSequence(header2, sortField, sequences);
						}
					}
				} else if (type == DynamicImageType.MR_OTHER || type == DynamicImageType.MR_GE_SIEMENS) {
					sortField = 2097202; // (0020,0032) Image Position (Patient)
					for (dicomHeader header2 : headers) {
						dispatchImageInSequence(header2, sortField, sequences);
					}
				}
				
				final int sortOn = sortField;

				// Sequences are then grouped by series UID, series are taken in UID order, and
				// within a series sequences follow the sort field's value.
				List<DynamicImageSequence> newSequences = removeEmptyAndGroupSingle(sortField);
				
				// Group the sequences by series instance UID
				Map<String, List<DynamicImageSequence>> sequencesBySeriesUID = CollectionsUtils.classify(
						newSequences, new CollectionsUtils.KeyExtractor<String, DynamicImageSequence>() {
							@Override
							public String getKey(DynamicImageSequence object1) {
								List<dicomHeader> seq1 = sequencesToHeaders.get(object1);
								return seq1.get(0).getTlvValue(2097166).toString();
							}
				});
				Set<String> seriesUIDs = sequencesBySeriesUID.keySet();
				Vector<String> sortedSeriesUIDs = VectorUtilities.sort (new ArrayList<String>(seriesUIDs), new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
				
				sequences = new ArrayList<DynamicImageSequence>();
				for (String string : sortedSeriesUIDs) {
					List<DynamicImageSequence> seqs = sequencesBySeriesUID.get(string);
					List<DynamicImageSequence> sortedSeqs = VectorUtilities.sort(seqs, new Comparator<DynamicImageSequence>() {
						@Override
						public int compare(DynamicImageSequence o1, DynamicImageSequence o2) {
							try {
								float order1 = getSequenceOrder(o1, sortOn);
								float order2 = getSequenceOrder(o2, sortOn);
								return ((Float)order1).compareTo(order2);
							} catch (Throwable e) {
								// A failed comparison puts the first sequence first.
								return -1;
							}
						}
					});
					sequences.addAll(sortedSeqs);
				}

				// Init nb images with the real size of the list
				for (DynamicImageSequence sequence2 : sequences) {
					// Each sequence's image count becomes its header count, overriding
					// header-declared counts.
					sequence2.setNumberOfImages(sequencesToHeaders.get(sequence2).size());
				}
				return true;
			}
		}
		return false;
	}

	private float getSequenceOrder(DynamicImageSequence object, int tag) {
		Object value = sequencesToHeaders.get(object).get(0).getTlvValue(tag);
		if (value instanceof Integer) {
			return (float)(Integer)value;
		} else if (value instanceof Float) {
			return (Float)value;
		} else if (value instanceof List) {
			// For a list value such as Image Position (Patient), the third element, z, gives the
			// order.
			Object subValue = ((List<?>)value).get(2);
			if (subValue instanceof Float) {
				return (Float)subValue;
			} else if (subValue instanceof Integer) {
				return (Integer)subValue;
			}
		}
		// Values of other types all sort as 0.
		return 0;
	}

	/**
	 * Removes empty dynamic sequences and regroups sequences with a single image by series
	 * @param sortField The sorting field used to identify groups
	 * @return the new sequences list
	 */
	private List<DynamicImageSequence> removeEmptyAndGroupSingle(int sortField) {
		List<DynamicImageSequence> newSequences = new ArrayList<DynamicImageSequence>(sequences);
		// Remove empty sequences and regroup sequences with only one image
		List<dicomHeader> singleImages = new ArrayList<dicomHeader>();
		// The walk runs backwards so removals do not shift entries not yet visited.
		for (int i = newSequences.size() - 1; i >= 0; i--) {
			DynamicImageSequence sequence = newSequences.get(i);
			List<dicomHeader> headers = sequencesToHeaders.get(sequence);
			if (headers.isEmpty()) {
				newSequences.remove(sequence);
			} else if (headers.size() == 1) {
				dicomHeader header = headers.get(0); 
				
				singleImages.add(header);
				newSequences.remove(sequence);
				
				String sequenceKey = getSequenceKey(header, sortField);
				// The single image's old group key is dropped so regrouping by series UID does not
				// reuse its old sequence.
				if (sequenceKey != null) groups.remove(sequenceKey);
			}
		}
		for (dicomHeader header : singleImages) {
			// Single images are merged into one sequence per series.
			dispatchImageInSequence(header, 2097166, newSequences); // (0020,000E) Series Instance UID
		}
		return newSequences;
	}

	private DynamicImageSequence dispatchImageInSequence(dicomHeader header, int field, List<DynamicImageSequence> sequences) {
		String value = getSequenceKey(header, field);
		DynamicImageSequence list = null;
		// A header missing the series UID or the field gets a null key, so each such header starts
		// a new sequence.
		if (value != null) list = groups.get(value);
		
		if (list == null) {
			list = new DynamicImageSequence();
			sequences.add(list);
			groups.put(value, list);
		}
		
		indexHeaderForList(header, list);
		list.init(header, study.getDicomStudy().getNbSlices());
		return list;
	}

	private void indexHeaderForList(dicomHeader header, DynamicImageSequence list) {
		headersToSequences.put(header, list);
		List<dicomHeader> headers = sequencesToHeaders.get(list);
		if (headers == null) {
			headers = new ArrayList<dicomHeader>();
			sequencesToHeaders.put(list, headers);
		}
		headers.add(header);
	}

	private String getSequenceKey(dicomHeader header, int field) {
		if (header != null) {
			Object seriesInstanceUid = header.getTlvValue(2097166); // (0020,000E) Series Instance UID
			Object fieldValue = header.getTlvValue(field);
			if (seriesInstanceUid != null && fieldValue != null) {
				// The key joins series UID and field value, so equal values in different series
				// stay apart.
				return seriesInstanceUid.toString() + fieldValue.toString();
			}
		}
		return null;
	}
	
	public DynamicImageSequence getSequence(int index) {
		if (index >= 0 && index < sequences.size()) {
			return sequences.get(index);
		}
		return null;
	}
	
	public int getNumberOfSequences() {
		return sequences.size();
	}

	public void setGlobalDuration(int durationInMillis) {
		for (DynamicImageSequence sequence : sequences) {
			sequence.setDurationInMillis(durationInMillis);
		}
		
		for (DynamicImageSequenceStateListener listener : listeners) {
			listener.onDurationChanged(durationInMillis);
		}
	}

	public void onHeadersLoaded() {
		// Every sequence gets the longest loop length, so all loop in the same time.
		int maxDuration = -1;
		for (DynamicImageSequence sequence : sequences) {
			maxDuration = Math.max(sequence.getDurationInMillis(), maxDuration);
		}
		setGlobalDuration(maxDuration);
	}

	/**
	 * Sets the current time for a given sequence. If a refSequence is given only synchronized sequences (corresponding to it) are set at the given time
	 * @param refSequence The refsequence against which the time will be set, may be null
	 * @param millis The new time
	 */
	public void setAtTime(DynamicImageSequence refSequence, long millis) {
		for (DynamicImageSequence sequence : sequences) {
			// Without a reference, only dynamic sequences move; with one, it moves, and so do all
			// dynamic sequences if it is dynamic too.
			if (
				(refSequence == null && sequence.isGenuineDynamic()) 
				|| (refSequence == sequence) 
				|| (refSequence != null && (refSequence.isGenuineDynamic() && sequence.isGenuineDynamic()))
			) {
				sequence.setAtTime(millis);
			}
		}
	}
	
	
	public void setPlaying(boolean playing) {
		synchronized (sync) {
			for (DynamicImageSequence sequence : sequences) {
				sequence.setPlaying(playing);
			}
			for (DynamicImageSequenceStateListener listener : listeners) {
				listener.onPlaying(playing);
			}
		}
	}
	
	public boolean isPlaying() {
		if (sequences != null && !sequences.isEmpty()) {
			return sequences.get(0).isPlaying();
		}
		return false;
	}

	/**
	 * True when i is the global index at which some sequence starts, counting images of all
	 * sequences in order.
	 */
	public boolean isFirstImageOfSequence(int i) {
		int n = 0;
		for (DynamicImageSequence sequence : sequences) {
			if (n == i) {
				return true;
			} else if (n > i) {
				return false;
			} else n += sequence.getNumberOfImages();
		}
		return n == i;
	}
	

	public int getGlobalDuration() {
		if (sequences != null && !sequences.isEmpty()) {
			return sequences.get(0).getDurationInMillis();
		}
		return -1;
	}

	/**
	 * Prefers the first dynamic sequence, else the first sequence; null when none exist.
	 */
	public DynamicImageSequence getRefSequence() {
		if (sequences != null && !sequences.isEmpty()) {
			for (DynamicImageSequence sequence : sequences) {
				if (sequence.isGenuineDynamic()) return sequence;
			}
			return sequences.get(0);
		}
		return null;
	}
}
