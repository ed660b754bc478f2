/*
 * Resolves names against the external storage root and creates, checks or fills files there. Each
 * method adds its argument to SDPATH by plain string joining, so callers pass paths relative to
 * that root. writeToSDPATHFromInput calls createDir and createFile in turn, then copies a stream
 * into the new file.
 */
package com.calretor.oasytem.manger;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*******************************************************************************
 * 类名： FileUtils 类说明：对手机本地文件进行操作
 ******************************************************************************/

public class FileUtils {
	/**
	 * Set once in the constructor, and it always ends in "/".
	 */
	private String SDPATH = null;

	public FileUtils() {
		// 得到当前外部存储设备的目录
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File createFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param fileName
	 * @return
	 */
	public File createDir(String fileName) throws IOException {
		File dir = new File(SDPATH + fileName);
		// mkdir makes only the last folder, so for "a/b/" the folder "a" must already exist. Its
		// false result is ignored and the File is returned either way.
		dir.mkdir();
		return dir;
	}

	/**
	 * 判断SD卡上的文件夹是否存在
	 */
	public boolean isExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * path must end with a separator because it is joined directly to fileName: "oa/" and "x.doc"
	 * give SDPATH + "oa/x.doc". On any failure the partial file is deleted and null is returned.
	 * The input stream is left open for the caller to close.
	 */
	public File writeToSDPATHFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createDir(path);
			file = createFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
