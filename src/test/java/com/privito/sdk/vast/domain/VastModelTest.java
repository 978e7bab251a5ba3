/*
 * Parses an inline VAST 3.0 document with Vast.process and passes it, with media, icon and
 * companion pickers, to VastModel.Processor.prepare. It then checks the chosen media file and its
 * click-through, the icon and companion models, and the progress tracking's offset rule. The
 * document is a text block held in VAST, so no server is involved.
 */
package com.privito.sdk.vast.domain;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The model a player gets from a full VAST document, as VASTPlayer prepares it.
 */
@RunWith(RobolectricTestRunner.class)
public class VastModelTest {

    /**
     * The two media files have equal size and delivery and differ only in type, with flv listed
     * first; the mp4 is expected to win. The icon offset 00:00:01.5 and the progress offset
     * 00:00:02 are the numbers checked below.
     */
    private static final String VAST = """
            <VAST version="3.0"><Ad><InLine>
              <AdSystem>S</AdSystem><AdTitle>T</AdTitle>
              <Impression>http://h/impression</Impression>
              <Creatives>
                <Creative><Linear>
                  <TrackingEvents>
                    <Tracking event="progress" offset="00:00:02">http://h/progress</Tracking>
                  </TrackingEvents>
                  <VideoClicks>
                    <ClickThrough>http://h/landing</ClickThrough>
                  </VideoClicks>
                  <MediaFiles>
                    <MediaFile delivery="streaming" type="video/x-flv" width="640" height="360">http://h/v.flv</MediaFile>
                    <MediaFile delivery="streaming" type="video/mp4" width="640" height="360">http://h/v.mp4</MediaFile>
                  </MediaFiles>
                  <Icons><Icon width="20" height="20" offset="00:00:01.5">
                    <StaticResource creativeType="image/png">http://h/icon.png</StaticResource>
                    <IconClicks>
                      <IconClickThrough>http://h/icon-landing</IconClickThrough>
                    </IconClicks>
                  </Icon></Icons>
                </Linear></Creative>
                <Creative><CompanionAds><Companion width="300" height="250">
                  <HTMLResource><![CDATA[<p>companion</p>]]></HTMLResource>
                  <CompanionClickThrough>http://h/companion-landing</CompanionClickThrough>
                </Companion></CompanionAds></Creative>
              </Creatives>
            </InLine></Ad></VAST>""";

    @Test
    public void fullVastGivesPlayableMediaIconCompanionAndProgressWaitsItsOffset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // MediaPicker and CompanionAdPicker take the application context; IconPicker takes none.
        VastModel model = VastModel.Processor.prepare(Vast.process(VAST),
                new MediaPicker(context), new IconPicker(), new CompanionAdPicker(context));

        assertNotNull(model);
        assertEquals("http://h/v.mp4", model.mediaModel.mediaUrl);
        assertEquals(CacheStatus.Status.STREAMING, model.mediaModel.cacheStatus.status);
        assertEquals("http://h/landing", model.mediaModel.videoClickThroughUrl);
        // The offset 00:00:01.5 becomes 1500 ms.
        assertEquals(1500, model.iconModel.offset);
        assertEquals("http://h/icon-landing", model.iconModel.iconClickThroughUrl);
        // The icon image URL comes back inside resourceHtml, so only containment is checked.
        assertTrue(model.iconModel.resourceHtml.contains("http://h/icon.png"));
        assertEquals("http://h/companion-landing", model.companionAdModel.clickThroughUrl);
        // The CDATA content of HTMLResource comes through inside resourceHtml.
        assertTrue(model.companionAdModel.resourceHtml.contains("<p>companion</p>"));
        // progress fires only past its offset
        TrackingEvent progress = model.trackings.stream().filter(event -> event.url.equals("http://h/progress")).findFirst().get();
        // The first argument stays at 10000 in both calls, and only the second moves: at 2000,
        // equal to the 00:00:02 offset, progress is refused, and at 2001 it is allowed.
        assertFalse(progress.isAllowed(10000, 2000));
        assertTrue(progress.isAllowed(10000, 2001));
    }
}
