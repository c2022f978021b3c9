package com.telrorix.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.DownloadService;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.testserver.ShadowWidevineMediaDrm;
import com.telrorix.shield.testserver.ShieldApiServer;
import com.telrorix.testhost.ReactTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The downloads module, run through RNDiceShieldPackage against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineMediaDrm.class)
public class RNDiceShieldModuleTest {

    private final ReactTestHost host = new ReactTestHost();
    private Application app;
    private ShieldApiServer server;
    private RNDiceShieldModule module;
    private ServiceController<DownloadService> service;
    private int startId;

    /** What a Promise was settled with. */
    static final class Result implements Promise {
        /**
         * These fields are volatile because a promise can be settled off the test thread while
         * waitFor polls. settled is written last, so a caller that sees it true also sees the
         * value or error.
         */
        volatile boolean settled;
        volatile Object value;
        volatile String code;
        volatile Throwable error;

        public void resolve(Object v) { value = v; settled = true; }
        public void reject(String c, String m) { reject(c, m, null, null); }
        public void reject(String c, Throwable t) { reject(c, null, t, null); }
        public void reject(String c, String m, Throwable t) { reject(c, m, t, null); }
        public void reject(Throwable t) { reject(null, null, t, null); }
        public void reject(Throwable t, WritableMap u) { reject(null, null, t, u); }
        public void reject(String c, WritableMap u) { reject(c, null, null, u); }
        public void reject(String c, Throwable t, WritableMap u) { reject(c, null, t, u); }
        public void reject(String c, String m, WritableMap u) { reject(c, m, null, u); }
        public void reject(String c) { reject(c, null, null, null); }
        public void reject(String c, String m, Throwable t, WritableMap u) {
            code = c;
            // A reject always leaves a non-null error, even with no Throwable. Tests therefore use
            // assertNull(error) for success and read the message from it.
            error = t != null ? t : new Exception(m);
            settled = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // the provider and the download manager are per-process singletons: a new app per test needs new ones
        resetSingleton(DownloadProviderImpl.class, "INSTANCE");
        resetSingleton(DlmWrapper.class, "INSTANCE");
        // media3 keeps its download-manager helpers in a static map by service class. Helpers left
        // over from the previous test would still belong to the previous app.
        Field helpers = androidx.media3.exoplayer.offline.DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // an online device: media3 asks for a validated network
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        server = new ShieldApiServer();
        // The module is the first one the package creates.
        module = (RNDiceShieldModule) new RNDiceShieldPackage().createNativeModules(host.createContext(app)).get(0);
        module.setup(server.url(), "shield-realm", "api-key-1", "device-1", JavaOnlyMap.of("X-App", "tests"));
        // The server must accept the token before the module sends it; an unknown token gets a 401
        // and the request is parked.
        server.acceptToken("token-1");
        module.setToken("token-1");
        // This asks for the download service; setUp waits until the service has been created from
        // that intent.
        module.startDownloadsNotifications();
        waitFor("the download service", () -> service != null);
    }

    @After
    public void tearDown() {
        server.close();
        // Null if setUp failed before the service was started.
        if (service != null) {
            service.destroy();
        }
    }

    private static void resetSingleton(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper and hands the service intents the module sent to the DownloadService (the OS's part). */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // There is a wall-clock limit of 20 s. Each round runs 20 ms of main-looper time and hands
        // every started-service intent to the one service instance, as the OS would. It then
        // sleeps so background threads get real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, intent).create();
                }
                // Each command gets a new start id, as the OS gives.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Thread.sleep(5);
        }
    }

    private Result settle(Result result) throws InterruptedException {
        waitFor("promise", () -> result.settled);
        return result;
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = RNDiceShieldModuleTest.class.getResourceAsStream("/shield/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The API's answers for a VOD and its DASH media (init + two segments), subtitles and poster. */
    private void serveVod(String vodId, String mpd, boolean drm) throws Exception {
        // The quality and the three-letter language are in the path, while addDownload passes
        // "en".
        server.replyJson("/api/v2/download/vod/" + vodId + "/HIGH/eng", 200,
                "{\"playerUrlCallback\":\"" + server.url("/callback/" + vodId) + "\",\"downloadId\":\"dl-" + vodId + "\"}");
        // Only with DRM: the licence URL and a jwtToken, which the licence request later carries
        // as its Bearer token.
        String drmJson = drm ? ",\"drm\":{\"url\":\"" + server.url(ShieldApiServer.LICENSE_PATH) + "\",\"jwtToken\":\"cro-" + vodId + "\"}" : "";
        // There are three subtitles: en as vtt, fr as vtt at an address that can't be fetched, and
        // de as srt. With "vtt" asked, only en ends up recorded.
        server.replyJson("/callback/" + vodId, 200, "{\"dash\":{\"url\":\"" + server.url("/media/" + vodId + "/" + mpd) + "\"" + drmJson
                + ",\"subtitles\":[{\"format\":\"vtt\",\"language\":\"en\",\"url\":\"" + server.url("/subs/en.vtt") + "\"},"
                + "{\"format\":\"vtt\",\"language\":\"fr\",\"url\":\"" + "http://127.0.0.1:1/unreachable-fr.vtt" + "\"},"
                + "{\"format\":\"srt\",\"language\":\"de\",\"url\":\"" + server.url("/subs/de.srt") + "\"}]}}");
        server.reply("/media/" + vodId + "/" + mpd, 200, "application/dash+xml", resource(mpd));
        for (String seg : new String[]{"init.mp4", "seg-1.m4s", "seg-2.m4s"}) {
            // Each body is the VOD id plus the file name, so files differ between VODs.
            server.reply("/media/" + vodId + "/a1/" + seg, 200, "video/mp4", (vodId + seg).getBytes(StandardCharsets.UTF_8));
        }
        server.reply("/subs/en.vtt", 200, "text/vtt", "WEBVTT\n".getBytes(StandardCharsets.UTF_8));
        server.reply("/subs/de.srt", 200, "text/plain", "1\n".getBytes(StandardCharsets.UTF_8));
        server.reply("/img/" + vodId + ".jpg", 200, "image/jpeg", new byte[]{1, 2, 3});
        // This endpoint receives the DOWNLOADED and DELETED actions.
        server.replyJson("/api/v2/download/track/dl-" + vodId, 200, "{}");
    }

    private Result addDownload(String vodId) {
        Result result = new Result();
        // This URL is not fetched; the media URL comes from the callback's dash url.
        module.addDownload(vodId, "https://ignored.example/" + vodId, "HIGH", "en", "Title " + vodId, "{\"x\":1}",
                JavaOnlyMap.of("poster", server.url("/img/" + vodId + ".jpg")), "vtt", result);
        return result;
    }

    private List<ReactTestHost.Event> updates() {
        return host.getEvents("downloadUpdate");
    }

    private boolean hasUpdate(String vodId, String state) {
        for (ReactTestHost.Event event : updates()) {
            // Each event's first argument is a JSON string, and the id and state are matched as
            // text. Any past event counts, so a state once seen stays seen.
            String json = ((ReadableArray) event.data).getString(0);
            if (json.contains("\"id\":\"" + vodId + "\"") && json.contains("\"state\":\"" + state + "\"")) {
                return true;
            }
        }
        return false;
    }

    private AssetData asset(String vodId) throws InterruptedException {
        Result result = call(p -> module.getDownload(vodId, p));
        // For an unknown id the promise is rejected and value stays null, so this returns null.
        return result.value == null ? null : AssetData.fromJson((String) result.value);
    }

    private Result call(java.util.function.Consumer<Promise> method) throws InterruptedException {
        Result result = new Result();
        method.accept(result);
        return settle(result);
    }

    private void downloadToCompletion(String vodId) throws Exception {
        serveVod(vodId, "clear.mpd", false);
        Result added = settle(addDownload(vodId));
        assertNull(added.error);
        waitFor("DOWNLOADED", () -> hasUpdate(vodId, "DOWNLOADED"));
    }

    @Test
    public void setupAndToken_401FiresTokenExpiredAndNewTokenReplaysTheRequest() throws Exception {
        serveVod("v1", "clear.mpd", false);
        // The server doesn't accept this token, so the add gets a 401.
        module.setToken("token-old");
        Result added = addDownload("v1");
        waitFor("tokenExpired", () -> !host.getEvents("tokenExpired").isEmpty());
        // tokenExpired carries the refused token, and the add's promise stays unsettled in the
        // meantime.
        assertEquals("token-old", ((ReadableArray) host.getEvents("tokenExpired").get(0).data).getString(0));
        assertFalse(added.settled);

        server.acceptToken("token-new");
        // The parked request is sent again with the new token.
        module.setToken("token-new");
        settle(added);
        assertNull(added.error);
        List<ShieldApiServer.Call> vodCalls = server.calls("/api/v2/download/vod/v1/HIGH/eng");
        ShieldApiServer.Call call = vodCalls.get(vodCalls.size() - 1);
        assertEquals("Bearer token-new", call.header("Authorization"));
        assertEquals("shield-realm", call.header("Realm"));
        assertEquals("api-key-1", call.header("x-api-key"));
        assertEquals("device-1", call.header("X-Device-Id"));
        assertEquals("tests", call.header("X-App"));
        // Setup's realm, API key, device id and extra headers go with the API call, plus a
        // sessionId query.
        assertTrue(call.query.startsWith("sessionId="));
        // The callback request carries no X-Device-Id.
        assertNull(server.calls("/callback/v1").get(0).header("X-Device-Id"));
    }

    @Test
    public void addDownload_downloadsMediaSubtitlesAndImagesAndReportsCompletion() throws Exception {
        downloadToCompletion("v1");

        for (String seg : new String[]{"clear.mpd", "a1/init.mp4", "a1/seg-1.m4s", "a1/seg-2.m4s"}) {
            assertFalse(seg, server.calls("/media/v1/" + seg).isEmpty());
        }
        AssetData data = asset("v1");
        assertEquals("Title v1", data.getTitle());
        assertEquals("{\"x\":1}", data.getExtra());
        assertEquals("HIGH", data.getQuality());
        assertEquals("eng", data.getLanguage());
        assertEquals("dl-v1", data.getDownloadId());
        assertEquals(server.url("/media/v1/clear.mpd"), data.getUrl());
        // only the vtt subtitles that could be fetched are recorded
        Map<String, String> subtitles = data.getSubtitlesMap();
        assertEquals(1, subtitles.size());
        assertEquals("WEBVTT\n", new String(java.nio.file.Files.readAllBytes(new File(subtitles.get("en")).toPath())));
        assertTrue(new File(data.getImagesMap().get("poster")).isFile());

        // The tracking call can arrive after the DOWNLOADED update.
        waitFor("DOWNLOADED tracking", () -> !server.calls("/api/v2/download/track/dl-v1").isEmpty());
        JSONObject track = new JSONObject(server.calls("/api/v2/download/track/dl-v1").get(0).body);
        assertEquals("DOWNLOADED", track.getString("action"));
    }

    @Test
    public void addDownload_errorPaths() throws Exception {
        // same id again: already exists
        downloadToCompletion("v1");
        assertEquals("-102", settle(addDownload("v1")).code);

        // a conflict from the API carries its message
        server.replyJson("/api/v2/download/vod/v2/HIGH/eng", 409, "{\"messages\":[\"Too many downloads\"]}");
        Result conflict = settle(addDownload("v2"));
        assertEquals("-212", conflict.code);
        assertEquals("Too many downloads", conflict.error.getMessage());

        // an image that can't be fetched fails the download and leaves no files
        serveVod("v3", "clear.mpd", false);
        Result noImage = new Result();
        // An empty URL and a poster that can't be fetched give -105.
        module.addDownload("v3", "", "HIGH", "en", "Title", "{}", JavaOnlyMap.of("poster", "http://127.0.0.1:1/v3.jpg"), "vtt", noImage);
        assertEquals("-105", settle(noImage).code);
        // The subtitle file is not left behind either.
        assertFalse(new File(app.getExternalFilesDir(null), "downloadsImages/v3/en.vtt").exists());

        // while one add of an id waits for a token, other adds of that id are refused, the first keeps its lock
        serveVod("v4", "clear.mpd", false);
        // The server doesn't accept this token, so the first add parks on a 401.
        module.setToken("token-unknown");
        Result first = addDownload("v4");
        waitFor("parked", () -> !host.getEvents("tokenExpired").isEmpty());
        // Refused twice: a refusal does not take the id's lock from the parked add.
        assertEquals("-101", settle(addDownload("v4")).code);
        assertEquals("-101", settle(addDownload("v4")).code);
        assertFalse(first.settled);

        // An empty base URL, with null extra headers, makes the next add fail with -109.
        module.setup("", "r", "k", "d", null);
        assertEquals("-109", settle(addDownload("v5")).code);
    }

    @Test
    public void queriesAndExtraData() throws Exception {
        downloadToCompletion("v1");

        Result all = call(p -> module.getAllDownloads(p));
        assertEquals(1, ((ReadableArray) all.value).size());
        Result downloaded = call(p -> module.getDownloads("DOWNLOADED", p));
        assertEquals("v1", AssetData.fromJson(((ReadableArray) downloaded.value).getString(0)).getId());
        assertEquals(0, ((ReadableArray) call(p -> module.getDownloads("DOWNLOADING", p)).value).size());
        assertEquals("-100", call(p -> module.getDownload("nope", p)).code);

        Result updated = call(p -> module.updateExtraData("v1", "{\"x\":2}", p));
        assertNull(updated.error);
        AssetData data = asset("v1");
        assertEquals("{\"x\":2}", data.getExtra());
        // A clear download has no offline licence.
        assertNull(data.getOfflineLicense());
        assertEquals("-100", call(p -> module.updateExtraData("nope", "{}", p)).code);
    }

    @Test
    public void pauseResumeRemoveAndCancel() throws Exception {
        serveVod("v1", "clear.mpd", false);
        settle(addDownload("v1"));
        // the pause reaches the service before the download can run
        assertNull(call(p -> module.pauseDownload("v1", p)).error);
        waitFor("PAUSED", () -> hasUpdate("v1", "PAUSED"));
        assertFalse(hasUpdate("v1", "DOWNLOADED"));
        assertNull(call(p -> module.resumeDownload("v1", p)).error);
        waitFor("DOWNLOADED", () -> hasUpdate("v1", "DOWNLOADED"));

        // The poster path is taken before removal, to check that the image file is deleted.
        File poster = new File(asset("v1").getImagesMap().get("poster"));
        assertNull(call(p -> module.removeDownload("v1", p)).error);
        assertEquals("-100", call(p -> module.getDownload("v1", p)).code);
        assertFalse(poster.exists());
        waitFor("NOT_DOWNLOADED", () -> hasUpdate("v1", "NOT_DOWNLOADED"));
        List<ShieldApiServer.Call> tracks = server.calls("/api/v2/download/track/dl-v1");
        assertEquals("DELETED", new JSONObject(tracks.get(tracks.size() - 1).body).getString("action"));
        // Removing again fails because the id is gone.
        assertEquals("-100", call(p -> module.removeDownload("v1", p)).code);

        serveVod("v2", "clear.mpd", false);
        settle(addDownload("v2"));
        call(p -> module.pauseDownload("v2", p));
        waitFor("PAUSED", () -> hasUpdate("v2", "PAUSED"));
        // Cancelling all also drops paused downloads.
        assertNull(call(p -> module.cancelAllDownloads(p)).error);
        assertEquals(0, ((ReadableArray) call(p -> module.getAllDownloads(p)).value).size());

        // downloads on pause: new downloads are refused until resumed
        assertNull(call(p -> module.pauseAllDownloads(p)).error);
        serveVod("v3", "clear.mpd", false);
        // Wait for the manager to report paused before adding.
        waitFor("paused", () -> DlmWrapper.getInstance(app).getDownloadManager().getDownloadsPaused());
        // Adds are refused with -209 while all downloads are paused.
        assertEquals("-209", settle(addDownload("v3")).code);
        assertNull(call(p -> module.resumeAllDownloads(p)).error);
        waitFor("resumed", () -> !DlmWrapper.getInstance(app).getDownloadManager().getDownloadsPaused());
        assertNull(settle(addDownload("v3")).error);
    }

    @Test
    public void licence_drmDownloadAsksTheLicenceServerWhichRefuses() throws Exception {
        // the licence is fetched on the main thread, which then waits for media3's retries of the refused
        // request: time has to pass for those without the main looper
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Every 5 ms of real time moves the system clock 200 ms.
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        try {
            refusedLicence();
        } finally {
            // The interrupt is in finally, so the clock thread stops even when an assertion fails.
            clock.interrupt();
        }
    }

    private void refusedLicence() throws Exception {
        serveVod("v1", "drm.mpd", true);
        Result added = settle(addDownload("v1"));
        // -104 means the licence was refused; the asset is still stored, without a licence.
        assertEquals("-104", added.code);
        assertNull(asset("v1").getOfflineLicense());
        // The licence request uses the callback's jwtToken and the setup's extra headers.
        ShieldApiServer.Call licence = server.calls(ShieldApiServer.LICENSE_PATH).get(0);
        assertEquals("Bearer cro-v1", licence.header("Authorization"));
        assertEquals("tests", licence.header("X-App"));
        assertTrue(licence.body.startsWith("key-request:"));
        // X-DRM-INFO is Base64 of a JSON naming the DRM system and the key ids.
        JSONObject drmInfo = new JSONObject(new String(Base64.getDecoder().decode(licence.header("X-DRM-INFO")), StandardCharsets.UTF_8));
        assertEquals("com.widevine.alpha", drmInfo.getString("system"));
        assertEquals("0123456789abcdef0123456789abcdef", drmInfo.getJSONArray("key_ids").getString(0));
        // Counted before renewal, so the assertion below sees new licence calls.
        int asked = server.calls(ShieldApiServer.LICENSE_PATH).size();

        // renewing asks again with the asset's download id; the refusal leaves no licence
        Result renewed = call(p -> module.renewLicense("v1", p));
        assertEquals("-104", renewed.code);
        assertTrue(server.calls(ShieldApiServer.LICENSE_PATH).size() > asked);
        List<ShieldApiServer.Call> vodCalls = server.calls("/api/v2/download/vod/v1/HIGH/eng");
        // Renewal calls the VOD endpoint again with the asset's download id.
        assertTrue(vodCalls.get(vodCalls.size() - 1).query.contains("downloadId=dl-v1"));
        assertNull(asset("v1").getOfflineLicense());
        assertEquals("-100", call(p -> module.renewLicense("nope", p)).code);
        assertEquals("-100", call(p -> module.refreshExpiryDate("nope", p)).code);
    }

    @Test
    public void licence_clearDownloadHasNoActionTokenToRenew() throws Exception {
        downloadToCompletion("v1");
        // -107 means a clear download has no action token to renew.
        assertEquals("-107", call(p -> module.renewLicense("v1", p)).code);
    }

    @Test
    public void actionTokens() throws Exception {
        Result online = call(p -> module.getOnlineActionToken("v1", "https://cdn/v1.mpd", "https://lic", "cro", "user", p));
        JSONObject token = new JSONObject((String) online.value);
        assertEquals("widevine", token.getString("drmScheme"));
        assertEquals("v1", token.getString("id"));
        assertEquals("https://cdn/v1.mpd", token.getString("contentUrl"));
        assertEquals("https://lic", token.getString("licensingServerUrl"));
        assertEquals("cro", token.getString("croToken"));
        // An empty content URL is rejected.
        assertNotNull(call(p -> module.getOnlineActionToken("v1", "", "https://lic", "cro", "user", p)).error);

        downloadToCompletion("v2");
        JSONObject offline = new JSONObject((String) call(p -> module.getOfflineActionToken("v2", p)).value);
        assertEquals("widevine", offline.getString("drmScheme"));
        // -100 is returned for an unknown id.
        assertEquals("-100", call(p -> module.getOfflineActionToken("nope", p)).code);
    }
}
