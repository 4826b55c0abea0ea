package androidx.nemosofts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvatoProductTest {

    private static final String REFUSAL = "{\"API_NAME\":[{\"success\":\"0\",\"MSG\":\"Purchase code refused\"}]}";

    private final List<String> requests = new ArrayList<>();
    private String answer = REFUSAL;
    private HttpServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getString(R.string.envato_market), Context.MODE_PRIVATE);
        prefs.edit()
                .putString(context.getString(R.string.default_api_key), "CODE-1234")
                .putString(context.getString(R.string.default_product_id), "111")
                .putString(context.getString(R.string.server_url), "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .apply();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> check() throws InterruptedException {
        List<String> events = new ArrayList<>();
        new EnvatoProduct(RuntimeEnvironment.getApplication(), new LauncherListener() {
            public void onStartPairing() { events.add("start"); }
            public void onConnected() { events.add("connected"); }
            public void onUnauthorized(String message) { events.add("unauthorized: " + message); }
            public void onError() { events.add("error"); }
        }).execute();
        for (int i = 0; i < 1000 && events.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void firstCheckPostsPurchaseCodeAndReportsRefusal() throws Exception {
        assertEquals(List.of("start", "unauthorized: Purchase code refused"), check());
        assertEquals(1, requests.size());
        Matcher data = Pattern.compile("name=\"data\"\r\n.*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(requests.get(0));
        assertEquals(true, data.find());
        JSONObject sent = new JSONObject(new String(Base64.getMimeDecoder().decode(data.group(1).trim()), StandardCharsets.UTF_8));
        assertEquals("android_app", sent.getString("api_request"));
        assertEquals("CODE-1234", sent.getString("key_request"));
    }

    @Test
    public void answerForAnotherProductIsRefusedAndNothingStored() throws Exception {
        answer = "{\"API_NAME\":[{\"success\":\"1\",\"MSG\":\"ok\",\"TOKEN_3\":\"" + b64("222") + "\",\"TOKEN_4\":\""
                + b64("com.example.app") + "\",\"TOKEN_5\":\"" + b64("CODE-1234") + "\",\"LICENSE_TYPE\":\"Regular License\"}]}";
        assertEquals(List.of("start", "unauthorized: Error productID Restart Your App"), check());
        assertFalse(prefs.contains("FROJFEZZAGITROWUXXETUANFMPMIVURRDHVJMAQD"));
        assertFalse(prefs.contains(RuntimeEnvironment.getApplication().getString(R.string.set_api_key)));
    }

    @Test
    public void unreachableEmptyOrMalformedAnswerReportsError() throws Exception {
        for (String bad : new String[]{"", "not json"}) {
            answer = bad;
            assertEquals(bad, List.of("start", "error"), check());
        }
        server.stop(0);
        assertEquals(List.of("start", "error"), check());
    }

    @Test
    public void storedFlagWithDifferentKeysAsksServerAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        prefs.edit().putBoolean("FROJFEZZAGITROWUXXETUANFMPMIVURRDHVJMAQD", false)
                .putString(context.getString(R.string.set_api_key), "OTHER-CODE").apply();
        assertEquals(List.of("start", "unauthorized: Purchase code refused"), check());
        assertEquals(1, requests.size());
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
