package com.xs.zys;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinShare 
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult turns each one back into
	 * the label sent to Unity.
	 */
	private static final int s_nWeiXinShareTextRequestCode = 0;
	private static final int s_nWeiXinShareImageRequestCode = 1;
	private static final int s_nWeiboShareImageRequestCode = 2;
	private static final int s_nWeiXinShareImageFriendRequestCode = 3;
	
	/**
	 * WeChat intents name an explicit activity class inside this package, while the Weibo intent
	 * only sets its package and lets the system choose the activity.
	 */
	private static final String s_strWeiXinPackageName = "com.tencent.mm";
	private static final String s_strWeiXinTimeLineShareClassName = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	private static final String s_strWeiXinFriendShareClassName = "com.tencent.mm.ui.tools.ShareImgUI";
	private static final String s_strWeiboPackageName = "com.sina.weibo";
	
	/**
	 * Set once from ZysMainActivity.onCreate. Until then every share and install check returns
	 * false, except readImageFromAsset, which would throw on the null.
	 */
	private static Activity s_Activity = null;

	// Disables the StrictMode check so that a plain file:// Uri can be shared on API 24+.
	private static Uri forceGetFileUri(File shareFile) 
	{  
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) 
    	{  
    		try
    		{
                Method rMethod = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
                rMethod.invoke(null);
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    	
        return Uri.parse("file://" + shareFile.getAbsolutePath());  
    } 
	
	/**
	 * Expects JSON with strText, strImageFilePath and an integer bIsAssetImage. A missing key
	 * makes getString or getInt throw JSONException, which goes to the caller. Only bIsAssetImage
	 * == 1 selects an asset; any other number, such as 2, treats the path as a file.
	 */
	public static boolean u3d_shareImageToWeiXinTimeLine(String strUtf8Json) throws JSONException
	{
        Log.d("cjl", "shareImageToWeiXinTimeLine android:" + strUtf8Json);        

        JSONObject jsonObj = new JSONObject(strUtf8Json);
        String strText = jsonObj.getString("strText");
        String strImageFilePath = jsonObj.getString("strImageFilePath");
        int bIsAssetImage = jsonObj.getInt("bIsAssetImage");
        if (bIsAssetImage == 1)
        {
        	return WeiXinShare.shareImageToWeiXinTimeLine(strText, strImageFilePath, true);
        }
        else
        {
        	return WeiXinShare.shareImageToWeiXinTimeLine(strText, strImageFilePath, false);
        }
	}
	
	/**
	 * Uses the same JSON layout and asset rule as the timeline entry point, but shares to Weibo.
	 */
	public static boolean u3d_shareImageToWeiBoContent(String strUtf8Json) throws JSONException
	{
        Log.d("cjl", "u3d_shareImageToWeiBoContent android:" + strUtf8Json);        

        JSONObject jsonObj = new JSONObject(strUtf8Json);
        String strText = jsonObj.getString("strText");
        String strImageFilePath = jsonObj.getString("strImageFilePath");
        int bIsAssetImage = jsonObj.getInt("bIsAssetImage");
        if (bIsAssetImage == 1)
        {
        	return WeiXinShare.shareImageToWeiBoContent(strText, strImageFilePath, true);
        }
        else
        {
        	return WeiXinShare.shareImageToWeiBoContent(strText, strImageFilePath, false);
        }
	}
	
	/**
	 * bIsUrl is passed on as an int, and only the value 1 adds strTitle as the subject. strTitle
	 * must still be present in the JSON even when it is not used.
	 */
	public static boolean u3d_shareTextToWeiXinFriend(String strUtf8Json) throws JSONException
	{
        Log.d("cjl", "u3d_shareTextToWeiXinFriend android:" + strUtf8Json);        

        JSONObject jsonObj = new JSONObject(strUtf8Json);
        String strText = jsonObj.getString("strText");
        String strTitle = jsonObj.getString("strTitle");
        int bIsUrl = jsonObj.getInt("bIsUrl");
        return WeiXinShare.shareTextToWeiXinFriend(strText, bIsUrl, strTitle);
	}
	
	/**
	 * Uses the same JSON layout and asset rule as the timeline entry point, but shares to a WeChat
	 * friend chat.
	 */
	public static boolean u3d_shareImageToWeiXinFriend(String strUtf8Json) throws JSONException
	{
        Log.d("cjl", "u3d_shareImageToWeiXinFriend android:" + strUtf8Json);        

        JSONObject jsonObj = new JSONObject(strUtf8Json);
        String strText = jsonObj.getString("strText");
        String strImageFilePath = jsonObj.getString("strImageFilePath");
        int bIsAssetImage = jsonObj.getInt("bIsAssetImage");
        if (bIsAssetImage == 1)
        {
        	return WeiXinShare.shareImageToWeiXinFriend(strText, strImageFilePath, true);
        }
        else
        {
        	return WeiXinShare.shareImageToWeiXinFriend(strText, strImageFilePath, false);
        }
	}
	
	/**
	 * Keeps a static reference to the activity. It is never cleared.
	 */
	public static void setActivity(Activity activity)
	{
		// Passing the same activity again returns without reassigning, so repeated calls from
		// onCreate have no effect.
		if (s_Activity == activity)
		{
			return;
		}
		
		s_Activity = activity;
	}
	
	public static boolean isWeiXinInstalled()
	{
		if (s_Activity == null)
		{
			return false;
		}
		else
		{
		    PackageManager packageManager = s_Activity.getPackageManager();
		    
		    // Scans the full installed-package list, fetched with flags 0, compares names
		    // case-insensitively and returns on the first match.
		    List<PackageInfo> lstPackageInfo = packageManager.getInstalledPackages(0);
		    for (int i = 0; i < lstPackageInfo.size(); ++i)
		    {
		        String strPackageName = lstPackageInfo.get(i).packageName;
		        if (strPackageName.equalsIgnoreCase(s_strWeiXinPackageName))
		        {
		            return true;
		        }
		    }
		    
		    return false;
		}
	}
	
	/**
	 * Uses the same scan as isWeiXinInstalled, for the Weibo package.
	 */
	public static boolean isWeiboInstalled()
	{
		if (s_Activity == null)
		{
			return false;
		}
		else
		{
		    PackageManager packageManager = s_Activity.getPackageManager();
		    
		    List<PackageInfo> lstPackageInfo = packageManager.getInstalledPackages(0);
		    for (int i = 0; i < lstPackageInfo.size(); ++i)
		    {
		        String strPackageName = lstPackageInfo.get(i).packageName;
		        if (strPackageName.equalsIgnoreCase(s_strWeiboPackageName))
		        {
		        	return true;
		        }
		    }
		    
		    return false;
		}
	}
	
	public static boolean shareImageToWeiBoContent(String strText, String strImageFilePath, boolean bIsAssetImage)
	{
		boolean bRetVal = false;
		
		// Only a null caption is rejected here, so an empty strText still shares. A null or empty
		// path, or Weibo not being installed, returns false.
		if (strText == null
			|| strImageFilePath == null
			|| strImageFilePath.isEmpty()
			|| !isWeiboInstalled())
		{
			return bRetVal;
		}
		else
		{
			File imageShareFile = null;
			
			// An asset image is inside the APK, so it is copied to external storage first. Any other
			// path is used as a file path as-is.
			if (bIsAssetImage)
			{
		        StringBuilder stringBuilder = new StringBuilder();
		        // Backslashes become forward slashes before the asset lookup, so images\a.png is
		        // opened as images/a.png. On success the builder holds the absolute path of the
		        // copy.
		        if (WeiXinShare.writeImageToDevice(WeiXinShare.replaceBackSlash(strImageFilePath), stringBuilder))
		        {
		        	imageShareFile = new File(stringBuilder.toString());
		        }
		        else
		        {
		        	return bRetVal;
		        }
			}
			else
			{
				imageShareFile = new File(WeiXinShare.replaceBackSlash(strImageFilePath));
			}
			
	        // This check guards both branches: a non-asset path that names a directory or nothing
	        // returns false before any intent is built.
	        if (!imageShareFile.exists() || !imageShareFile.isFile())
	        {
	        	return bRetVal;
	        }
	        
	        Intent intent = new Intent();
	        intent.setPackage(s_strWeiboPackageName);
	        intent.setAction(Intent.ACTION_SEND);
	        intent.setType("image/*");
	        intent.putExtra(Intent.EXTRA_TEXT, strText);
	        intent.putExtra(Intent.EXTRA_STREAM, forceGetFileUri(imageShareFile));
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        
	        // A return of true only means the intent was started; the share's outcome arrives
	        // later through onActivityResult under request code 2.
	        s_Activity.startActivityForResult(intent, s_nWeiboShareImageRequestCode);
	        
	        bRetVal = true;
		}
		
		return bRetVal;
	}
	
	/**
	 * Rejects null or empty text, unlike the image methods, which accept an empty caption.
	 */
	public static boolean shareTextToWeiXinFriend(String strText, int bIsUrl, String strTitle)
	{
		boolean bRetVal = false;
		
		if (strText == null
			|| strText.isEmpty())
		{
			return bRetVal;
		}
		else if (!isWeiXinInstalled())
		{
			return bRetVal;
		}
		else
		{
			Intent intent = null;
			
			// Both branches build the same explicit intent to the friend-share class; only the
			// bIsUrl == 1 branch also puts strTitle into EXTRA_SUBJECT.
			if (bIsUrl == 1)
			{
				intent = new Intent();
				ComponentName comp = new ComponentName(s_strWeiXinPackageName, s_strWeiXinFriendShareClassName);
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
				intent.putExtra(Intent.EXTRA_TEXT, strText);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			else
			{
				intent = new Intent();
				ComponentName comp = new ComponentName(s_strWeiXinPackageName, s_strWeiXinFriendShareClassName);
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, strText);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			
	        // The result comes back under request code 0 and is reported as weixinfriend-text.
	        s_Activity.startActivityForResult(intent, s_nWeiXinShareTextRequestCode);
	        
	        bRetVal = true;
		}
		
		return bRetVal;
	}
	
	/**
	 * Follows the same flow as shareImageToWeiBoContent but checks for WeChat and targets its
	 * friend-share class explicitly. The caption goes into the Kdescription extra instead of
	 * EXTRA_TEXT.
	 */
	public static boolean shareImageToWeiXinFriend(String strText, String strImageFilePath, boolean bIsAssetImage)
	{
		boolean bRetVal = false;
		
		if (strText == null
			|| strImageFilePath == null
			|| strImageFilePath.isEmpty())
		{
			return bRetVal;
		}
		else if (!isWeiXinInstalled())
		{
			return bRetVal;
		}
		else
		{
			File imageShareFile = null;
			if (bIsAssetImage)
	        {
	        	StringBuilder stringBuilder = new StringBuilder();
	        	if (WeiXinShare.writeImageToDevice(WeiXinShare.replaceBackSlash(strImageFilePath), stringBuilder))
	        	{
	        		imageShareFile = new File(stringBuilder.toString());
	        	}
	        	else
	        	{
	        		return bRetVal;
	        	}
	        }
	        else
	        {
	        	imageShareFile = new File(WeiXinShare.replaceBackSlash(strImageFilePath));
	        }
			
	        if (!imageShareFile.exists() || !imageShareFile.isFile())
	        {
	        	return bRetVal;
	        }
	        
			Intent intent = new Intent();
	        ComponentName comp = new ComponentName(s_strWeiXinPackageName, s_strWeiXinFriendShareClassName);
	        intent.setComponent(comp);
	        intent.setAction(Intent.ACTION_SEND);
	        intent.setType("image/*");
	        intent.putExtra("Kdescription", strText); 
	        intent.putExtra(Intent.EXTRA_STREAM, forceGetFileUri(imageShareFile));
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        
	        // Reported back as weixinfriend-image.
	        s_Activity.startActivityForResult(intent, s_nWeiXinShareImageFriendRequestCode);
	        
	        bRetVal = true;
		}
		
		return bRetVal;
	}
	
	/**
	 * Matches shareImageToWeiXinFriend except for the target class, ShareToTimeLineUI, and request
	 * code 1, which is reported as weixintimeline-image.
	 */
	public static boolean shareImageToWeiXinTimeLine(String strText, String strImageFilePath, boolean bIsAssetImage)
	{
		boolean bRetVal = false;
		
		if (strText == null
			|| strImageFilePath == null
			|| strImageFilePath.isEmpty())
		{
			return bRetVal;
		}
		else if (!isWeiXinInstalled())
		{
			return bRetVal;
		}
		else
		{
			File imageShareFile = null;
			if (bIsAssetImage)
	        {
	        	StringBuilder stringBuilder = new StringBuilder();
	        	if (WeiXinShare.writeImageToDevice(WeiXinShare.replaceBackSlash(strImageFilePath), stringBuilder))
	        	{
	        		imageShareFile = new File(stringBuilder.toString());
	        	}
	        	else
	        	{
	        		return bRetVal;
	        	}
	        }
	        else
	        {
	        	imageShareFile = new File(WeiXinShare.replaceBackSlash(strImageFilePath));
	        }
			
	        if (!imageShareFile.exists() || !imageShareFile.isFile())
	        {
	        	return bRetVal;
	        }
	        
	        System.out.println("str image file path:" + strImageFilePath);
	        
			Intent intent = new Intent();
	        ComponentName comp = new ComponentName(s_strWeiXinPackageName, s_strWeiXinTimeLineShareClassName);
	        intent.setComponent(comp);
	        intent.setAction(Intent.ACTION_SEND);
	        intent.setType("image/*");
	        intent.putExtra("Kdescription", strText);
	        intent.putExtra(Intent.EXTRA_STREAM, forceGetFileUri(imageShareFile));
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        
	        s_Activity.startActivityForResult(intent, s_nWeiXinShareImageRequestCode);
	        
	        bRetVal = true;
		}
		
		return bRetVal;
	}
	
	/**
	 * The host activity calls this for every result it receives. A known request code is mapped to
	 * a label and returns true. Any other code returns false but still sends a returnback message
	 * to Unity. In every branch, resultCode and data are forwarded unchanged.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean bRetVal = true;
		
		if (requestCode == s_nWeiXinShareTextRequestCode) {
			notifyShareImageResult(true, "weixinfriend-text", resultCode, data);
		} else if (requestCode == s_nWeiXinShareImageRequestCode) {
			notifyShareImageResult(true, "weixintimeline-image", resultCode, data);
		} else if (requestCode == s_nWeiboShareImageRequestCode) {
			notifyShareImageResult(true, "weibo-image", resultCode, data);
		} else if (requestCode == s_nWeiXinShareImageFriendRequestCode) {
			notifyShareImageResult(true, "weixinfriend-image", resultCode, data);
		} else {
			bRetVal = false;
			notifyShareImageResult(true, "returnback", resultCode, data);
		}
		
		return bRetVal;
	}
	
	/**
	 * Each value is followed by an underscore, so {a, b} becomes a_b_ with a trailing separator.
	 * Underscores inside values are not escaped.
	 */
	private static String array2String(String[] values) {
		StringBuilder builder = new StringBuilder();
		int count = values.length;
		for (int i = 0; i < count; ++i) {
			builder.append(values[i]).append("_");
		}
		return builder.toString();
	}
	
	/**
	 * A null value from getDataString is appended as the text null. For example, a Weibo result
	 * with resultCode 0 and no intent produces shareSuccess_weibo-image_0_null_0_.
	 */
	public static void notifyShareImageResult(boolean bIsShareSuc, String requestDesc, int resultCode, Intent data) {
		
		String strDataString = "null";
		int describeContent = 0;
		
		if (data != null) {
			strDataString = data.getDataString();
			describeContent = data.describeContents();
		}
		
		String[] strings = new String[]{
				"shareSuccess",
				requestDesc,
				Integer.toString(resultCode),
				strDataString,
				Integer.toString(describeContent)
		};
		
		String strUtf8String = array2String(strings);
		// The message is delivered to OnMessageReceived on the Unity GameObject named globalGo.
		UnityPlayer.UnitySendMessage("globalGo", "OnMessageReceived", strUtf8String);
	}
	
    /**
     * Decodes the image and then re-encodes it as PNG under external storage. Returns false if
     * decoding gives no bitmap or the write fails.
     */
    private static boolean writeImageToDevice(String strImageFilePath, StringBuilder imageFilePathBuilder)
    {
    	 Bitmap bitmap = readImageFromAsset(strImageFilePath);
         return bitmap == null ? false : writeBitmapToDevice(bitmap, strImageFilePath, imageFilePathBuilder);
    }
    
    private static Bitmap readImageFromAsset(String strImageFilePath)
    {
        InputStream imageInputStream = null;
        Bitmap imageBitmap = null;
        try {
            // The asset lookup is tried first. Only if it throws does the same string get opened
            // as a file path. The stream is closed once it is decoded.
            imageInputStream = s_Activity.getAssets().open(strImageFilePath);
            imageBitmap = BitmapFactory.decodeStream(imageInputStream);
            imageInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            
            try {
            	// Reached only when the asset attempt threw; if this attempt also fails, the
            	// bitmap stays null and is returned.
            	imageInputStream = new FileInputStream(strImageFilePath);
            	imageBitmap = BitmapFactory.decodeStream(imageInputStream);
            	imageInputStream.close();
            }catch (Exception e){
            	e.printStackTrace();
            }
        }
        
        return imageBitmap;
    }
    
    private static boolean writeBitmapToDevice(Bitmap imageBitmap, String strImageFilePath, StringBuilder imageFilePathBuilder)
    {
    	boolean bRetVal = false;
    	// The copy goes to the root of external storage, named after the last path segment, and
    	// overwrites any earlier file with that name.
    	File storageDir = Environment.getExternalStorageDirectory();
    	if (!storageDir.exists() || !storageDir.isDirectory())
    	{
    		return bRetVal;
    	}
    	else
    	{
    		try
    		{
                File imageShareFile = new File(storageDir, extractFileName(strImageFilePath));
                FileOutputStream imageOutputStream = new FileOutputStream(imageShareFile);
                // PNG is lossless, so the encoder ignores the quality value 0.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 0, imageOutputStream);
                imageOutputStream.flush();
                imageOutputStream.close();
                
                // The path is appended only after the stream is closed, so the builder stays empty
                // whenever an exception is thrown.
                imageFilePathBuilder.append(imageShareFile.getAbsolutePath());
                bRetVal = true;
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    	
    	return bRetVal;
    }
    
    private static String replaceBackSlash(String strFilePath)
    {
    	return strFilePath.replace("\\", "/");
    }
    
    private static String extractFileName(String strFilePath)
    {
    	// Only forward slashes are searched, which is why callers run replaceBackSlash first. For
    	// example, a/b/c.png gives c.png, and c.png with no slash is returned whole.
    	String strFileName = new String(strFilePath);
    	
    	int nSlashIndex = strFilePath.lastIndexOf("/");
        if (nSlashIndex != -1)
        {
        	strFileName = strFilePath.substring(nSlashIndex + 1);
        }
        
        return strFileName;
    }
}
