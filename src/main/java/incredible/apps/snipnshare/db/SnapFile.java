/*
 * Holds one snap record, built either from an image file on disk or from a stored JSON entry and
 * its key. getJSON writes the same seven keys the JSON constructor reads with opt calls, so a
 * record survives a round trip through FileHelper, with absent keys coming back as "" or 0.
 */
package incredible.apps.snipnshare.db;

import android.net.Uri;

import incredible.apps.snipnshare.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapFile {
    /**
     * Set only by the JSON constructor; a record made from a file keeps "" until it is reloaded.
     */
    public String id = "";
    private final String path;
    private final long recordId;
    private final String fileName;
    private final long fileSize;
    private final String link;
    private final String resolution;
    private final String uri;

    public SnapFile(File file, String resolution, String uri) {
        // Milliseconds since the epoch when the record is created; equals compares it together
        // with the path.
        this.recordId = System.currentTimeMillis();
        this.fileName = file.getName();
        this.fileSize = file.length();
        this.uri = uri;
        this.resolution = resolution;
        this.path = file.getAbsolutePath();
        this.link = "";
    }

    public SnapFile(JSONObject json, String id) {
        this.id = id;

        this.recordId = json.optLong("recordId");
        this.uri = json.optString("uri");
        this.fileName = json.optString("fileName");
        this.resolution = json.optString("resolution");
        this.fileSize = json.optLong("fileSize");
        this.path = json.optString("path");
        this.link = json.optString("link");
    }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", fileName);
            json.put("recordId", recordId);
            json.put("path", path);
            json.put("fileSize", fileSize);
            json.put("resolution", resolution);
            json.put("uri", uri);
            json.put("link", link);
        } catch (JSONException ignored) {}
        return json;
    }

    public String getFileName() {
        return fileName;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getResolution() {
        return resolution;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public long getTotalSize() {
        return fileSize;
    }

    public String getPath() {
        return path;
    }

    public String getLink() {
        return link;
    }

    public String getLinkOrPath() {
        // Any link starting with "http", https included, is treated as a real link; error markers
        // and an empty link fall back to the file path.
        if (link != null && link.startsWith("http")){
            return link;
        } else {
            return path;
        }
    }

    /**
     * Maps the marker strings stored in the link to string resources; any other value, a real link
     * included, gives the generic error message.
     */
    public int getError() {
        if (link.equals("INTERNET_ERROR"))
            return R.string.error_link_generating_network;
        if (link.equals("FILE_ERROR"))
            return R.string.error_link_generating_file;
        if (link.equals("DISABLED_ERROR"))
            return R.string.error_link_generating_disabled;
        return R.string.error_link_generating;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SnapFile) {
            SnapFile snap = (SnapFile)obj;
            return (snap.recordId == recordId && path.equals(snap.getPath()));
        }
        // For objects that are not SnapFile instances this is Object identity, which is always
        // false here.
        return super.equals(obj);
    }
}
