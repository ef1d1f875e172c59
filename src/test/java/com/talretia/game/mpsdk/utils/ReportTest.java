/*
 * Tests Report's event and conversion reports and the states they store, through a stub that
 * records each request's query and can be given canned replies with replyNext. Every report is
 * checked by polling the stub with await(), which matches requests on query pairs, so a test can
 * also show that a request or event was not sent. The TT, KS and GDT variants reach /up/index,
 * /active/index and /tx/up, and outcomes show up as event ids on the event path.
 */
package com.talretia.game.mpsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.StubServer;

/**
 * Report is one instance for the whole sandbox and the stub remembers what each openid reported:
 * every test uses openids of its own. SharedPreferences start empty in each test.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    static final String EVENT = "/MiniGameLog/log/event.action";
    private static final String TT = "/up/index";
    /**
     * One day in ms, 86400000, used to place an account creation on yesterday.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private StubServer server;
    private final Report report = Report.getInstance();
    private final SPManager sp = SPManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppUtil.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits until the stub has count requests at path whose query holds each name, value pair, and
     * a moment more, so that a request too many shows too; then answers those requests.
     */
    static List<Map<String, String>> await(StubServer server, String path, int count, String... pairs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (matching(server, path, pairs).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // With count 0 the loop ends at once and only this pause is waited, so the absence of a
        // request is checked after 300 ms.
        Thread.sleep(300);
        return matching(server, path, pairs);
    }

    /**
     * pairs alternates names and values. A request matches only when every named query value
     * equals the given one; a missing name fails because equals(null) is false. An odd number of
     * pairs throws ArrayIndexOutOfBoundsException.
     */
    private static List<Map<String, String>> matching(StubServer server, String path, String... pairs) {
        List<Map<String, String>> found = new ArrayList<>();
        for (StubServer.Request request : server.requests(path)) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2) {
                match &= pairs[i + 1].equals(request.query.get(pairs[i]));
            }
            if (match) {
                found.add(request.query);
            }
        }
        return found;
    }

    private List<Map<String, String>> events(String userid, int eventid, int count) throws InterruptedException {
        return await(server, EVENT, count, "userid", userid, "eventid", String.valueOf(eventid));
    }

    @Test
    public void reportEventEncodesParamsAndNeedsUserid() throws Exception {
        // The space, & and = in param1 must come back intact, so the query is encoded; the empty
        // param2 is still sent.
        report.reportEvent("u7", "g7", 1001, "a b&c=d", "");
        Map<String, String> query = await(server, EVENT, 1, "userid", "u7").get(0);
        assertEquals("g7", query.get("gameid"));
        assertEquals("1001", query.get("eventid"));
        assertEquals("a b&c=d", query.get("param1"));
        assertEquals("", query.get("param2"));

        // An empty userid must send nothing; the request is searched by its own gameid, since the
        // userid cannot tell it apart.
        report.reportEvent("", "g7-empty", 1001, "x", "y");
        assertEquals(0, await(server, EVENT, 0, "gameid", "g7-empty").size());
    }

    @Test
    public void activationSuccessIsStoredAndRepeatSendsNoEvent() throws Exception {
        report.reportTTTransformActive("g8", "open-a", 1, System.currentTimeMillis());
        Map<String, String> request = await(server, TT, 1, "openid", "open-a").get(0);
        assertEquals("g8", request.get("gameid"));
        assertEquals("1", request.get("type"));
        assertEquals("", request.get("oaid"));
        // The device_id is the UUID that MpsdkNativeUtils keeps on the device; the OAID is empty
        // because getOAID answers "".
        assertEquals(MpsdkNativeUtils.getLocalDeviceUUID(RuntimeEnvironment.getApplication()), request.get("device_id"));
        List<Map<String, String>> yes = events("open-a", 999400, 1);
        assertEquals(1, yes.size());
        assertEquals("g8", yes.get(0).get("gameid"));
        assertTrue(yes.get(0).get("param1").startsWith("gameid=g8&openid=open-a&"));
        // 200 is the stored state after a success.
        assertEquals(200, sp.getTransformActiveState());

        // Done: a further report sends nothing.
        report.reportTTTransformActive("g8", "open-a", 2, System.currentTimeMillis());
        assertEquals(1, await(server, TT, 1, "openid", "open-a").size());

        // The platform answers 3003 for a repeat: done again, with no second event.
        sp.putTransformActiveState(0);
        report.reportTTTransformActive("g8", "open-a", 1, System.currentTimeMillis());
        assertEquals(2, await(server, TT, 2, "openid", "open-a").size());
        assertEquals(200, sp.getTransformActiveState());
        assertEquals(1, events("open-a", 999400, 1).size());
    }

    @Test
    public void activationFailureClosesOrLimitsTheScene() throws Exception {
        // A canned 2001 reply with state false gives a 999401 event and state 400, and the next KS
        // report sends no request.
        server.replyNext(200, "{\"code\":2001,\"message\":\"closed\",\"data\":{\"state\":false,\"active_type\":0}}");
        report.reportKSTransformActive("g8", "open-closed", 1, System.currentTimeMillis());
        assertEquals(1, events("open-closed", 999401, 1).size());
        assertEquals(400, sp.getTransformActiveState());
        report.reportKSTransformActive("g8", "open-closed", 1, System.currentTimeMillis());
        assertEquals(1, await(server, "/active/index", 1, "openid", "open-closed").size());

        sp.putTransformActiveState(0);
        // With state true and active_type 2 the state becomes 2. A scene-1 report is then held
        // back, while a scene-2 report goes out and succeeds with 999400.
        server.replyNext(200, "{\"code\":2001,\"message\":\"later\",\"data\":{\"state\":true,\"active_type\":2}}");
        report.reportGDTTransformActive("g8", "open-scene", 1, System.currentTimeMillis());
        assertEquals(1, events("open-scene", 999401, 1).size());
        assertEquals(2, sp.getTransformActiveState());
        report.reportGDTTransformActive("g8", "open-scene", 1, System.currentTimeMillis());
        assertEquals(1, await(server, "/tx/up", 1, "openid", "open-scene").size());
        report.reportGDTTransformActive("g8", "open-scene", 2, System.currentTimeMillis());
        assertEquals(2, await(server, "/tx/up", 2, "openid", "open-scene").size());
        assertEquals(1, events("open-scene", 999400, 1).size());
    }

    @Test
    public void failedRequestIsRetriedThreeTimesThenReported() throws Exception {
        // Four 500 replies cover the first try and three retries. Afterwards a 999404 event names
        // the platform in param2, and the state stays 0.
        for (int i = 0; i < 4; i++) {
            server.replyNext(500, "down");
        }
        report.reportTTTransformActive("g8", "open-retry", 1, System.currentTimeMillis());
        List<Map<String, String>> error = events("open-retry", 999404, 1);
        assertEquals(1, error.size());
        assertTrue(error.get(0).get("param2").startsWith("platform=TT, "));
        assertEquals(4, await(server, TT, 4, "openid", "open-retry").size());
        assertEquals(0, sp.getTransformActiveState());
    }

    @Test
    public void retentionOnlyForAccountsCreatedYesterday() throws Exception {
        // An account created today sends no retention request at all.
        report.reportTTTransformNextDayRetention("g9", "open-today", System.currentTimeMillis());
        assertEquals(0, await(server, TT, 0, "openid", "open-today").size());

        // Yesterday's account gets a type 6 request, a 999402 event and state 200.
        report.reportTTTransformNextDayRetention("g9", "open-yesterday", System.currentTimeMillis() - DAY);
        assertEquals("6", await(server, TT, 1, "openid", "open-yesterday").get(0).get("type"));
        assertEquals(1, events("open-yesterday", 999402, 1).size());
        assertEquals(200, sp.getTransformNextDayRetentionState());

        sp.putTransformNextDayRetentionState(0);
        // A 2001 reply gives 999403 and leaves the state at 0.
        server.replyNext(200, "{\"code\":2001,\"message\":\"retry\",\"data\":{\"state\":true}}");
        report.reportKSTransformNextDayRetention("g9", "open-yesterday", System.currentTimeMillis() - DAY);
        assertEquals(1, events("open-yesterday", 999403, 1).size());
        assertEquals(0, sp.getTransformNextDayRetentionState());
        assertFalse(server.requests("/active/index").isEmpty());
    }
}
