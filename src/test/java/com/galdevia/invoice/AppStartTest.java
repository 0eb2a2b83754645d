/*
 * Checks that the app loads its start page and that each of the three plugins is registered: an
 * unknown action reaches the plugin and is refused by it, while an unknown service is refused
 * before any plugin sees it.
 */
package com.galdevia.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsLoadsTheStartPageAndEachPluginAnswersUnderItsName() {
        AppHost host = new AppHost();
        assertEquals(AppHost.START_PAGE, shadowOf(host.webView).getLastLoadedUrl());
        // An action a plugin does not know answers INVALID_ACTION (status 7); an unknown service CLASS_NOT_FOUND (2).
        for (String service : new String[] {"InvoicePlugin", "AdsPlugin", "RTMGeneralPlugin"}) {
            // The callback id starts with the service name, because AppHost builds ids as service
            // plus a counter.
            assertTrue(service, host.exec(service, "no_such_action", "[]").get(0).startsWith("F07 " + service));
        }
        assertTrue(host.exec("NoPlugin", "x", "[]").get(0).startsWith("F02 "));
    }
}
