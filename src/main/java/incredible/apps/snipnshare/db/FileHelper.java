/*
 * Keeps snap records in one JSON object in a private app file, each key an id and each value the
 * JSON of a SnapFile. Every operation reads the whole file through readDb, parses it, changes the
 * object and writes the whole text back with 4-space indentation. The methods synchronize on the
 * single instance, so these read-modify-write cycles do not interleave. init must run once before
 * any access to choose the file, and parse or I/O failures are swallowed instead of thrown.
 */
package incredible.apps.snipnshare.db;

import android.content.Context;

import incredible.apps.snipnshare.BuildConfig;
import incredible.apps.snipnshare.utils.PhotoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class FileHelper {
    /**
     * Eager singleton; init must run before any read or write, because _SNAPS_FILE starts as
     * null.
     */
    private static FileHelper _instance = new FileHelper();
    private static File _SNAPS_FILE = null;

    /**
     * Only the first call picks the file; later calls, whatever their context, keep it.
     */
    public static void init(Context context) {
        if (_SNAPS_FILE == null) {
            // The free flavour and the pro one keep separate stores.
            if (BuildConfig.FLAVOR.equals("free")) {
                _SNAPS_FILE = new File(context.getFilesDir(), "snap_db2");
            } else {
                _SNAPS_FILE = new File(context.getFilesDir(), "snipping_db_pro");
            }
        }
    }

    public static FileHelper getInstance() {
        return _instance;
    }

    private FileHelper() {}

    /**
     * With generateId false, an existing entry under id is replaced. If the stored text does not
     * parse, nothing is written and the caller's id comes back unchanged.
     */
    public synchronized String addToJsonFile(String id, SnapFile snapFile, boolean generateId) {
        String jsonString = readDb();

        JSONObject currentAllSSJs = null,
                json = snapFile.getJSON();
        try {
            currentAllSSJs = new JSONObject(jsonString);
            JSONObject ssjToId = currentAllSSJs.optJSONObject(id);
            // if the key exists and a new id is wanted, pick an unused one; otherwise replace the entry
            if (ssjToId != null && generateId) {
                id = getNextId(currentAllSSJs, id);
            }
            currentAllSSJs.put(id, json);
        } catch (JSONException ignored) {}

        if (currentAllSSJs != null) {
            try {
                writeToFile(_SNAPS_FILE, currentAllSSJs.toString(4));
            } catch (JSONException ignored) {}
        }

        return id;
    }

    /**
     * Appends the counter to the growing id until it is free: if "5" and "51" are taken, it tries
     * "512" next.
     */
    private String getNextId(JSONObject currentAllSSJs, String id) {
        int i = 1;
        while (currentAllSSJs.optJSONObject(id) != null) {
            id = id + i;
            i++;
        }
        return id;
    }

    /**
     * Returns false when the id is missing, the stored text does not parse or serialising fails;
     * otherwise only the entry's "link" key changes and true is returned.
     */
    public synchronized boolean updateLink(String id, String link) {
        String jsonString = readDb();
        JSONObject currentAllSSJs;
        try {
            currentAllSSJs = new JSONObject(jsonString);
            JSONObject ssjToId = currentAllSSJs.optJSONObject(id);
            // if no such key exists, exit
            if (ssjToId == null) {
                return false;
            }
            ssjToId.put("link", link);
            currentAllSSJs.put(id, ssjToId);
        } catch (JSONException e) {
            return false;
        }

        try {
            writeToFile(_SNAPS_FILE, currentAllSSJs.toString(4));
        } catch (JSONException | NullPointerException ignored) {
            return false;
        }
        return true;
    }

    /**
     * Synchronized like the other writers, so no change is lost between its read and write.
     */
    public synchronized void removeEntryFromJsonFile(String id) {
        String jsonString = readDb();

        JSONObject ssjsToId = null;
        try {
            ssjsToId = new JSONObject(jsonString);
            // Removing an id that is not present still rewrites the file with the same content.
            ssjsToId.remove(id);
        } catch (JSONException ignored) {}

        if (ssjsToId != null) {
            try {
                writeToFile(_SNAPS_FILE, ssjsToId.toString(4));
            } catch (JSONException ignored) {}
        }
    }

    /**
     * A missing or unreadable file gives "{}", so callers see an empty store instead of an error.
     */
    private synchronized String readDb() {
        String jsonString = "{}";
        if (_SNAPS_FILE.exists()) {
            try {
                jsonString = readFromFile(_SNAPS_FILE);
            } catch (IOException ignored) {}
        }
        return jsonString;
    }

    /**
     * Entries whose "path" no longer exists on disk are skipped but stay in the file; the result
     * reverses the order in which keys() yields them.
     */
    public synchronized List<SnapFile> getAllList() {
        List<SnapFile> mList = new ArrayList<>();

        String jsonString = readDb();
        try {
            JSONObject allSS = new JSONObject(jsonString);
            Iterator<String> iterator = allSS.keys();
            while (iterator.hasNext()) {
                String mId = iterator.next();
                JSONObject ssJson = allSS.optJSONObject(mId);
                File f = new File(ssJson.optString("path"));
                if (!f.exists()) {
                    continue;
                }
                mList.add(new SnapFile(ssJson, mId));
            }
        } catch (JSONException ignored) {}
        if (mList.size() > 1) {
            Collections.reverse(mList);
        }
        return mList;
    }

    /**
     * JSON keys are unique, so at most one entry matches; the result is null when the id is absent
     * or its file is gone.
     */
    public synchronized SnapFile getSnapFileById(String id) {
        SnapFile snapFile = null;

        String jsonString = readDb();
        try {
            JSONObject allSS = new JSONObject(jsonString);
            Iterator<String> iterator = allSS.keys();
            while (iterator.hasNext()) {
                String mId = iterator.next();
                if (mId.equals(id)) {
                    JSONObject ssJson = allSS.optJSONObject(mId);
                    File f = new File(ssJson.optString("path"));
                    if (!f.exists()) {
                        continue;
                    }
                    snapFile = new SnapFile(ssJson, mId);
                }
            }
        } catch (JSONException ignored) {}
        return snapFile;
    }

    private void writeToFile(File file, String data) {
        InputStream source;
        try {
            source = new ByteArrayInputStream(data.getBytes("UTF-8"));
            // FileOutputStream truncates an existing file, so the new text replaces the old
            // completely.
            OutputStream dest = new FileOutputStream(file);

            // For a ByteArrayInputStream available() is the number of unread bytes, so the buffer
            // holds all of the encoded text.
            byte[] buffer = new byte[source.available()];
            source.read(buffer);
            dest.write(buffer);

            source.close();
            PhotoUtils.closeQuietly(source);
            PhotoUtils.closeQuietly(dest);
        } catch (IOException ignored) {
        }
    }

    private String readFromFile(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // Each line gets a '\n', including the last; the JSON parser treats it as
                // whitespace.
                text.append(line);
                text.append('\n');
            }
            br.close();
        } else {
            text.append("{}");
        }
        return text.toString();
    }
}
