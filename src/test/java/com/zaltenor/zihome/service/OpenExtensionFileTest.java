/*
 * Robolectric tests that deliver named attachments through a fake content provider to the
 * file-import activity, then check the files it writes or deletes under external storage and the
 * toasts it shows. setUp builds the data folder with its profiles and upgrades subfolders. The
 * helper open registers a cursor that answers every column with the attachment name, and a stream
 * supplier for its content, then creates the activity with a VIEW intent on that URI. Each test
 * inspects the folders right after the activity is created. The tests cover merging profiles,
 * whole-file imports, delete tags, firmware and zdat storage, and rejected names or paths.
 */
package com.zaltenor.zihome.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class OpenExtensionFileTest {

    /**
     * Root of the app's data under external storage; defs and upgrades live inside it and zdat
     * files go directly into it.
     */
    private File data;
    private File defs;
    private File upgrades;
    private String title;

    @Before
    public void setUp() {
        data = new File(Environment.getExternalStorageDirectory(), "data/data/zihome");
        defs = new File(data, "zwavedefs");
        upgrades = new File(data, "zwaveupgrades");
        // as the app's start makes them
        defs.mkdirs();
        upgrades.mkdirs();
        // Most expected toasts start with this title, read from the app's resources so the
        // expected texts follow the string resource.
        title = RuntimeEnvironment.getApplication().getString(R.string.title_activity_zihome_file_importation);
    }

    /** Opens an attachment of that name and content as a mail app would. */
    private void open(final String name, String body) {
        // The bytes are captured once and the supplier builds a fresh stream on each call, because
        // a ByteArrayInputStream can only be read through once.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        open(name, () -> new ByteArrayInputStream(bytes));
    }

    private void open(final String name, Supplier<InputStream> content) {
        // Every call reuses this URI, so each open registers it again with the new name and
        // content.
        Uri uri = Uri.parse("content://attachments/1");
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // moveToFirst always succeeds, every column index is 0 and every getString returns the
        // name, so whichever name column the activity asks for, it reads the attachment name.
        resolver.setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public void close() {
            }
        });
        resolver.registerInputStreamSupplier(uri, content);
        // Only onCreate runs; the tests assert immediately afterwards, so the import must finish
        // inside it.
        Robolectric.buildActivity(OpenExtensionFile_zihome_ota.class, new Intent(Intent.ACTION_VIEW, uri)).create();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps manufacturer entries in the ManufacturerSpecificData.Manufacturer shape; org.json
     * accepts the unquoted keys and single-quoted strings used here.
     */
    private static String profiles(String manufacturers) {
        return "{ManufacturerSpecificData:{Manufacturer:[" + manufacturers + "]}}";
    }

    @Test
    public void attachmentMergesProfilesIntoUserPatches() throws Exception {
        File patches = new File(defs, "user_patches.json");
        write(patches, profiles("{_id:'010F',_name:'M1',Product:[{_type:'0003',_id:'0001',_name:'Old'}]},"
                + "{_id:'0060',_name:'M2',Product:{_type:'0001',_id:'0005',_name:'Plug'}}"));

        // ids match as hex numbers
        open("new.zihome", profiles("{_id:'10f',_name:'M1',Product:[{_type:'3',_id:'1',_name:'New',_ziconfig:'cfg'},"
                + "{_type:'3',_id:'9',_name:'Added'}]},"
                + "{_id:'60',_name:'M2',Product:{_type:'1',_id:'5',_name:'Plug'}},"
                + "{_id:'00A6',_name:'M3',Product:{_type:'1',_id:'1',_name:'S'}}"));

        // Counts traced: '10f' matches '010F'. Its product 3/1 has a new name, giving one
        // effective update. Its product 3/9 is unknown, giving one new device. '60' matches '0060'
        // with an identical product, giving one already updated. '00A6' is absent, giving one new
        // manufacturer.
        assertTrue(ShadowToast.showedToast(title + "\nNew Manufacturers (with new devices inside)=1"
                + "\nNew devices of known manufacters=1\nEffective Devices Updates=1"
                + "\nAlready Updated Devices (not modified)=1"));
        JSONArray saved = new JSONObject(read(patches)).getJSONObject("ManufacturerSpecificData").getJSONArray("Manufacturer");
        // The updated product keeps its position and gains the imported _ziconfig.
        JSONObject updated = saved.getJSONObject(0).getJSONArray("Product").getJSONObject(0);
        assertEquals("New", updated.getString("_name"));
        assertEquals("cfg", updated.getString("_ziconfig"));
        // a lone Product becomes a one-element array
        assertEquals("Plug", saved.getJSONObject(1).getJSONArray("Product").getJSONObject(0).getString("_name"));
        // New products are appended after the existing ones of their manufacturer.
        assertEquals("Added", saved.getJSONObject(0).getJSONArray("Product").getJSONObject(1).getString("_name"));
        // New manufacturers are appended after the existing ones.
        assertEquals("M3", saved.getJSONObject(2).getString("_name"));

        // an import that only updates a product is saved too
        open("again.zihome", profiles("{_id:'10f',_name:'M1',Product:[{_type:'3',_id:'1',_name:'Renamed',_ziconfig:'cfg'}]}"));
        // Even with no new entries, a changed product name is written back to the file.
        assertTrue(read(patches).contains("Renamed"));
    }

    @Test
    public void missingDestinationTakesImportWholeAndBadImportIsCanceled() throws Exception {
        // The _TO_EXTRA tag in the name picks this file as the destination.
        File extra = new File(defs, "manufacturer_specific.extra.json");
        // Both sides pass through JSONObject, so the comparison ignores formatting differences.
        String body = new JSONObject(profiles("{_id:'0086',_name:'M3',Product:{_type:'1',_id:'1',_name:'S'}}")).toString();
        open("more_TO_EXTRA.json", body);
        assertTrue(ShadowToast.showedToast(title + ":\nNew user file of ZWAVE devices profiles has been loaded !"));
        assertEquals(body, new JSONObject(read(extra)).toString());

        // Content without ManufacturerSpecificData is refused, and the earlier file must stay as
        // it was.
        open("bad_TO_EXTRA.json", "{Manufacturer:[]}");
        assertTrue(ShadowToast.showedToast("Error in .zihome file !\nSorry, importation is canceled."));
        assertEquals(body, new JSONObject(read(extra)).toString());

        // with no profiles folder the saving fails and says so
        extra.delete();
        // File.delete only removes an empty folder, so extra is removed first.
        defs.delete();
        open("more_TO_EXTRA.json", body);
        assertEquals(title + ":\nData saving of file manufacturer_specific.extra.json is not done !",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteTagRemovesTheChosenProfilesFile() throws Exception {
        File genuine = new File(defs, "genuine_patches.json");
        File main = new File(defs, "manufacturer_specific.json");
        write(genuine, "{}");
        write(main, "{}");
        open("x_DELETE_TO_GENUINE.zihome", "");
        assertFalse(genuine.exists());
        assertTrue(main.exists());
        // the last tag read wins
        open("x_DELETE_TO_EXTRA_TO_MAIN.json", "");
        assertFalse(main.exists());
        // genuine_patches.json was already removed above, so deleting it again reports that it was
        // not found, here with a .ziconfig name.
        open("x_DELETE_TO_GENUINE.ziconfig", "");
        assertTrue(ShadowToast.showedToast("Zihome:genuine_patches.json not found !"));
    }

    @Test
    public void firmwareAndZdatAreStoredOrDeleted() throws Exception {
        // A .hex attachment is kept under its own name in upgrades, even with extra dots in the
        // name.
        open("fw.v2.hex", ":00000001FF");
        assertEquals(":00000001FF", read(new File(upgrades, "fw.v2.hex")));
        // The _DELETE_ prefix removes the upgrade named by the rest of the name.
        open("_DELETE_fw.v2.hex", "");
        assertFalse(new File(upgrades, "fw.v2.hex").exists());

        // A .zdat file goes to the data folder itself, not to upgrades.
        open("zodiaconfigzwave.zdat", "zdat");
        assertEquals("zdat", read(new File(data, "zodiaconfigzwave.zdat")));

        // a read error during the copy is reported and leaves no file
        open("bad.ota", () -> new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        });
        assertTrue(ShadowToast.showedToast("saving  file bad.ota not done"));
        // The partly created file must be removed after the failure.
        assertFalse(new File(upgrades, "bad.ota").exists());
    }

    @Test
    public void otherNamesAndPathsOutsideTheFolderAreRejected() throws Exception {
        // An extension the import does not handle is refused.
        open("notes.txt", "x");
        assertTrue(ShadowToast.showedToast("Zihome:notes.txt is not recognized and rejected !"));
        // an intent with no data, or a URI its provider gives no cursor for
        Robolectric.buildActivity(OpenExtensionFile_zihome_ota.class, new Intent(Intent.ACTION_VIEW)).create();
        // The VIEW intent carries no URI at all.
        assertEquals("Zihome:extension file cannot be retrieved !", ShadowToast.getTextOfLatestToast());
        // No cursor is registered for this URI.
        Robolectric.buildActivity(OpenExtensionFile_zihome_ota.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://none/1"))).create();
        assertEquals("Zihome:extension file cannot be retrieved !", ShadowToast.getTextOfLatestToast());
        // A name that is only an extension also gives the cannot-be-retrieved message.
        open(".hex", "x");
        assertTrue(ShadowToast.showedToast("Zihome:extension file cannot be retrieved !"));

        // A name climbing out of upgrades must not land in data.
        open("../up.hex", "x");
        assertFalse(new File(data, "up.hex").exists());
        // A decoy file that a delete escaping the upgrades folder would reach.
        write(new File(data, "keep.ota"), "x");
        open("_DELETE_../keep.ota", "");
        assertTrue(ShadowToast.showedToast("Zihome:../keep.ota is not recognized and rejected !"));
        assertTrue(new File(data, "keep.ota").exists());
    }
}
