package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * IOに関するMethodを管理するUtility.
 */
public class IOUtility {

    /**
     * Tag prefix for log method names, e.g. "IOUtility#convertInputStreamToFile".
     */
    private static final String TAG = IOUtility.class.getSimpleName();

    /**
     * コンストラクタ
     */
    private IOUtility() {
    }
    
    /**
     * assetに保存されているfileを取得.
     * @param context Context
     * @param fileName ファイル名
     * @return assetファイルの文字列形式
     */
    public static String openAssetFile(Context context, String fileName) {
        // Returns null when the asset is missing or unreadable, after printing the stack trace, so
        // callers must null-check. The stream is always closed here.
        AssetManager assetMgr = context.getResources().getAssets();
        String assetStr = null;
        InputStream in = null;
        try {
            in = assetMgr.open(fileName);
            assetStr = convertInputStreamToString(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return assetStr;
    }
    
    /**
     * InputStreamを文字列に変換します.<br />
     * 呼び出し元でInputStreamのクローズが必要.
     * 
     * @param is 
     * @return String 文字列に変換されたInputStream
     * @throws IOException 
     */
    public static String convertInputStreamToString(InputStream is) throws IOException {
        // Decodes with the platform default charset. The stream is not closed here; the caller
        // owns it.
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sbuilder = new StringBuilder();
        
        // 文字バッファ
        char[] cbuf = new char[1024];
        int readlen = 0;
        // read() returns -1 only at end of stream, so a short read keeps the loop going; only the
        // first readlen chars of cbuf are valid.
        while ((readlen = bufreader.read(cbuf)) >= 0) {
            sbuilder.append(cbuf, 0, readlen);
        }
        return sbuilder.toString();
    }
    
    /**
     * InputStreamをbyte[]形式で取得.
     * <pre>
     * 呼び出し元でInputStreamのクローズが必要.
     * </pre>
     * @param is InputStream(クローズ処理が必要)
     * @return byte[] bufにInputStreamをバイトの配列の形式で取得。
     */
    public static byte[] convertInputStreamToByte(InputStream is) throws IOException {
        // Closing bis below also closes the caller's stream. An IOException is logged and thrown
        // on to the caller.
        BufferedInputStream bis = null;
        byte[] buf = null;
        try {
            bis = new BufferedInputStream(is);
            
            //  ReadByteArrayストリームを作成する(可変バッファ)
            ByteArrayOutputStream byOutputStream = new ByteArrayOutputStream();
            //  バッファ
            byte[] byBuffer = new byte[1024];
            int readlen = 0;
            //  ストリームからデータを読み取る
            while ((readlen = bis.read(byBuffer)) != -1) {
                byOutputStream.write(byBuffer, 0, readlen);
            }
            // The bytes are copied out only after the whole stream was read, so a failed read
            // returns no partial data.
            buf = byOutputStream.toByteArray();      
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
       
        
        return buf;
    }
    
    /**
     * InputStreamをFile形式で出力.
     * @param is InputStream(クローズ処理が必要)
     * @param outFile 出力file
     * @return 引き渡されたoutFile（失敗時はnull）
     */
    public static File convertInputStreamToFile(InputStream is, File outFile) {
        final String method = TAG + "#convertInputStreamToFile";
        // outFile must have a parent path: getParentFile() is null for a bare file name and would
        // throw here.
        if (outFile.getParentFile().exists() == false) {
            outFile.getParentFile().mkdirs();
        }
        // InputStream 記録用
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(is);
            // FileOutputStream truncates an existing file before writing.
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            int readlen = 0;
            byte byffer[] = new byte[8192];
            long writedLen = 0;
            while ((readlen = bis.read(byffer)) != -1) {
                bos.write(byffer, 0, readlen);
                writedLen += readlen;
                // available() is only an estimate and is logged without affecting the copy.
                long availableLen = bis.available();
                Log.i(method, "available = " + availableLen);
                Log.i(method, "writed byte = " + writedLen);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // bis is closed first, which also closes the caller's stream. bos is closed second,
            // which flushes its buffered bytes to the file.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only when the copy succeeded; a failed copy returns null above and may leave a
        // partial file.
        return outFile;
    }
}
