/*
 * Turns one album JSON entry into a CollectRecord, fetching its image through an extra
 * ApiClient.getImage call keyed by transaction_no. Only an image reply with code 200 yields a
 * record. Any other code throws a RuntimeException naming the transaction number, and missing keys
 * throw JSONException, so in AlbumDataLoader one bad entry fails the whole page.
 */
package com.cymezo.photocollector.album;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.cymezo.photocollector.api.ApiClient;
import com.cymezo.photocollector.util.PhotoUtilKt;

import kotlin.jvm.internal.Intrinsics;

public final class AlbumRecordParser {
    public static final CollectRecord parse( JSONObject jRecord) throws JSONException {
        return parseRecord(jRecord);
    }

    private static CollectRecord parseRecord( JSONObject jRecord) throws JSONException {
        String transactionNo = jRecord.getString("transaction_no");
        // The image request runs once per entry, on whatever thread calls parse; AlbumDataLoader
        // calls it from its worker thread.
        String imageResp = ApiClient.instance.getImage(transactionNo);
        JSONObject jImageUrlResp = new JSONObject(imageResp);
        int code = jImageUrlResp.getInt("code");
        switch(code) {
            case 200:
                long photoInfoId = jRecord.getLong("photo_info_id");
                String value = jRecord.getString("shooting_time");
                Intrinsics.checkExpressionValueIsNotNull(value, "jRecord.getString(\"shooting_time\")");
                Date parsedTime = PhotoUtilKt.parseDateTime(value);
                // If parseDateTime returns null, a NullPointerException is thrown here rather than
                // a JSONException.
                if (parsedTime == null) {
                    Intrinsics.throwNpe();
                }

                Date shootingTime = parsedTime;
                value = jRecord.getString("people_id_code");
                Intrinsics.checkExpressionValueIsNotNull(value, "jRecord.getString(\"people_id_code\")");
                String idCode = value;
                value = jRecord.getString("people_name");
                Intrinsics.checkExpressionValueIsNotNull(value, "jRecord.getString(\"people_name\")");
                String name = value;
                value = jImageUrlResp.getString("created_image");
                Intrinsics.checkExpressionValueIsNotNull(value, "jImageUrlResp.getString(\"created_image\")");
                // The text fields come from jRecord, and created_image comes from the image reply.
                return new CollectRecord(photoInfoId, transactionNo, shootingTime, idCode, name, value);
            default:
                break;
        }

        String msg = "error trying get image for transaction_no: " + transactionNo;
        throw new RuntimeException(msg);
    }
}
