/*
 * Lists DICOM media type codes as constants. Each constant holds one MediaType, built at class
 * initialisation from a code, the "DCM" system name and a display text. getValue returns that
 * prebuilt object for use in a MediaIdentifier.
 */
package com.lorratec.audit.model.atna;

public enum MediaTypeEnum {

    DCM_USB_DISK(EventTypeBuilder.buildEventType("110030","DCM", "USB Disk Emulation")),
    DCM_EMAIL(EventTypeBuilder.buildEventType("110031","DCM", "Email")),
    DCM_CD(EventTypeBuilder.buildEventType("110032","DCM", "CD")),
    DCM_DVD(EventTypeBuilder.buildEventType("110033","DCM", "DVD")),
    DCM_COMPACT_FLASH(EventTypeBuilder.buildEventType("110034","DCM", "Compact Flash")),
    DCM_MULTIMEDIA_CARD(EventTypeBuilder.buildEventType("110035","DCM", "Multi-media Card")),
    DCM_SECURE_DIGITAL_CARD(EventTypeBuilder.buildEventType("110036","DCM", "Secure Digital Card")),
    DCM_URI(EventTypeBuilder.buildEventType("110037","DCM", "URI")),
    DCM_FILM(EventTypeBuilder.buildEventType("110010","DCM", "Film")),
    DCM_PAPER_DOCUMENT(EventTypeBuilder.buildEventType("110038", "DCM", "Paper Document"));



    MediaType mediaType;

    MediaTypeEnum(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getValue() {
        return mediaType;
    }

    /**
     * Despite the shared name, this differs from EventTypeEnum.EventTypeBuilder: this
     * package-private version builds MediaType objects, and the unqualified name in the constants
     * above refers to this nested class.
     */
    static class EventTypeBuilder{

        private EventTypeBuilder(){}

        static MediaType buildEventType(String csd, String codeSystemName, String originalText){
            MediaType mediaType = new MediaType();
            mediaType.setCsdCode(csd);
            mediaType.setCodeSystemName(codeSystemName);
            mediaType.setOriginalText(originalText);
            return mediaType;
        }
    }
}
