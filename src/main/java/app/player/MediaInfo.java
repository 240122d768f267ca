/*
 * Holds the description of one browsable entry (folder flag, file name, extension and path), built
 * through create() and chained setters that each return the same instance.
 */
package app.player;

public class MediaInfo {
    private boolean folder;
    private String extension = "";
    private String fileName = "";
    private String path = "";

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

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public MediaInfo setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public MediaInfo setFileName(String fileName) {
        this.fileName = fileName;

        // Only a name containing a dot changes the extension, which is the text after the last
        // dot, so "movie.part.mkv" gives "mkv"; a name without a dot leaves the previous
        // extension, initially empty.
        if (fileName.contains(".")) {
            this.extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }

        return this;
    }

    public MediaInfo setPath(String path) {
        this.path = path;
        return this;
    }
}
