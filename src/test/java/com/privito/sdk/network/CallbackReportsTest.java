package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;

import com.privito.example.Run;
import com.privito.sdk.ServerRule;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.response.MediationResponse2;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A10: reports go out through CallbackService, and a failed one is sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackReportsTest {

    @Rule
    public final ServerRule server = new ServerRule("core");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void impressionClickAndCallbackUrlReachTheServer() throws Exception {
        MediationCommand command = ((MediationResponse2) CoreCalls.mediate("core-reports", AdType.BANNER))
                .getCommands().get(0);

        new ImpressionRequest().setAdUnitId("core-reports").setAdType(AdType.BANNER)
                .setAdNetworkId(command.getAdNetworkId()).setMediationToken(command.getMediationToken())
                .execute(context);
        new SimpleApiRequest().setAdUnitId("core-reports").setAdType(AdType.BANNER)
                .setAdNetworkId(command.getAdNetworkId()).setMediationToken(command.getMediationToken())
                .execute(context);
        new CallbackReportRequest().setUrl(server.baseUrl() + "/track/impression?n=1").execute(context);

        assertTrue(Run.until(() -> server.requests("/track/impression?n=1").size() == 1
                && server.requests("/v4/impression").size() == 1 && server.requests("/v4/click").size() == 1, 10000));
        JSONObject impression = new JSONObject(server.requests("/v4/impression").get(0).body);
        assertEquals(command.getMediationToken(), impression.getString("mediationToken"));
        assertEquals("privito", impression.getString("adNetworkId"));
        assertEquals("BANNER", impression.getJSONObject("adPlace").getString("type"));
        assertEquals(command.getMediationToken(),
                new JSONObject(server.requests("/v4/click").get(0).body).getString("mediationToken"));
    }

    @Test
    public void clientAdReportKeepsItsFieldsThroughAParcel() throws Exception {
        MediationCommand command = ((MediationResponse2) CoreCalls.mediate("core-reports", AdType.NATIVE))
                .getCommands().get(0);
        Latency.Builder latency = new Latency.Builder();
        latency.startClientMeasure();
        latency.stopClientMeasure();
        Parcel parcel = Parcel.obtain();
        new ExternalReportRequest().setAdUnitId("core-reports").setAdType(AdType.NATIVE)
                .setAdNetworkId("admob").setMediationToken(command.getMediationToken())
                .setLatency(latency.build()).setStatus(AdapterStatus.EMPTY)
                .writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        ExternalReportRequest.CREATOR.createFromParcel(parcel).execute(context);

        assertTrue(Run.until(() -> server.requests("/v4/reportClientAd").size() == 1, 10000));
        JSONObject report = new JSONObject(server.requests("/v4/reportClientAd").get(0).body);
        assertEquals("EMPTY", report.getString("adapterStatus"));
        assertEquals("admob", report.getString("adNetworkId"));
        assertEquals(command.getMediationToken(), report.getString("mediationToken"));
        assertEquals("NATIVE", report.getJSONObject("adPlace").getString("type"));
        assertTrue(report.getJSONObject("latency").has("client"));
    }

    @Test
    public void failedReportIsSentAgain() {
        new CallbackReportRequest().setUrl(server.baseUrl() + "/nothing/here").execute(context);

        assertTrue(Run.until(() -> server.requests("/nothing/here").size() == 1, 10000));
        // The first retry waits one second, the second two more.
        assertTrue(Run.until(() -> server.requests("/nothing/here").size() == 3, 10000));
    }
}
