package com.mibevik.android.NightShooting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.mibevik.common.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the shots left by the old version of the app. It kept them in its folder on shared
 * external storage, <external storage>/NightShooting/ (FileUtil.applicationPath), as
 * "<name>.raw" beside the icon "<name>.jpg"; the raw file's layout is in RawData.
 */
public class NgtShtOldData {

    public static class DataInfo {
        public Bitmap icon;     // null when the icon file is missing
        public int width;
        public int height;
        public String fname;    // raw data file
        public String iname;    // icon file
        public String date;     // "yyyy/MM/dd HH:mm:ss"
        public int shootMode;   // 0..3
        public int frames;
    }

    // Runs on the UI thread at every list refresh, so only the headers and icons are read.
    // Shots whose header cannot be read, or whose date is not in the form above, are left out.
    public List<DataInfo> scanOldRawdata(Activity act) {
        List<DataInfo> lst = new ArrayList<DataInfo>();
        File dir = new File(Environment.getExternalStorageDirectory(), FileUtil.applicationPath);
        File[] files = dir.listFiles();
        if (files == null)
            return lst;
        Arrays.sort(files);
        for (File f : files) {
            String fname = f.getPath();
            if (!f.isFile() || !fname.endsWith(".raw"))
                continue;
            RawData head = RawData.loadHeader(fname);
            if (head == null || !head.date.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"))
                continue;
            DataInfo info = new DataInfo();
            info.fname = fname;
            info.iname = fname.substring(0, fname.length() - 4) + ".jpg";
            info.icon = BitmapFactory.decodeFile(info.iname);
            info.width = head.width;
            info.height = head.height;
            info.date = head.date;
            info.shootMode = head.shootMode;
            info.frames = head.frames;
            lst.add(info);
        }
        return lst;
    }
}
