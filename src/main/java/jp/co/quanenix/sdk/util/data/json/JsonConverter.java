/*
 * Converts between Map objects and JSON text with the org.json classes; on failure it logs a fixed
 * message under the CAMP_SDK tag and throws a checked SDK exception.
 */
package jp.co.quanenix.sdk.util.data.json;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.quanenix.sdk.util.data.json.error.JsonMapException;
import jp.co.quanenix.sdk.util.data.json.error.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map型とJSON形式文字列とを変換するクラス。
 */
public final class JsonConverter {

    /**
     * 指定のMapの情報からJSON形式文字列を取得する。<br/>
     * JSON形式文字列へのパースに失敗した場合は、{@link JsonMapException}を返す。
     * 
     * @param data Map型データ
     * @return JSON形式文字列
     * @throws JsonMapException JSON形式文字列へのパースに失敗した場合に発生する例外
     */
    public static final String toJson(Map data) throws JsonMapException {
        // Android's JSONObject(Map) throws NullPointerException when a key is null, and that is
        // the only exception turned into JsonMapException here.
        try {
            JSONObject jsonObject = new JSONObject(data);

            return jsonObject.toString();
        } catch (NullPointerException ex) {
            Log.e("CAMP_SDK",
                    new StringBuilder().append("[CAMP:ERROR]JSONConveter:").append("encode")
                            .append("; ").append("MapKeyNotFoundERROR").toString());

            throw new JsonMapException();
        }

    }

    /**
     * 指定のJSON形式文字列からMapの情報を取得する。<br/>
     * Mapへのパースに失敗した場合は、{@link JsonParseException}を返す。
     * 
     * @param jsonStr JSON形式文字列
     * @return Map型データ
     * @throws JsonParseException Mapへのパースに失敗した場合に発生する例外
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    public static final Map fromJson(String jsonStr) throws JsonParseException {
        // A HashMap keeps no key order from the JSON text.
        Map map = new HashMap<>();

        try {

            // Malformed text, or text whose top level is not an object, throws JSONException,
            // which becomes JsonParseException.
            JSONObject json = new JSONObject(jsonStr);

            Iterator<String> iterator = json.keys();

            while (iterator.hasNext()) {

                String currentKey = iterator.next();

                // getString turns each value into its string form, so numbers, booleans and nested
                // objects or arrays arrive as text; only top-level keys are copied.
                String currentValue = json.getString(currentKey);

                map.put(currentKey, currentValue);

            }

        } catch (JSONException ex) {
            Log.e("CAMP_SDK",
                    new StringBuilder().append("[CAMP:ERROR]JSONConveter:").append("decode")
                            .append("; ").append("JSONStringParseERROR").toString());

            throw new JsonParseException();
        }

        return map;
    }
}
