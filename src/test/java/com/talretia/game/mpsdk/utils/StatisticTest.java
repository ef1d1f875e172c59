/*
 * Checks that Statistic.reportOnlineTime sends the held game id and open id, the seconds as
 * pastTime and version v1. It also checks that nothing is sent when the open id is null.
 */
package com.talretia.game.mpsdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    private static final String ONLINE = "/OnlineTimeReport/data/report.action";

    @Test
    public void reportsOnlineTimeWithTheHeldIdsOnly() throws Exception {
        StubServer server = StubServer.start();
        AppUtil.init(RuntimeEnvironment.getApplication());
        MpsdkNativeUtils.init("g10", "open10");
        Statistic.reportOnlineTime(30);
        Map<String, String> query = ReportTest.await(server, ONLINE, 1, "gameId", "g10").get(0);
        assertEquals("open10", query.get("openId"));
        assertEquals("30", query.get("pastTime"));
        assertEquals("v1", query.get("version"));

        // Storing a null open id removes it, so getLocalOpenId gives null and no report must go
        // out.
        MpsdkNativeUtils.init("g10-anonymous", null);
        Statistic.reportOnlineTime(30);
        assertEquals(0, ReportTest.await(server, ONLINE, 0, "gameId", "g10-anonymous").size());
    }
}
