package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.ServerRule;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.banner.TemplateCache;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationResponse2;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A9 at the network level: the mediation load of every format, as AbstractBanner starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdServerCallsTest {

    @Rule
    public final ServerRule server = new ServerRule("core");

    @Test
    public void handshakeStoresKeyAndEndpointAndMediationReturnsCommandsInOrder() throws Exception {
        AdUnitStorage storage = AdUnitStorage.getInstance("core-waterfall", AdType.BANNER);

        List<MediationCommand> commands = ((MediationResponse2) CoreCalls.mediate("core-waterfall", AdType.BANNER)).getCommands();

        assertEquals(server.baseUrl() + "/v4/", EndpointMap.getInstance().getEndpoint("core-waterfall"));
        assertTrue(storage.hasValidHandshake());
        JSONObject mediation = new JSONObject(server.requests("/v4/mediation").get(0).body);
        assertEquals(storage.getHandshakeKey(), mediation.getJSONObject("handshake").getString("key"));
        assertEquals("core-waterfall", mediation.getJSONObject("adPlace").getString("id"));
        assertEquals(3, commands.size());
        assertEquals("admob", ((ClientAdCommand) commands.get(0)).getAdNetworkId());
        assertEquals("core-banner-1", ((ServerAdCommand) commands.get(1)).getRequestData());
        assertEquals("<html><body>ad</body></html>", ((ShowAdCommand) commands.get(2)).getHtml());
    }

    @Test
    public void noFillStartsTheCoolDownAndLaterLoadsStayLocal() throws Exception {
        AdUnitStorage storage = AdUnitStorage.getInstance("core-nofill", AdType.NATIVE);

        MediationResponse2 response = (MediationResponse2) CoreCalls.mediate("core-nofill", AdType.NATIVE);

        assertEquals("EMPTY", response.getStatus().name());
        assertTrue(storage.isDoNotDisturb());
        assertTrue(CoreCalls.mediate("core-nofill", AdType.NATIVE) instanceof NetworkException);
        assertEquals(1, server.requests("/v4/mediation").size());
    }

    @Test
    public void errorAnswerResetsTheHandshake() throws Exception {
        AdUnitStorage storage = AdUnitStorage.getInstance("core-error", AdType.INTERSTITIAL);

        Object result = CoreCalls.mediate("core-error", AdType.INTERSTITIAL);

        assertTrue(result instanceof NetworkException);
        assertEquals(1, server.requests("/v4/mediation").size());
        assertNull(storage.getHandshakeKey());
        assertFalse(storage.hasValidHandshake());
    }

    @Test
    public void layoutTemplateFromTheHandshakeIsUsableAndCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdUnitStorage storage = AdUnitStorage.getInstance("core-template", AdType.NATIVE);
        DynamicLayoutLoader loader = new DynamicLayoutLoader(context, "core-template", storage,
                new HandshakeCall("core-template", false, AdType.NATIVE, storage, new HttpClient()),
                new HttpClient());

        loader.load();

        // Usable means unexpired: Cache-Control max-age=3600 is an hour from now.
        assertTrue(loader.getTemplate().isUsable());
        assertEquals(server.baseUrl() + "/files/core-template.json", loader.getTemplate().getUrl());
        assertTrue(TemplateCache.load(context, "core-template").isUsable());
    }
}
