/*
 * Lists the app's captured raw-data directories in a sectioned ListView, opens the right editor
 * for a chosen entry, and can serve those directories over Wi-Fi through an embedded NanoHTTPD
 * server for backup and restore. Each onResume either redraws one edited entry or posts
 * refreshList. refreshList shows a busy dialog and builds a fresh adapter. It may ask to migrate
 * older raw data, then hands off to runMigrateData or runScanData on a worker thread. runScanData
 * scans three storage roots, adds sections to the adapter and rebuilds the static lstEntries under
 * lstEntriesSync, then posts back to the UI thread to bind the list and set stopThread. The server
 * reads lstEntries under the same lock and reports progress through mHandler.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevik.Native.NdkCapture;
import com.mibevik.android.NightShooting.BulbBuffer;
import com.mibevik.android.NightShooting.NgtShtOldData;
import com.mibevik.android.NightShooting.RawCapture;
import com.mibevik.android.NightShooting.RawData;
import com.mibevik.common.AdsUtil;
import com.mibevik.common.ButtonUtil;
import com.mibevik.common.FileUtil;
import com.mibevik.common.ScreenUtil;
import com.mibevik.common.ZipCompressUtil;
import com.mibevik.nightshooting3.util.BusyIndicatorDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * Activity that owns the data list screen, the ads strip and the backup server; its Runnables are
 * shared between the UI thread (through mHandler) and worker threads.
 */
public class NgtShtDatalist extends Activity {
	/**
	 * Lets anonymous Runnables and listeners, where this would be the inner object, pass the
	 * activity as a Context.
	 */
	private final Activity mAct = this;
	private static final String logName = "NgtShtDatalist";
	private NgtShtSettings settings;
	private Handler mHandler;
	/**
	 * Volatile because the UI thread sets it and the server thread polls it in the /reflesh branch
	 * of serve(); it is false while a rebuild is in progress and true once runScanData's final UI
	 * step has run.
	 */
	private volatile boolean stopThread = false;
	private AdsUtil ads;
	private BusyIndicatorDialog busyDlg;
	private NgtShtDatalistBaseAdapter lstAdapter;
    /**
     * Static and rebuilt on every scan; its positions are the indices used by the web page
     * checkboxes and by download(), so any reader must hold lstEntriesSync across both lookup and
     * use.
     */
    public static ArrayList<NgtShtDatalistInfo> lstEntries = null;
    /**
     * Guards every read and replacement of lstEntries, both from the scan thread and from the HTTP
     * server threads.
     */
    private static Object lstEntriesSync = new Object();
    /**
     * Redraws the existing rows without rescanning storage; it is posted when returning from the
     * editor.
     */
    private Runnable updateList = new Runnable(){
		@Override
		public void run() {
            lstAdapter.notifyChanged();
		}
    };
    /**
     * Written on the UI thread by refreshList and read later by runMigrateData on its worker
     * thread.
     */
    private List<NgtShtOldData.DataInfo> lstOld = null;
    /**
     * Runs on the UI thread (it shows dialogs). It replaces lstAdapter with a new, empty adapter,
     * so sections from an earlier scan disappear before runScanData adds the new ones.
     */
    private Runnable refreshList = new Runnable(){
		@Override
		public void run() {
	    	busyDlg = new BusyIndicatorDialog(mAct);
    		busyDlg.start(getString(R.string.scanDataList));

			stopThread = false;
			lstAdapter = new NgtShtDatalistBaseAdapter(mAct, mHandler, R.layout.datainfosection);

			// check old data / migrate data
			int cnt = 0;
			// newcnt counts only old entries whose target directory lacks the imported mark; for
			// example, 3 old entries with 2 already marked give newcnt 1 and still trigger the
			// question.
			NgtShtOldData old = new NgtShtOldData();
			lstOld = old.scanOldRawdata(mAct);
			if (lstOld != null) {
				cnt = lstOld.size();
			}
			int newcnt = 0;
			if (cnt > 0) {
				for (int i = 0; i < cnt; i++) {
					NgtShtOldData.DataInfo info = lstOld.get(i);
					String path = getRawPath(info);
					String mark = path + kImportedMark;
					if (!FileUtil.isExist(mark)) {
						newcnt++;
					}
				}
			}
			// Both answers end in runScanData: "yes" reaches it at the end of runMigrateData, "no"
			// starts it directly, so the list is built either way.
			if (newcnt > 0) {
				AlertDialog.Builder ad = new AlertDialog.Builder(mAct);
				String msg = getString(R.string.query_migrate_rawdata);
				ad.setMessage(msg);
				ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Thread mThread = new Thread(runMigrateData);
						mThread.start();
					}
				});
				ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Thread mThread = new Thread(runScanData);
						mThread.start();
					}
				});
				ad.create();
				ad.show();
			} else {
				// Nothing left to migrate, so the scan starts at once without a dialog.
				Thread mThread = new Thread(runScanData);
				mThread.start();
			}
		}
    };

    // merge old data
	private final Runnable runMigrateData = new Runnable() {

        // Converts each unmigrated old entry into a per-shot directory named by its date: an icon
        // JPEG, the frames or bulb buffer written by the native layer, and a shootingInfo.sif
        // file. It then writes the mark file and removes the old files. The mark is written only
        // after the info file is recorded, so an import interrupted earlier is redone from scratch
        // on the next run.
        public void run() {

        	// check old data
    		if (lstOld != null) {
    			int cnt = lstOld.size();
    			for (int i = 0; i < cnt; i++) {
    				NgtShtOldData.DataInfo info = lstOld.get(i);

    				// import to new database
    				// create database folder by date-time
    				String path = getRawPath(info);
    				Log.i(logName, String.format("移行 : %s", path));

    				// already imported ?
    				String mark = path + kImportedMark;
    				// The mark file is the per-entry guard that makes this loop safe to rerun.
    				if (FileUtil.isExist(mark))
    					continue;

    				// delete files
    				if (FileUtil.isExist(path)) {
    					// Any directory left by an unfinished earlier import is wiped so stale
    					// frames are not mixed with the new ones.
    					FileUtil.delete(path);
    				}
					FileUtil.mkPath(path);

    				// save icon file
    	            String  iconpath = String.format("%s%s", path, "icon.jpg");
                    // Icon failures are swallowed; the import continues and the entry simply has
                    // no icon.jpg.
                    try {
        				ByteArrayOutputStream os = new ByteArrayOutputStream();
                        info.icon.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                        byte data[] = os.toByteArray();
                        os.close();

                        FileOutputStream out = new FileOutputStream(iconpath);
                        out.write(data, 0, data.length);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                    }

                    // save image data files
                    int rawWidth = info.width;
                    // Defaults come from the old entry's record and are replaced by the real frame
                    // or bulb size when the raw file loads.
                    int rawHeight = info.height;
                    int shutterSpeed = 0;

                    NdkCapture ndkCap = NdkCapture.getInstance();
    		        RawData raw = RawData.loadFromFile(mAct, info.fname);
    		        if (raw != null) {
    		        	// Each frame is written with its index j as the frame number; the size of
    		        	// the last frame written wins.
    		        	if (raw.capLst.length > 0) {
		        			// frame data
    		        		int frms = raw.capLst.length;
    		        		for (int j = 0; j < frms; j++) {
                        		Log.i(logName, String.format("save captured frame[%d]", j+1));
    		    	            RawCapture cap = raw.capLst[j];
    		    	            ndkCap.captureImage(cap.getData(), cap.width, cap.height, j, path);
    		    	            rawWidth = cap.width;
    		    	            rawHeight = cap.height;
    		    			}

    		        	} else if (raw.bulbBuffer != null) {
    		        		// bulb data

                    		Log.i(logName, "save bulb data frame");
    		    	        BulbBuffer bulb = raw.bulbBuffer;
                    		// Only the bulb path sets shutterSpeed, which is why the shutter field
                    		// below is written only when it is positive.
                    		ndkCap.saveBulbBuffer(path, bulb.getData(), bulb.width, bulb.height);
    		    	        rawWidth = bulb.width;
    		    	        rawHeight = bulb.height;
    		    	        shutterSpeed = bulb.shutterTime;
    		    		} else {
		        			// no frame data
                    		Log.e(logName, "no frame data : "+info.fname);
    		    		}
    		    	} else {
    	    			// no rawdata
                		Log.e(logName, "raw=null : "+info.fname);
	    		    }

    				ndkCap = NdkCapture.getInstance();
    				String fileName = String.format("%s%s", path, "shootingInfo.sif");
    				// The long is a native handle; it must be freed with deleteShootingInfo once
    				// recordShootingInfo has written the file, as done below.
    				long param = ndkCap.createShootingInfo();

    		        // 撮影日時セット
    	            Scanner scan = new Scanner(info.date).useDelimiter("[/ :]");
    	            // Scanner treats '/', ' ' and ':' as separators, so the date text must hold at
    	            // least six integers in year, month, day, hour, minute, second order, or
    	            // nextInt throws.
    	            int year = scan.nextInt();      	// 年
    	            int month = scan.nextInt();		    // 月
    	            int day = scan.nextInt();			// 日
    	            int hour = scan.nextInt();		    // 時
    	            int minute = scan.nextInt();		// 分
    	            int second = scan.nextInt();		// 秒

    	            ndkCap.set_ShootingInfo_year(param, year);
    				ndkCap.set_ShootingInfo_month(param, month);
    				ndkCap.set_ShootingInfo_day(param, day);
    				ndkCap.set_ShootingInfo_hour(param, hour);
    				ndkCap.set_ShootingInfo_minute(param, minute);
    				ndkCap.set_ShootingInfo_second(param, second);

    				// 撮影モード保存
    	            int mode = 0;
				    // Values 0 to 3 pass through unchanged; any other shootMode leaves mode at 0.
				    switch (info.shootMode) {
				    case 0:	mode = 0;	break;
				    case 1:	mode = 1;  	break;
				    case 2:	mode = 2;	break;
				    case 3:	mode = 3;	break;
				    }
				    ndkCap.set_ShootingInfo_mode(param, mode);

    				// 撮影フレーム数保存
    	            ndkCap.set_ShootingInfo_frames(param, info.frames);
				    // Zero means no bulb data, so the field is left at its native default.
				    if (shutterSpeed > 0) {
				    	ndkCap.set_ShootingInfo_shutterSpeed(param, shutterSpeed);
				    }
    	            if (mode == 1) {
    					// 連写モードの場合の追加項目(★常に有効にする)
    					ndkCap.set_ShootingInfo_stitchCount(param, info.frames);
    					// Continuous mode (1) gets a stitch count equal to the frame count with
    					// stitching switched on.
    					ndkCap.set_ShootingInfo_enableStitch(param, true);
    	            }

    				// 画像サイズのセット
    				ndkCap.set_ShootingInfo_rawHeight(param, rawHeight);
    				// Trim equals the full raw size and rotation is 0, so the migrated shot starts
    				// uncropped.
    				ndkCap.set_ShootingInfo_rawWidth(param, rawWidth);
    				ndkCap.set_ShootingInfo_rotation(param, 0);
    				ndkCap.set_ShootingInfo_trimHeight(param, rawHeight);
    				ndkCap.set_ShootingInfo_trimWidth(param, rawWidth);

    				// save shooting info
    				ndkCap.recordShootingInfo(param, fileName);
    				// Releases the native structure; reusing param after this point is not
    				// allowed.
    				ndkCap.deleteShootingInfo(param);

    				// mark for already imported
    				mark = path + kImportedMark;
    				FileUtil.saveFile(mAct, mark, "done imported.");

    				// delete old data
    				FileUtil.delete(info.iname);
    				// The old icon and raw files go only after the new directory is complete;
    				// afterwards runScanData starts on a fresh thread to build the list.
    				FileUtil.delete(info.fname);
    			}
    		}

    		// scan data files
    		new Thread(runScanData).start();
        }
    };

    private final Runnable runScanData = new Runnable(){
		@Override
		public void run() {
	    	// make list information
    		List<String> lstSD = null;
			// A null SD path means no SD-card location is available, so that root is skipped; the
			// internal and cache roots are always scanned.
			String pathSD = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsSdCardAppData, mAct);
	    	if (pathSD != null) {
				Log.i(logName, String.format("SD : %s", pathSD));
				lstSD = listupRawdata(pathSD);
	    	}
			String pathIN = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationData, mAct);
			Log.i(logName, String.format("本体 : %s", pathIN));
			List<String> lstIN = listupRawdata(pathIN);
			String pathCA = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationCache, mAct);
			Log.i(logName, String.format("Cache : %s", pathCA));
			List<String> lstCA = listupRawdata(pathCA);

			// Cache entries (flags true, false) form one section at the top, titled cacheData; the
			// section is added only when the cache has entries.
			ArrayList<NgtShtDatalistInfo> lstCache = new ArrayList<NgtShtDatalistInfo>();
			int cnt = lstCA.size();
			if (cnt > 0) {
				for (int i = 0; i < cnt; i++) {
					NgtShtDatalistInfo info = new NgtShtDatalistInfo(mAct, lstCA.get(i), true, false);
					lstCache.add(info);
				}
				lstCache = SortEntries(lstCache);
				NgtShtDatalistAdapter dia = new NgtShtDatalistAdapter(mAct, 0, lstCache, mHandler, lstAdapter);
				dia.setStartEditor(startEditor);
				dia.setRefreshList(refreshList);
				dia.setBusyDlg(busyDlg);
				lstAdapter.addSection(getString(R.string.cacheData), dia);
			}

			// make section title
			ArrayList<NgtShtDatalistInfo> lstPersistent = new ArrayList<NgtShtDatalistInfo>();
			// SD entries (false, true) and internal entries (false, false) are merged and sorted
			// together, so same-day shots from both roots share a section.
			if (lstSD != null) {
				cnt = lstSD.size();
				for (int i = 0; i < cnt; i++) {
					NgtShtDatalistInfo info = new NgtShtDatalistInfo(mAct, lstSD.get(i), false, true);
					lstPersistent.add(info);
				}
			}
			cnt = lstIN.size();
			for (int i = 0; i < cnt; i++) {
				NgtShtDatalistInfo info = new NgtShtDatalistInfo(mAct, lstIN.get(i), false, false);
				lstPersistent.add(info);
			}
			lstPersistent = SortEntries(lstPersistent);
			// group consecutive entries with the same date into one section
			cnt = lstPersistent.size();
			// Builds one section per run of equal dates, which relies on the sort putting equal
			// dates next to each other. The inner loop advances i per added item and backs it up
			// by one on a mismatch, so the outer i++ lands on the first item of the next run.
			// Trace with dates A, A, B: i goes 0→2, back to 1, outer makes it 2, then B forms its
			// own section.
			for (int i = 0; i < cnt; i++) {
				NgtShtDatalistInfo info;
				String curDate = lstPersistent.get(i).getDate(NgtShtDatalistInfo.kDateOnly);
				ArrayList<NgtShtDatalistInfo> sect = new ArrayList<NgtShtDatalistInfo>();
				for (int j = i; j < cnt; j++) {
					info = lstPersistent.get(j);
					if (!curDate.contentEquals(info.getDate(NgtShtDatalistInfo.kDateOnly))) {
						i--;
						break;
					}
					sect.add(info);
					i++;
				}
				int scnt = sect.size();
				if (scnt > 0) {
					NgtShtDatalistAdapter dia = new NgtShtDatalistAdapter(mAct, 0, sect, mHandler, lstAdapter);
					dia.setStartEditor(startEditor);
					dia.setRefreshList(refreshList);
					dia.setBusyDlg(busyDlg);
					lstAdapter.addSection(curDate, dia);
				}
			}

			// make routing list
			synchronized (lstEntriesSync) {
				// Cache entries are created again here as new objects, while persistent entries
				// are the same objects held by the section adapters. The final sort runs over both
				// groups, so web indices follow the sort order rather than the on-screen section
				// order.
				lstEntries = new ArrayList<NgtShtDatalistInfo>();
				// first: add cache entries
				cnt = lstCA.size();
				for (int i = 0; i < cnt; i++) {
					NgtShtDatalistInfo info = new NgtShtDatalistInfo(mAct, lstCA.get(i), true, false);
					lstEntries.add(info);
				}
				// next: add persistent entries
				cnt = lstPersistent.size();
				for (int i = 0; i < cnt; i++) {
					NgtShtDatalistInfo info = lstPersistent.get(i);
					lstEntries.add(info);
				}
				lstEntries = SortEntries(lstEntries);
			}

			// The UI work must run on the main thread. stopThread is set only after setupList, so
			// a waiting /reflesh request returns once the list is bound.
			mHandler.post(new Runnable(){
				public void run() {
					if (busyDlg != null) {
						busyDlg.dismiss();
					}
					findViewById(R.id.loadbusy).setVisibility(View.INVISIBLE);
					setupList();
					stopThread = true;
				}
			});
		}
	};

    /**
     * Remembers the entry opened in an editor so onResume can refresh just that row instead of
     * rescanning everything.
     */
    private NgtShtDatalistInfo editItem = null;
    /**
     * Reads the mode from the entry's shootingInfo.sif to choose NgtShtContinuousActivity or
     * NgtShtEditor. The native handle is freed before launching, and both editors receive the
     * entry directory under the "DataPath" extra.
     */
    private Runnable startEditor = new Runnable() {
    	public void run() {
    		busyDlg.start(getString(R.string.startEditor));
    		editItem = lstAdapter.editItem();
			String infopath = editItem.di_path + "shootingInfo.sif";
			NdkCapture ndkCap = NdkCapture.getInstance();
			long shootInfo = ndkCap.loadShootingInfo(infopath);
			boolean modeContinuous = (ndkCap.get_ShootingInfo_mode(shootInfo) == NgtShtSettings.kModeContinuous);
			ndkCap.deleteShootingInfo(shootInfo);
    		if (modeContinuous) {
            	Intent editor = new Intent(getApplicationContext(), NgtShtContinuousActivity.class);
            	editor.putExtra("DataPath", editItem.di_path);
        		stopAds();
                startActivity(editor);
            	busyDlg.dismiss();
    		} else {
            	Intent editor = new Intent(getApplicationContext(), NgtShtEditor.class);
            	editor.putExtra("DataPath", editItem.di_path);
        		stopAds();
                startActivity(editor);
            	busyDlg.dismiss();
    		}
    	}
    };
    /**
     * When true, item taps no longer show the per-row edit or delete buttons.
     */
    boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngt_sht_datalist);
        settings = NgtShtSettings.getSettings();
        mHandler = new Handler();
        // The loading indicator stays visible until runScanData's UI step hides it.
        findViewById(R.id.loadbusy).setVisibility(View.VISIBLE);
    }

    /**
     * Runs on first start and on every return to this screen. If editItem is set, the app is
     * coming back from an editor: only that entry's icon and saved/shared flags are reloaded and
     * the list is redrawn. Otherwise the whole list is rebuilt through refreshList.
     */
    @Override
    public void onResume() {
    	Log.i(logName, "onResume()");
        super.onResume();
        if (busyDlg != null) {
    		busyDlg.dismiss();
    	}

        // ads
        if (settings.paid) {
        	// Paid users get no ads and the ad strip collapsed; otherwise ads are created once and
        	// resumed on each resume.
        	stopAds();
        } else {
        	if (ads == null) {
        		startAds();
        	}
        	if (ads != null) {
        		ads.resumeAds();
        	}
        }

        // after ~Activity
        if (editItem != null) {
        	// ★選択項目の更新
            // update icon
    		String iconpath = editItem.di_path + "icon.jpg";
    		// The editor may have rewritten the icon and the saved/shared flags in the info file,
    		// so both are read back from disk.
    		editItem.di_icon = BitmapFactory.decodeFile(iconpath);
    		// update register flag
			String infopath = editItem.di_path + "shootingInfo.sif";
			NdkCapture ndkCap = NdkCapture.getInstance();
			long info = ndkCap.loadShootingInfo(infopath);
			editItem.di_saved = ndkCap.get_ShootingInfo_saved(info);
			editItem.di_shared = ndkCap.get_ShootingInfo_shared(info);
			ndkCap.deleteShootingInfo(info);
			// Cleared so the next resume without an editor falls back to a full rebuild.
			editItem = null;
	    	// 表示リフレッシュ
			mHandler.post(updateList);
        } else {
        	// ★データリストの更新
        	// リスト再構築
        	mHandler.post(refreshList);
        }
    }

    /**
     * Builds "<Raw root>/YYYYMMDD_HHMMSS/" from the six date fields; for example, month 3 and
     * second 7 become 03 and 07. The trailing slash lets callers append file names such as the
     * mark, icon.jpg or shootingInfo.sif directly.
     */
    private String getRawPath(NgtShtOldData.DataInfo info) {
        Scanner scan = new Scanner(info.date).useDelimiter("[/ :]");
        int year = scan.nextInt();      	// 年
        int month = scan.nextInt();		    // 月
        int day = scan.nextInt();			// 日
        int hour = scan.nextInt();		    // 時
        int minute = scan.nextInt();		// 分
        int second = scan.nextInt();		// 秒
        String root = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationData, mAct);
        String path = String.format("%s/%04d%02d%02d_%02d%02d%02d/", root,
            year, month, day, hour, minute, second
        );
        return path;
    }

    @Override
    public void onPause() {
    	Log.i(logName, "onPause()");
    	if (ads != null) {
    		ads.pauseAds();
    	}
        super.onPause();
    }

	/**
	 * The back key is swallowed entirely while the busy dialog is active. Otherwise the key-down
	 * is consumed and only the key-up leaves the screen, through finishDataList. Other keys go to
	 * the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e){
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (busyDlg != null && busyDlg.isBusy())
				return true;

			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
			if (e.getAction() == KeyEvent.ACTION_UP) {
				finishDataList();
				return false;
			}
			return true;
		}
		return super.dispatchKeyEvent(e);
	}

    /**
     * Posting defers the icon update and finish() until work already queued on the UI thread has
     * run; stopThread is set first so a /reflesh waiter is released.
     */
    public void finishDataList() {
		stopThread = true;
		mHandler.post(new Runnable(){
			public void run() {
				// update icon for this shooting
		    	updateIconForShooting();
				// end activity, and stop ads.
				stopAds();
				finish();
			}
		});
	}

    @Override
    public void onDestroy() {
    	// Also stops the backup server so its port is freed when the activity goes away.
    	stopAds();
        if (webServer != null) {
        	// server stop
			webServer.stop();
			webServer = null;
        }
    	super.onDestroy();
    }

	private void startAds() {
    	// ad
    	if (ads == null) {
    		ads = new AdsUtil();
    	}
    	RelativeLayout adBase = findViewById(R.id.adBase);
        // The ad strip is then given a 50dp height so the banner has room.
        ads.startAds(this, adBase, "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_ID");

		// adBaseを有効にする
		View av = findViewById(R.id.adBase);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
		lp.height = ScreenUtil.dpToPix(this, 50);
		av.setLayoutParams(lp);
	}

    private void stopAds() {
    	if (ads != null) {
    		ads.stopAds();
    		ads = null;
    	}
        // Only paid users get the strip collapsed to 0; for unpaid users the 50dp area stays
        // reserved after ads stop.
        if (NgtShtSettings.getSettings().paid) {
            // No use adBase
	    	View av = findViewById(R.id.adBase);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
            lp.height = ScreenUtil.dpToPix(this, 0);
            av.setLayoutParams(lp);
        }
    }

	/**
	 * Stores the icon of lstEntries' first entry, the first after SortEntries, as the saved list
	 * icon, or null when the list is empty. It holds the lock because server threads may replace
	 * lstEntries at the same time.
	 */
	private void updateIconForShooting() {
		synchronized (lstEntriesSync) {
			// Lst のアイコンを更新させる
			NgtShtSettings settings = NgtShtSettings.getSettings();
			if (lstEntries != null && lstEntries.size() > 0) {
				// 最新データのアイコンダイレクトファイルを保存
				settings.lstIcon = NgtShtDatalistInfo.updateIcon(lstEntries.get(0).di_path);
			} else {
				settings.lstIcon = null;
			}
			// save settings
			settings.saveLstIcon(this);
		}
	}

	// get database dir for Directory Name Format : YYYYMMDD_HHMMSS
	private List<String> listupRawdata(String path) {
		// Keeps only names of digits, underscore, digits, such as "123_456"; "icon.jpg" or
		// "123_456x" are skipped. A missing or unreadable directory yields an empty list, never
		// null.
		List<String> lst = new ArrayList<String>();
		File d = new File(path);
		File[] files = d.listFiles();
		if (files != null) {
			int len = files.length;
			for (int i=0; i<len; i++) {
				if (files[i].getName().matches("^[0-9]+_[0-9]+$")) {
					lst.add(files[i].getAbsolutePath());
				}
			}
		} else {
			Log.i(logName, "no raw files : "+path);
		}
		return lst;
	}

	/**
	 * Sorts in place and returns the same list. Arguments are swapped in compareTo, so the order
	 * is the reverse of NgtShtDatalistInfo's natural order, and a null on either side compares as
	 * equal.
	 */
	private ArrayList<NgtShtDatalistInfo> SortEntries(ArrayList<NgtShtDatalistInfo> lst) {
		Collections.sort(lst, new Comparator(){
			@Override
			public int compare(Object arg0, Object arg1) {
				if (arg0 != null && arg1 != null) {
					NgtShtDatalistInfo p0 = (NgtShtDatalistInfo) arg0;
					NgtShtDatalistInfo p1 = (NgtShtDatalistInfo) arg1;
					return p1.compareTo(p0);
				}
				return 0;
			}
		});
		return lst;
	}

    private void setupList() {
        // リストにAdapterをセットする
        ListView lv = findViewById(R.id.list);
        // Binding happens here, after the scan thread has filled lstAdapter, so the list never
        // shows a half-built adapter.
        lv.setAdapter(lstAdapter);
        // セクションスクロール対応
        lv.setOnScrollListener(new AbsListView.OnScrollListener(){

        	private String postSection;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
                // The floating title changes only when the first visible row belongs to a
                // different section than last time.
                String section = String.format("%s", lstAdapter.getSection(firstVisibleItem));
                if (postSection == null || !section.equals(postSection)) {
                	postSection = section;
                	TextView tv = findViewById(R.id.section_title);
                	tv.setText(postSection);
            		Log.i("List Section", String.format("%s", section));
                }
                // 隠れたボタンは無効化する
                if (lstAdapter.curBtnPos() >= 0) {
                	// Row buttons are hidden once their row leaves the visible window [first,
                	// first+count); for example, with first 10 and count 5, a button row at 16 is
                	// hidden.
                	if (firstVisibleItem > lstAdapter.curBtnPos() ||
                	    lstAdapter.curBtnPos() >= firstVisibleItem+visibleItemCount) {
                		lstAdapter.hideItemButtons();
                	}
                }
			}});
        // add a listener for click to item.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	// A tap shows the edit button for that row; a long press (below) shows the delete
        	// button. Both are ignored in edit mode.
        	@Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        		if (!editMode) {
            		lstAdapter.changeItemButtons(position, R.id.btn_edit);
        		}
            }
        });
        // add a listener for long click to item.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        		if (!editMode) {
            		lstAdapter.changeItemButtons(position, R.id.btn_delete);
        		}
        		// Returning true consumes the long press so the ordinary click handler does not
        		// also fire.
        		return true;
            }
        });
    }

    // 編集モードの切換
    public void onListEdit(View view) {
    	// A null view lets code toggle the mode without the click throttle. The button is set to
    	// show the action that will follow the toggle, and the adapter and row buttons are reset
    	// to match.
    	if (view == null || ButtonUtil.isClickable(this)) {
    		// rename button and change background color
		    Button btn = findViewById(R.id.btn_lstedit);
    		if (editMode) {
    			btn.setBackgroundResource(R.drawable.red_button);
    			btn.setText(R.string.listedit);
    		} else {
    			btn.setBackgroundResource(R.drawable.cyan_button);
    			btn.setText(R.string.listedit_done);
    		}
    		editMode = !editMode;
    		lstAdapter.setEditMode(editMode);
    		// show or hide buttons
    		lstAdapter.hideItemButtons();
    	}
    }

    // -------- Backup by a simple HTTP server
    public static final int kHttpdPort = 8080;
    /**
     * Appended to a migrated directory path to mark that entry as already imported.
     */
    private static final String kImportedMark = "imported.mak";
    /**
     * Non-null only while the backup server runs; every stop path nulls it so a new start does not
     * find a stale instance.
     */
    private MyServer webServer;

    /**
     * Starts the backup server on the Wi-Fi address and shows a cover with its URL, or shows an
     * error dialog when there is no Wi-Fi address or the server cannot start.
     */
    public void onBackup(View view) {
    	// check IP address
    	WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	int ipAddress = wifiInfo.getIpAddress();
    	// getIpAddress returns 0 when the device has no Wi-Fi connection, so the server is not
    	// started.
    	if (ipAddress == 0) {
    		// wifi is not enabled
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			String msg = getString(R.string.backupServerErrorWifi_msg);
			ad.setMessage(msg);
			ad.setCancelable(true);
			ad.create();
			ad.show();
    	} else {
			// The int holds the address lowest byte first, so 0x04030201 is written as 1.2.3.4.
			String ipadr = String.format("%d.%d.%d.%d",
			   (ipAddress & 0xff),
			   (ipAddress >> 8 & 0xff),
			   (ipAddress >> 16 & 0xff),
			   (ipAddress >> 24 & 0xff));
			String url = String.format("http://%s", ipadr);
			url += String.format(":%d", kHttpdPort);

	        // make base dir and build  simple backup.
			try {
				String host = ipadr;
				int port = kHttpdPort;
				List<File> rootDirs = new ArrayList<File>();
				boolean quiet = false;
				String cors = null;

				// mainly this base directory
			    synchronized (lstEntriesSync) {
			        // The newest entry's directory is chosen, or the process working directory
			        // when the list is empty.
			        if (lstEntries != null && lstEntries.size() > 0) {
			            NgtShtDatalistInfo info = lstEntries.get(0);
			            rootDirs.add(new File(info.di_path).getAbsoluteFile());
			        }
			    }
				// or app working directory
	            if (rootDirs.isEmpty()) {
	                rootDirs.add(new File(".").getAbsoluteFile());
	            }
	            // A running server is stopped first so the new instance can bind the same port.
	            if (webServer != null) {
	            	// server stop
					webServer.stop();
					webServer = null;
	            }
            	// server start
            	webServer = new MyServer(host, port, rootDirs, quiet, cors);
				webServer.start();
			} catch (Exception e) {
				// A start failure, such as the port being in use, shows a dialog and returns
				// before the cover is shown.
				AlertDialog.Builder ad = new AlertDialog.Builder(NgtShtDatalist.this);
				String msg = getString(R.string.backupServerError_msg);
				ad.setMessage(msg);
				ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				ad.create();
				ad.show();
				return;
			}
			Log.i(logName, String.format("Access %s", url));
			startServerWithCover(url);
		}
    }

/**
 * Shows the URL on a full-screen cover and keeps the screen on, so the device does not sleep while
 * a computer is connected.
 */
private void startServerWithCover(String url) {
    	// set ip-address
    	TextView urlView = findViewById(R.id.server_ip);
    	urlView.setText(url);

		// display cover and stop timeout
		findViewById(R.id.server_cover).setVisibility(View.VISIBLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reverses startServerWithCover: stops the server, hides the cover and lets the screen time
     * out again.
     */
    public void onStopServer(View view) {
        if (webServer != null) {
        	// server stop
			webServer.stop();
			webServer = null;
        }
    	findViewById(R.id.server_cover).setVisibility(View.INVISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	/**
	 * Server threads call this, so the log text is updated through mHandler on the UI thread, with
	 * only the latest message shown.
	 */
	private void setServerLog(String msg) {
		final String serverLogReq = msg;
		Log.i(logName, msg);
		mHandler.post(new Runnable() {
			public void run() {
				TextView tv = findViewById(R.id.server_log);
				if (tv != null) {
					tv.setText(serverLogReq);
				}
			}
		});
	}

    private void startServerWithDialog(String url) {
		AlertDialog.Builder ad = new AlertDialog.Builder(NgtShtDatalist.this);
		String msg = getString(R.string.backupServer_msg);
		msg += "\n    \"" + url + "\"";
		ad.setMessage(msg);
		// Not cancelable, so the only way to close the dialog is the button, which also stops the
		// server.
		ad.setCancelable(false);
		ad.setPositiveButton(getString(R.string.stopServer), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// server stop
				webServer.stop();
				webServer = null;
			}
		});
		ad.create();
		ad.show();
    }

    // Simple Server
    public class MyServer extends NanoHTTPD {
        /**
         * Number of entries per web page, used by topPage for the page split.
         */
        private static final int kItemsPerPage = 50;

    	/**
    	 * Serves on the given port through NanoHTTPD; serve() runs on NanoHTTPD's own threads,
    	 * which is why shared state is locked and UI work is posted.
    	 */
    	public MyServer(String host, int port, List<File> rootDirs, boolean quiet, String cors) {
            super(port);
        }

        /**
         * Routing checks the file extension first (jpg, png, js, css, rns) and then exact paths;
         * anything else becomes the HTML page, which reports "Page Not Found" except for "/".
         */
        @Override
        public Response serve(IHTTPSession session) {
    		String path = session.getUri();
    		Response resp;
    		// copy file for ext:css, js, jpeg, png, others
    		String ext = "";
    		// Only the text after the last '.' counts; a path with no dot keeps ext empty and
    		// falls through to path matching.
    		int extIdx = path.lastIndexOf('.');
    		if (extIdx != -1) {
    			ext = path.substring(extIdx+1);
    		}

    		// upload file to save filesystem
    	    Map<String, String> files = new HashMap<>();
            try {
    	        // For multipart POSTs this fills files with field name → temporary file path,
    	        // which upload() reads; parse errors are ignored and leave the map empty.
    	        session.parseBody(files);
            } catch (IOException | NanoHTTPD.ResponseException e) {
            }

    	    // get parameters
    		String paramstr = session.getQueryParameterString();
            // Parameters come from the raw query string without URL decoding.
            Map<String, String> params = analyzeParams(paramstr);
            session.getParameters();
            Log.i(logName, "prms");

    		// file access
    		if (ext.equalsIgnoreCase("jpg")) {
    			// PNG requests go through the same loader as JPEG.
    			resp = loadImage(path);
    		} else if (ext.equalsIgnoreCase("png")) {
    			resp = loadImage(path);
    		} else if (ext.equalsIgnoreCase("js")) {
    			resp = loadJavascript(path);
    		} else if (ext.equalsIgnoreCase("css")) {
    			resp = loadCss(path);
    		} else if (ext.equalsIgnoreCase("rns")) {
    			resp = loadRns(path);
    		} else if (path.equals("/prepare-download")) {
		        // 圧縮用のファイルを消しておく
        	    resp = prepare_download();
    		} else if (path.equals("/download")) {
    			// 選択フォルダの保存
                resp = download(params);
       		} else if (path.equals("/prepare-upload")) {
    		    // アップロード準備
                setServerLog("uploading...");
                resp = Response.newFixedLengthResponse("");
    		} else if (path.equals("/upload")) {
        		// アップロード解凍
                String fname = files.get(kUploadFileKey);
                resp = upload(fname);
       		} else if (path.equals("/reflesh")) {
    		    // 内部データ更新
                stopThread = false;
                mHandler.post(refreshList);
		        // Blocks this server thread, polling every 100 ms, until runScanData's UI step
		        // sets stopThread. If refreshList shows the migration question, the request waits
		        // until the user answers.
		        while (!stopThread) {
	            	try {
	            		Thread.sleep(100);
	            	} catch (Exception e) {
	            	}
		        }
		        resp = Response.newFixedLengthResponse(Status.OK, "text/filename", "");
    		} else{
        		// build front page
        		resp = buildPage(path, params);
    		}
    		return resp;
        }

        // 画像コンテントの送信
		private Response loadImage(String path) {
			// create filepath for content
			FileInputStream fis = null;
			int length = 0;
			// The URI is used directly as a file-system path, which matches the page's img src
			// built from di_path + "icon.jpg".
			try {
			    File file = new File(path);
			    // Files outside the listed data directories are not opened; the response then has
			    // no stream and length 0.
			    if (isEntryFile(file)) {
			        fis = new FileInputStream(file);
			        length = (int) file.length();
			    }
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			}
	        // The content type is image/jpeg for both jpg and png requests.
	        return Response.newFixedLengthResponse(Status.OK, "image/jpeg", fis, length);
		}

		// only files inside a listed data directory are served
		private boolean isEntryFile(File file) {
			try {
				// Canonical paths resolve ".." and symbolic links before the prefix test.
				String target = file.getCanonicalPath();
				synchronized (lstEntriesSync) {
					if (lstEntries == null) {
						return false;
					}
					for (NgtShtDatalistInfo info : lstEntries) {
						// The trailing separator stops a sibling such as ".../abc_1" from matching
						// the base ".../abc".
						String base = new File(info.di_path).getCanonicalPath() + File.separator;
						if (target.startsWith(base)) {
							return true;
						}
					}
				}
			} catch (IOException e) {
			}
			return false;
		}

		// assets folder access for javascript
		private Response loadJavascript(String path) {
			// Drops everything up to the first '/', so "/js/jszip.min.js" is looked up as the
			// asset "js/jszip.min.js".
			int idx = path.indexOf('/');
			if (idx >= 0) {
				path = path.substring(idx+1);
			}
    		Log.i(logName, "javascript: "+path);
	        AssetManager as = getResources().getAssets();
			String msg = "";
			StringBuilder  sb = new StringBuilder();
			BufferedReader br = null;
			try
			{
			  InputStream is = as.open(path);
			  br = new BufferedReader(new InputStreamReader(is));
			  String s;
			  while ((s = br.readLine()) != null)
			  {
			    sb.append(s+"\n");
			  }
  			  msg = sb.toString();
			}
			catch (IOException e) {
			}
			finally {
			    try { if (br != null) br.close(); } catch (IOException e1) {}
			}
			// A missing asset still answers 200 with an empty body, because read errors are
			// swallowed.
			return Response.newFixedLengthResponse(Status.OK, "text/javascript", msg);
		}

		// make css file
		private Response loadCss(String path) {
			// Same asset lookup as loadJavascript, e.g. "/css/nightshooting.css" reads the asset
			// "css/nightshooting.css".
			int idx = path.indexOf('/');
			if (idx >= 0) {
				path = path.substring(idx+1);
			}
    		Log.i(logName, "css: "+path);
	        AssetManager as = getResources().getAssets();
			String msg = "";
			StringBuilder  sb = new StringBuilder();
			BufferedReader br = null;
			try
			{
			  InputStream is = as.open(path);
			  br = new BufferedReader(new InputStreamReader(is));
			  String s;
			  while ((s = br.readLine()) != null)
			  {
			    sb.append(s+"\n");
			  }
  			  msg = sb.toString();
			}
			catch (IOException e) {
			}
			finally {
			    try { if (br != null) br.close(); } catch (IOException e1) {}
			}
            return Response.newFixedLengthResponse(Status.OK, "text/css", msg);
		}

		/**
		 * Splits on '&' and then on the first '='. For "page=2&dl", it yields page→"2" and dl→"".
		 * A repeated key keeps its last value.
		 */
		private Map<String, String> analyzeParams(String query){
    		Map<String, String> map = new HashMap<String, String>();
    		if (query != null && !query.isEmpty()) {
    			StringTokenizer  tokens = new StringTokenizer(query, "&");
    			while (tokens.hasMoreTokens()) {
    				String t = tokens.nextToken();
    				int idx = t.indexOf("=");
    				if (idx == -1) {
    					map.put(t, "");
    				} else {
    					String key = t.substring(0, idx);
    					String val = t.substring(idx+1);
    					map.put(key, val);
    				}
    			}
    		}
            return map;
        }

		// create front page
        private String topPage(int page) {
			// Builds one page of the entry grid. The page number here is zero-based, and the lock
			// is held for the whole build so indices stay consistent.
			String msg = "";

			synchronized (lstEntriesSync) {
				// ページカウントを調べる
				int itemCnt = lstEntries.size();
				// Ceiling division: 120 entries give 3 pages and 0 entries give 0.
				int pageNum = (itemCnt + kItemsPerPage - 1) / kItemsPerPage;
				// Page 2 of 120 entries gives stidx 100 and edidx min(119, 149) = 119; a page past
				// the end gives stidx above edidx, so the loop below adds nothing.
				int stidx = Math.max(0, page * kItemsPerPage);
				int edidx = Math.min(itemCnt-1, stidx + kItemsPerPage - 1);
				// パラメータ設定
				msg += "<script>";
				// The indices are written as script variables for use by the page's own scripts.
				msg += String.format("  stidx = %d;", stidx);
				msg += String.format("  edidx = %d;", edidx);
				msg += "</script>";
				// 表題を設定
				msg += "<div style=\"width:100%; position:fixed; top:0; background:rgb(250,255,255);\">";
				msg += "<center><div style=\"width:90%; background:url('http://www.vendor.example/images/title.gif'); background-size: cover;\">\n";
				msg += String.format("<h2>NightShooting</h2>\nPage %d/%d<br/>\n", page+1, pageNum);
				// ページインデックス
				msg += putPageIndex(page, pageNum);
				msg += "<hr/>";
				// ボタン群
				msg += putButtons();
				msg += "<hr/>";
				msg += "</div></center></div>";
				msg += "<div style=\"height:180px;\"></div>";
				// 画像リストを表示
				msg += "<center><div style=\"width:90%;\">\n";
				msg += "<form id=\"imgform\"style=\"\">\n";
				// Checkbox names and values use the global lstEntries index, the same numbering
				// download() accepts as dl.
				for (int i = stidx; i <= edidx; i++) {
					NgtShtDatalistInfo info = lstEntries.get(i);
					String iconpath = info.di_path + "icon.jpg";
					msg += "<div style=\"float:left;padding:10px;\">";
					msg += "<div style=\"padding:10px;border:1px solid #888;\">";
					msg += String.format("<input type=\"checkbox\" name=\"image%d\" value=\"%d\">%s</input><br/>", i, i, info.di_name);
					msg += String.format("<a href=\"javascript:void(0);\" onclick=\"clickedPhoto('image%d');\">", i);
					msg += String.format("<img src=\"%s\" width=\"200px\"></img>", iconpath);
					msg += String.format("</a>");
					msg += "</div>";
					msg += "</div>";
				}
				msg += "</form>\n";
				msg += "<div style=\"clear:both;\"></div>";
				// An empty list gives pageNum 0 and edidx -1, so only the "No photos" note
				// appears.
				if (itemCnt == 0) {
					msg += "<div>No photos...</div>";
				}
				msg += "</div></center>\n";
				// 進捗表示
				msg += "<div id=\"cover\" style=\"display:none;\">";
				msg += "  <div id=\"progress\">";
				msg += "    <center>";
				msg += "      <div id=\"progmsg\"></div>";
				msg += "      <br/>";
				msg += "      <div id=\"tfrmsg\"></div>";
				msg += "    </center>";
				msg += "  </div>";
				msg += "</div>";
	        	return msg;
			}
    	}

        /**
         * Multipart field name under which parseBody stores the uploaded file's temporary path.
         */
        private String kUploadFileKey = "upfile";

        // 選択された項目をZip圧縮して提供
        /*sync*/ private String  syncDownload = "download";

        /**
         * Empties and recreates the cache "Zip/" directory; download() writes archives there and
         * upload() extracts there.
         */
        private Response prepare_download() {
        	setServerLog("[DL] prepare-download");
	        // clean zip-file directory
	        String dir = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
	        if (FileUtil.isExist(dir)) {
	        	FileUtil.delete(dir);
	        }
	        FileUtil.mkPath(dir);
    	    return Response.newFixedLengthResponse("");
        }

	    private Response download(Map<String, String> params) {
	        Response response;
            String    name;
            synchronized (lstEntriesSync) {
                int    idx;
                // dl is a global lstEntries index as written into the page's checkboxes; it is
                // range-checked against the current list.
                idx = Integer.valueOf(params.get("dl"));
    	        if (idx < 0 || idx >= lstEntries.size()) {
            	    setServerLog("[DL] invalid entry index : "+idx);
                    return null;
            	}
                setServerLog("[DL] downloading : "+idx);
                // compress into the work directory
                NgtShtDatalistInfo info = lstEntries.get(idx);
                String dir = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
                // Builds "ns-<name>.rns" from the entry name with '/' and ':' removed and spaces
                // turned into '_'; "a/b c:d" gives "ns-ab_cd.rns".
                name = String.format("ns-%s.rns", info.di_name).replace("/", "").replace(":", "").replace(" ", "_");
                String path = dir + name;
    	        setServerLog("[DL] create zip("+idx+", "+name);
                setServerLog("[DL] enter zip: index("+idx+")");
                // Lock order is lstEntriesSync, then syncDownload; loadRns takes only
                // syncDownload, so an archive is never served while it is still being written.
                synchronized (syncDownload) {
                	setServerLog("[DL] zip: index("+idx+")");
    	            // Compresses the whole entry directory into the archive, sending progress to
    	            // the on-screen server log.
    	            boolean rc = ZipCompressUtil.compressDirectory(path, info.di_path, new ZipCompressUtil.ZipCallback() {
    	                @Override
    	                public void onProgress(String msg) {
            	            setServerLog("[DL] archive : " + msg);
    	                }
    	            });
                	setServerLog("[DL] end zip: index("+idx+")");
    	        	if (!rc) {
    	        	    setServerLog("[DL] failed : "+idx);
    	        	    // Failure is reported with a 200 status and the "text/errormsg" type, so a
    	        	    // client tells it apart from "text/filename".
    	        	    response = Response.newFixedLengthResponse(Status.OK, "text/errormsg", "");
            	        return response;
    	        	}
                }
            	setServerLog("[DL] success : "+idx);
            }
            // The body is only the archive name; the archive itself is fetched by a later request
            // for that ".rns" path, handled by loadRns.
            response = Response.newFixedLengthResponse(Status.OK, "text/filename", name);
            return response;
	    }

	    /**
	     * Streams an archive made by download() and deletes it at once, so each archive can be
	     * fetched only once.
	     */
	    private Response loadRns(String name) {
	    	setServerLog("[DL] enter: "+name);

    	    synchronized (syncDownload) {

    	    	setServerLog("[DL] start loadRns: "+name);

	    	    // 先頭のスラッシュを除く
	            int idx = name.indexOf('/');
	    	    // Only a leading slash is removed; getName then keeps the last path part, so
	    	    // "/x/ns-a.rns" reads "ns-a.rns" from the work directory.
	    	    if (idx == 0) {
			    	name = name.substring(idx+1);
				}
	    	    // keep only the file name inside the work directory
	    	    name = new File(name).getName();

	            String dir = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
	            String path = dir + name;
        	    setServerLog("[DL] "+path);

     		    // create filepath for content
     		    FileInputStream fis = null;
     		    int length = 0;
     		    try {
     		        File file = new File(path);
     		        fis = new FileInputStream(file);
     		        length = (int) file.length();
     		    } catch (FileNotFoundException e) {
     		        e.printStackTrace();
     		    }
     	        // If the file cannot be opened, the response has no stream and length 0.
     	        Response res = Response.newFixedLengthResponse(Status.OK, "application/x-rns-compressed", fis, length);

    	    	// delete temporary zip
        	    FileUtil.delete(path);
            	// The delete happens after the stream is opened; on Android's Linux file system an
            	// open stream stays readable after its file is unlinked.
            	setServerLog("[DL] finished: "+name);

        	    return res;
	        }
	    }

        // ZIPファイルをアップロードする
        /*sync*/ private String  syncUpload = "upload";
    	/**
    	 * Counter used only to number upload log lines.
    	 */
    	private int uploadIdx = 0;

        /**
         * Extracts an uploaded archive and stores its data directory unless that shot already
         * exists. It answers with the directory name when the archive is accepted, whether newly
         * saved or already present, and with an empty name otherwise.
         */
        private Response upload(String fname) {
        	setServerLog("[UP] upload : "+fname);
        	// A missing multipart field gives a null path and an immediate empty-name reply.
        	File file = (fname != null) ? new File(fname) : null;
        	if (file == null) {
        	    setServerLog("[UP] no file : "+fname);
        	    return Response.newFixedLengthResponse(Status.OK, "text/filename", "");
        	}
        	String addname = file.getName();
        	boolean rc     = false;
        	// zip file saved
        	int          idx;
        	idx = uploadIdx;
        	++uploadIdx;
            setServerLog("[UP] enter zip: index("+idx+")");
            // One upload at a time owns the Zip work directory, which is wiped before each
            // extraction.
            synchronized (syncUpload) {
            	setServerLog("[UP] start zip: "+idx);
            	// 解凍先を設定(ワークファイルの一時ディレクトリ)
	        	// clean zip-file directory
	            String dir = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
	            if (FileUtil.isExist(dir)) {
	            	FileUtil.delete(dir);
	            }
	            FileUtil.mkPath(dir);
	    	    String path = new File(dir, "extract").getPath();
				// Extraction goes to Zip/extract; the returned list names the extracted files.
				List<String> list = ZipCompressUtil.extract(file, path, new ZipCompressUtil.ZipCallback() {
					@Override
					public void onProgress(String msg) {
	            	    setServerLog("[UP] "+msg);
					}
				});
            	setServerLog("[UP] end zip: "+idx+" extracted: "+(list!=null?list.size():0));
				// The parent of the first extracted file is taken as the data directory name for
				// all checks below.
				if (list != null && list.size() > 0) {
					// 解凍されたファイルのディレクトリを決定する
					String name = new File(list.get(0)).getParent();
					// 名前のフォーマットチエック(日付が正しいかどうかまで)
                    String[] lst = name.split("_");
        	        // Fewer than two underscore-separated parts means the name cannot hold date
        	        // and time fields.
        	        if (lst.length >= 2) {
                        // 年、月、日
        	            int ymd = Integer.parseInt(lst[0]);
        	            // The first part splits by division into year, month and day, e.g. ymd /
        	            // 10000 is the year and the remainder / 100 is the month.
        	            int y = ymd/10000;	    ymd %= 10000;
        	            int m = ymd/100;	    ymd %= 100;
        	            int d = ymd;
        	            // 時、分、秒
        	            int hms = Integer.parseInt(lst[1]);
        	            // For example, hms 234501 gives H 23, M 45 and S 1.
        	            int H = hms/10000;	    hms %= 10000;
        	            int M = hms/100;	    hms %= 100;
        	            int S = hms;
        	            // Accepts years from 2016 and valid field ranges; days up to 31 are
        	            // accepted for any month.
        	            if (y >= 2016 && (1 <= m && m <= 12) &&
        	                (1 <= d && d <= 31) && (0 <= H && H <= 23) &&
        	                (0 <= M && M < 60) && (0 <= S && S < 60)) {
        	            	// すでに保存済みかどうか(登録済みかどうか・撮影直後かどうかをチェック)
        	                boolean bSave = true;

        	                // Web Registered
        	                String tmp = NgtShtData.getRawdataPath(name, true, false);
        	                // A shot already present in any of three places (registered,
        	                // unregistered or capture cache) is not saved again.
        	                if (tmp != null && FileUtil.isExist(tmp)) {
        	                    bSave = false;
        	                } else {
        	                	// Web UnRegisterd
                                tmp = NgtShtData.getRawdataPath(name, false, false);
            	                if (tmp != null && FileUtil.isExist(tmp)) {
            	                    bSave = false;
            	                } else {
            	                	// Unregistered after capture
	                                tmp = NgtShtData.getRawCachePath(name);
	            	                if (tmp != null && FileUtil.isExist(tmp)) {
	            	                    bSave = false;
	            	                }
        	                	}
        	                }

	                		// Saving copies from the extracted tree, choosing SD card or internal
	                		// storage from the useSdCard setting.
	                		if (bSave) {
                                setServerLog("[UP] save raw : "+name);
                				// database : local file and flash memory
								String srcpath = new File(path, name).getPath();
                				NgtShtData.saveRaw(srcpath, NgtShtSettings.getSettings().useSdCard, true);
	                		} else {
	            				// database : already exist
                                setServerLog("[UP] already exist : "+name);
	                		}
    						// Reached for both new and already-present shots, so the client gets
    						// the name in either case.
    						addname = name;
    						rc      = true;
        	            } else {
        	                // 形式が違った時
            	    		setServerLog("bad directory name(invalid date-time) : "+name);
        	            }
        	        } else {
    	        		setServerLog("bad directory name(invalid format) : "+name);
        	        }
				}
                // delete zip
				FileUtil.delete(fname);
            }

            // rc stays false for an empty archive or a bad name, which yields the empty-name
            // reply.
            if (!rc)
                addname = "";
            // return file name
         	setServerLog("[UP] succeeded");
        	// The reply is 200 in every case; success or rejection is carried only by the returned
        	// name.
        	return Response.newFixedLengthResponse(Status.OK, "text/filename", addname);
        }

        /**
         * Wraps a page in HTML with no-cache headers and links to the stylesheet and scripts
         * served by loadCss and loadJavascript; jQuery is loaded from a public CDN by the browser.
         */
        private Response buildPage(String path, Map<String, String> params) {
        	// create html files by sequence
            String msg = "";
            msg += "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n";
            msg += "<head>\n";
            msg += "<meta content=\"text/html; charset=UTF-8\" http-equiv=\"content-type\">\n";
            // don't use caches
            msg += "<meta http-equiv=\"Pragma\" content=\"no-cache\">\n";
            msg += "<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n";
            msg += "<meta http-equiv=\"Expires\" content=\"Thu, 01 Dec 1994 16:00:00 GMT\">\n";
        	// specify page title
            msg += "<title>NightShooting Backup/Restore</title>\n";
            // make css file
            msg += "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen,print\" href=\"css/nightshooting.css\">\n";
            // java script
            msg += "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/3.1.1/jquery.min.js\"></script>\n";
            msg += "<script src=\"js/jszip.min.js\"></script>\n";
            msg += "<script src=\"js/FileSaver.js\"></script>\n";
            msg += "<script src=\"js/nightshooting.js\"></script>\n";
            msg += "</head>\n";
            msg += "<html><body>";
    		// create top level page
    		if (path.equals("/")) {
    			// page parameter
    			int page = 1;
    			String tmp = params.get("page");
    			if(tmp != null) {
    				// The page parameter is one-based in URLs and converted to zero-based for
    				// topPage.
    				page = Integer.valueOf(tmp);
    			}
    			msg += topPage(page-1);
    		} else {
    			msg += "<div style=\"color:red; font-size:10;\"><center> Page Not Found!</center></div>";
    		}
    		msg += "</body></html>";
    		// Unknown paths still answer 200, with a "Page Not Found" body.
    		return Response.newFixedLengthResponse(msg);
        }

        /**
         * Emits len white dashes, used as fixed-width spacing between page links.
         */
        private String space(int len) {
        	String msg = "";
        	msg += "<font color='white'>";
        	for (int i=0; i<len; i++)
        		msg += "-";
        	msg += "</font>";
        	return msg;
        }

        private String putPageIndex(int page, int pageNum) {
        	// monitor page count
        	int dspMax = 10;	// dspMax must be even number.
        	// The window starts dspMax/2 pages before the current one, clamped at 0.
        	int stPage = page - (dspMax / 2);
        	if (stPage < 0)
        		stPage = 0;
        	// Up to dspMax+1 links, inclusive; page 7 of 30 (zero-based) shows links 3 to 13, and
        	// page 1 of 3 shows 1 to 3.
        	int edPage = stPage + dspMax;
        	if (edPage >= pageNum)
        		edPage = pageNum - 1;
        	String msg = "";
			msg += "[ ";
			msg += "<a href='/?page=1'> &lt;&lt; </a>";
			msg += space(1);
			// Previous link: one page back, never before the first page.
			msg += String.format("<a href='/?page=%d'> &lt; </a>  ", Math.max(0, page-1)+1);
			msg += space(1);
        	for (int i = stPage; i <= edPage; i++) {
        		msg += String.format("<a href='/?page=%d'> %d </a>", i+1, i+1);
        		msg += space(1);
        	}
			// Next link: one page on, capped at the last page; with 0 pages it points to page 0.
			msg += String.format("<a href='/?page=%d'> &gt; </a>  ", Math.min(pageNum-1, page+1)+1);
			msg += space(1);
			// Last-page link uses pageNum, which is already one-based.
			msg += String.format("<a href='/?page=%d'> &gt;&gt; </a>  ", pageNum);
    		msg += " ]";
    		return msg;
        }

		/**
		 * Builds the toolbar: select all, deselect all and download on the left, and upload on the
		 * right.
		 */
		private String putButtons() {
        	String msg = "";
        	msg += "<div style='width:95%'>";
        	// left side buttons
        	msg += "<div style='float:left;'>";
			msg += String.format("<button type='button' onclick='selectAll(true);'> %s </button>  ", getString(R.string.select_all));
			msg += String.format("<button type='button' onclick='selectAll(false);'> %s </button>  ", getString(R.string.deselect_all));
			msg += String.format("<button type='button' onclick='download();'> %s </button>  ", getString(R.string.download));
        	msg += "</div>";
        	// right side buttons
        	msg += "<div style='float:right;'>";
        	boolean useForm = false;
        	// With useForm false, a button calling the page's upload() script is emitted; the form
        	// branch would post the file to /upload under kUploadFileKey.
        	if (useForm) {
    			msg += String.format("<form action=\"/upload\" method=\"post\" enctype=\"multipart/form-data\">");
    			msg += String.format("<input type=\"file\" name=\"%s\" size=\"30\" /><br />", kUploadFileKey);
    			msg += String.format("<br />");
    			msg += String.format("<input type=\"submit\" value=\"アップロード\" />");
    			msg += String.format("</form>");
    		} else {
    			msg += String.format("<button type='button' onclick='upload();'> %s </button>  ", getString(R.string.upload));
    		}
        	msg += "</div>";
			msg += "<div style=\"clear:both;\"></div>";
			msg += "</div>";
        	return msg;
        }
    }
}
