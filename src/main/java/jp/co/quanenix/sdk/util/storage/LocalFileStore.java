/*
 * Reads and writes small configuration text files kept either in the app's private internal
 * storage or in its bundled assets. Callers pass a logical name, which is looked up in
 * CampConstants.CONFIG_FILE_NAMES to get the real file name, so every public method depends on
 * that mapping. Reads return the text or null and never throw, writes throw StorageException, and
 * the availability checks just try to open the file. The two mode integers pick the source, and
 * any value other than assetMode is treated as internal storage.
 */
package jp.co.quanenix.sdk.util.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.co.b.a.config.CampConstants;
import jp.co.zalneren.error.StorageException;

/**
 * Jsonファイルに対してアクセスするクラス。<br/>
 * Jsonファイルの状態を判定するメソッドや、読み込み、書き込みを行う。
 */
public final class LocalFileStore {

    /**
     * Mode that selects Context.openFileInput; it is only ever compared against assetMode, so its
     * value matters only in differing from it.
     */
    private static int internalMode = 2;

    /**
     * Mode that selects AssetManager.open.
     */
    private static int assetMode = 1;

    /**
     * 内部ストレージからjsonファイルを読み込む。
     *
     * @param context 呼び出し元クラスのコンテキスト
     * @param fileName jsonファイル名
     * @return jsonファイルの内容
     */
    public static final String readFile(Context context, String fileName) {

        return readFileWithMode(context, fileName, internalMode);

    }

    /**
     * アセットからjsonファイルを読み込む
     *
     * @param context 呼び出し元クラスのコンテキスト
     * @param fileName jsonファイル名
     * @return jsonファイルの内容
     */
    public static final String readAsset(Context context, String fileName) {

        return readFileWithMode(context, fileName, assetMode);

    }

    /**
     * 指定のモードで、jsonファイルを読み込む。モードは、内部ストレージ、アセットの2つ。
     *
     * @param context 呼び出し元クラスのコンテキスト
     * @param fileName jsonファイル名
     * @param mode モード 内部ストレージ/アセット
     * @return jsonファイルの内容（クローズに失敗した場合はnull）
     */
    private static String readFileWithMode(Context context, String fileName, int mode) {

        String contents = null;
        InputStream is = null;
        InputStreamReader sr = null;
        BufferedReader br = null;

        try {
            if (mode == assetMode) {
                is = context.getAssets().open((String) CampConstants.CONFIG_FILE_NAMES.get(fileName));
            } else {
                is = context.openFileInput((String) CampConstants.CONFIG_FILE_NAMES.get(fileName));
            }
            sr = new InputStreamReader(is);
            br = new BufferedReader(sr);

            // Only the first line is returned, so text after the first line break is dropped; an
            // empty file gives null because readLine returns null at end of stream.
            contents = br.readLine();
        } catch (Exception e) {
            // Any failure while opening or reading, such as a missing file, gives null instead of
            // an exception.
            return null;
        } finally {

            // Streams are closed outermost first; a close failure returns null from finally, which
            // replaces contents even when the read succeeded.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    return null;
                }
            }

            if (sr != null) {
                try {
                    sr.close();
                } catch (IOException e) {
                    return null;
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    return null;
                }
            }

        }

        return contents;
    }

    /**
     * 内部ストレージに書き込む。
     *
     * @param context 呼び出し元クラスのコンテキスト
     * @param fileName ファイル名
     * @param contents 書き込む内容
     * @throws StorageException ファイル書き込みが失敗した場合に発生する例外
     */
    public static final void writeFile(Context context, String fileName, String contents)
            throws StorageException {

        writeFileContents(context, fileName, contents);

    }

    /**
     * 指定のファイルに対して書き込みを行う。 指定のファイルに関しては、CampConstantsに定義されているstatic定数に記載してある名称を指定する。
     *
     * @param context 呼び出し元クラスのコンテキスト
     * @param fileName ファイル名
     * @param contents 書き込むテキスト
     * @throws StorageException ファイル書き込みが失敗した場合に発生する例外
     */
    private static void writeFileContents(Context context, String fileName, String contents)
            throws StorageException {

        FileOutputStream os = null;
        OutputStreamWriter ow = null;
        BufferedWriter bw = null;
        try {
            // MODE_PRIVATE truncates any existing file, so each write replaces the whole contents.
            os = context.openFileOutput((String) CampConstants.CONFIG_FILE_NAMES.get(fileName),
                    Context.MODE_PRIVATE);
            ow = new OutputStreamWriter(os);
            bw = new BufferedWriter(ow);
            // A null contents argument makes write throw, and the catch turns that into
            // StorageException.
            bw.write(contents);
        } catch (Exception e) {
            throw new StorageException();
        } finally {

            // Closing the BufferedWriter flushes its buffer, so the text reaches the file only
            // here; a close failure throws StorageException from finally, replacing any exception
            // already thrown.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    throw new StorageException();
                }
            }

            if (ow != null) {
                try {
                    ow.close();
                } catch (IOException e) {
                    throw new StorageException();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    throw new StorageException();
                }
            }

        }

    }

    /**
     * 内部ストレージjsonファイルにアクセスできるかを判定する。
     *
     * @param context 呼び出し元のコンテキスト
     * @param fileName ファイル名
     * @return true アクセス可能（ファイルが存在している） false アクセス不可能（ファイルが存在していない）
     */
    public static final boolean isInternalFileAvailable(Context context, String fileName) {

        // Only the internal check switches to the application context before opening.
        context = context.getApplicationContext();
        return isFileAccessible(context, fileName, internalMode);

    }

    /**
     * アセットファイルにアクセスできるかを判定する。
     *
     * @param context 呼び出し元のコンテキスト
     * @param fileName ファイル名
     * @return true アクセス可能（ファイルが存在している） false アクセス不可能（ファイルが存在していない）
     */
    public static final boolean isAssetAvailable(Context context, String fileName) {

        return isFileAccessible(context, fileName, assetMode);

    }

    /**
     * 指定のjsonファイルが、アクセス可能かを判定する。<br/>
     * 引数のmodeの値について、InternalModeである場合はアプリ内部ストレージ、AssetModeである場合はアセットのjsonファイルを対象とする。<br/>
     * ファイルが存在している場合は、true ファイルが存在していない場合はfalseを返却する。
     *
     * @param context 呼び出し元のコンテキスト
     * @param filename ファイル名
     * @param mode モード 内部ストレージ/アセット
     * @return true ファイルが存在 false ファイル読み込めない
     */
    private static final boolean isFileAccessible(Context context, String filename, int mode) {

        InputStream is = null;
        try {
            // The file is opened only to test that it exists and is readable, then closed at once
            // without reading.
            if (mode == assetMode) {
                is = context.getAssets().open((String) CampConstants.CONFIG_FILE_NAMES.get(filename));
            } else {
                is = context.openFileInput((String) CampConstants.CONFIG_FILE_NAMES.get(filename));
            }
        } catch (IOException e) {
            // A missing file surfaces as an IOException and gives false; only IOException is
            // caught here, so other exceptions propagate.
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }

        // Reached only after a successful open and close, so the stream is non-null and the result
        // is true.
        return is != null;
    }

}
