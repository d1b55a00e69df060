/*
 * Reads a file packaged in the app's assets through the Context's AssetManager. openStream returns
 * null, after a warning, when the open fails, and the caller must close any stream it gets.
 */
package cn.melbenex.sdk.file;

import android.content.Context;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.io.ReadableFile;

import java.io.InputStream;

public class AssetFile implements ReadableFile {

	private static NGLog log = NGLog.createNGLog(AssetFile.class.getName());
    private String className = getClass().getName();
    protected Context context;
    protected String path;
    
	public AssetFile(Context context,String path) {
		this.setContext(context);
		this.path = path;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	@Override
	public InputStream openStream() {
		InputStream in = null;
		// Catching Throwable also covers a null context, which then yields null.
		try {
			in = context.getAssets().open(path);
		} catch (Throwable e) {
			log.w("File "+ path + " doesn't exist in asset");
		} 
		return in;
	}

}
