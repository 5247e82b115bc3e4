package it.eldenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void avvioCaricaLaPaginaDiApertura() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://appassets.androidplatform.net/avvio.html", shadowOf(a.web).getLastLoadedUrl());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" EldeNixApp/1"));
        assertNotNull(shadowOf(a.web).getJavascriptInterface("OlympicApp"));
    }
}
