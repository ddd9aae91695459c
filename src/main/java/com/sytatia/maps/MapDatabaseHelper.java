package com.sytatia.maps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Deploys the map file from the raw resource "map" into sytatia/maps on external storage. The file
 * name comes from the package name, so each package gets its own file.
 */
public class MapDatabaseHelper {

    private static File mapFileBasePath = new File(Environment.getExternalStorageDirectory(), "/sytatia/maps");

    // Copies the map file resource from the apk to the handheld file system if it isn't deployed already
    public static void checkMapFilesReadyForUse(Context context) {

        boolean mapFileFound = false;

        // listFiles returns null when the directory is missing or unreadable. That case counts as
        // "not found" and triggers a copy.
        File[] files = mapFileBasePath.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only the name is compared, so any existing file with this name counts as
                // deployed, whatever its size.
                if (file.getName().equals(getDeployedMapFileName(context))) {
                    mapFileFound = true;
                }
            }
        }

        if (!mapFileFound) {
            // The directory must exist before FileOutputStream opens the target. mkdirs returning
            // false because it already exists is harmless.
            mapFileBasePath.mkdirs();
            try {
                String resPath = context.getPackageName() + ":raw/map";
                // Uses the fully qualified "package:type/name" form, so defType and defPackage are
                // null. A missing resource yields 0, and openRawResource(0) then throws inside
                // this try.
                int resourceID = context.getResources().getIdentifier(resPath, null, null);
                String outFileName = mapFileBasePath + "/" + getDeployedMapFileName(context);
                copyResourceToFileSystem(context, resourceID, outFileName);
            } catch (Exception e) {
                // A failed copy leaves no file under the deployed name, so the next call copies
                // again.
                deleteWorkingCopy(context);
                throw new Error("Error copying map file", e);
            }
        }
    }

    private static void copyResourceToFileSystem(Context context, int resourceID, String outFileName) throws IOException {
        // Open the raw resource as the input stream and the target file as the output stream; both
        // are closed however the copy ends
        try (InputStream myInput = context.getResources().openRawResource(resourceID);
             OutputStream myOutput = new FileOutputStream(outFileName)) {
            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }

    // Deletes the deployed map file
    public static void deleteWorkingCopy(Context context) {

        String targetFileName = mapFileBasePath + "/" + getDeployedMapFileName(context);
        File targetFile = new File(targetFileName);

        if (targetFile.exists()) {
            targetFile.delete();
        }
    }

    public static String getDeployedMapFileFullPath(Context context) {

        String retVal = mapFileBasePath.getPath() + "/" + getDeployedMapFileName(context);
        return retVal;
    }

    private static String getDeployedMapFileName(Context context) {

        // Fallback when the package lookup fails, giving "guide.map".
        String retVal = "guide";

        try {
            retVal = getDeployedBaseFileName(context);
        } catch (PackageManager.NameNotFoundException e) {
        }

        retVal += ".map";

        return retVal;
    }

    /* Returns "guide_" followed by the package name, with everything up to and including
    the last '.' removed, i.e. only the last package name element remains. */
    private static String getDeployedBaseFileName(Context context) throws PackageManager.NameNotFoundException {

        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        String retVal = "guide_" + info.packageName;

        int subPackageIndex = -1;

        // Finds the last '.'. For example, "guide_com.sytatia.maps" gives "maps", and the file is
        // "maps.map". Only a dotless package name keeps the "guide_" prefix.
        for (int i=0; i<retVal.length(); i++) {

            if (retVal.charAt(i) == '.') {
                subPackageIndex = i;
            }
        }

        if (subPackageIndex >= 0) {
            retVal = retVal.substring(subPackageIndex + 1);
        }

        return retVal;
    }
}
