package it.eldenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity a;

    @Before
    public void avvia() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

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

    WebResourceResponse chiedi(String percorso) {
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        return client.shouldInterceptRequest(a.web, richiesta(MainActivity.INIZIO + percorso, true));
    }

    static String corpo(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void avvioCaricaLaPaginaDiApertura() {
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
        assertEquals(MainActivity.AVVIO, corpo(r));
    }

    @Test
    public void sitoInclusoDagliAsset() throws IOException {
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
        assertEquals("<p>x</p>\n", corpo(chiedi("x/")));
        WebResourceResponse mancante = chiedi("manca.html");
        assertEquals(404, mancante.getStatusCode());
        assertEquals("", corpo(mancante));
        assertNull(shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web,
                richiesta(MainActivity.ONLINE + "index.html", true)));
    }

    @Test
    public void tipiECodifiche() {
        WebResourceResponse immagine = chiedi("x/Logo.PNG");
        assertEquals("image/png", immagine.getMimeType());
        assertNull(immagine.getEncoding());
        WebResourceResponse json = chiedi("x/dati.json");
        assertEquals("application/json", json.getMimeType());
        assertEquals("utf-8", json.getEncoding());
        assertEquals("application/octet-stream", MainActivity.tipo("/x/dati.sconosciuto"));
    }
}
