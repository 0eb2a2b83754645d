/*
 * Tests RTMGeneralPlugin's other actions through AppHost: consent setup at start, toasts,
 * permission prompts, picking and reading files, scaling an image to base64, database backup and
 * restore, sound and language, starting a sibling app, usage limits and the support mail. Actions
 * that open a picker or a prompt get the user's answer as exec's fourth argument, and the file
 * helpers write temp files whose paths AppHost turns into picked file URIs. Callback ids count
 * calls per host, so RTMGeneralPlugin2 is a test's second call.
 */
package com.galdevia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import com.galdevia.invoice.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RTMGeneralPluginTest {
    /**
     * The argument list holds one list of permission names.
     */
    private static final String CAMERA = "[[\"android.permission.CAMERA\"]]";

    private static File file(byte[] content) throws Exception {
        File file = File.createTempFile("picked", ".bin");
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * A blank image of the given size; only its dimensions matter to the scaling check.
     */
    private static File png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startAsksForConsentInformation() {
        AppHost host = new AppHost();
        Map<String, Object> loaded = ReflectionHelpers.getField(host.appView.getPluginManager(), "pluginMap");
        // consentInformation is set while the plugin starts, before any call; the plugin is read
        // from the manager's private map.
        assertNotNull(ReflectionHelpers.getField(loaded.get("RTMGeneralPlugin"), "consentInformation"));
    }

    @Test
    public void toastShowsTheTextForItsLength() {
        // The second argument, long, selects LENGTH_LONG.
        assertEquals("sOK", new AppHost().last("RTMGeneralPlugin", "toast_show", "[\"Saved\", \"long\"]"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void getPermissionPromptsAndAnswersTheUsersChoice() {
        AppHost host = new AppHost();
        // deny fails with a fixed text; grant succeeds, and AppHost records the grant on the
        // application, so the third call needs no prompt.
        assertEquals(List.of("F09 RTMGeneralPlugin1 sPermission Denied"), host.exec("RTMGeneralPlugin", "get_permission", CAMERA, "deny"));
        assertEquals(List.of("S01 RTMGeneralPlugin2 sOK"), host.exec("RTMGeneralPlugin", "get_permission", CAMERA, "grant"));
        // Once granted, no prompt.
        assertEquals("sOK", host.last("RTMGeneralPlugin", "get_permission", CAMERA));
    }

    @Test
    public void fileChooserOpenAnswersThePickedUriOrClose() throws Exception {
        AppHost host = new AppHost();
        File picked = file(new byte[] {1});
        // The picked file comes back as its file URI string; a cancelled picker fails with the
        // text close.
        assertEquals(List.of("S01 RTMGeneralPlugin1 s" + Uri.fromFile(picked)), host.exec("RTMGeneralPlugin", "filechooser_open", "[{\"miniType\": \"application/pdf\"}]", picked.getPath()));
        assertEquals(List.of("F09 RTMGeneralPlugin2 sclose"), host.exec("RTMGeneralPlugin", "filechooser_open", "[{}]", "cancel"));
    }

    @Test
    public void fileChooserReadFileReadsThePickedOrGivenFile() throws Exception {
        AppHost host = new AppHost();
        File picked = file(new byte[] {1, 2, -1});
        List<String> messages = host.exec("RTMGeneralPlugin", "filechooser_readFile", "[{}]", picked.getPath());
        JSONObject read = new JSONObject(AppHost.payload(messages.get(0)));
        // byteArray holds signed bytes, so the byte 0xFF reads as -1.
        assertEquals("[1,2,-1]", read.getJSONArray("byteArray").toString());
        assertEquals(Uri.fromFile(picked).toString(), read.getString("uri"));

        // With a Uri key in the argument no picker opens and no answer is given; that file is read
        // directly.
        String given = new JSONArray().put(new JSONObject().put("Uri", Uri.fromFile(picked).toString())).toString();
        assertEquals("[1,2,-1]", new JSONObject(host.last("RTMGeneralPlugin", "filechooser_readFile", given)).getJSONArray("byteArray").toString());
    }

    @Test
    public void imageInBase64ScalesWideImagesTo1000() throws Exception {
        // The height comes in integer steps: 1000 * 100 / 1200 = 83, then 83 * 60 / 100 = 49.
        AppHost host = new AppHost();
        // substring(1) drops the s that marks a string payload, leaving the base64 text.
        String base64 = AppHost.payload(host.exec("RTMGeneralPlugin", "filechooser_imginbase64", "[]", png(1200, 60).getPath()).get(0)).substring(1);
        byte[] image = Base64.decode(base64, Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(1000, decoded.getWidth());
        assertEquals(49, decoded.getHeight());

        // Once invalid image data is refused, three arbitrary bytes fail to decode and the plugin
        // answers Can not read image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertEquals(List.of("F09 RTMGeneralPlugin2 sCan not read image"), host.exec("RTMGeneralPlugin", "filechooser_imginbase64", "[]", file(new byte[] {1, 2, 3}).getPath()));
    }

    @Test
    public void sqlDbBackupCopiesTheDatabaseIntoTheCache() throws Exception {
        AppHost host = new AppHost();
        // Before the database file exists, backup fails.
        assertEquals(List.of("F09 RTMGeneralPlugin1 sDatabase not exist"), host.exec("RTMGeneralPlugin", "sqlDB_backup", "[{\"database\": \"invoices.db\"}]"));
        // Opening and closing creates the database file at getDatabasePath, which backup copies.
        host.activity.openOrCreateDatabase("invoices.db", 0, null).close();
        String backup = host.last("RTMGeneralPlugin", "sqlDB_backup", "[{\"database\": \"invoices.db\"}]").substring(1);
        File copy = new File(Uri.parse(backup).getPath());
        // The copy sits in the cache directory and matches the database byte for byte.
        assertEquals(host.activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(host.activity.getDatabasePath("invoices.db").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void sqlDbRestoreReplacesTheDatabaseWithAnSqliteFileOnly() throws Exception {
        AppHost host = new AppHost();
        host.activity.openOrCreateDatabase("invoices.db", 0, null).close();
        String restore = "[{\"database\": \"invoices.db\"}]";
        // A text file and an empty file are both refused; the snapshot taken between them shows
        // the second refusal left the database unchanged.
        assertEquals(List.of("F09 RTMGeneralPlugin1 sInvalid file"), host.exec("RTMGeneralPlugin", "sqlDB_restore", restore, file("not a database\n".getBytes()).getPath()));
        byte[] kept = Files.readAllBytes(host.activity.getDatabasePath("invoices.db").toPath());
        assertEquals(List.of("F09 RTMGeneralPlugin2 sInvalid file"), host.exec("RTMGeneralPlugin", "sqlDB_restore", restore, file(new byte[0]).getPath()));
        assertArrayEquals(kept, Files.readAllBytes(host.activity.getDatabasePath("invoices.db").toPath()));

        // Only a unique path is wanted; the empty file is deleted so SQLite creates the database
        // there itself.
        File picked = File.createTempFile("picked", ".db");
        picked.delete();
        try (SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(picked, null)) {
            other.execSQL("CREATE TABLE client (name TEXT)");
        }
        // A real SQLite file is accepted and replaces the database byte for byte.
        assertEquals(List.of("S01 RTMGeneralPlugin3 sOK"), host.exec("RTMGeneralPlugin", "sqlDB_restore", restore, picked.getPath()));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(host.activity.getDatabasePath("invoices.db").toPath()));
    }

    @Test
    public void soundAndLanguage() {
        AppHost host = new AppHost();
        assertEquals("sOK", host.last("RTMGeneralPlugin", "system_sound_button", "[]"));
        Locale.setDefault(new Locale("pt", "BR"));
        // The default locale pt_BR comes back as the language tag pt-BR, with a hyphen.
        assertEquals("spt-BR", host.last("RTMGeneralPlugin", "system_language_preferred", "[]"));
    }

    @Test
    public void appCreateStartsAnInstalledAppWithTheJsonElseItsStorePage() {
        AppHost host = new AppHost();
        // INVOICE names this app's own package, which is installed, so it starts with the JSON
        // object as its json extra string.
        assertEquals("sOK", host.last("RTMGeneralPlugin", "app_create", "[\"INVOICE\", {\"invoice\": 5}]"));
        Intent started = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("com.galdevia.invoice", started.getComponent().getPackageName());
        assertEquals("{\"invoice\":5}", started.getStringExtra("json"));

        // The PIX app is not installed, so a view intent for its store page is started instead.
        host.exec("RTMGeneralPlugin", "app_create", "[\"PIX\", {}]");
        started = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.galdevia.pix.keychain", started.getDataString());
    }

    @Test
    public void appLimitCountsUpToItsLimit() throws Exception {
        AppHost host = new AppHost();
        // The trailing true resets stored values; mail, given no limit or count, gets limit 100
        // and count 0.
        JSONObject init = new JSONObject(host.last("RTMGeneralPlugin", "app_limit_init", "[[{\"var\": \"pdf\", \"limit\": 3, \"count\": 1}, {\"var\": \"mail\"}], true]"));
        assertEquals("[{\"var_name\":\"pdf\",\"limit\":3,\"count\":1},{\"var_name\":\"mail\",\"limit\":100,\"count\":0}]", init.getJSONArray("listVars").toString());
        // Each add raises the count by its amount; reaching the limit, 3 of 3, sets isBlocked.
        assertEquals("{\"limit\":3,\"count\":2,\"isBlocked\":false}", host.last("RTMGeneralPlugin", "app_limit_add", "[\"pdf\", 1]"));
        assertEquals("{\"limit\":3,\"count\":3,\"isBlocked\":true}", host.last("RTMGeneralPlugin", "app_limit_add", "[\"pdf\", 1]"));
        assertEquals("{\"limit\":3,\"count\":3,\"isBlocked\":true}", host.last("RTMGeneralPlugin", "app_limit_get", "[\"pdf\"]"));
        // Removing 5 from a count of 3 stops at 0 instead of going negative.
        assertEquals("{\"limit\":3,\"count\":0,\"isBlocked\":false}", host.last("RTMGeneralPlugin", "app_limit_remove", "[\"pdf\", 5]"));

        // Without reset, stored values stay; with reset, they start again.
        host.last("RTMGeneralPlugin", "app_limit_add", "[\"pdf\", 2]");
        // Without reset the stored limit 3 and count 2 win over the limit 9 asked for, and only
        // the listed variable is returned.
        assertEquals("[{\"var_name\":\"pdf\",\"limit\":3,\"count\":2}]", new JSONObject(host.last("RTMGeneralPlugin", "app_limit_init", "[[{\"var\": \"pdf\", \"limit\": 9}], false]")).getJSONArray("listVars").toString());
        // With reset the new limit 9 applies and the count starts at 0.
        assertEquals("[{\"var_name\":\"pdf\",\"limit\":9,\"count\":0}]", new JSONObject(host.last("RTMGeneralPlugin", "app_limit_init", "[[{\"var\": \"pdf\", \"limit\": 9}], true]")).getJSONArray("listVars").toString());
    }

    @Test
    public void mailSendOpensAMailToSupport() {
        AppHost host = new AppHost();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a mail app for mailto SENDTO intents so the plugin has an app to open.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        assertEquals("sOK", host.last("RTMGeneralPlugin", "mail_send", "[{\"subject\": \"Help\", \"body\": \"It broke\"}]"));
        Intent mail = shadowOf(host.activity).getNextStartedActivity();
        // The subject is prefixed with the package name in brackets; the body gets a leading
        // space, then a blank line, the SDK level and the app version.
        assertEquals("[com.galdevia.invoice] Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(" It broke\n\nAndroid: " + Build.VERSION.SDK_INT + "\nVersion: 1.0.31", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
