/*
 * Robolectric tests that drive MainActivity through the pieces attached to its WebView. Each test
 * starts a fresh activity, then calls the WebViewClient, the WebChromeClient, the download
 * listener and the JavaScript bridge directly. It checks the responses they return, the intents
 * they start, the toasts they show and what they write through the content resolver. Helper
 * methods build fake requests, ask the client for responses under MainActivity.INIZIO and read
 * response bodies as text. A shadow replaces FileChooserParams.parseResult so that file chooser
 * results can be traced without a system WebView.
 */
package it.eldenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The class-level Config installs ShadowParametriFile for every test, so static parseResult calls
 * made by MainActivity reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowParametriFile.class)
public class MainActivityTest {

    /**
     * Sta al posto della WebView di sistema, che Robolectric non ha: parseResult dà l'Uri scelto
     * con RESULT_OK, altrimenti null.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowParametriFile {
        @Implementation
        protected static Uri[] parseResult(int esito, Intent dati) {
            return esito == Activity.RESULT_OK && dati != null ? new Uri[] {dati.getData()} : null;
        }
    }

    /** I parametri che la WebView passa a onShowFileChooser. */
    static class Parametri extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * This intent is what the activity starts for a result. Once checkActivities(true) is set,
         * nothing resolves it, and the chooser takes its failure path.
         */
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    /** Raccoglie le risposte che la pagina riceve dal selettore di file. */
    static class Risposte implements ValueCallback<Uri[]> {
        /**
         * Each answer is appended, so size() counts how many times the page was answered, and a
         * null entry marks a cancel.
         */
        final List<Uri[]> ricevute = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] v) { ricevute.add(v); }
    }

    ActivityController<MainActivity> controllo;
    MainActivity a;

    @Before
    public void avvia() {
        // setup() runs the lifecycle through resume, so the WebView and its clients exist before
        // every test. The controller is kept so the rotation test can call recreate().
        controllo = Robolectric.buildActivity(MainActivity.class).setup();
        a = controllo.get();
    }

    /**
     * Builds a GET request with a user gesture and no headers. principale sets isForMainFrame,
     * which the link tests use to tell top-level navigation apart from frame loads.
     */
    static WebResourceRequest richiesta(final String url, final boolean principale) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principale; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Prefixes MainActivity.INIZIO, so chiedi("x/") requests INIZIO + "x/". It returns whatever
     * the client gives, including null when the client does not intercept.
     */
    WebResourceResponse chiedi(String percorso) {
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        return client.shouldInterceptRequest(a.web, richiesta(MainActivity.INIZIO + percorso, true));
    }

    /**
     * Reads the whole stream as UTF-8. It only works on intercepted responses, because a null
     * response fails on getData().
     */
    static String corpo(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void avvioCaricaLaPaginaDiApertura() {
        // After setup the last loaded URL must be the start page, the user agent must gain the app
        // suffix, and the bridge must be registered under OlympicApp.
        assertEquals("https://appassets.androidplatform.net/avvio.html", shadowOf(a.web).getLastLoadedUrl());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" EldeNixApp/1"));
        assertNotNull(shadowOf(a.web).getJavascriptInterface("OlympicApp"));
    }

    @Test
    public void paginaDiAperturaMaiInCache() throws IOException {
        WebResourceResponse r = chiedi("avvio.html");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        // The start page body must equal the MainActivity.AVVIO constant, served with no-store
        // rather than the no-cache used for the site pages.
        assertEquals(MainActivity.AVVIO, corpo(r));
    }

    @Test
    public void sitoInclusoDagliAsset() throws IOException {
        // The empty path and "index.html" must both serve the bundled index page, and that page
        // must call the bridge's salva.
        for (String percorso : new String[] {"", "index.html"}) {
            WebResourceResponse r = chiedi(percorso);
            assertEquals(200, r.getStatusCode());
            assertEquals("text/html", r.getMimeType());
            assertEquals("utf-8", r.getEncoding());
            assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
            assertTrue(corpo(r).contains("window.OlympicApp.salva("));
        }
    }

    @Test
    public void percorsiMancantiEAltriHost() throws IOException {
        // A path ending in a slash must return the body shown here. A missing file must give a 404
        // response with an empty body instead of null. A request to the ONLINE host must not be
        // intercepted at all.
        assertEquals("<p>x</p>\n", corpo(chiedi("x/")));
        WebResourceResponse mancante = chiedi("manca.html");
        assertEquals(404, mancante.getStatusCode());
        assertEquals("", corpo(mancante));
        assertNull(shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web,
                richiesta(MainActivity.ONLINE + "index.html", true)));
    }

    @Test
    public void tipiECodifiche() {
        // The extension is matched without regard to case, so Logo.PNG gives image/png. Image
        // responses carry no encoding while JSON gets utf-8. An unknown extension falls back to
        // application/octet-stream through tipo.
        WebResourceResponse immagine = chiedi("x/Logo.PNG");
        assertEquals("image/png", immagine.getMimeType());
        assertNull(immagine.getEncoding());
        WebResourceResponse json = chiedi("x/dati.json");
        assertEquals("application/json", json.getMimeType());
        assertEquals("utf-8", json.getEncoding());
        assertEquals("application/octet-stream", MainActivity.tipo("/x/dati.sconosciuto"));
    }

    /**
     * Returns the result of shouldOverrideUrlLoading, where true means the activity took the
     * navigation away from the WebView.
     */
    boolean apri(String url, boolean principale) {
        return shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, richiesta(url, principale));
    }

    @Test
    public void collegamentiEsterniInUnAltraApp() {
        // Only an external main-frame link returns true and starts ACTION_VIEW. A frame load, a
        // page under INIZIO and the ONLINE address all return false and start nothing.
        assertTrue(apri("https://example.org/pagina", true));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://example.org/pagina"), i.getData());
        assertFalse(apri("https://example.org/riquadro", false));
        assertFalse(apri(MainActivity.INIZIO + "index.html", true));
        assertFalse(apri(MainActivity.ONLINE, true));
        assertNull(shadowOf(a).getNextStartedActivity());

        // With checkActivities(true), Robolectric throws when no activity resolves the intent. The
        // override must still return true and show the toast instead.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(apri("https://example.org/", true));
        assertEquals("Non trovo un'app per aprire questo collegamento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scaricamenti() {
        // blob: and data: downloads must start nothing, while an https download is handed to
        // ACTION_VIEW with its URL as data.
        shadowOf(a.web).getDownloadListener().onDownloadStart("blob:https://x/1", "", "", "", 1);
        shadowOf(a.web).getDownloadListener().onDownloadStart("data:text/plain,ciao", "", "", "", 1);
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://example.org/f.pdf", "", "", "", 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://example.org/f.pdf"), i.getData());
    }

    @Test
    public void sceltaDeiFile() {
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        Risposte prima = new Risposte();
        Risposte seconda = new Risposte();
        // Opening a second chooser while the first is still pending answers the first with null
        // exactly once, and both calls return true.
        assertTrue(chrome.onShowFileChooser(a.web, prima, new Parametri()));
        assertTrue(chrome.onShowFileChooser(a.web, seconda, new Parametri()));
        assertEquals(1, prima.ricevute.size());
        assertNull(prima.ricevute.get(0));

        // The started intent carries request code SCEGLI_FILE. An OK result with data must deliver
        // the parsed array to the newest callback, seconda.
        ShadowActivity.IntentForResult chiesto = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.SCEGLI_FILE, chiesto.requestCode);
        Uri scelto = Uri.parse("content://file/1");
        shadowOf(a).receiveResult(chiesto.intent, Activity.RESULT_OK, new Intent().setData(scelto));
        assertArrayEquals(new Uri[] {scelto}, seconda.ricevute.get(0));

        // A cancel must deliver null to the newest pending callback. seconda stays at one answer,
        // which shows each callback is dropped once it has been answered.
        Risposte annullata = new Risposte();
        chrome.onShowFileChooser(a.web, annullata, new Parametri());
        shadowOf(a).receiveResult(chiesto.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, annullata.ricevute.size());
        assertNull(annullata.ricevute.get(0));
        assertEquals(1, seconda.ricevute.size());

        // When no app can handle the chooser intent, onShowFileChooser returns false and answers
        // the callback with null at once.
        shadowOf(a.getApplication()).checkActivities(true);
        Risposte senzaApp = new Risposte();
        assertFalse(chrome.onShowFileChooser(a.web, senzaApp, new Parametri()));
        assertEquals(1, senzaApp.ricevute.size());
        assertNull(senzaApp.ricevute.get(0));
    }

    /**
     * Casts the object registered under OlympicApp, so this helper relies on that object being a
     * MainActivity.Ponte.
     */
    MainActivity.Ponte ponte() {
        return (MainActivity.Ponte) shadowOf(a.web).getJavascriptInterface("OlympicApp");
    }

    static String base64(String testo) {
        return Base64.encodeToString(testo.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void salvataggioInDownload() {
        // The output stream is registered for the Downloads Uri with id 1, the Uri the first
        // insert is expected to return, so the bytes the bridge writes land in scritto.
        ByteArrayOutputStream scritto = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), scritto);
        assertTrue(ponte().salva("nota.txt", "text/plain", base64("ciao")));
        ContentValues v =
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("nota.txt", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", v.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("ciao", scritto.toString(StandardCharsets.UTF_8));
        assertEquals("Salvata in Download: nota.txt", ShadowToast.getTextOfLatestToast());

        // "A" is not a valid Base64 payload, so the save must fail and show an error toast.
        assertFalse(ponte().salva("nota.txt", "text/plain", "A"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Non riesco a salvare"));

        // After the WebView loads a page from another origin, the bridge must refuse to save, and
        // no second insert may reach the resolver.
        a.web.loadUrl("https://example.org/");
        assertFalse(ponte().salva("altra.txt", "text/plain", base64("ciao")));
        assertEquals(1, shadowOf(a.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void salvataggioPrimaDiAndroid10() throws IOException {
        // Forcing SDK_INT to 28 sends saves to the app's own Download directory instead of
        // MediaStore. The finally block resets the field so later tests do not run at the old
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertTrue(ponte().salva("nota.txt", "text/plain", base64("ciao")));
            File file = new File(a.getExternalFilesDir("Download"), "nota.txt");
            assertEquals("ciao", Files.readString(file.toPath()));
            assertEquals("Salvata in " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
            // A name that climbs out of the directory must be rejected, and no file may appear in
            // the parent directory.
            assertFalse(ponte().salva("../x", "text/plain", base64("ciao")));
            assertFalse(new File(a.getExternalFilesDir(null), "x").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void indietroNellaCronologia() {
        // With two history entries, the first back press returns to the start page and keeps the
        // activity open. The second back press, with no history left, finishes the activity.
        shadowOf(a.web).pushEntryToHistory(MainActivity.INIZIO + "avvio.html");
        shadowOf(a.web).pushEntryToHistory(MainActivity.INIZIO + "index.html");
        a.onBackPressed();
        assertEquals(MainActivity.INIZIO + "avvio.html", a.web.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotazioneTieneLaCronologia() {
        shadowOf(a.web).pushEntryToHistory(MainActivity.INIZIO + "avvio.html");
        shadowOf(a.web).pushEntryToHistory(MainActivity.INIZIO + "index.html");
        // recreate() builds a new activity instance, and its WebView must restore the saved
        // history, so it can go back and its last loaded URL is index.html.
        MainActivity nuova = controllo.recreate().get();
        assertNotSame(a, nuova);
        assertTrue(nuova.web.canGoBack());
        assertEquals(MainActivity.INIZIO + "index.html", shadowOf(nuova.web).getLastLoadedUrl());
    }
}
