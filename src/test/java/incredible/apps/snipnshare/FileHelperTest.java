/*
 * Robolectric tests of the FileHelper snap store, with a fresh store for each test. Records added
 * by id are listed newest first and can be removed. A taken id is extended when generation is
 * asked for and replaced otherwise. Updating the link of an unknown id fails, and records whose
 * file is gone are hidden. SnapFile's link-or-path and its error message follow the link markers.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    private FileHelper store;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSnaps.freshStore(app);
        store = FileHelper.getInstance();
    }

    /**
     * Creates a real empty file, since the store hides records whose file is missing; the
     * resolution and link are fixed text.
     */
    private SnapFile snap(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        assertTrue(file.createNewFile());
        return new SnapFile(file, "10X10", "file://" + file.getPath());
    }

    @Test
    public void storeAddsListsNewestFirstAndRemoves() throws Exception {
        SnapFile first = snap("first.jpg");
        // addToJsonFile returns the id it stored under; without generation, that is the given id.
        assertEquals("a", store.addToJsonFile("a", first, false));
        assertEquals("b", store.addToJsonFile("b", snap("second.jpg"), false));

        List<SnapFile> all = store.getAllList();
        assertEquals(2, all.size());
        // The record added later comes first.
        assertEquals("b", all.get(0).id);
        assertEquals(first, all.get(1));
        assertEquals("10X10", store.getSnapFileById("a").getResolution());

        store.removeEntryFromJsonFile("b");
        assertNull(store.getSnapFileById("b"));
        assertEquals(1, store.getAllList().size());
    }

    @Test
    public void idTakenAgainWithGenerateIdGetsNewOne() throws Exception {
        store.addToJsonFile("a", snap("1.jpg"), true);
        // The asserted ids show the sequence for a taken a: a1 when only a exists, and a12 when a1
        // is taken too.
        assertEquals("a1", store.addToJsonFile("a", snap("2.jpg"), true));
        assertEquals("a12", store.addToJsonFile("a", snap("3.jpg"), true));
        // Without generation the taken id is replaced: the count stays 3 and a now points at
        // 4.jpg.
        assertEquals("a", store.addToJsonFile("a", snap("4.jpg"), false));
        assertEquals(3, store.getAllList().size());
        assertEquals("4.jpg", store.getSnapFileById("a").getFileName());
    }

    @Test
    public void updateLinkOfUnknownIdFails() throws Exception {
        store.addToJsonFile("a", snap("1.jpg"), false);
        // False for an id not in the store, true once the link is written.
        assertFalse(store.updateLink("b", "http://x"));
        assertTrue(store.updateLink("a", "http://x"));
        assertEquals("http://x", store.getSnapFileById("a").getLink());
    }

    @Test
    public void recordWhoseFileIsGoneIsNotListed() throws Exception {
        SnapFile gone = snap("gone.jpg");
        store.addToJsonFile("a", gone, false);
        store.addToJsonFile("b", snap("kept.jpg"), false);
        // With the file behind a deleted, the store skips it in both the list and the lookup.
        assertTrue(new File(gone.getPath()).delete());

        assertEquals(1, store.getAllList().size());
        assertEquals("b", store.getAllList().get(0).id);
        assertNull(store.getSnapFileById("a"));
    }

    @Test
    public void linkOrPathAndErrorFollowTheLinkMarkers() throws Exception {
        JSONObject json = snap("1.jpg").getJSON();
        // Each marker pairs with the error at the same index; a real link and an empty one both
        // give the general error.
        String[] links = {"http://x", "INTERNET_ERROR", "FILE_ERROR", "DISABLED_ERROR", ""};
        int[] errors = {R.string.error_link_generating, R.string.error_link_generating_network,
                R.string.error_link_generating_file, R.string.error_link_generating_disabled,
                R.string.error_link_generating};
        for (int i = 0; i < links.length; i++) {
            // put changes the same JSON object on each round, so only the link differs between
            // snaps.
            SnapFile snap = new SnapFile(json.put("link", links[i]), "a");
            // Only a real link comes back as is; each marker and the empty string fall back to the
            // file path.
            assertEquals(i == 0 ? "http://x" : snap.getPath(), snap.getLinkOrPath());
            assertEquals(errors[i], snap.getError());
        }
    }
}
