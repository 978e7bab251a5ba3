package com.privito.sdk.vast.domain;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The model a player gets from a full VAST document, as VASTPlayer prepares it.
 */
@RunWith(RobolectricTestRunner.class)
public class VastModelTest {

    private static final String VAST = """
            <VAST version="3.0"><Ad><InLine>
              <AdSystem>S</AdSystem><AdTitle>T</AdTitle>
              <Error>http://h/error?code=[ERRORCODE]</Error>
              <Impression>http://h/impression</Impression>
              <Creatives>
                <Creative><Linear>
                  <TrackingEvents>
                    <Tracking event="creativeView">http://h/creativeView</Tracking>
                    <Tracking event="start">http://h/start</Tracking>
                    <Tracking event="complete">http://h/complete</Tracking>
                    <Tracking event="progress" offset="00:00:02">http://h/progress</Tracking>
                    <Tracking event="acceptInvitation">http://h/unknown</Tracking>
                  </TrackingEvents>
                  <VideoClicks>
                    <ClickThrough>http://h/landing</ClickThrough>
                    <ClickTracking>http://h/click</ClickTracking>
                  </VideoClicks>
                  <MediaFiles>
                    <MediaFile delivery="streaming" type="video/x-flv" width="640" height="360">http://h/v.flv</MediaFile>
                    <MediaFile delivery="streaming" type="video/mp4" width="640" height="360">http://h/v.mp4</MediaFile>
                  </MediaFiles>
                  <Icons><Icon width="20" height="20" offset="00:00:01.5">
                    <StaticResource creativeType="image/png">http://h/icon.png</StaticResource>
                    <IconClicks>
                      <IconClickThrough>http://h/icon-landing</IconClickThrough>
                      <IconClickTracking>http://h/icon-click</IconClickTracking>
                    </IconClicks>
                    <IconViewTracking>http://h/icon-view</IconViewTracking>
                  </Icon></Icons>
                </Linear></Creative>
                <Creative><CompanionAds><Companion width="300" height="250">
                  <HTMLResource><![CDATA[<p>companion</p>]]></HTMLResource>
                  <TrackingEvents><Tracking event="creativeView">http://h/companion-view</Tracking></TrackingEvents>
                  <CompanionClickThrough>http://h/companion-landing</CompanionClickThrough>
                  <CompanionClickTracking>http://h/companion-click</CompanionClickTracking>
                </Companion></CompanionAds></Creative>
              </Creatives>
            </InLine></Ad></VAST>""";

    @Test
    public void fullVastGivesPlayableMediaIconCompanionAndEveryTrackingIdAndProgressWaitsItsOffset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        VastModel model = VastModel.Processor.prepare(Vast.process(VAST),
                new MediaPicker(context), new IconPicker(), new CompanionAdPicker(context));

        assertNotNull(model);
        assertEquals("http://h/v.mp4", model.mediaModel.mediaUrl);
        assertEquals(CacheStatus.Status.STREAMING, model.mediaModel.cacheStatus.status);
        assertEquals("http://h/landing", model.mediaModel.videoClickThroughUrl);
        assertEquals(1500, model.iconModel.offset);
        assertEquals("http://h/icon-landing", model.iconModel.iconClickThroughUrl);
        assertTrue(model.iconModel.program.contains("http://h/icon.png"));
        assertEquals("http://h/companion-landing", model.companionAdModel.clickThroughUrl);
        assertTrue(model.companionAdModel.resourceType.contains("<p>companion</p>"));
        Map<String, Integer> ids = new HashMap<>();
        for (TrackingEvent event : model.trackings) {
            ids.put(event.url.substring("http://h/".length()), event.eventId);
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put("error?code=[ERRORCODE]", 1);
        expected.put("impression", 2);
        expected.put("click", 3);
        expected.put("icon-view", 4);
        expected.put("icon-click", 5);
        expected.put("companion-click", 6);
        expected.put("creativeView", 7);
        expected.put("start", 8);
        expected.put("complete", 12);
        expected.put("progress", 17);
        expected.put("companion-view", 19);
        assertEquals(expected, ids);
        // progress fires only past its offset
        TrackingEvent progress = model.trackings.stream().filter(event -> event.eventId == 17).findFirst().get();
        assertFalse(progress.isAllowed(10000, 2000));
        assertTrue(progress.isAllowed(10000, 2001));
    }
}
