/*
 * Shared base for the collage screens: it builds a progress dialog the user cannot cancel, using
 * the app's circular spinner drawable, and picks the next free number for a collage output folder
 * by scanning the slicer's output directory.
 */
package com.lordavia.longfigurecollage.ui.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.lordavia.core.base.BaseActivity;
import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.utils.BitmapSlicer;

import java.io.File;
import java.util.regex.Pattern;

public class CollageBaseActivity  extends BaseActivity {
    public ProgressDialog createProgressDialog(String message){
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(CollageBaseActivity.this, R.drawable.circle_progressbar));
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * Returns one more than the largest trailing number among entries named like NineCut(3x3)7,
     * where each grid side is a single digit; with NineCut(3x3)2 and NineCut(2x2)5 present it
     * returns 6. It returns 0 when the directory is missing, unlistable or empty. If entries exist
     * but none match, max stays 0 and it returns 1.
     */
    public int  getNextCollageIndex(){
        File imageDir = BitmapSlicer.getOutputDir();
        if(imageDir != null && imageDir.exists()){
            File[] files = imageDir.listFiles();
            if(files != null){
                if(files.length == 0 ) return 0;
                int max = 0;
                for(File f : files){
                    String fileName = f.getName();
                    if(Pattern.matches("^NineCut\\(\\dx\\d\\)\\d+$", fileName)){
                        int pos = fileName.lastIndexOf(")");
                        if(pos > 0 && pos < fileName.length() - 1){
                            max = Math.max(max, Integer.parseInt(fileName.substring(pos + 1)));
                        }
                    }
                }
                return max + 1;
            }
        }
        return 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
}
