/*
 * Builds identifiers from ten random characters drawn from a 62-symbol table, followed by a
 * timestamp formatted in the SDK's configured locale and time zone.
 */
package jp.co.quanenix.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import jp.co.b.a.config.CampConstants;

public class IdGenerator {
    /**
     * The static block fills this table once: indices 0–25 hold a–z, 26–35 hold 0–9, and 36–61
     * hold A–Z.
     */
    private static final char[] alphabet = new char[62];

    // 初期化
    static {
        int idx = 0;
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[idx++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            alphabet[idx++] = c;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[idx++] = c;
        }
    }

    public static String generateId() {
        Date date = new Date();
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyyMMddHHmmssS", CampConstants.LOCALE);
        formatter.setTimeZone(CampConstants.TIME_ZONE);
        String datePart = formatter.format(date);

        // The single S prints milliseconds without padding, so 7 ms ends the ID in "7" and 450 ms
        // in "450"; an ID is therefore 25 to 27 characters long.
        return randomString(10) + datePart;
    }

    /**
     * 文字列をランダムで作成する。 対象は、<span>0-9a-zA-Z</span>
     *
     * @param length 作成する文字列の長さ
     * @return 作成したランダム文字列
     */
    private static String randomString(int length) {
        Random random = new Random();

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(alphabet.length);
            buf.append(alphabet[index]);
        }

        return buf.toString();
    }
}
