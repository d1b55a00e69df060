/*
 * Builds and edits file paths in a mutable StringBuilder kept in normal form: each run of
 * separators shrinks to one, and a trailing separator is dropped unless the path is just the root
 * separator. appendPath joins segments, prependPath puts another path in front, reset and setPath
 * rewrite this object, and getParent and getParentPath cut the last segment from a copy so this
 * path is left alone.
 */
package cn.melbenex.sdk.file;

import android.text.TextUtils;

import java.io.File;

public class FilePath {
	protected StringBuilder path = new StringBuilder();
	private StringBuilder rawPath = new StringBuilder();
	private boolean trailingSeparator;
	
	/**
	 * Copies the text of an already normalized path, so no normalize call is needed; later edits
	 * to either object do not affect the other.
	 */
	public FilePath(FilePath filepath){
		path.append(filepath.path);
		trailingSeparator = filepath.trailingSeparator;
	};
	
	public FilePath(String path){
		if(!TextUtils.isEmpty(path)){
			this.path.append(path);
			normalize();
		}
	}
	
	public FilePath reset(){
		if(path.length() > 0){
			path.delete(0, path.length());
			trailingSeparator = false;
		}
		return this;
	}
	
	public FilePath setPath(String filePath) {
		reset().appendPath(filePath).normalize();
		return this;
	}

	/**
	 * Scans from the end and keeps only the rightmost separator of each run. For example "a//b/"
	 * becomes "a/b/" in the loop and "a/b" after the trim, while "//" becomes "/" and keeps
	 * trailingSeparator true because a lone root is not trimmed.
	 */
	private void normalize() {
		int length = path.length();
		boolean needOneSeparatorChar = true;
		for (int i = length - 1; i >= 0; --i) {
			char c = path.charAt(i);
			if (c == File.separatorChar) {
				if (!needOneSeparatorChar) {
					path.deleteCharAt(i);
				} else {
					needOneSeparatorChar = false;
				}
			} else {
				needOneSeparatorChar = true;
			}
		}
		trailingSeparator = endsWithSeparator(path);
		if (trailingSeparator && path.length() > 1) {
			path.deleteCharAt(path.length() - 1);
			trailingSeparator = false;
		}
	}
	
	private boolean endsWithSeparator(final StringBuilder path){
		return path.length() > 0 && path.length()-1 == path.lastIndexOf(File.separator);
	}
	
	/**
	 * Cuts the last segment in place: "a/b/c" becomes "a/b"; a path with no inner separator, like
	 * "abc", becomes empty; "/abc" becomes "/"; empty or "/" stay unchanged.
	 */
	private StringBuilder removeLastSegment(final StringBuilder path) {
		final int length = path.length();
		final boolean empty = length == 0;
		final boolean singleSeparator = length == 1 && File.separatorChar == path.charAt(0);
		if (empty || singleSeparator) {
			return path;
		}
		int start = length - 1;
		for (int i = length - 1; i >= 0; --i) {
			final char c = path.charAt(i);
			if (c == File.separatorChar && i != length - 1) {
				start = i;
				break;
			}
		}
		if (start == length - 1) {
			start = 0;
		}
		path.delete(start == 0 && File.separatorChar == path.charAt(0) ? 1 : start, length);
		return path;
	}

	private FilePath toParent(){
		removeLastSegment(path);
		return this;
	}
	
	private FilePath appendSegment(final StringBuilder path) {
		if (path == null || path.length() == 0) {
			return this;
		}
		// A separator is inserted only when neither side already has one, so "a" plus "b" gives
		// "a/b"; an empty path takes the segment as it is.
		if (this.path.length() > 0 && !trailingSeparator && path.charAt(0) != File.separatorChar) {
			this.path.append(File.separator);
		}
		this.path.append(path);
		normalize();
		return this;
	}
	
	/**
	 * Used by prependPath: this path is appended onto the fresh FilePath, then that object's
	 * buffer and flag are taken over. For example "c/d" prefixed with "a/b" ends as "a/b/c/d".
	 */
	private FilePath assign(FilePath filepath){
		filepath.appendPath(this);
		this.path = filepath.path;
		trailingSeparator = filepath.trailingSeparator;
		return this;
	}

	public FilePath appendPath(final String filePath) {
		if(rawPath==null){
			rawPath= new StringBuilder(filePath);
		}else{
			rawPath.delete(0, rawPath.length()).append(filePath);
		}
		// A null argument ends in a NullPointerException from the StringBuilder constructor.
		return appendSegment(new StringBuilder(filePath));
	}
	
	public FilePath appendPath(final FilePath filePath){
		return appendSegment(filePath.path);
	}

	public FilePath prependPath(String filePath) {
		return assign(new FilePath(filePath));
	}
	
	public FilePath prependPath(FilePath filePath) {
		return assign(new FilePath(filePath));
	}
	
	/**
	 * Works on a copy of the buffer, so for "/a" it returns "/" while this object still holds
	 * "/a".
	 */
	public String getParentPath(){ 
		if(path.length() == 0){
			return "";
		}
		final StringBuilder tmp = new StringBuilder(path);
		return removeLastSegment(tmp).toString();
	}
	
	public FilePath getParent(){ 
		final FilePath tmp = new FilePath(this);
		return tmp.toParent();
	}

	@Override
	public String toString() {
		return path.toString();
	}
	
	/**
	 * A String argument is compared as given, without normalizing, so the FilePath "a/b" does not
	 * equal the string "a/b/".
	 */
	@Override
	public boolean equals(final Object object) {
		boolean equal = false;
		if(object!=null){
			if(object instanceof String){
				equal = this.toString().equals(object) ;
			}else if(object instanceof FilePath){
				equal = this.toString().equals(object.toString());
			}
		}
		return equal;
	}
	
}
