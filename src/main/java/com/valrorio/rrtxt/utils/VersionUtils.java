/*
 * Reads this app's own version code and version name from PackageManager and returns each as a
 * string.
 */
package com.valrorio.rrtxt.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtils {
	
	public static String getVersionCode(Context ctx) {  
        String currentVersion;  
        PackageManager pm = ctx.getPackageManager();  
        try {  
            PackageInfo pInfo = pm.getPackageInfo(ctx.getPackageName(),0);  
            // The integer versionCode becomes decimal text, e.g. 12 becomes "12".
            currentVersion = String.valueOf(pInfo.versionCode);  
        } catch (PackageManager.NameNotFoundException e) {  
            // "unknown" is returned when the package lookup fails.
            currentVersion = "unknown";  
        }  
        return currentVersion;  
    }
	
	public static String getVersionName(Context ctx) {  
        String currentVersion;  
        PackageManager pm = ctx.getPackageManager();  
        try {  
            PackageInfo pInfo = pm.getPackageInfo(ctx.getPackageName(),0);  
            // String.valueOf turns a null versionName into the text "null".
            currentVersion = String.valueOf(pInfo.versionName);  
        } catch (PackageManager.NameNotFoundException e) {  
            currentVersion = "unknown";  
        }  
        return currentVersion;  
    }
}
