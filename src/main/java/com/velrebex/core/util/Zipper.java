/*
 * Packs every file under an input directory into one zip at the output path, all from the
 * constructor. The constructor walks the tree, collecting paths relative to the input, and deletes
 * any .zip it finds instead of listing it. It then sorts the paths, records the last one and
 * writes the archive. A failure while writing is logged, and PREF_UPLOAD_FAILED is set to true in
 * the default shared preferences.
 */
package com.velrebex.core.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrebex.core.InstacApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This utility class provide an method to zip files
 */
public class Zipper {

    private List<String> fileList;
    private String zip_file;
    private String last_file_name;
    private String input_path;


    public Zipper(String input, String output) {
        zip_file = output;
        input_path = input;
        fileList = new ArrayList<>();
        generateFileList(new File(input_path));
        Collections.sort(fileList);
        // This is the alphabetically greatest relative path. With no files found, the index is -1
        // and get throws IndexOutOfBoundsException before anything is written.
        last_file_name = fileList.get(fileList.size() - 1);
        zipIt(zip_file);
    }

    public void zipIt(String zipFile) {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            byte[] buffer = new byte[1024];
            FileInputStream in = null;

            for (String f : fileList) {
                // Entry names begin with the separator, so "logs/a.txt" is stored as
                // "/logs/a.txt".
                ZipEntry ze = new ZipEntry(File.separator + f);
                zos.putNextEntry(ze);
                try {
                    in = new FileInputStream(input_path + File.separator + f);
                    int len;
                    // Copies each file in chunks of up to 1024 bytes.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            // putNextEntry closes the previous entry itself, so only the last one needs closing
            // here.
            zos.closeEntry();
            zos.close();
            fos.close();
        } catch (Exception ex) {
            Logger.e("Report_a_problem zipIt Exception: %s", Log.getStackTraceString(ex));
            if (InstacApp.getApplication() != null) {
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(InstacApp.getApplication().getApplicationContext());
                defaultPrefs.edit().putBoolean("PREF_UPLOAD_FAILED", true).apply();
            }
        }
    }

    public void generateFileList(File node) {
        // add file only
        if (node.isFile()) {
            // Deleting .zip files found in the tree keeps an earlier archive inside the input
            // directory from being packed into the new one.
            if (node.getName().endsWith(".zip")) {
                // We found a zip file, delete it and don't generate fileList.
                node.delete();
                return;
            }
            // Strips the input path and one separator: input "/data/rep" with file
            // "/data/rep/logs/a.txt" gives "logs/a.txt".
            fileList.add(node.toString().substring(input_path.length() + 1, node.toString().length()));
            Logger.dc("Report_a_problem generateFileList: %s", node.getName());
        }

        if (node.isDirectory()) {
            String[] subNote = node.list();
            for (String filename : subNote) {
                generateFileList(new File(node, filename));
            }
        }
    }


    public String getLastFileName() {
        return last_file_name;
    }

}
