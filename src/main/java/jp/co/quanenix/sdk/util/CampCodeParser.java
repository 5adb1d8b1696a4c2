package jp.co.quanenix.sdk.util;

import java.io.UnsupportedEncodingException;

import jp.co.quanenix.sdk.util.error.InvalidCampCodeException;

public class CampCodeParser {
    /**
     * campコードを変換するメソッド
     *
     * @param code campコード
     * @return campコードに含まれる数値の文字列
     * @throws jp.co.quanenix.sdk.util.error.InvalidCampCodeException
     */
    public static String decodeCampId(String code) throws InvalidCampCodeException {
        // Each byte takes two hex digits, and an odd trailing character is dropped. A character
        // that is not a hex digit makes the code invalid.
        byte[] targetByteArray = new byte[code.length() / 2];

        try { // code変換とcampコードの存在
            // 16進数の文字列をbyteに変換する
            for (int i = 0; i < targetByteArray.length; i++) {
                targetByteArray[i] = (byte) Integer
                        .parseInt(code.substring(i * 2, (i + 1) * 2), 16);
            }

            String camp = new String(targetByteArray, "UTF-8");
            // The limit of -1 keeps empty fields, so "camp_5_apl_" splits into four parts and is
            // rejected.
            String splited[] = camp.split("_", -1);

            if (splited.length != 3) {
                throw new InvalidCampCodeException();
            }

            if (!splited[0].equals("camp")) {
                throw new InvalidCampCodeException();
            }

            if (!splited[2].equals("apl")) {
                throw new InvalidCampCodeException();
            }

            // Passing the number through int normalizes it, so "camp_007_apl" yields "7".
            return Integer.toString(Integer.parseInt(splited[1]));

        } catch (UnsupportedEncodingException e) {
            throw new InvalidCampCodeException();
        } catch (NumberFormatException e) {
            throw new InvalidCampCodeException();
        }
    }
}
