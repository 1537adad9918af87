package com.cymezo.photocollector.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import com.cymezo.photocollector.R;
import com.cymezo.photocollector.main.App;

/**
 * Talks to the collection server. Every call sends one POST to the base address (the string
 * resource api_base_url) plus a path, blocks until the answer is read, and returns the response
 * body as JSON text, whatever the HTTP status. Null means the request failed on I/O. Callers run
 * these on a worker thread and read the "code" field themselves.
 */
public final class ApiClient {
    /**
     * The only instance. The base address is cached in it after the first call.
     */
    public static final ApiClient instance = new ApiClient();

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    /**
     * Used for both connect and read. The read timeout applies to each read, so a slow but steady
     * answer can take longer than 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Read from the resources on first use, so the class can load before the App exists.
     */
    private volatile String baseUrl;

    private ApiClient() {
    }

    /**
     * code 200 with collector_id, collector_name, app_title, main_organization_id,
     * sub_organization_id and sub_organization_name; 404 for an unknown account, 405 for a wrong
     * password.
     */
    public String collectorLogin(String account, String pwd) {
        // The password travels in the form body, not in the address.
        return postForm("collectorLogin", "account", account, "pwd", pwd);
    }

    /**
     * default_id_code_beginning: the prefix an ID code of this sub organization starts with.
     */
    public String getDefaultIdCodeBeginning(long collectorId, long subOrgId) {
        return postForm("getDefaultIdCodeBeginning",
                "collector_id", collectorId, "sub_organization_id", subOrgId);
    }

    /**
     * The texts describing the main organization's photo spec: spec_id, spec_name, print_size,
     * pixel_size, file_size, solution, bg_color and other_info.
     */
    public String getIdphotoSpecInfo(long collectorId, long mainOrgId) {
        return postForm("getIdphotoSpecInfo",
                "collector_id", collectorId, "main_organization_id", mainOrgId);
    }

    /**
     * The values the photo is made with: width, height, ratios (ten comma-separated numbers),
     * bg_color (JSON array text), file_min_size, file_max_size and ppi.
     */
    public String getSpecParam(long specId) {
        return postForm("getSpecParam", "spec_id", specId);
    }

    /**
     * today_collect_count: records this collector uploaded today.
     */
    public String getTodayCollectCount(long collectorId) {
        return postForm("getTodayCollectCount", "collector_id", collectorId);
    }

    /**
     * acc_collect_count: all records of this collector.
     */
    public String getAccCollectCount(long collectorId) {
        return postForm("getAccCollectCount", "collector_id", collectorId);
    }

    /**
     * today_rank: the collector's place by today's count within the main organization, from 1.
     */
    public String getTodayRank(long collectorId, long mainOrgId) {
        return postForm("getTodayRank",
                "collector_id", collectorId, "main_organization_id", mainOrgId);
    }

    /**
     * One page of the collector's records shot on day (yyyy-MM-dd, or "all_date" for every day)
     * with photo_info_id above lastRecordId: album_quantity (all matches) and album_list.
     */
    public String getAlbum(long collectorId, String day, long lastRecordId) {
        return postForm("getAlbum",
                "collector_id", collectorId, "day", day, "last_record_id", lastRecordId);
    }

    /**
     * Like getAlbum, but matches records whose name or ID code contains content.
     */
    public String searchInAlbum(long collectorId, String content, long lastRecordId) {
        return postForm("searchInAlbum",
                "collector_id", collectorId, "content", content, "last_record_id", lastRecordId);
    }

    /**
     * created_image: the address the made photo of this transaction is served at.
     */
    public String getImage(String transactionNo) {
        return postForm("getImage", "transaction_no", transactionNo);
    }

    /**
     * Stores one record with its photos, each sent as a base64 string in a JSON body. The ID card
     * photos may be null and are then left out. Answers transaction_no and photo_info_id.
     */
    public String uploadCollectRecord(long collectorId, String name, String idCode,
                                      byte[] madeJpeg, byte[] beautifiedJpeg, byte[] maskPng,
                                      byte[] idCardFrontJpeg, byte[] idCardBackJpeg) {
        // This call alone sends JSON, because the images are too large for form fields.
        JSONObject body = new JSONObject();
        try {
            body.put("collector_id", collectorId);
            body.put("people_name", name);
            body.put("people_id_code", idCode);
            putImage(body, "made_image", madeJpeg);
            putImage(body, "beautified_image", beautifiedJpeg);
            putImage(body, "mask_image", maskPng);
            putImage(body, "id_card_front", idCardFrontJpeg);
            putImage(body, "id_card_back", idCardBackJpeg);
        } catch (JSONException e) {
            // Only thrown for a null key or a non-finite number, neither of which occurs here.
            throw new IllegalStateException(e);
        }
        // Base64 grows each image by a third: a 300 000-byte JPEG becomes 400 000 characters of
        // body.
        return post("uploadCollectRecord", JSON_TYPE, body.toString().getBytes(UTF_8));
    }

    private static void putImage(JSONObject body, String key, byte[] image) throws JSONException {
        if (image != null) {
            // Standard base64 alphabet with padding and no line breaks.
            body.put(key, Base64.getEncoder().encodeToString(image));
        }
    }

    private String postForm(String path, Object... keyValues) {
        return post(path, FORM_TYPE, formEncode(keyValues).getBytes(UTF_8));
    }

    /**
     * Joins key/value pairs as key=value&amp;... with both sides URL-encoded in UTF-8. A null value
     * is sent as an empty string.
     */
    private static String formEncode(Object... keyValues) {
        StringBuilder sb = new StringBuilder();
        try {
            // Reads pairs: an odd trailing key has no value and is dropped, so ("a", 1, "b") gives
            // "a=1".
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                Object value = keyValues[i + 1];
                // Numbers go through toString, so a collector id of 42 is sent as "42". URLEncoder
                // turns a space into '+'.
                sb.append(URLEncoder.encode(String.valueOf(keyValues[i]), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Posts body to the base address plus path and reads the answer as UTF-8 text, from the error
     * stream when the status is 4xx/5xx. Returns null on an I/O failure or when the server sent no
     * body at all.
     */
    private String post(String path, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            // getBaseUrl ends with '/', so a path like "getAlbum" is appended as is.
            conn = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Accept", "application/json");
            // Sends a Content-Length and streams the body without buffering it. The bytes written
            // must match body.length exactly.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            // Error statuses still carry the server's JSON, so it is read from the error stream.
            // That stream is null when the answer has no body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return null;
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                // The whole answer is held in memory before decoding, so a multi-byte character is
                // never split across chunks.
                return new String(buf.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Timeouts are IOExceptions too, so a timed-out call also returns null.
            return null;
        } finally {
            // Runs on success and on failure alike, so no connection is left open.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The base address with a trailing slash, so paths are appended without one.
     */
    private String getBaseUrl() {
        // Two threads may both load the resource on first use. Both store the same string, so no
        // lock is taken.
        String url = baseUrl;
        if (url == null) {
            // Trimmed so stray whitespace in the resource never ends up in the address.
            url = App.getInstance().getString(R.string.api_base_url).trim();
            if (!url.endsWith("/")) url += "/";
            baseUrl = url;
        }
        return url;
    }
}
