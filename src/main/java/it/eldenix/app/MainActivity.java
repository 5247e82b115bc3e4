/*
 * Wraps a website in a full-screen WebView activity. Requests to HOST are answered from the app's
 * "sito" assets, and the start page races the online site against a six-second timer. The
 * WebViewClient keeps navigation to HOST and ONLINE_HOST inside the view and hands other
 * main-frame links to external apps. The WebChromeClient and onActivityResult share attesaFile to
 * route picked files back to the page. Ponte lets pages save base64 data into Downloads, and
 * onSaveInstanceState with onCreate's restoreState keeps history across recreation.
 */
package it.eldenix.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Olympic Gozzano - contenitore Android.
 *  - carica il sito incluso nell'app (assets/sito)
 *  - all'avvio prova il sito online, altrimenti usa quello incluso
 *  - salvataggio file in Download/
 *  - pulsante indietro torna alla pagina precedente
 */
public class MainActivity extends Activity {

    /**
     * Host whose requests shouldInterceptRequest serves from the bundled assets instead of the
     * network; every URL the app builds for the bundled site uses it.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String INIZIO = "https://" + HOST + "/";
    static final String ONLINE = "https://sito-online.example/";
    static final String ONLINE_HOST = "sito-online.example";
    /**
     * Opaque ARGB colour shared by the status bar, navigation bar and WebView background, so no
     * differently coloured area shows before a page paints.
     */
    static final int SFONDO = 0xFF0B0B0C;
    /**
     * Request code that ties the startActivityForResult call in onShowFileChooser to the matching
     * branch in onActivityResult.
     */
    static final int SCEGLI_FILE = 7;

    // Pagina di apertura: prova il sito online, altrimenti apre quello incluso.
    static final String AVVIO = "<!doctype html><html lang=\"it\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Olympic Gozzano</title></head><body style=\"margin:0;background:#0b0b0c;color:#9a9a9a;font:15px system-ui,sans-serif;display:grid;place-items:center;height:100vh\"><div>Apro Olympic Gozzano&hellip;</div><script>const ONLINE = 'https://sito-online.example/';let gia = false; try { gia = localStorage.getItem('online_aperto') === '1'; } catch (e) {}const prova = new Promise(ok => { const i = new Image(); i.onload = () => ok(true); i.onerror = () => ok(false); i.src = ONLINE + 'icon-192.png?v=' + Date.now(); });const tempo = new Promise(ok => setTimeout(() => ok(false), 6000));Promise.race([prova, tempo]).then(c => {  if (c) { try { localStorage.setItem('online_aperto', '1'); } catch (e) {} }  location.replace(c || gia ? ONLINE : '/index.html');});</script></body></html>";

    /**
     * Created in onCreate, so every other method assumes onCreate has already run.
     */
    WebView web;
    /**
     * Callback of the file chooser still waiting for a result, or null when none is open.
     */
    ValueCallback<Uri[]> attesaFile;

    @Override
    protected void onCreate(Bundle salvato) {
        super.onCreate(salvato);
        Window finestra = getWindow();
        finestra.setStatusBarColor(SFONDO);
        finestra.setNavigationBarColor(SFONDO);

        web = new WebView(this);
        web.setBackgroundColor(SFONDO);
        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are needed by the start page, which uses a Promise race and
        // localStorage to choose between the online and bundled site.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // The suffix is added to the WebView's default agent rather than replacing it, so pages
        // can tell they run inside this app.
        s.setUserAgentString(s.getUserAgentString() + " EldeNixApp/1");

        // The bridge object is exposed to every page the view loads, so Ponte.salva checks the
        // page's host itself.
        web.addJavascriptInterface(new Ponte(), "OlympicApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning null lets the WebView fetch other hosts, including ONLINE_HOST,
                // normally.
                if (!HOST.equals(u.getHost())) return null;   // solo le richieste al sito incluso
                String percorso = u.getPath();
                // Directory paths get an index file appended: "/" becomes "/index.html" and
                // "/news/" becomes "/news/index.html".
                if (percorso == null || percorso.isEmpty() || percorso.endsWith("/")) {
                    percorso = (percorso == null ? "/" : percorso) + "index.html";
                }
                Map<String, String> intestazioni = new HashMap<>();
                intestazioni.put("Cache-Control", "no-cache");
                // The start page is generated from the AVVIO constant, not read from the assets,
                // and no-store replaces the no-cache set just above.
                if ("/avvio.html".equals(percorso)) {   // la pagina di apertura: mai in cache
                    intestazioni.put("Cache-Control", "no-store");
                    return new WebResourceResponse("text/html", "utf-8", 200, "OK", intestazioni,
                            new ByteArrayInputStream(AVVIO.getBytes(StandardCharsets.UTF_8)));
                }
                try {
                    // An asset path is built by prefixing the URL path, so "/css/a.css" opens
                    // "sito/css/a.css". A missing asset throws IOException and falls through to
                    // the 404 below.
                    InputStream in = getAssets().open("sito" + percorso);
                    String tipo = tipo(percorso);
                    // Only text and JSON get a charset; binary types such as images pass null.
                    String codifica = (tipo.startsWith("text/") || tipo.endsWith("json")) ? "utf-8" : null;
                    return new WebResourceResponse(tipo, codifica, 200, "OK", intestazioni, in);
                } catch (IOException e) {
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                            intestazioni, new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Only main-frame navigations leave the app; iframes pointing elsewhere keep
                // loading inside the page.
                if (!HOST.equals(u.getHost()) && !ONLINE_HOST.equals(u.getHost())
                        && r.isForMainFrame()) {
                    apriFuori(u);   // collegamenti esterni nell'app giusta
                    return true;
                }
                return false;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams p) {
                // A new chooser while one is pending answers the old callback with null, because
                // the WebView expects each callback to get exactly one answer.
                if (attesaFile != null) attesaFile.onReceiveValue(null);
                attesaFile = cb;
                try {
                    startActivityForResult(p.createIntent(), SCEGLI_FILE);
                    return true;
                } catch (Exception e) {
                    attesaFile = null;
                    cb.onReceiveValue(null);
                    return false;
                }
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String disp, String tipo, long dim) {
                // blob: e data: non si aprono fuori dall'app.
                if (url.startsWith("blob:") || url.startsWith("data:")) return;
                // Any other download URL is handed to an external app through apriFuori instead of
                // being fetched here.
                apriFuori(Uri.parse(url));
            }
        });

        setContentView(web);
        // After recreation the saved WebView history is restored; only a fresh start loads the
        // start page.
        if (salvato != null) {
            web.restoreState(salvato);
        } else {
            web.loadUrl(INIZIO + "avvio.html");   // pagina di apertura: prova il sito online
        }
    }

    /**
     * Opens a URI with ACTION_VIEW. When no app can handle it, the exception becomes a toast
     * instead of a crash.
     */
    void apriFuori(Uri u) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception e) {
            avviso("Non trovo un'app per aprire questo collegamento");
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from Ponte, which runs on the
     * JavaBridge thread.
     */
    void avviso(final String testo) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(MainActivity.this, testo, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int codice, int esito, Intent dati) {
        // parseResult turns the result code and intent into the selected Uri array, or null when
        // the user cancels. Either way the callback is cleared.
        if (codice == SCEGLI_FILE && attesaFile != null) {
            attesaFile.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(esito, dati));
            attesaFile = null;
        } else {
            super.onActivityResult(codice, esito, dati);
        }
    }

    /** Funzioni che la pagina chiama tramite window.OlympicApp: solo dal sito incluso o da quello online. */
    class Ponte {
        @JavascriptInterface
        public boolean salva(String nome, String mime, String base64) {
            try {
                // Runs on the JavaBridge thread, and the WebView is read on the UI thread.
                FutureTask<String> pagina = new FutureTask<>(new Callable<String>() {
                    @Override public String call() { return web.getUrl(); }
                });
                // get() blocks the bridge thread until the UI thread has run the task.
                // String.valueOf turns a null URL into "null", whose host fails the check below.
                runOnUiThread(pagina);
                String host = Uri.parse(String.valueOf(pagina.get())).getHost();
                if (!HOST.equals(host) && !ONLINE_HOST.equals(host)) throw new IOException("pagina non autorizzata");
                byte[] dati = Base64.decode(base64, Base64.DEFAULT);
                // From Android Q the file is written through MediaStore into the shared Downloads
                // collection. Older versions write into the app's own external Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues dettagli = new ContentValues();
                    dettagli.put(MediaStore.Downloads.DISPLAY_NAME, nome);
                    dettagli.put(MediaStore.Downloads.MIME_TYPE, mime);
                    dettagli.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri destinazione = getContentResolver().insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, dettagli);
                    // insert returns null when the provider cannot create the entry, so this is
                    // reported as a save failure.
                    if (destinazione == null) throw new IOException("Download non disponibile");
                    try (OutputStream uscita = getContentResolver().openOutputStream(destinazione)) {
                        uscita.write(dati);
                    } catch (Exception e) {
                        getContentResolver().delete(destinazione, null, null);   // niente voce vuota in Download
                        throw e;
                    }
                    avviso("Salvata in Download: " + nome);
                } else {
                    File cartella = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (cartella == null) throw new IOException("memoria non disponibile");
                    cartella.mkdirs();
                    File file = new File(cartella, nome);
                    // Canonical paths resolve "..", so a name such as "../x" that would land
                    // outside the folder is rejected before anything is written.
                    String base = cartella.getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(base)) throw new IOException("nome non valido");
                    try (FileOutputStream uscita = new FileOutputStream(file)) {
                        uscita.write(dati);
                    }
                    avviso("Salvata in " + file.getAbsolutePath());
                }
                return true;
            } catch (Exception e) {
                avviso("Non riesco a salvare: " + e.getMessage());
                return false;
            }
        }

    }

    /**
     * Maps the text after the last dot, lowercased, to a MIME type, so "/img/Logo.PNG" gives
     * image/png. A path with no dot uses the whole lowercased path as the extension, which matches
     * no case.
     */
    static String tipo(String p) {
        String est = p.substring(p.lastIndexOf('.') + 1).toLowerCase();
        switch (est) {
            case "html": case "htm": return "text/html";
            case "css": return "text/css";
            case "js": return "text/javascript";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "woff2": return "font/woff2";
            case "wasm": return "application/wasm";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        // Unknown extensions are served as generic binary data.
        return "application/octet-stream";
    }

    /**
     * Saves the WebView's history into the bundle that onCreate later passes to restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); web.saveState(b); }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is no
        // previous page.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
