/*
 * Says what the filmer sends: images, films or both. Each constant has a stored name, a translated
 * label that serves as its string form, and one flag for each kind of data.
 */
package lorratec.om.image.dicomprint.enums;

import lorratec.util.Language;

public enum FilmerSendData {
    IMAGES("images", Language.translate("Images"), true, false),
    FILMS("films", Language.translate("Films"), false, true),
    IMAGES_AND_FILMS("images,films", Language.translate("Images and films"), true, true);

    private String name;
    private String text;
    private boolean sendImages;
    private boolean sendFilms;

    FilmerSendData(String name, String text, boolean sendImages, boolean sendFilms) {
        this.name = name;
        this.text = text;
        this.sendImages = sendImages;
        this.sendFilms = sendFilms;
    }

    @Override
    public String toString() {
        return text;
    }

    public boolean isSendImages() {
        return sendImages;
    }

    public boolean isSendFilms() {
        return sendFilms;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches names ignoring case, so "Images,Films" gives IMAGES_AND_FILMS; no match returns
     * null, and a null name throws NullPointerException.
     */
    public static FilmerSendData get(String name) {
        FilmerSendData[] values = FilmerSendData.values();
        for (FilmerSendData sendData : values) {
            if (sendData.getName().toLowerCase().equals(name.toLowerCase())) {
                return sendData;
            }
        }
        return null;
    }
}
