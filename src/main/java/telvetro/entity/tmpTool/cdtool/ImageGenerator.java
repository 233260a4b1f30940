package telvetro.entity.tmpTool.cdtool;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IAnonymisable;
import lorratec.entity.tmpTool.IExportable;
import lorratec.entity.tmpTool.IExportableToFile;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.entity.tmpTool.SessionDocument;
import lorratec.entity.tmpTool.SessionProgressModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.ThreadSynchronisationQueue;
import lorratec.util.io.ZipUtility;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.IPropertyObject;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

import telvetro.video2.utils.VideoUtils;

public class ImageGenerator {
   private static final Logger                        LOGGER = LoggerFactory.getInstance()
                                                                            .getDefaultLogger();

   private ThreadSynchronisationQueue                 threadQueue;
   private int                                        documentProgressCurrent;
   private int                                        documentProgressMax;
   private final CdSession                            cdSession;

   public ImageGenerator(final CdSession sessToGenerate) {
      super();
      threadQueue = new ThreadSynchronisationQueue();
      cdSession = sessToGenerate;
   }

   public void generateImageFiles() throws PublisherException {

      try {
         // This may block until other generators release the queue. The finally clause always
         // removes this entry, even on failure, so later sessions are not left waiting forever.
         threadQueue.addAndWaitIfNeeded();
         cdSession.onStatusChanged(2);

         if (cdSession.toolSession.mustBeAnonymized()) {
            cdSession.toolSession.anonymize();
         }

         final PropertiesObjects objects = new PropertiesObjects();

         // The session is registered both under its category and under the empty prefix, so
         // unprefixed template expressions resolve against the session at the top level.
         objects.put(cdSession.getCategory(), cdSession);
         objects.put("", cdSession);

         objects.put("doctor", cdSession.getDoctor());

         final FileTemplate ft = new FileTemplate(objects);
         final Enumeration enumeration = cdSession.getLayout().getProperties();
         CdLayout.Property prop = null;

         // Each layout property is expanded with a template bound to the same objects map it is
         // added to. A property can therefore use properties put in earlier in the enumeration,
         // but not later ones.
         while (enumeration.hasMoreElements()) {
            prop = (CdLayout.Property) enumeration.nextElement();
            objects.put(prop.getName(), ft.generateFromString((String) prop.getValue()));
         }

         objects.put("language", cdSession.getLanguage());
         objects.put("dictionarytype", "publishCD");
         objects.put("copyrightyear", Calendar.getInstance().get(Calendar.YEAR));

         final Vector documents = cdSession.getRootExportableObjects();

         documentProgressCurrent = 0;
         documentProgressMax = computeDocumentProgressMax(documents);

         final SessionProgressModel progress = cdSession.getProgressModel();

         final int startSubProgress = progress.getSubProgressValue();
         // Only half of the sub-progress range is assigned to document export. The rest of the
         // range is not advanced by this method.
         float progressIncrement = 50f;

         //remain = 50%
         if (!documents.isEmpty()) {
            // The 50 points are split evenly over the root documents, for example 50/4 = 12.5
            // each. With no documents the increment stays at 50 but the loop never runs.
            progressIncrement /= documents.size();
         }

         IExportable document;

         for (int i = 0; i < documents.size(); i++) {
            document = (IExportable) documents.elementAt(i);

            // Boolean.FALSE stands in for a missing neighbour, so templates can test previous/next
            // without meeting null. The same convention is used in the recursion.
            final Object previousElement = i == 0 ? (Object) Boolean.FALSE

                  : documents.elementAt(i - 1);
            final Object nextElement = i == documents.size() - 1
                  ? (Object) Boolean.FALSE

                  : documents.elementAt(i + 1);

            // Each document gets a child context built from the shared one. Its "", category and
            // neighbour keys then do not leak into the next iteration or into the session-level
            // generation below.
            final PropertiesObjects newContext = new PropertiesObjects(objects);

            newContext.put("", document); // Expressions with no type prefix are supposed
            // to use the correct class type of the element
            newContext.put(document.getCategory(), document);
            newContext.put("previous" + document.getCategory(), previousElement);
            newContext.put("next" + document.getCategory(), nextElement);

            exportElementAndSubElements(cdSession, document, newContext, progress,
                  progressIncrement);
            // Progress is set absolutely rather than incremented. This discards the truncation
            // loss and any overshoot from the recursive increments. For example, start 0 with 4
            // documents sets 12, 25, 37, then 50 after each one.
            progress.setSubProgressValue((int) (startSubProgress
                  + progressIncrement * (i + 1)));
         }

         // export the files of the session itself
         this.exportElement(cdSession, cdSession, objects);

         // generate the text files of the session itself
         this.generateTextFilesForElt(cdSession, cdSession, objects);

         // generates the CDINFO file, the labeldata file and the print summary if required
         final Vector filesToGenerate = new Vector();

         if (cdSession.getLayout().getLabelDataFile() != null) {
            filesToGenerate.addElement(cdSession.getLayout().getLabelDataFile());
         }

         if (cdSession.getLayout().getCdInfoFile() != null) {
            filesToGenerate.addElement(cdSession.getLayout().getCdInfoFile());
         }

         if (cdSession.getLayout().getPrintSummaryFile() != null) {
            filesToGenerate.addElement(cdSession.getLayout().getPrintSummaryFile());
         }

         final FileTemplate fileTemplate = new FileTemplate(objects);

         //generate CDINFO, labeldata and print summary
         CdLayout.GeneratedFile gef;

         for (int i = 0; i < filesToGenerate.size(); i++) {
            gef = (CdLayout.GeneratedFile) filesToGenerate.elementAt(i);
            generateTextFile(cdSession, gef, fileTemplate);
         }
      } catch (final PropertiesException e) {
         throw new PublisherException(e);
      } catch (final FileTemplateException e) {
         LOGGER.error("Problem while generating image file", e);
         throw new PublisherException(e);
      } catch (final InterruptedException e) {
         throw new PublisherException(e);
      } finally {
         threadQueue.remove();
      }
   }

   /**
    * This counts every element of category "document", case-insensitive, at any depth. The total
    * matches the increments made in exportElementAndSubElements, so the status shows n of total.
    */
   private int computeDocumentProgressMax(final List documents) {
      int total = 0;

      for (Object document : documents) {
         final IExportable e = (IExportable) document;

         if (isDocumentProgress(e)) {
            total++;
         }

         total += computeDocumentProgressMax(e.getSubElements());
      }

      return total;
   }

   private boolean isDocumentProgress(final IExportable e) {
      return StringUtils.equalsIgnoreCase("document", e.getCategory());
   }

   /**
    * Recursively export the element and its sub-elements
    * 
    * @param session
    *           the CD session containing information used to generate files
    * @param object
    *           the element to export
    * @param context
    *           the context used to evaluate any criteria or expand any path !! This
    *           variable is changed within the recursive method so it has to be copied
    *           if you want to use it later in the application
    * @param progressModel
    *           the progress model to update
    * @param progressIncrement
    *           the progress share allotted to this element
    * @throws PropertiesException
    *            if a value could not be extracted from 'object'
    * @throws PublisherException
    *            if a problem occurred while exporting the elements
    */
   private void exportElementAndSubElements(
         final CdSession session,
         final IExportable object,
         final PropertiesObjects context,
         final SessionProgressModel progressModel,
         final float progressIncrement) throws PropertiesException, PublisherException {
      IExportable element;

      try {
         // The counter is bumped before export, so the status reports the document being worked on
         // as 1-based.
         if (isDocumentProgress(object)) {
            documentProgressCurrent++;
            session.onStatusChanged(2,
                  documentProgressCurrent, documentProgressMax);
         }

         // endOfExport in the finally clause pairs with this call for every element, including
         // when anonymization or an export step throws.
         object.startOfExport();

         // Anonymization happens before any file is written for the element, so exported files and
         // templates only ever see the anonymized values.
         if (session.getSession().mustBeAnonymized()
               && object instanceof IAnonymisable) {
            final IAnonymisable anonymisable = (IAnonymisable) object;

            try {
               anonymisable.anonymize(session.getSession().getAnonymousInfo());
            } catch (final IAnonymisable.AnonymizationFailedException e) {
               throw new PublisherException(e);
            }
         }

         if (progressIncrement > 0) {
            // These steps move progress by 20%, 20%, 10%, 10% and 10% of the element's share,
            // which is 70% in total. Each value is truncated to an int, so a share of 6.25 gives
            // 1, 1, 0, 0, 0 here. Very small shares make no visible progress.
            progressModel.incrementSubProgress((int) (progressIncrement * 0.2));
         }

         // export the files of this exportable element
         this.exportElement(session, object, context);

         if (progressIncrement > 0) {
            progressModel.incrementSubProgress((int) (progressIncrement * 0.2));
         }

         // generate the text files of this exportable element
         this.generateTextFilesForElt(session, object, context);

         if (progressIncrement > 0) {
            progressModel.incrementSubProgress((int) (progressIncrement * 0.1));
         }

         this.generateArchiveFilesForElt(session, object, context);

         if (progressIncrement > 0) {
            progressModel.incrementSubProgress((int) (progressIncrement * 0.1));
         }

         generateDicomArchiveFilesForElt(session, object, context);

         if (progressIncrement > 0) {
            progressModel.incrementSubProgress((int) (progressIncrement * 0.1));
         }

         final List elements = object.getSubElements();
         // Divides by the sub-element count even when it is zero. In float arithmetic a positive
         // share over zero gives Infinity and a zero share gives NaN, but no exception is thrown.
         // With an empty list the loop never runs, so the value is never used. For example, 25f /
         // 2 / 4 = 3.125 per child.
         final float elementProgressIncrement = (progressIncrement / 2) / elements.size();
         // Children then reset progress absolutely from this base. Whatever they add internally is
         // overwritten by base plus (k+1) times the child share, so progress cannot drift past
         // each child's slot.
         final int baseProgressExtent = progressModel.getSubProgressValue();

         for (int k = 0; k < elements.size(); k++) {
            element = (IExportable) elements.get(k);

            final Object previousElement = k == 0 ? (Object) Boolean.FALSE
                  : elements.get(k - 1);
            final Object nextElement = k == elements.size() - 1
                  ? (Object) Boolean.FALSE
                  : elements.get(k + 1);

            final PropertiesObjects newContext = new PropertiesObjects(context);

            newContext.put("", element); // Expressions with no type prefix are supposed
            // to use the correct class type of the element

            newContext.put(element.getCategory(), element);
            newContext.put("previous" + element.getCategory(), previousElement);
            newContext.put("next" + element.getCategory(), nextElement);

            exportElementAndSubElements(session, element, newContext, progressModel,
                  elementProgressIncrement);

            if (progressIncrement > 0) {
               progressModel.setSubProgressValue(baseProgressExtent
                     + (int) (elementProgressIncrement * (k + 1)));
            }
         }

         // Failures of the video check are only logged, so a bad document cannot abort an
         // otherwise finished export.
         try {
            if (object instanceof SessionDocument) {
               final SessionDocument sd = (SessionDocument) object;
               final DocMM doc = sd.getDocmm();

               if (VideoUtils.containsVideo(doc)) {
                  this.cdSession.setHasVideo();
               }
            }
         } catch (RuntimeException e) {
            LOGGER.error("Problem while checking if this element contains video", e);
         }
      } finally {
         object.endOfExport();
      }
   }

   /**
    * export the 'IExportable' files in all the directories defined for this particular
    * 'IExportable' object
    * 
    * @param session
    *           the CD session containing the layout configuration for 'export'
    * @param object
    *           the element to export
    * @param context
    *           the context used to evaluate any criteria or expand any path
    * @throws PropertiesException
    *            if a value can not be extracted from the context
    * @throws PublisherException
    *            if a problem occurred while exporting the elements
    */
   private void exportElement(
         final CdSession session,
         final IExportable object,
         final PropertiesObjects context) throws PropertiesException, PublisherException {

      if (object instanceof IExportableToFile) {
         final String category = object.getCategory().toLowerCase();
         final CdLayout layout = session.getLayout();
         final Vector generatedElementsList = layout.getAllGeneratedElements();
         CdLayout.GeneratedElements generatedElements;

         // loop over the different 'exportTo' definition
         for (int j = 0; j < generatedElementsList.size(); j++) {

            generatedElements = (CdLayout.GeneratedElements) generatedElementsList.elementAt(j);

            // An empty scope applies to every category. Otherwise the scope must match the element
            // category case-insensitively, and the criteria must also pass against the current
            // context.
            if ((generatedElements.getScope().isEmpty()
                  || generatedElements.getScope().toLowerCase().equals(category))
                  && generatedElements.getCriteria().verify(context)) {
               exportElementForLayoutElements(session, (IExportableToFile) object, context,
                     generatedElements);
            }
         }
      }
   }

   private void exportElementForLayoutElements(
         final CdSession session,
         final IExportableToFile element,
         final PropertiesObjects context,
         final CdLayout.GeneratedElements generatedElements)
         throws PublisherException {
      // This overwrites "" in the caller's context. The recursion relies on each child getting its
      // own copied context, so this write does not leak to siblings.
      context.put("", element); // Expressions with no type prefix are supposed to use the
      // correct class type of the element

      final FileTemplate fileTemplate = new FileTemplate(context);

      String destinationFile = null;
      CdLayout.GeneratedElement gel;
      File destinationPath = null;

      try {
         final Vector elts = generatedElements.getElements();

         // loop over the different 'export'
         for (int l = 0; l < elts.size(); l++) {
            gel = (CdLayout.GeneratedElement) elts.elementAt(l);

            if (gel.getCriteria().verify(context)) {
               destinationFile = fileTemplate
                     .generateFromString(gel.getDestinationFile());
               destinationPath = session.buildGenerationAbsolutePath(destinationFile);

               try {
                  // make sure all sub-dirs have been created
                  FileUtilities.createParentDirectories(destinationPath);

                  final ExportFormat exportFormat = gel.getExportFormat();

                  // Set anonymization config for export format
                  if (session.getSession().mustBeAnonymized()) {
                     exportFormat.setAnonymousInfo(
                           session.getSession().getAnonymousInfo());
                  }

                  // Exportable element can generate multiple files, and provide a
                  // file name itself
                  final Vector<String> exportedFiles = element.export(destinationPath,
                        exportFormat, session.getExportContext());

                  // A null result means the element wrote exactly destinationPath. Otherwise each
                  // returned path is relative to it and is added at the matching relative spot on
                  // the CD.
                  if (exportedFiles == null) {
                     session.addFileToCD(destinationPath.getAbsolutePath(),
                           destinationFile);
                  } else {
                     String relativePath;

                     for (int i = 0; i < exportedFiles.size(); i++) {
                        relativePath = (exportedFiles).elementAt(i);

                        // Absolute paths are rejected because new File(parent, child) would not
                        // keep them under the generation directory, and the CD path would not
                        // match.
                        if (new File(relativePath).isAbsolute()) {
                           throw new PublisherException(
                                 "ImageGenerator.exportElementForLayoutElements",
                                 "call to 'export' returned an absolute path :"
                                       + element.getClass()
                                       + " - " + exportFormat);
                        }

                        session.addFileToCD(
                              new File(destinationPath.getAbsolutePath(),
                                    relativePath).getPath(),
                              new File(destinationFile, relativePath).getPath(),
                              gel.mustBeAddedToCd());
                     }
                  }
               } catch (final IOException e) {
                  throw new PublisherException(
                        "Session.generateImageFiles: " + destinationPath, e);
               }
            }
         }
      } catch (final FileTemplateException e) {
         LOGGER.error("Problem while exporting element", e);
         throw new PublisherException(e);
      } catch (final PropertiesException e) {
         throw new PublisherException(e);
      }
   }

   /**
    * generate the text files of each type defined in the CdLayout specifications for
    * this particular 'element' object
    * 
    * @param session
    *           the CD session containing information used to generate files
    * @param element
    *           the object containing information used to generate files and to evaluate
    *           criteria
    * @param context
    *           the context used to evaluate any criteria or expand any path
    * @throws PublisherException
    *            if a problem occurred while generating the text files
    */
   private void generateTextFilesForElt(
         final CdSession session,
         final IProperties element,
         final PropertiesObjects context) throws PublisherException {

      try {
         String category;
         CdLayout.GeneratedTextFiles genFiles;
         final Vector generatedFilesList;
         final FileTemplate fileTemplate = new FileTemplate(context);

         generatedFilesList = session.getLayout().getAllGeneratedTextFiles();

         // loop over the different 'generatedTextFiles' definition
         for (int j = 0; j < generatedFilesList.size(); j++) {

            genFiles = (CdLayout.GeneratedTextFiles) generatedFilesList.elementAt(j);

            if ((genFiles.getScope().isEmpty() || genFiles.getScope().toLowerCase()
                  .equals(element.getCategory().toLowerCase()))
                  && genFiles.getCriteria().verify(context)) {
               final Vector elts = genFiles.getFiles();
               CdLayout.GeneratedFile gef;

               for (int l = 0; l < elts.size(); l++) {
                  gef = (CdLayout.GeneratedFile) elts.elementAt(l);
                  generateTextFile(session, gef, fileTemplate);
               }
            }
         }
      } catch (final PropertiesException e) {
         throw new PublisherException(e);
      } catch (final FileTemplateException e) {
         LOGGER.error("Problem while generating text file", e);
         throw new PublisherException(e);
      }
   }

   /**
    * generate the archives of each type defined in the CdLayout specifications for this
    * particular 'element' object
    * 
    * @param session
    *           the CD session containing information used to generate archives
    * @param element
    *           object containing information used to generate archives and to
    *           evaluate criteria
    * @param context
    *           the context used to evaluate any criteria or expand any path
    * @throws PublisherException
    *            if a problem occurred while generating the archives
    */
   private void generateArchiveFilesForElt(
         final CdSession session,
         final IProperties element,
         final PropertiesObjects context) throws PublisherException {

      try {
         final FileTemplate fileTemplate = new FileTemplate(context);
         final Vector<?> generatedFilesList = session.getLayout()
               .getAllGeneratedArchives();

         // loop over the different 'generatedArchives' definition
         for (int j = 0; j < generatedFilesList.size(); j++) {
            final CdLayout.GeneratedArchives genArchives = (CdLayout.GeneratedArchives) generatedFilesList
                  .elementAt(j);

            if ((genArchives.getScope().isEmpty()
                  || genArchives.getScope().toLowerCase()
                        .equals(element.getCategory().toLowerCase()))
                  && genArchives.getCriteria().verify(context)) {
               final Vector<?> elts = genArchives.getFiles();
               CdLayout.GeneratedArchive genArchive;

               for (int l = 0; l < elts.size(); l++) {
                  genArchive = (CdLayout.GeneratedArchive) elts.elementAt(l);
                  generateArchiveFile(session, genArchive, fileTemplate);
               }
            }
         }
      } catch (final PropertiesException e) {
         throw new PublisherException(e);
      } catch (final FileTemplateException e) {
         LOGGER.error("Problem while generating archive file", e);
         throw new PublisherException(e);
      }
   }

   /**
    * Check if DICOM archive files exist and have to be sent to O3
    */
   private void generateDicomArchiveFilesForElt(
         final CdSession session,
         final IPropertyObject element,
         final PropertiesObjects context) throws PublisherException {

      try {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Generates the DICOM archives to be sent to O3");
         }

         final FileTemplate fileTemplate = new FileTemplate(context);
         final List<CdLayout.GeneratedDicomArchives> generatedFilesList = session.getLayout()
               .getAllGeneratedDicomArchives();

         // loop over the different 'generatedDicomArchives' definition
         for (final CdLayout.GeneratedDicomArchives dicomArchives : generatedFilesList) {
            // Unlike the other generators, a null scope is accepted here and treated like an empty
            // one, meaning every category.
            if ((dicomArchives.getScope() == null || dicomArchives.getScope().isEmpty()
                  || dicomArchives.getScope().toLowerCase()
                        .equals(element.getCategory().toLowerCase()))
                  && dicomArchives.getCriteria().verify(context)) {
               final List<CdLayout.GeneratedDicomArchive> generatedDicomArchives = dicomArchives
                     .getGeneratedDicomArchives();

               if (LOGGER.isDebugEnabled()) {
                  LOGGER.info(
                        "DICOM archives to be sent to O3 ready for addition to the list of files to send");
               }

               for (final CdLayout.GeneratedDicomArchive generatedDicomArchive : generatedDicomArchives) {
                  addToSendToO3List(session, generatedDicomArchive, fileTemplate);
               }
            }
         }
      } catch (final PropertiesException e) {
         throw new PublisherException(e);
      } catch (final FileTemplateException e) {
         LOGGER.error("Problem with file template", e);
         throw new PublisherException(e);
      }
   }

   /**
    * The archive covers the whole parent directory of the expanded source. DICOM JPEG conversion
    * and DICOMDIR creation modify that directory in place, so they must run before zipping.
    */
   private File generateArchiveFile(
         final CdSession session,
         final CdLayout.GeneratedArchive genFile,
         final FileTemplate fileTemplate)
         throws PublisherException, FileTemplateException {
      // expand the source path
      final String expandedSourceFile = fileTemplate.generateFromString(genFile.getSource());
      final File sourcePath = session.buildGenerationAbsolutePath(expandedSourceFile);
      File destinationFile = null;

      // expand the destination path
      final String expandedFileTemplate = fileTemplate.generateFromString(genFile.getDestinationFile());

      // Archives that are not added to the CD go to the temporary generation area, so they never
      // appear in the CD file list.
      if (genFile.getAddToCd()) {
         destinationFile = session
               .buildGenerationAbsolutePath(expandedFileTemplate);
      } else {
         destinationFile = session
               .buildGenerationTempAbsolutePath(expandedFileTemplate);
      }

      final String workingDir = sourcePath.getParent();
      // Create DICOMJPEGs if required - the tool creates in place so we have to call it
      // before zipping the working directory

      if (genFile.isDicomJpeg()) {
         createDicomJpeg(session, workingDir, genFile.getDicomJpegQuality());
      }

      // Create DICOMDIR
      createDicomDir(session, workingDir);

      // make sure all sub-dirs have been created
      try {
         FileUtilities.createParentDirectories(destinationFile);
      } catch (final IOException e) {
         throw new PublisherException(
               "ImageGenerator.generateArchiveFile", e);
      }

      // Create ZIP archive of the working directory
      try {
         ZipUtility.zipDirectory(new File(workingDir), destinationFile);
      } catch (final IOException e) {
         throw new PublisherException(
               "ImageGenerator.generateArchiveFile", e);
      }

      if (genFile.getAddToCd()) {
         session.addFileToCD(destinationFile.getAbsolutePath(), expandedFileTemplate);
      }

      // Delete source to save disk space
      if (genFile.isDeleteSource()) {
         try {
            FileUtilities.deleteDir(new File(workingDir).getAbsolutePath());
         } catch (final FileUtilities.DeleteDirException e) {
            throw new PublisherException(
                  "ImageGenerator.generateArchiveFile: "
                        +
                        "Unable to delete source directory ["
                        + sourcePath.getAbsolutePath()
                        + "]",
                  e);
         }
      }

      return destinationFile;
   }

   /**
    * Store the files we'll send to O3
    *
    * @param session
    *           the CD session holding the list of files to send
    * @param generatedDicomArchive
    *           descriptor of the DICOM archive
    * @param fileTemplate
    *           template used to expand the source path
    */
   private void addToSendToO3List(
         final CdSession session,
         final CdLayout.GeneratedDicomArchive generatedDicomArchive,
         final FileTemplate fileTemplate)
         throws PublisherException, FileTemplateException {

      // expand the source path
      final String expandedSourceFile = fileTemplate.generateFromString(
            generatedDicomArchive.getSource());
      final File sourcePath = session
            .buildGenerationAbsolutePath(expandedSourceFile);

      // Only sources flagged for DICOM send are queued. Others are expanded but then ignored.
      if (generatedDicomArchive.isDicomSend()) {
         session.getFilesToDicomSend().add(sourcePath);

         if (LOGGER.isDebugEnabled()) {
            LOGGER.info(
                  "The following file has been added to the list of files to send to O3 via DICOM send : "
                        + (sourcePath == null ? "none" : sourcePath.getAbsolutePath()));
         }
      }
   }

   private void createDicomJpeg(
         final CdSession session,
         final String workingDir,
         final int dicomJpegQuality) throws FileTemplateException, PublisherException {
      final String toolExecFailedString = thisLorratecApplication
            .getProperties("dicom.jpeg.failed.string").trim();
      final String toolsHome = thisLorratecApplication
            .getAbsolutePathProperty("localBasePath");
      // This location is under workingDir, the same directory that listFiles reads, so renamed
      // files and the command's paths stay in the directory that is zipped afterwards.
      final String dicomFilesLocation = workingDir
            + File.separator + "DICOM"
            + File.separator;
      final File[] listFiles = new File(workingDir + File.separator + "DICOM")
            .listFiles();

      if (ArrayUtils.isNotEmpty(listFiles)) {
         for (final File file : listFiles) {
            // Each file is renamed from IMG to DCM so the tool can read the DCM name and write its
            // output back under the IMG name. Leftover DCM files are deleted afterwards.
            final String name = StringUtils.replace(file.getName(), "IMG", "DCM");

            try {
               FileUtils.moveFile(FileUtils.getFile(file),
                     FileUtils.getFile(dicomFilesLocation + File.separator + name));
            } catch (final IOException e) {
               LOGGER.error("Problem while renaming DICOM file", e);
            }

            // bit depth of the first DICOM study found, 12 by default
            int bitDepth = 12;
            final List<DocMM> documents = session.getDocuments();

            if (CollectionUtils.isNotEmpty(documents)) {
               for (final DocMM document : documents) {
                  final basicElHeader firstElement = document.getFirstElement();

                  if (firstElement instanceof dicomStudy) {
                     final List<dicomImage> data = ((dicomStudy) firstElement)
                           .getData();

                     if (CollectionUtils.isNotEmpty(data)) {
                        bitDepth = data.get(0).computeBitsStored();
                        break;
                     }
                  }
               }
            }

            final String commandTemplate;

            // The bit depth picks the command line: above 12 uses the 16-bit line, 8 or less uses
            // the 8-bit line, and 9 to 12 uses the 12-bit line.
            if (bitDepth > 12) {
               commandTemplate = thisLorratecApplication
                     .getProperties("dicom.jpeg.16.command.line");
            } else {
               if (bitDepth <= 8) {
                  commandTemplate = thisLorratecApplication
                        .getProperties("dicom.jpeg.8.command.line");
               } else {
                  commandTemplate = thisLorratecApplication
                        .getProperties("dicom.jpeg.12.command.line");
               }
            }

            final PropertiesObjects context = new PropertiesObjects();
            context.put("session", session);
            context.put("quality", Integer.valueOf(dicomJpegQuality));
            context.put("targetFile", dicomFilesLocation + name);
            context.put("outputFile",
                  dicomFilesLocation + StringUtils.replace(name, "DCM", "IMG"));

            final FileTemplate template = new FileTemplate(context);
            final String command = template
                  .generateFromString(toolsHome + File.separator + commandTemplate);

            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("DICOM JPEG creation command:" + command);
            }

            final ExecuteCommand execution = new ExecuteCommand(
                  new File(workingDir), command);

            try {
               execution.run();

               // The tool's exit status is not checked. Failure is detected only when the
               // configured failure string appears in stdout or stderr.
               if (execution.getErrorOutput().contains(toolExecFailedString)
                     || execution.getOutput().contains(toolExecFailedString)) {
                  throw new PublisherException(
                        "ImageGenerator.createDicomJpeg",
                        "Failed to create DICOM JPEG: " + execution.getOutput());
               }
            } catch (final IOException e) {
               throw new PublisherException(e,
                     "ImageGenerator.createDicomJpeg",
                     "Could not execute DICOM JPEG creation utility");
            }
         }

         // Only files whose names start with DCM are deleted, which removes the renamed inputs and
         // keeps the IMG outputs.
         final Collection<File> filesToDelete = FileUtils
               .listFiles(new File(dicomFilesLocation), new PrefixFileFilter("DCM"), null);

         for (final File file : filesToDelete) {
            FileUtils.deleteQuietly(file);
         }
      }
   }

   private void createDicomDir(
         final CdSession session,
         final String workingDir)
         throws FileTemplateException, PublisherException {
      final String commandTemplate = thisLorratecApplication
            .getProperties("dicomDirCommandLine");
      final String toolExecFailedString = thisLorratecApplication
            .getProperties("dicomDirFailedString").trim();
      final String toolsHome = thisLorratecApplication
            .getAbsolutePathProperty("localBasePath");
      // These paths are relative, so they resolve against workingDir, which is passed to
      // ExecuteCommand as the directory to run in.
      final String dicomDir = "DICOM";
      final String dicomDirLocation = "DICOMDIR";

      final PropertiesObjects context = new PropertiesObjects();
      context.put("session", session);
      context.put("targetFile", dicomDirLocation);
      context.put("dicomDirectory", dicomDir);

      final FileTemplate template = new FileTemplate(context);
      final String command = template
            .generateFromString(toolsHome + File.separator + commandTemplate);

      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("DICOM DIR creation command:" + command);
      }

      final ExecuteCommand execution = new ExecuteCommand(
            new File(workingDir), command);

      try {
         execution.run();

         if (execution.getErrorOutput().contains(toolExecFailedString)
               || execution.getOutput().contains(toolExecFailedString)) {
            throw new PublisherException(
                  "ImageGenerator.createDicomDir",
                  "Failed to create DICOMDIR: " + execution.getOutput());
         }
      } catch (final IOException e) {
         throw new PublisherException(e,
               "ImageGenerator.createDicomDir",
               "Could not execute DICOMDIR creation utility");
      }
   }

   /**
    * Generate a text file based on a file template
    * 
    * @param session
    *           descriptor of the CD session being generated
    * @param genFile
    *           descriptor of the file
    * @param fileTemplate
    *           template to use against source file to generate destination file
    * @throws FileTemplateException
    *            if the fileTemplate does not have enough arguments
    * @throws PublisherException
    *            if a problem occurred in handling the generation
    */
   private File generateTextFile(
         final CdSession session,
         final CdLayout.GeneratedFile genFile,
         final FileTemplate fileTemplate)
         throws FileTemplateException, PublisherException {
      // expand the source path
      final String expandedSourceFile = fileTemplate
            .generateFromString(genFile.getSource());
      // The template source is resolved under the layout directory, but the destination goes under
      // the generation or temporary area.
      final File sourceFile = session.buildLayoutAbsolutePath(expandedSourceFile);

      // expand the destination path
      final String expandedFileTemplate = fileTemplate
            .generateFromString(genFile.getDestinationFile());

      File destinationFile;

      if (genFile.getAddToCd()) {
         destinationFile = session
               .buildGenerationAbsolutePath(expandedFileTemplate);
      } else {
         destinationFile = session
               .buildGenerationTempAbsolutePath(expandedFileTemplate);
      }

      try {
         // make sure all sub-dirs have been created
         FileUtilities.createParentDirectories(destinationFile);
      } catch (final IOException e) {
         throw new PublisherException(
               "ImageGenerator.generateTextFile", e);
      }

      // process the file templates
      fileTemplate.generateFromFileToFile(destinationFile, sourceFile);

      if (genFile.getAddToCd()) {
         session.addFileToCD(destinationFile.getAbsolutePath(), expandedFileTemplate);
      }

      return destinationFile;
   }
}
