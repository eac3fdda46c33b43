/*
 * Manages files under the external storage root, mainly a microhealth/images cache and a
 * microhealth/heads avatar. Paths join the storage root with relative segments, and createFile
 * calls createDir before it touches the file. The image-cache helpers build paths the same way.
 * Other helpers delete single files, empty a directory and read a whole file into a byte array.
 */
package com.norlador.microhealth.utils;

import android.os.Environment;

import com.norlador.microhealth.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

	private static final Logger logger = new Logger("FileUtils",true);

	public static boolean checkStorage() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String getSdcardRootPath() {
		return checkStorage() ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
	}

	/**
	 * Returns true when the directory already exists; otherwise it returns what mkdirs reports, so
	 * a failed creation gives false.
	 */
	public static boolean createDir(String path) {
		File file = new File(getSdcardRootPath() + File.separator + path);
		return !file.exists() ? file.mkdirs() : true;
	}

	/**
	 * Returns an existing file unchanged or a newly created one. It returns null when the
	 * directory or the file can't be created, or when creation throws.
	 */
	public static File createFile(String parent, String name) {
		File file = null;
		if (createDir(parent)) {
			file = new File(getSdcardRootPath() + File.separator + parent + File.separator + name);
			if (!file.exists()) {
				try {
					return file.createNewFile() ? file : null;
				} catch (IOException e) {
					return null;
				}
			}
		}
		return file;
	}

	/**
	 * Unlike createFile, this never creates anything and returns null when no avatar file exists.
	 */
	public static File getHeadFile() {
		String path = "microhealth" + File.separator + "heads";
		String head = "avatar.jpg";
		File file = new File(getSdcardRootPath() + File.separator + path + File.separator + head);
		return file.exists() ? file : null;
	}

	public static File getCacheImageFile(String name) {
		String parent = "microhealth" + File.separator + "images";
		return createFile(parent, name);
	}

	/**
	 * 判断图片是不是已经存在
	 */
	public static boolean isCacheImageFileExists(String name) {
		String parent = getSdcardRootPath() + File.separator + "microhealth" + File.separator + "images";
		String path = parent + File.separator + name;
		File imageFile = new File(path);
		return imageFile.exists();
	}
	/**
	 * 
	 * 方法描述：删除名字跟name相同的文件  成功返回true，失败或者不存在返回false
	 */
	public static Boolean deleteCacheImageFile(String name) {
		String parent = getSdcardRootPath() + File.separator + "microhealth" + File.separator + "images";
		String path = parent + File.separator + name;
		File imageFile = new File(path);
		return imageFile.exists()?imageFile.delete():false;
	}
	/**
	 * 根据文件路径 去删除文件
	 */
	public static boolean deleteFile(String path) {
		File imageFile = new File(path);
		return imageFile.exists()?imageFile.delete():false;
	}
	/**
	 * 根据文件夹路径删除文件夹下的所有文件
	 * @param dirFilePath
	 */
	public static void emptyDir(String dirFilePath){
		File dir=new File(dirFilePath);
		if(dir.exists()){
			for(File f: dir.listFiles()){
				if(!f.delete()){
					logger.w("delete file fail: "+f.getName());
				}
			}
		}
	}
	                                                                                  
	/**
	 * Reads 10240-byte chunks into a growing buffer. A null file or any read error returns null,
	 * while an empty file yields an empty array.
	 */
	public static byte[] getBytesFromFile(File f) {  
		if (f == null) {  
			return null;  
		}  
		try {  
			FileInputStream stream = new FileInputStream(f);  
			ByteArrayOutputStream out = new ByteArrayOutputStream(10240);  
			byte[] b = new byte[10240];  
			int n;  
			while ((n = stream.read(b)) != -1)  {
				out.write(b, 0, n);  
			}
			stream.close();  
			out.close();  
			return out.toByteArray();  
		} catch (IOException e) {  
		}  
		return null;  
	}  

}
