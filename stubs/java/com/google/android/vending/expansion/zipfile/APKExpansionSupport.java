package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Small replacement for Google Play's APK expansion library: the paths of the main and patch
 * expansion files that exist in the app's OBB folder, Android/obb/<package> on shared storage.
 */
public class APKExpansionSupport {
    public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
        String packageName = ctx.getPackageName();
        // Unlike the library, this stub does not check that shared storage is mounted.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ArrayList<String> ret = new ArrayList<>();
        if (mainVersion > 0) {
            File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
            if (main.isFile()) {
                ret.add(main.getPath());
            }
        }
        if (patchVersion > 0) {
            File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
            if (patch.isFile()) {
                ret.add(patch.getPath());
            }
        }
        return ret.toArray(new String[0]);
    }
}
