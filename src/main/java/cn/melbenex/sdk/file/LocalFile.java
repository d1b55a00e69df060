/*
 * Treats a FilePath as a file on local storage that can be read, written, renamed and deleted,
 * using FileUtil for existence, deletion and folder creation and FileStreams for opening streams.
 * The open methods log a warning and return null instead of throwing, and the write side first
 * makes sure the parent folder exists. A successful rename replaces the held path, so getPath and
 * toString then report the new location.
 */
package cn.melbenex.sdk.file;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.io.FileStreams;
import cn.melbenex.sdk.io.ReadableFile;
import cn.melbenex.sdk.io.WritableFile;
import cn.melbenex.sdk.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalFile implements ReadableFile,WritableFile {
	 
	private static NGLog log = NGLog.createNGLog(LocalFile.class.getName());
	protected FilePath file;
	
	public LocalFile(FilePath file){
		this.file = file;
	}
	
	public LocalFile(String filePath){
		this.file = new FilePath(filePath);
	}

	public void delete() {
		FileUtil.deleteFile(file);
	}

	public boolean exists() {
		return FileUtil.exists(file);
	}

	/**
	 * A null target fails, and a target equal to the current text succeeds without touching the
	 * disk. Otherwise the target is normalized through a reset copy of this path,
	 * FileUtil.ensureFolder must succeed for its parent, and the held path changes only when
	 * File.renameTo returns true.
	 */
	public boolean renameTo(String newPath) {
		if(newPath == null){
			return false;
		}else if (file.equals(newPath)) {
			return true;
		}else{
			FilePath newFile = new FilePath(file).reset().appendPath(newPath);
			if(FileUtil.ensureFolder(newFile.getParentPath())) {
				boolean result = new File(file.toString()).renameTo(new File(newFile.toString()));
				if(result){
					file = newFile;
				}
				return result;
			}else{
				return false;
			}
		}
	 }
	 
	public boolean renameToPath(FilePath file) {
		if(file == null){
			return false;
		}
		return renameTo(file.toString());
	}
	
	public FilePath getPath(){
		return this.file;
	}
	
	public File toFile() {
		return new File(file.toString());
	}
	
	@Override
	public InputStream openStream() {
		InputStream in = null ;
		// A missing file gives null without any open attempt.
		if(exists()){
			try {
				in = FileStreams.openInputStream(file.toString());
			} catch (Throwable e) {
				log.w("File "+ file + " doesn't exist.");
			}
		}
		return in;
	}

	private OutputStream openWriter(boolean isAppend) {
		OutputStream out = null;
		if(!FileUtil.ensureFolder(file.getParentPath())){
			log.w("Create OutputStream of "+file+" failed, because of ensuring folder.");
			return out;
		}

		try {
			out = FileStreams.openOutputStream(file.toString(),isAppend);
		} catch (Throwable e) {
			log.w("Create OutputStream of "+file+" failed.");
		}
		return out;
	}
	
	@Override
	public OutputStream openAppendStream() {
		return openWriter(true);
	}

	@Override
	public OutputStream openOverwriteStream() {
		return openWriter(false);
	}
	
	@Override
	public String toString(){
		return file.toString();
	}

}
