/*
 * Runs a license pairing check and reports the outcome to a LauncherListener. onPreExecute signals
 * the start, and doInBackground reads the app's SharedPreferences to decide whether to post a
 * request to the verification server. It parses the reply and, when the returned product id
 * matches the stored one, writes a set of flags and the returned key back into the same
 * preferences. doInBackground leaves its verdict in the shared status and message fields and
 * returns "1" or "0". onPostExecute combines that return value with status to pick onConnected,
 * onUnauthorized or onError, so it is only meaningful after doInBackground has finished.
 */
package androidx.nemosofts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnvatoProduct extends TaskExecutor {

    public final LauncherListener listener;
    public final Context context;
    /**
     * Holds the MSG of the last array entry in the server reply, or a local text on a product id
     * mismatch; only passed on through onUnauthorized.
     */
    public String message = "";
    /**
     * Starts at "0". Each reply entry overwrites it with its "success" value, and the no-request
     * path sets it to "1". onPostExecute treats any value other than "0" as connected.
     */
    public String status = "0";

    public EnvatoProduct(Context context, LauncherListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * The listener is told pairing started before the superclass step runs.
     */
    @Override
    public void onPreExecute() {
        listener.onStartPairing();
        super.onPreExecute();
    }

    @Override
    public final Object doInBackground(Object o) {
        try {
            SharedPreferences spref = context.getSharedPreferences(context.getString(R.string.envato_market), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spref.edit();
            // getBoolean defaults to true, so on a first run (key absent) control goes to the else
            // branch and always contacts the server. This branch is reached only after a matching
            // reply has stored false under this key.
            if (!Boolean.TRUE.equals(spref.getBoolean("FROJFEZZAGITROWUXXETUANFMPMIVURRDHVJMAQD", true))) {
                // Verify again unless both keys are stored and match
                Boolean isAuth = true;
                try {
                    String defaultAuthKey = spref.getString(context.getString(R.string.default_api_key), "");
                    String authkey = spref.getString(context.getString(R.string.set_api_key), "");
                    if (!defaultAuthKey.isEmpty() && !authkey.isEmpty()) {
                        isAuth = !defaultAuthKey.equals(authkey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (Boolean.TRUE.equals(isAuth)) {
                    try {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd' 'HH:mm:ss").create();
                        JsonElement element = new Gson().toJsonTree(gson);
                        // The cast assumes the tree is a JsonObject. A ClassCastException here
                        // reaches the catch below and yields "0".
                        JsonObject mJson = (JsonObject) element;
                        mJson.addProperty("api_request", "android_app");
                        // The default API key is sent as key_request, or an empty string when none
                        // is stored.
                        mJson.addProperty("key_request", spref.getString(context.getString(R.string.default_api_key), ""));
                        // BODY level logs full request and response bodies through the
                        // interceptor.
                        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                        // Timeouts are 5 s to connect, 10 s to write and 30 s to read. Exceeding
                        // any of them throws, which ends in the catch and returns "0".
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(5, TimeUnit.SECONDS)
                                .writeTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .cache(null)
                                .addInterceptor(logging)
                                .build();
                        String encodedUrl = "aHR0cHM6Ly9wcm90di5hbHdheXNkYXRhLm5ldC9hdXRoL3N0cmVhbXBybzEucGhw";
                        byte[] dataURl = Base64.decode(encodedUrl, Base64.DEFAULT);
                        // A server_url stored in preferences takes precedence, and the decoded
                        // constant is used only when that key is absent.
                        Request request = new Request.Builder()
                                .url(spref.getString(context.getString(R.string.server_url), new String(dataURl)))
                                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                                        .addFormDataPart("data", new String(Base64.encode(mJson.toString()
                                                .getBytes(), Base64.DEFAULT))).build())
                                .build();
                        // The call blocks until the response arrives. The whole body is then read
                        // into a string.
                        Response response = client.newCall(request).execute();
                        String responseStr = "";
                        if (response.body() != null) {
                            responseStr = response.body().string();
                        }

                        // A missing or empty body counts as a failure, so the listener gets
                        // onError rather than onUnauthorized.
                        if (responseStr.isEmpty()) {
                            return "0";
                        }
                        JSONObject mainJson = new JSONObject(responseStr);
                        // The reply must hold an array under "API_NAME". If it is missing,
                        // getJSONArray throws and the result is "0".
                        JSONArray jsonArray = mainJson.getJSONArray("API_NAME");
                        // Every entry overwrites status and message, so with several entries only
                        // the last one decides the outcome. An empty array leaves status at "0"
                        // and leads to onUnauthorized with an empty message.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            status = object.getString("success");
                            message = object.getString("MSG");
                            if (status.equals("1")) {
                                String productID = new String(Base64.decode(object.getString("TOKEN_3"), Base64.DEFAULT));
                                new String(Base64.decode(object.getString("TOKEN_4"), Base64.DEFAULT));
                                // TOKEN_3 and TOKEN_5 arrive Base64-encoded and are decoded into
                                // the product id and the auth key that may be stored below.
                                String authKey = new String(Base64.decode(object.getString("TOKEN_5"), Base64.DEFAULT));
                                String license = object.getString("LICENSE_TYPE");
                                // True only for the exact text "Extended License". Any other
                                // spelling stores false for is_extended.
                                Boolean lic = license.equals("Extended License");
                                // The locally stored product id, or "00000000" when absent, must
                                // equal the server's id before anything is written.
                                String securityID = spref.getString(context.getString(R.string.default_product_id), "00000000");
                                spref.getString(context.getString(R.string.default_application_id), "com.example.app");

                                // On a match, writing false under the key checked at the top makes
                                // later runs take the first branch. Storing the server key under
                                // set_api_key lets a later run skip the network when it equals
                                // default_api_key. apply() writes asynchronously.
                                if (securityID.equals(productID)) {
                                    editor.putBoolean("EDYMDWUL6M6PV6HTRLPPBQTUQ", false);
                                    editor.putBoolean("YMTB43YPZ1OIUCVS06RY", false);
                                    editor.putBoolean("EG3J9WGZ3GWP96XT07MT", false);
                                    editor.putBoolean("8CX5RSIA755BWSKOJYA0", false);
                                    editor.putBoolean("IJV8XQQFR8NVH6UBNREQ", false);
                                    editor.putBoolean("BIMCQPWABGZFKE03H16A", false);
                                    editor.putBoolean("38V10MG0G9QBA0I9HC3M", false);
                                    editor.putBoolean("04XG1MDGSVU14EW3JZW8", false);
                                    editor.putBoolean("FROJFEZZAGITROWUXXETUANFMPMIVURRDHVJMAQD", false);
                                    editor.putBoolean("CORKOKIYFOOBQLDFFOKFGAFUFHEKEO", true);
                                    editor.putBoolean("LLZPPLBKSFJOCXWQRDETHOQJJQDMQB", true);
                                    editor.putBoolean("JVGTOAKOYRWCSUAWSBSCVCUPGZKDHP", true);
                                    editor.putBoolean("QENEYUZXGDDBXJKXPALRPIZUKQUDLD", true);
                                    editor.putBoolean("LHBSEXEMFUSZAAFZYBHSIWYNPXRGCB", true);
                                    editor.putBoolean("KDFZIYLJBJLCJKSSJIZCYOLROJUVGV", true);
                                    editor.putBoolean("UMOTWJFILDXINFBEHQZBIXPKRJWPFT", true);
                                    editor.putBoolean("JRJLQQJUTQQSVABZXEOZRVEQUEPWQC", true);
                                    editor.putBoolean("IYVQOMHXLOBNUDBBZVTCUGNEXZUIOV", true);
                                    editor.putBoolean(context.getString(R.string.is_extended), lic);
                                    editor.putString(context.getString(R.string.set_product_id), productID);
                                    editor.putString(context.getString(R.string.set_api_key), authKey);
                                    editor.apply();
                                } else {
                                    status = "0";
                                    message = "Error productID Restart Your App";
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the request or parsing makes the whole task report "0",
                        // and status keeps whatever value it had reached.
                        return "0";
                    }
                } else {
                    // When the stored keys already match, no request is made. status "1" leads to
                    // onConnected with an empty message.
                    status = "1";
                }
            } else {
                // This first-run path repeats the request and parsing above step for step, so any
                // change to one must be made in both.
                try {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd' 'HH:mm:ss").create();
                    JsonElement element = new Gson().toJsonTree(gson);
                    JsonObject mJson = (JsonObject) element;
                    mJson.addProperty("api_request", "android_app");
                    mJson.addProperty("key_request", spref.getString(context.getString(R.string.default_api_key), ""));
                    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                    logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .cache(null)
                            .addInterceptor(logging)
                            .build();
                    String encodedUrl = "aHR0cHM6Ly9wcm90di5hbHdheXNkYXRhLm5ldC9hdXRoL3N0cmVhbXBybzEucGhw";
                    byte[] dataURl = Base64.decode(encodedUrl, Base64.DEFAULT);
                    Request request = new Request.Builder()
                            .url(spref.getString(context.getString(R.string.server_url), new String(dataURl)))
                            .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                                    .addFormDataPart("data", new String(Base64.encode(mJson.toString()
                                            .getBytes(), Base64.DEFAULT))).build())
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseStr = "";
                    if (response.body() != null) {
                        responseStr = response.body().string();
                    }

                    if (responseStr.isEmpty()) {
                        return "0";
                    }
                    JSONObject mainJson = new JSONObject(responseStr);
                    JSONArray jsonArray = mainJson.getJSONArray("API_NAME");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        status = object.getString("success");
                        message = object.getString("MSG");
                        if (status.equals("1")) {
                            String productID = new String(Base64.decode(object.getString("TOKEN_3"), Base64.DEFAULT));
                            new String(Base64.decode(object.getString("TOKEN_4"), Base64.DEFAULT));
                            String authKey = new String(Base64.decode(object.getString("TOKEN_5"), Base64.DEFAULT));
                            String license = object.getString("LICENSE_TYPE");
                            Boolean lic = license.equals("Extended License");
                            String securityID = spref.getString(context.getString(R.string.default_product_id), "00000000");
                            spref.getString(context.getString(R.string.default_application_id), "com.example.app");

                            if (securityID.equals(productID)) {
                                editor.putBoolean("EDYMDWUL6M6PV6HTRLPPBQTUQ", false);
                                editor.putBoolean("YMTB43YPZ1OIUCVS06RY", false);
                                editor.putBoolean("EG3J9WGZ3GWP96XT07MT", false);
                                editor.putBoolean("8CX5RSIA755BWSKOJYA0", false);
                                editor.putBoolean("IJV8XQQFR8NVH6UBNREQ", false);
                                editor.putBoolean("BIMCQPWABGZFKE03H16A", false);
                                editor.putBoolean("38V10MG0G9QBA0I9HC3M", false);
                                editor.putBoolean("04XG1MDGSVU14EW3JZW8", false);
                                editor.putBoolean("FROJFEZZAGITROWUXXETUANFMPMIVURRDHVJMAQD", false);
                                editor.putBoolean("CORKOKIYFOOBQLDFFOKFGAFUFHEKEO", true);
                                editor.putBoolean("LLZPPLBKSFJOCXWQRDETHOQJJQDMQB", true);
                                editor.putBoolean("JVGTOAKOYRWCSUAWSBSCVCUPGZKDHP", true);
                                editor.putBoolean("QENEYUZXGDDBXJKXPALRPIZUKQUDLD", true);
                                editor.putBoolean("LHBSEXEMFUSZAAFZYBHSIWYNPXRGCB", true);
                                editor.putBoolean("KDFZIYLJBJLCJKSSJIZCYOLROJUVGV", true);
                                editor.putBoolean("UMOTWJFILDXINFBEHQZBIXPKRJWPFT", true);
                                editor.putBoolean("JRJLQQJUTQQSVABZXEOZRVEQUEPWQC", true);
                                editor.putBoolean("IYVQOMHXLOBNUDBBZVTCUGNEXZUIOV", true);
                                editor.putBoolean(context.getString(R.string.is_extended), lic);
                                editor.putString(context.getString(R.string.set_product_id), productID);
                                editor.putString(context.getString(R.string.set_api_key), authKey);
                                editor.apply();
                            } else {
                                status = "0";
                                message = "Error productID Restart Your App";
                            }
                        }
                    }
                } catch (Exception e) {
                    return "0";
                }
            }
        } catch (Exception e) {
            // Catches failures outside the inner blocks, such as reading the preferences or
            // resources.
            return "0";
        }
        // Reached both after a completed exchange and after the no-request path.
        return "1";
    }

    @Override
    public final void onPostExecute(Object o) {
        // The cast requires the argument to be a String. Any other type throws ClassCastException.
        onPostExecute((String) o);
    }

    /**
     * A "1" result with status other than "0" calls onConnected, and a "1" result with status "0"
     * calls onUnauthorized. Every other result calls onError. Example: a reply with success "2"
     * sets status "2" and still reaches onConnected, although no preferences were written.
     */
    public void onPostExecute(String result) {
        if (result.equals("1")) {
            if (!status.equals("0")) {
                listener.onConnected();
            } else {
                listener.onUnauthorized(message);
            }
        } else {
            listener.onError();
        }
    }
}
