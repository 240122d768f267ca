package app.player;

public class MediaInfo {
    private boolean selected;
    private String extension = "";
    private String fileName = "";
    private String title = "";

    private MediaInfo() {
    }

    public static MediaInfo create() {
        return new MediaInfo();
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public boolean getSelected() {
        return selected;
    }

    public MediaInfo setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    /**
     * Extension is the text after the last dot, e.g. "clip.part.mkv" gives "mkv"; a name without a
     * dot keeps the previous extension rather than clearing it.
     */
    public MediaInfo setFileName(String fileName) {
        this.fileName = fileName;

        if (fileName.contains(".")) {
            this.extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }

        return this;
    }

    public MediaInfo setTitle(String title) {
        this.title = title;
        return this;
    }
}
