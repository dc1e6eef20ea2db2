package com.zallato.tongqu.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 外部存储上的图片、文件
 */
public class FileUtil {
	/**
	 * Read once, when the class loads, from the external storage directory.
	 */
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tongqu";
	/** 下载的图片，文件名即服务器上的图片 ID */
	public static final String IMAG_DOWNLD_PATH = ROOT_PATH + "/images";
	/** 其它下载的文件 */
	private static final String FILE_DOWNLD_PATH = ROOT_PATH + "/files";
	/** 拍照的临时文件 */
	public static final String TAKE_PIC_TMP_PATH = ROOT_PATH + "/take_pic_tmp.jpg";

	public static boolean isFileExsist(String path) {
		return new File(path).exists();
	}

	public static boolean sdCardIsExsit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 文件内容的 MD5（十六进制），即图片在服务器上的 ID */
	public static String getFileMD5(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// Lowercase 32-character hex.
			return DigestUtils.md5Hex(in);
		} finally {
			in.close();
		}
	}

	/** 把流写入下载目录下的 fileId，失败时返回 null */
	public static File wrt2SdByInptFile(String fileId, InputStream in, boolean isImg) {
		File file = new File(isImg ? IMAG_DOWNLD_PATH : FILE_DOWNLD_PATH, fileId);
		file.getParentFile().mkdirs();
		try {
			// copy closes both streams, including the caller's input stream. Failing to open the
			// output also ends in null.
			copy(in, new FileOutputStream(file));
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void deletFileWhenErro(String fileId, boolean isImg) {
		new File(isImg ? IMAG_DOWNLD_PATH : FILE_DOWNLD_PATH, fileId).delete();
	}

	public static void saveNickImg(Bitmap bmp, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 把下载目录下的 name 改名为其 MD5，返回该 MD5 */
	public static String renameNack(String name) {
		File file = new File(IMAG_DOWNLD_PATH, name);
		try {
			String md5 = getFileMD5(file);
			// An MD5 name depends only on the bytes, so renaming a file already named by its MD5
			// leaves the name unchanged.
			file.renameTo(new File(IMAG_DOWNLD_PATH, md5));
			return md5;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 把图片复制到系统图片目录，返回新路径，失败返回 null */
	public static String cpImagDownload(String path) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tongqu");
		dir.mkdirs();
		// Names in the images directory are bare IDs, so .jpg is appended.
		File target = new File(dir, new File(path).getName() + ".jpg");
		try {
			InputStream in = new FileInputStream(path);
			try {
				copy(in, new FileOutputStream(target));
			} finally {
				in.close();
			}
			return target.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed even when reading or writing fails.
			in.close();
			out.close();
		}
	}
}
