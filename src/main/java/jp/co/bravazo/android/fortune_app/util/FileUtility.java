/*
 * Static helpers for app file I/O and media-scanner registration. debugDataCopy walks the app's
 * data directory with getFileList and searchFile, copies each file through fileCopy into a
 * timestamped folder under the public Downloads directory, then asks the media scanner to index
 * the copies. stringToFile and fileSave write text to a path, creating missing directories and the
 * file first. stringToFile and scanFile pass paths to MediaScannerConnection, whose completion
 * callbacks only log.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイル関係 共通ユーティリティ
 */
public class FileUtility {
	private static final String TAG = FileUtility.class.getSimpleName();
	/**
	 * Private so the class is used only through its static methods.
	 */
	private FileUtility() {
	}
	/**
	 * ファイル存在 有無
	 *
	 * @param context Context
	 * @param filePath アプリ内部ファイル名
	 * @return boolean 無：false 存在：true
	 */
	public static boolean existLocalFile(Context context, String filePath) {
		// Opening the file is the existence test: only FileNotFoundException gives false, and
		// every other outcome gives true. The opened stream is closed at once.
		try {
			context.openFileInput(filePath).close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * デバッグデータコピー
	 * <ul>
	 * DOWNLOADディレクトリ以下へコピー
	 * </ul>
	 *
	 * @param context Context
	 */
	public static void debugDataCopy(Context context){
		String logTag = TAG + "#" + "debugDataCopy";
		Log.d(logTag, "start" );
		// DOWNLOAD_DIR取得
		File rootDIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Log.d(logTag, "DIRECTORY_DOWNLOADS = " + rootDIR.getPath());
		// 出力先フォルダ作成
		// packagename + 作成日時 (yyyyMMddHHmmss_SSS)
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
		String packagename = context.getPackageName();
		String rootPath = rootDIR.getAbsolutePath();
		String createDate = sdf.format(System.currentTimeMillis());
		// The folder name joins the package name and the current time in yyyyMMddHHmmss_SSS form,
		// so each run gets its own folder.
		String outputPath = rootPath + "/MY_DEBUG_DATA" + "/" + packagename + "_" + createDate;
		File outputDir = new File(outputPath);
		// mkdir creates only the last path level; the per-file mkdirs call below also creates any
		// missing ancestors such as MY_DEBUG_DATA.
		if (!outputDir.exists()) {
			// 存在しない場合 ディレクトリ作成
			outputDir.mkdir();
		}
		Log.d(logTag, "outputDir = " + outputDir.getPath());
		// 配下のフォルダをリストアップ
		File dataDir = getApplicationRootPath(context);
		// ファイルリスト取得
		List<File> fileList = FileUtility.getFileList(dataDir);
		// fileCopy
		String[] scanFiles = new String[fileList.size()];
        // Each index in scanFiles matches the same index in fileList, so a file whose copy is
        // skipped leaves its slot unset.
        for (int i = 0, n = fileList.size(); i < n; i++) {
        	File oldFile = fileList.get(i);
        	// Each entry's full source path is appended after outputDir, so the source tree is
        	// mirrored: a source at P/files/a.txt is copied to outputDir/P/files/a.txt.
        	File newFile = new File(outputDir + "/" + fileList.get(i).toString());
			File parent = newFile.getParentFile();
			// The copy runs only when the target's parent directory exists or could be created.
			if(parent.exists() || parent.mkdirs()){
	        	fileCopy(oldFile, newFile );
	        	scanFiles[i] = newFile.toString();
			}
		}
		//メディアスキャン
		MediaScannerConnection.scanFile(
				context
				, scanFiles
				, null
				, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						String logTag = TAG + "#" + "onScanCompleted";
						DebugLogger.i(logTag, "path = ", path);
						DebugLogger.i(logTag, "uri = ", uri);
					}
				});
		Log.d(logTag, "end" );
	}
	/**
	 * アプリデータ のベースディレクトリを取得
	 * @param context Context
	 * @return File
	 */
	private static File getApplicationRootPath(Context context){
		// The parent of the files directory is the app's data base directory, so the copy covers
		// the files directory and its sibling directories.
		return context.getFilesDir().getParentFile();
	}
	/**
	 * 指定されたディレクトリ配下のファイルを再帰的に列挙
	 * @param dir 検索するディレクトリ
	 * @return List<File> ディレクトリでない場合は null
	 */
	private static List<File> getFileList(File dir) {
		ArrayList<File> fileArray = new ArrayList<File>();

		// Gives null for a null argument or a path that is not a directory.
		if (dir == null || false == dir.isDirectory()) {
			return null;
		}

		searchFile(dir.listFiles(), fileArray);
		return fileArray;
	}
	/**
	 * ファイル検索
	 * @param inFiles 検索対象
	 * @param outFileArray 見つかったファイルの追加先
	 */
	private static void searchFile(File[] inFiles, List<File> outFileArray ) {

		// Depth-first walk: directories are descended into and never added, so the list holds only
		// non-directory entries.
		for (File file : inFiles) {
			if (file.isDirectory()) {
				// ディレクトリは しらべる
				searchFile(file.listFiles(), outFileArray);
			}
			else {
				// ファイル はアドする
				outFileArray.add(file);
			}
		}
	}

	/**
	 * ファイルコピー
	 *
	 * @param inputFile 読込ファイル
	 * @param outputFile 出力ファイル
	 * @return 成功：true 失敗：false
	 */
	private static boolean fileCopy(File inputFile, File outputFile) {
		FileChannel in = null;
        FileChannel out = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String logTag = TAG + "#" + "fileCopy";
        DebugLogger.i(logTag, "inputFile = ", inputFile);
		DebugLogger.i(logTag, "outputFile = ", outputFile);
        try {
            fis = new FileInputStream(inputFile);
            in = fis.getChannel();
            fos = new FileOutputStream(outputFile);
            out = fos.getChannel();
            // Copies the whole source, from position 0 to its size, into the output channel in a
            // single call.
            in.transferTo(0, in.size(), out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
        	// The channels are closed in finally, so they are released on success and on failure,
        	// and a close error is only printed.
        	if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when opening and transferring threw no exception.
        return true;
    }
	/**
	 * 文字列をファイルに保存
	 *
	 * @param context Context
	 * @param body String
	 * @param dir String 保存ファイルのディレクトリ
	 * @param filename String 保存ファイル名
	 * @param append boolean 追加書き込み設定
	 */
	public static void stringToFile(Context context
			, String body
			, String dir
			, String filename
			, boolean append) {
		String logTag = TAG + "#" + "stringToFile";
		Log.d(logTag, "start stringToFile" );
		Log.i(logTag, "dir = " + dir);
		Log.i(logTag, "fileName = " + filename);

		// 保存ファイル
		File filePath = null;
		// 保存ファイルのパスを取得
		filePath = new File(dir + File.separator + filename);

		// 保存先ディレクトリがなければ作成
		if (!filePath.getParentFile().exists()) {
			filePath.getParentFile().mkdirs();
		}
		try {
			// ファイルがなければ作成
			if (!filePath.exists()) {
				filePath.createNewFile();
			}

			// テキスト書き込み
			try (FileWriter fw = new FileWriter(filePath, append)) {
				fw.write(body);
			}

			// The scan is requested only after a successful write; an IOException from creation or
			// writing skips it and is only printed.
			MediaScannerConnection.scanFile(
					context
					, new String[] { filePath.toString() }
					, null
					, new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.d(logTag, "start onScanCompleted" );
							Log.i(logTag, "path = " + path);
							Log.i(logTag, "uri = " + uri);
							Log.d(logTag, "end onScanCompleted" );
						}
					});
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(logTag, "end stringToFile" );
	}

	/**
	 * ファイルパスからメディアスキャンを実行
	 *
	 * @param context Context
	 * @param files スキャンするファイル
	 */
	public static void scanFile(Context context, File... files) {
		String logTag = TAG + "#" + "scanFile";
		Log.d(logTag, "start scanFile" );
		try {
			// Each File is turned into its path string; a null element throws inside the try and
			// is caught and printed.
			String[] scanFiles = new String[files.length];
			for (int i = 0, n = files.length; i < n; i++) {
				scanFiles[i] = files[i].toString();
			}
			MediaScannerConnection.scanFile(
					context
					, scanFiles
					, null
					, new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.d(logTag, "start onScanCompleted" );
							Log.i(logTag, "path = " + path);
							Log.i(logTag, "uri = " + uri);
							Log.d(logTag, "end onScanCompleted" );
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(logTag, "end scanFile" );
	}
	/**
	 * ファイルへ書き込み
	 *
	 * @param filesave ファイル
	 * @param filebody 書き込み内容
	 * @param encode 未使用
	 * @return boolean 成功：true 失敗：false
	 */
	public static boolean fileSave(
			File filesave
			, String filebody
			, String encode) {
		FileWriter fw = null;
		// A bare file name has no parent, hence the null check before creating directories.
		if (filesave.getParentFile() != null
				&& !filesave.getParentFile().exists()) {
			filesave.getParentFile().mkdirs();
		}
		try {
			if (!filesave.exists()) {
				filesave.createNewFile();
			}
			// 上書きで書き込み
			fw = new FileWriter(filesave, false);
			fw.write(filebody);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException from creation or writing gives false.
			return false;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}
}
