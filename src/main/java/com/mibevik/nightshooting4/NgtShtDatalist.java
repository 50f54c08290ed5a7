/*
 * Scans the app's raw-data folders for shot folders whose names are digits, an underscore and
 * digits, and shows them in a list that is split into sections by date, with a cache section on
 * top. Before the scan it can move old-format captures into that folder layout. The static
 * lstEntries list holds every entry newest-first. It is guarded by lstEntriesSync and is shared
 * between the scan threads and the request threads of the embedded NanoHTTPD server. onResume
 * posts refreshList to the main looper, which may ask about migration and then starts
 * runMigrateData and/or runScanData on worker threads; runScanData posts back to the UI thread to
 * attach the adapter and set stopThread. After onBackup finds a site-local IPv4 address, the
 * nested server serves a paged HTML page, assets, icons, zipped .rns downloads and upload
 * extraction, and reports each step through setServerLog.
 */
package com.mibevik.nightshooting4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.mibevik.common.Logging;
import com.mibevik.common.ZipCompressUtil;
import com.mibevik.nightshooting4.util.BusyIndicatorDialog;
import com.mibevik.nightshooting4.util.ScreenUtil;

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
 * Activity whose fields carry state shared by the UI thread, the scan and migration worker threads
 * and the HTTP server's request threads, so fields read from more than one of these are either
 * volatile or read under lstEntriesSync.
 */
public class NgtShtDatalist extends Activity {
	private static final String logName = "NgtShtDatalist";
	/**
	 * The same port is passed to MyServer and used to build the URL shown on the server cover, so
	 * changing it here changes both.
	 */
	public static final int kHttpdPort = 8080;
	//
	private NgtShtDatalist mAct = this;
	//
	private Handler mHandler;
	private NgtShtSettings settings;
	/**
	 * Set false before a refresh starts and set true on the UI thread once the list is attached;
	 * volatile because the /reflesh request thread polls it in a sleep loop.
	 */
	private volatile boolean stopThread = false;
	/**
	 * Replaced as a whole by each scan and read by the server and by updateIconForShooting; it
	 * stays null until the first scan finishes, and every access in this class holds
	 * lstEntriesSync.
	 */
	public static ArrayList<NgtShtDatalistInfo> lstEntries;
	/**
	 * Static, like lstEntries, so the lock covers the list even when it is reached through a
	 * different activity instance.
	 */
	private static Object lstEntriesSync = new Object();
	/**
	 * Re-renders the current adapter without rescanning; used after returning from an editor, when
	 * only one item's icon and flags changed.
	 */
	private Runnable updateList = new Runnable() { @Override public void run() { lstAdapter.notifyChanged(); } };
	private NgtShtDatalistBaseAdapter lstAdapter;
	private BusyIndicatorDialog busyDlg;
	//
	// 過去データマイグレーション用
	private List<NgtShtOldData.DataInfo> lstOld = null;
	//
	private static final String kImportedMark = "imported.mak";
	/**
	 * Runs on the main thread because it shows the busy dialog and may show the migration
	 * question; the actual file work is always handed to a new thread.
	 */
	private Runnable refreshList = new Runnable() {
		@Override
		public void run() {
			if (busyDlg == null)
				busyDlg = new BusyIndicatorDialog(mAct);
			busyDlg.start(getString(R.string.scanDataList));
			//
			stopThread = false;
			// A fresh adapter is built on every refresh, so sections from an earlier scan are
			// dropped; runScanData adds its sections to this instance.
			lstAdapter = new NgtShtDatalistBaseAdapter(mAct, mHandler, R.layout.datainfosection);
			//
			// マイグレーション検査と実行
			NgtShtOldData oldData = new NgtShtOldData();
			// The result may be null, which the next lines treat as zero old entries.
			lstOld = oldData.scanOldRawdata(mAct);
			//
			int oldCount = 0;
			if (lstOld != null)
				oldCount = lstOld.size();
			// Only old entries whose target folder lacks the imported marker are counted, so
			// entries that were already migrated never bring the prompt back.
			if (oldCount > 0) {
				// 未変換のデータがある
				int migCount = 0;
				for (int i = 0; i < oldCount; i++) {
					NgtShtOldData.DataInfo o = lstOld.get(i);
					String rdp = getRawPath(o);
					//
					if (!FileUtil.isExist(rdp + kImportedMark)) {
						migCount++;
					}
				}
				// Either answer ends in runScanData: "yes" runs runMigrateData first, which starts
				// runScanData itself when it is done.
				if (migCount > 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(mAct);
					dlg.setMessage(getString(R.string.query_migrate_rawdata));
					dlg.setPositiveButton(
							getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new Thread(runMigrateData).start();
								}
							}
					);
					dlg.setNegativeButton(
							getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new Thread(runScanData).start();
								}
							}
					);
					dlg.create();
					dlg.show();
				} else {
					// Old data exists but all of it is already marked as imported, so the scan
					// starts straight away.
					new Thread(runScanData).start();
				}
			} else {
				new Thread(runScanData).start();
			}
		}
	};
	private boolean omitAdmobForCheckPolicy = false;
	private AdsUtil ads;
	/**
	 * For each unmarked old entry it rebuilds the target folder, writes icon.jpg, the frame data
	 * through the native capture and shootingInfo.sif, then writes the marker and deletes the old
	 * files. Because the marker comes last, an interrupted migration still counts as pending and
	 * is redone on the next refresh.
	 */
	private final Runnable runMigrateData = new Runnable() {
		@Override
		public void run() {
			if (lstOld != null) {
				int oldCount = lstOld.size();
				for (int i = 0; i < oldCount; i++) {
					NgtShtOldData.DataInfo o = lstOld.get(i);
					String rdp = getRawPath(o);
					Logging.InfoLog(logName, String.format("移行 : %s", rdp));
					//
					if (!FileUtil.isExist(rdp + kImportedMark)) {
						// A folder that exists without the marker is left over from an interrupted
						// attempt, so it is removed before the folder is rebuilt.
						if (FileUtil.isExist(rdp)) {
							FileUtil.delete(rdp);
						}
						FileUtil.mkPath(rdp);
						//
						// アイコンを保存
						String iconPath = String.format("%s%s", rdp, "icon.jpg");
						// Failures while encoding or writing the icon are ignored, so the entry is
						// still migrated, just without icon.jpg.
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							o.icon.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							baos.flush();
							byte[] jpgData = baos.toByteArray();
							baos.close();
							FileOutputStream fos = new FileOutputStream(iconPath);
							fos.write(jpgData, 0, jpgData.length);
							fos.flush();
							fos.close();
						} catch (Exception ignore) {
						}
						//
						// 画像フレームを保存
						int rawW = o.width;
						int rawH = o.height;
						//
						int shutterTime = 0;  // for bulb mode
						//
						NdkCapture ndkCap = NdkCapture.getInstance();
						//
						RawData raw = RawData.loadFromFile(mAct,o.fname);
						if (raw != null) {
							// Captured frames take precedence; the bulb buffer is used only when
							// there are no frames, so at most one of the two kinds of data is
							// written.
							if (raw.capLst.length > 0) {
                                int cnt = raw.capLst.length;
                                for (int k = 0; k < cnt; k++) {
                                    Logging.InfoLog(logName, String.format("save captured frame[%d]", k + 1));
                                    RawCapture rawFrame = raw.capLst[k];
									// Rounds the width up to a multiple of 64; for example width
									// 4000 gives (4063/64)*64 = 63*64 = 4032, while width 4032
									// stays 4032.
									int Stride = ((rawFrame.width + 63) / 64) * 64;
									ndkCap.captureImage(rawFrame.getData(),
											rawFrame.width, rawFrame.height, Stride,
											k, rdp);
                                    // After the loop the recorded size is that of the last frame.
                                    rawW = rawFrame.width;
                                    rawH = rawFrame.height;
                                }
							} else if (raw.bulbBuffer != null) {
								Logging.InfoLog(logName, "save bulb data frame", 0);
								BulbBuffer buffer = raw.bulbBuffer;
								ndkCap.saveBulbBuffer(rdp, buffer.getData(), buffer.width, buffer.height);
								rawW = buffer.width;
								rawH = buffer.height;
								shutterTime = buffer.shutterTime;
							} else {
								Logging.ErrorLog(logName, "no frame data : " + o.fname);
							}
						} else {
							Logging.ErrorLog(logName, "raw=null : " + o.fname);
						}
						//
						NdkCapture natShooting = NdkCapture.getInstance();
						//
						String path = String.format("%s%s", rdp, "shootingInfo.sif");
						// Native handle that must be released by deleteShootingInfo after
						// recordShootingInfo, or native memory stays allocated.
						long nativeSI = natShooting.createShootingInfo();
						// 撮影日時
						Scanner s = new Scanner(o.date).useDelimiter("[/ :]");
						// The date string is split on slash, space and colon, and the six integers
						// are read as year, month, day, hour, minute and second, the same order
						// getRawPath uses.
						int cYear = s.nextInt();
						int cMonth = s.nextInt();
						int cDay = s.nextInt();
						int cHour = s.nextInt();
						int cMinute = s.nextInt();
						int cSecond = s.nextInt();
						natShooting.set_ShootingInfo_year(nativeSI, cYear);
						natShooting.set_ShootingInfo_month(nativeSI, cMonth);
						natShooting.set_ShootingInfo_day(nativeSI, cDay);
						natShooting.set_ShootingInfo_hour(nativeSI, cHour);
						natShooting.set_ShootingInfo_minute(nativeSI, cMinute);
						natShooting.set_ShootingInfo_second(nativeSI, cSecond);
						// 撮影モードとフレーム数
						int lmode;
						// Modes 0 to 3 are copied unchanged; any other value goes to the default
						// label and becomes mode 0.
						switch(o.shootMode) {
							default:
							case 0: lmode = 0; break;
							case 1: lmode = 1;break;
							case 2: lmode = 2;break;
							case 3: lmode = 3;break;
						}
						natShooting.set_ShootingInfo_mode(nativeSI, lmode);
						natShooting.set_ShootingInfo_frames(nativeSI, o.frames);  // フレーム枚数（単写の枚数、合成のフレーム数）
						// For mode 1 the frame count is also stored as the stitch count and
						// stitching is turned on.
						if (lmode == 1) {
							natShooting.set_ShootingInfo_stitchCount(nativeSI, o.frames);
							natShooting.set_ShootingInfo_enableStitch(nativeSI, true);
						}
						// 画像サイズとバルブシャッター時間
						if (shutterTime > 0)
							natShooting.set_ShootingInfo_shutterSpeed(nativeSI, shutterTime);
						// The trim size equals the raw size and rotation is 0, so a migrated entry
						// opens untrimmed and unrotated.
						natShooting.set_ShootingInfo_rawHeight(nativeSI, rawH);
						natShooting.set_ShootingInfo_rawWidth(nativeSI, rawW);
						// 表示状態
						natShooting.set_ShootingInfo_siRotation(nativeSI, 0);
						natShooting.set_ShootingInfo_trimHeight(nativeSI, rawH);
						natShooting.set_ShootingInfo_trimWidth(nativeSI, rawW);
						// record
						natShooting.recordShootingInfo(nativeSI, path);
						natShooting.deleteShootingInfo(nativeSI);
						//
						// データ移行記録ファイルを添付
						String indpath = rdp + kImportedMark;
						// The marker is written only after the info file has been recorded, which
						// is what lets an interrupted run be redone.
						FileUtil.saveFile(mAct, indpath, "done imported.");
						//
						// アイコン・旧ファイルの削除
						FileUtil.delete(o.iname);
						// The old data file is deleted last, after the new folder is complete.
						FileUtil.delete(o.fname);
					}
				}
			}
			// The scan always follows, even when lstOld is null.
			new Thread(runScanData).start();
		}
	};
	/**
	 * Lists shot folders in three places: SD-card app data, internal app data and the cache. Cache
	 * entries get their own section; SD and internal entries are merged, sorted newest-first and
	 * grouped by getDate(1). It then rebuilds lstEntries and posts the UI completion step.
	 */
	private final Runnable runScanData = new Runnable() {
		@SuppressWarnings("NullableProblems")
        @Override
		public void run() {
			List<String> sdCacheLst = null;
			String sdCachePath = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsSdCardAppData, mAct);
			// The SD path can be null, for example without an SD card, and then no SD entries are
			// listed.
			if (sdCachePath != null) {
				Logging.InfoLog(logName, String.format("SD : %s", sdCachePath), 0);
				sdCacheLst = listupRawdata(sdCachePath);
			}
			String rawdataPath = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationData, mAct);
			Logging.InfoLog(logName, String.format("本体 : %s", rawdataPath), 0);
			List<String> rawLst = listupRawdata(rawdataPath);
			String rawCachePath = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationCache, mAct);
			Logging.InfoLog(logName, String.format("Cache : %s", rawCachePath), 0);
			List<String> rawCacheLst = listupRawdata(rawCachePath);
			// キャッシュデータの情報を蓄積
			ArrayList<NgtShtDatalistInfo> lstForCache = new ArrayList<>();
			int cntOnCache = rawCacheLst.size();
			// The cache section is added before the date sections, so it sits at the top of the
			// list, and only when the cache holds entries.
			if (cntOnCache > 0) {
				for (int i = 0; i < cntOnCache; i++) {
					String path = rawCacheLst.get(i);
					lstForCache.add(new NgtShtDatalistInfo(mAct, path, true, false));
				}
				// キャッシュデータのセクションを設定
				ArrayList<NgtShtDatalistInfo> sortedList = SortEntries(lstForCache);
				NgtShtDatalistAdapter adapter = new NgtShtDatalistAdapter(mAct, 0, sortedList, mHandler, lstAdapter);
				adapter.setStartEditor(startEditor);
				adapter.setRefreshList(refreshList);
				adapter.setBusyDlg(busyDlg);
				lstAdapter.addSection(getString(R.string.cacheData), adapter);
			}
			// リストのセクションを作成
			ArrayList<NgtShtDatalistInfo> listDataItem = new ArrayList<>();
			if (sdCacheLst != null) {
				int cnt = sdCacheLst.size();
				for (int i = 0; i < cnt; i++) {
					String path = sdCacheLst.get(i);
					listDataItem.add(new NgtShtDatalistInfo(mAct, path, false, true));
				}
			}
			int cnt = rawLst.size();
			for (int i = 0; i < cnt; i++) {
				String path = rawLst.get(i);
				listDataItem.add(new NgtShtDatalistInfo(mAct, path, false, false));
			}
			// Sorting first puts equal dates next to each other, which the grouping loop below
			// relies on.
			ArrayList<NgtShtDatalistInfo> sortedList = SortEntries(listDataItem);
			//
			int sz = sortedList.size();
			// The inner loop moves i along with j; when the date changes it steps i back one, so
			// the outer i++ lands on the first item of the next date. For dates A, A, B: the items
			// at 0 and 1 are added and i reaches 2; B differs, so i drops to 1 and the outer i++
			// starts the next group at 2.
			for (int i = 0; i < sz; i++) {
				NgtShtDatalistInfo newItem = sortedList.get(i);
				String dateString = newItem.getDate(1);
				//
				ArrayList<NgtShtDatalistInfo> newDatalist = new ArrayList<>();
				for (int j = i; j < sz; j++,i++) {
					newItem = sortedList.get(j);
					String date = newItem.getDate(1);
					if (!dateString.contentEquals(date)) {
						i--; break;
					}
					newDatalist.add(newItem);
				}
				if (newDatalist.size() > 0) {
					NgtShtDatalistAdapter adapter = new NgtShtDatalistAdapter(mAct, 0, newDatalist, mHandler, lstAdapter);
					adapter.setStartEditor(startEditor);
					adapter.setRefreshList(refreshList);
					adapter.setBusyDlg(busyDlg);
					lstAdapter.addSection(dateString, adapter);
				}
			}
			//
			synchronized (lstEntriesSync) {
				// The list is rebuilt entirely under the lock, so a server thread sees either the
				// old list or the complete new one; cache entries are created again here instead
				// of reusing lstForCache.
				lstEntries = new ArrayList<>();
				cnt = rawCacheLst.size();
				for (int i = 0; i < cnt; i++) {
					String path = rawCacheLst.get(i);
					NgtShtDatalistInfo newItem = new NgtShtDatalistInfo(mAct, path, true, false);
					lstEntries.add(newItem);
				}
				int szfl = sortedList.size();
				for (int i = 0; i < szfl; i++) {
					NgtShtDatalistInfo newItem = sortedList.get(i);
					lstEntries.add(newItem);
				}
				// The combined list is sorted newest-first, so index 0 is the newest entry and
				// server page indexes follow this order.
				lstEntries = SortEntries(lstEntries);
			}
			// Views are touched on the UI thread; setting stopThread there releases any /reflesh
			// request waiting for the scan.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (busyDlg != null) {
						busyDlg.dismiss();
					}
					View bar = findViewById(R.id.loadbusy);
					bar.setVisibility(View.INVISIBLE);
					setupList();
					//
					stopThread = true;
				}
			});
		}
	};
	//
	private void updateIconForShooting() {
		// Stores the icon of the newest entry (index 0 after sorting) in the settings, or null
		// when there are no entries, and saves it; it runs from finishDataList as the list closes.
		synchronized (lstEntriesSync) {
			NgtShtSettings settings = NgtShtSettings.getSettings(this);
			if (lstEntries != null && lstEntries.size() > 0) {
				NgtShtDatalistInfo info = lstEntries.get(0);
				settings.lstIcon = NgtShtDatalistInfo.updateIcon(this, info.di_path);
			} else {
				settings.lstIcon = null;
			}
			settings.saveLstIcon(this);
		}
	}
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The busy bar stays visible until runScanData's UI post hides it; the handler is bound to
		// the main looper so worker and server threads can post UI work through it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ngt_sht_datalist);
		//
		settings = NgtShtSettings.getSettings(this);
		// used handler
		mHandler = new Handler(Looper.getMainLooper());
		//
		//
		View bar = findViewById(R.id.loadbusy);
		bar.setVisibility(View.VISIBLE);
	}
	//
	@Override
	public void onResume() {
		// Each resume either rescans everything or, right after an editor returns, refreshes only
		// the edited item; paid users get the ad area hidden and others get ads created once and
		// resumed.
		Logging.InfoLog(logName, "onResume()", 0);
		super.onResume();
		//
		if (busyDlg != null) {
			busyDlg.dismiss();
		}
		// 広告処理
		if (settings.paid) {
			stopAds();
		} else {
			if (ads == null) {
				startAds();
			}
			if (ads != null) {
				ads.resumeAds();
			}
		}
		//
		// 編集後の選択結果から、アイコンを更新
		if (editItem != null) {
			// アイコンを更新
			String iconPath = editItem.di_path + "icon.jpg";
			// Only the edited item's icon and its saved and shared flags are reread from disk;
			// clearing editItem makes the next resume do a full rescan.
			editItem.di_icon = BitmapFactory.decodeFile(iconPath);
			//
			String siPath = editItem.di_path + "shootingInfo.sif";
			NdkCapture ndk = NdkCapture.getInstance();
			long nativeSI = ndk.loadShootingInfo(siPath);
			editItem.di_saved = ndk.get_ShootingInfo_saved(nativeSI);
			editItem.di_shared = ndk.get_ShootingInfo_shared(nativeSI);
			ndk.deleteShootingInfo(nativeSI);
			editItem = null;
			mHandler.post(updateList);
		} else {
			// Without a returning editor item, every resume rescans the folders.
			mHandler.post(refreshList);
		}
	}
	/**
	 * Builds the target folder path as the internal Raw folder plus "/YYYYMMDDhhmmss/" with an
	 * underscore between date and time and zero padding, which matches the pattern in
	 * listupRawdata. The trailing slash is why callers can append file names directly.
	 */
	private String getRawPath(NgtShtOldData.DataInfo o) {
		Scanner s = new Scanner(o.date).useDelimiter("[/ :]");
		int cYear = s.nextInt();
		int cMonth = s.nextInt();
		int cDay = s.nextInt();
		int cHour = s.nextInt();
		int cMinute = s.nextInt();
		int cSecond = s.nextInt();
		String rdp = FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationData, mAct);
		rdp = String.format("%s/%04d%02d%02d_%02d%02d%02d/", rdp,cYear,cMonth,cDay,cHour,cMinute,cSecond);
		return rdp;
	}
	@Override
	public void onPause() {
		Logging.InfoLog(logName, "onPause()", 0);
		// Ads are paused but kept, so onResume can resume them without recreating them.
		if (ads != null) {
			ads.pauseAds();
		}
		super.onPause();
	}
	@Override
	public boolean dispatchKeyEvent(@SuppressWarnings("NullableProblems") KeyEvent event) {
		// The back key is swallowed while the busy dialog is active and on ACTION_DOWN; only the
		// ACTION_UP event closes the list.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (busyDlg != null && busyDlg.isBusy())
				return true;
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				return true;
			if (event.getAction() != KeyEvent.ACTION_UP)
				return true;
			//
			finishDataList();
			return  false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	/**
	 * Setting stopThread also releases a waiting /reflesh request; the icon save and finish are
	 * posted so they run on the main thread after any UI work already queued.
	 */
	public void finishDataList() {
		stopThread = true;
		//
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateIconForShooting();
				stopAds();
				finish();
			}
		});
	}
	@Override
	public void onDestroy() {
		stopAds();
		// Stopping the server here keeps it from outliving the activity whose views and paths it
		// uses.
		if (webServer != null) {
			webServer.stop();
			webServer = null;
		}
		super.onDestroy();
	}
	//
	private void startAds() {
		// When the omit flag is set no ads are created, but the ad area still gets its 50 dp
		// height.
		if (!omitAdmobForCheckPolicy) {
			if (ads == null)
				ads = new AdsUtil();
			RelativeLayout adBase = findViewById(R.id.adBase);
			ads.startAds(this, adBase, AdsUtil.GetAdsId());
		}
		View av = findViewById(R.id.adBase);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
		lp.height = ScreenUtil.dp2pixel(this, 50);
		av.setLayoutParams(lp);
	}
	//
	private void stopAds() {
		// The ad area collapses to 0 dp only for paid users; for others the space is kept.
		if (ads != null) {
			ads.stopAds();
			ads = null;
		}
		NgtShtSettings settings = NgtShtSettings.getSettings(this);
		if (settings.paid) {
			View av = findViewById(R.id.adBase);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
			lp.height = ScreenUtil.dp2pixel(this, 0);
			av.setLayoutParams(lp);
		}
	}
	//
	private List<String> listupRawdata(String dirPath) {
		// Returns absolute paths of entries whose whole name is digits, an underscore and digits;
		// a missing or unreadable folder makes listFiles return null, which gives an empty list.
		ArrayList<String> rawdataLst = new ArrayList<>();
		File curFolder = new File(dirPath);
		File[] files = curFolder.listFiles();
		if (files != null) {
			//
			for (File file : files) {
				if (file.getName().matches("^[0-9]+_[0-9]+$"))
					rawdataLst.add(file.getAbsolutePath());
			}
		} else {
			Logging.InfoLog(logName, "no raw files : " + dirPath, 0);
		}
		return rawdataLst;
	}
	/**
	 * Sorts in place with the comparison reversed, so entries come out in descending compareTo
	 * order; a null on either side counts as equal. The same list object is returned.
	 */
	private ArrayList<NgtShtDatalistInfo> SortEntries(ArrayList<NgtShtDatalistInfo> inList) {
		Collections.sort(inList, new Comparator<NgtShtDatalistInfo>(){
			@Override public int compare(NgtShtDatalistInfo p0, NgtShtDatalistInfo p1) {
				if (p0 == null || p1 == null)
					return 0;
				return p1.compareTo(p0);
			}
		});
		return inList;
	}
	/**
	 * Must run after the scan has filled lstAdapter; it is called from runScanData's UI post.
	 */
	private void setupList() {
		ListView lv = findViewById(R.id.list);
		lv.setAdapter(lstAdapter);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last section title shown; the header TextView is updated only when the section under
			// the first visible row changes.
			private String postSection;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				String str = String.format("%s", lstAdapter.getSection(firstVisibleItem));
				//
				if (postSection == null || !str.equals(postSection)) {
					postSection = str;
					// info
					TextView tv = findViewById(R.id.section_title);
					tv.setText(postSection);
					//
					Logging.InfoLog("List Section", String.format("%s", str), 0);
				}
				// item info
				if (lstAdapter.curBtnPos() >= 0) {
					// Hides an item's action buttons once their row leaves the visible range from
					// firstVisibleItem to firstVisibleItem + visibleItemCount - 1.
					if (firstVisibleItem > lstAdapter.curBtnPos() || lstAdapter.curBtnPos() >= firstVisibleItem+visibleItemCount) {
						lstAdapter.hideItemButtons();
					}
				}
			}
		});
		//
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// In edit mode taps do nothing; outside it a tap shows the edit button for that
				// row.
				if (editMode) {
					return;
				}
				lstAdapter.changeItemButtons(position, R.id.btn_edit);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				if (editMode) {
					return false;
				}
				// A long press shows the delete button for the row instead of the edit button.
				lstAdapter.changeItemButtons(position, R.id.btn_delete);
				return false;
			}
		});
	}
	/**
	 * Toggled by onListEdit and passed on to the adapter; it is also checked directly by the click
	 * listeners.
	 */
	boolean	editMode = false;
	/**
	 * A null view skips the click throttle, so code can toggle the mode directly; the button shows
	 * the state the next press will lead to.
	 */
	public void onListEdit(View v) {
		if (v != null) {
			if (!ButtonUtil.isClickable(this))
				return;
		}
		Button editButton = findViewById(R.id.btn_lstedit);
		if (editMode) {
			// normal mode
			editButton.setBackgroundResource(R.drawable.red_button);
			editButton.setText(R.string.listedit);
		} else {
			// edit mode
			editButton.setBackgroundResource(R.drawable.cyan_button);
			editButton.setText(R.string.listedit_done);
		}
		editMode = !editMode;
		lstAdapter.setEditMode(editMode);
		lstAdapter.hideItemButtons();
	}
	/**
	 * Set by startEditor; a non-null value on resume means an editor has just returned for this
	 * item.
	 */
	private NgtShtDatalistInfo editItem = null;
	/**
	 * Reads the mode from the item's shootingInfo.sif to pick the activity: continuous mode opens
	 * the continuous view and every other mode opens the editor.
	 */
	private Runnable startEditor = new Runnable() {
		@Override
		public void run() {
			busyDlg.start(getString(R.string.startEditor));
			//
			editItem = lstAdapter.editItem();
			String siPath = editItem.di_path + "shootingInfo.sif";
			NdkCapture ndk = NdkCapture.getInstance();
			long nativeSI = ndk.loadShootingInfo(siPath);
			boolean modeContinuous = (ndk.get_ShootingInfo_mode(nativeSI) == NgtShtSettings.kModeContinuous);
			ndk.deleteShootingInfo(nativeSI);
			if (modeContinuous) {
				Intent intent = new Intent(getApplicationContext(), NgtShtContinuousActivity.class);
				intent.putExtra("DataPath", editItem.di_path);
				stopAds();
				startActivity(intent);
				//
				busyDlg.dismiss();
			} else {
				Intent intent = new Intent(getApplicationContext(), com.mibevik.nightshooting4.NgtShtEditor.class);
				intent.putExtra("DataPath", editItem.di_path);
				stopAds();
				startActivity(intent);
				//
				busyDlg.dismiss();
			}
		}
	};

	/*
	 PCとのダウンロード・アップロードのWebサーバ
	*/
	private MyServer webServer;
	/**
	 * NanoHTTPD server for browser backup and restore. serve checks the URI extension first and
	 * then exact paths, so a URI with a listed extension never reaches the path handlers.
	 */
	public class MyServer extends	NanoHTTPD {
		//
		private final static int kItemsPerPage = 50;
		//
		public MyServer(String ipaddr, int port, List<File> wwwroots, boolean quiet, String corsAllowList) {
			super(port);
		}
		//
		@Override
		public Response serve(IHTTPSession session) {
			// Each request is handled on a NanoHTTPD worker thread, not the UI thread, so UI
			// changes go through mHandler.
			String uri = session.getUri();
			//
			String ext = "";
			int epos = uri.lastIndexOf('.');
			if (epos != -1) {
				ext = uri.substring(epos + 1);
			}
			//
			Map<String, String> files = new HashMap<String, String>();
			try {
				// parseBody stores uploaded multipart files as temporary files and puts their
				// paths in the map by field name; a parse failure gives an empty 500 response.
				session.parseBody(files);
			} catch (IOException | NanoHTTPD.ResponseException ignore) {
				return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "");
			}
			Map<String, String> prms = analyzeParams(session.getQueryParameterString());
			//
			session.getParameters();
			Logging.InfoLog(logName, "prms", 0);
			//
			Response response = null;
			if (ext.equalsIgnoreCase("jpg")) {
				response = loadImage(uri);
			} else if (ext.equalsIgnoreCase("png")) {
				response = loadImage(uri);
			} else if (ext.equalsIgnoreCase("js")) {
				response = loadJavascript(uri);
			} else if (ext.equalsIgnoreCase("css")) {
				response = loadCss(uri);
			} else if (ext.equalsIgnoreCase("rns")) {  // NightShooting Archive Name
				response = loadRns(uri);
			} else if (uri.equals("/prepare-download")) {
				response = prepare_download();
			} else if (uri.equals("/download")) {
				response = download(prms);
			} else if (uri.equals("/prepare-upload")) {
				setServerLog("uploading...");
				response = Response.newFixedLengthResponse("");
			} else if (uri.equals("/upload")) {
				String upfile = files.get(kUploadFileKey);  // filename
				response = upload(upfile);
			} else if (uri.equals("/reflesh")) {
				// The request thread polls stopThread every 100 ms until runScanData's UI post
				// sets it, so the reply comes only after the rescan has finished.
				stopThread = false;
				mHandler.post(refreshList);
				while (!stopThread) {
					try {
						Thread.sleep(100);
					} catch (Exception ignore) { }
				}
				response = Response.newFixedLengthResponse(Status.OK, "text/filename", "");
			} else {
				response = buildPage(uri, prms);
			}
			//
			return response;
		}
		//
		private Response loadImage(String fullpath) {
			// The request URI is used directly as a file path and is served only when it resolves
			// inside one of the three Raw folders; otherwise the reply is 404. The file is sent
			// with the jpeg content type.
			int size = 0;
			FileInputStream fis = null;
			File image = new File(fullpath);
			if (!isInsideFolder(image, FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsSdCardAppData, mAct))
					&& !isInsideFolder(image, FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationData, mAct))
					&& !isInsideFolder(image, FileUtil.getWorkingFilename("Raw", FileUtil.FileSystemType.kFsApplicationCache, mAct))) {
				return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "");
			}
			try {
				fis = new FileInputStream(image);
				size = (int) image.length();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "");
			}
			return Response.newFixedLengthResponse(Status.OK, "image/jpeg", fis, size);
		}
		//
		private Response loadJavascript(String fullpath) {
			// Drops everything up to the first slash to form an asset path, for example
			// "/js/nightshooting.js" becomes "js/nightshooting.js"; a missing asset gives an empty
			// 200 response.
			String path = fullpath;
			int epos = path.indexOf('/');
			if (epos >= 0) {
				path = path.substring(epos + 1);
			}
			Logging.InfoLog(logName, "javascript: " + path, 0);
			//
			AssetManager asset = getResources().getAssets();
			StringBuilder sb = new StringBuilder();
			BufferedReader br = null;
			try {
				InputStream in = asset.open(path);
				br = new BufferedReader(new InputStreamReader(in));
				String str;
				while ((str = br.readLine()) != null) {
					sb.append(str + "\n");
				}
				String txt = sb.toString();
				return Response.newFixedLengthResponse(Status.OK, "text/javascript", txt);
			} catch (IOException e) {
		    } finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException ignore) {}
			}
			return Response.newFixedLengthResponse(Status.OK, "text/javascript", "");		}
		//
		private Response loadCss(String fullpath) {
			// Same asset lookup as loadJavascript, with the CSS content type.
			String path = fullpath;
			int epos = path.indexOf('/');
			if (epos >= 0) {
				path = path.substring(epos + 1);
			}
			Logging.InfoLog(logName, "css: " + path, 0);
			//
			AssetManager asset = getResources().getAssets();
			StringBuilder sb = new StringBuilder();
			BufferedReader br = null;
			try {
				InputStream in = asset.open(path);
				br = new BufferedReader(new InputStreamReader(in));
				String str;
				while ((str = br.readLine()) != null) {
					sb.append(str + "\n");
				}
				String txt = sb.toString();
				return Response.newFixedLengthResponse(Status.OK, "text/css", txt);
			} catch (IOException e) {
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException ignore) {}
			}
			return Response.newFixedLengthResponse(Status.OK, "text/css", "");
		}
		/**
		 * Splits the query on "&" and each pair on its first "="; a pair without "=" gets an empty
		 * value, a repeated key keeps its last value, and nothing is URL-decoded. For example
		 * "page=2&dl" gives page to 2 and dl to "".
		 */
		private Map<String, String> analyzeParams(String pstring) {
			Map<String, String> query_pairs = new HashMap<>();
			if (pstring == null || pstring.isEmpty())
				return query_pairs;
			//
			String key;
			String value;
			StringTokenizer st = new StringTokenizer(pstring, "&");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int idx = pair.indexOf("=");
				if (idx == -1) {
					key = pair;
					value = "";
				} else {
					key = pair.substring(0, idx);
					value = pair.substring(idx + 1);
				}
				query_pairs.put(key, value);
			}
			return  query_pairs;
		}
		/**
		 * Only "/" produces content; its page parameter is 1-based and is turned into the 0-based
		 * page that topPage expects, and any other path gets the not-found message.
		 */
		private Response buildPage(String uri, Map<String, String> prms) {
			String msg = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n";
			//
			msg += "<head>\n<meta content=\"text/html; charset=UTF-8\" "
					+ "http-equiv=\"content-type\">\n";
			msg += "<meta http-equiv=\"Pragma\" content=\"no-cache\">\n";
			msg += "<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n";
			msg += "<meta http-equiv=\"Expires\" content=\"Thu, 01 Dec 1994 16:00:00 GMT\">\n";
			msg += "<title>NightShooting Backup/Restore</title>\n";
			msg += "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen,print\" href=\"css/nightshooting.css\">\n";
			msg += "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/3.1.1/jquery.min.js\"></script>\n";
			msg += "<script src=\"js/jszip.min.js\"></script>\n";
			msg += "<script src=\"js/FileSaver.js\"></script>\n";
			msg += "<script src=\"js/nightshooting.js\"></script>\n";
			msg += "</head>\n";
			//
			msg += "<html><body>";
			if (uri.equals("/")) {
				// 画像表示
				String strIdx = prms.get("page");
				int idx = (strIdx != null) ? Integer.valueOf(strIdx) : 1;
				msg += topPage(idx-1);
			} else {
				msg += "<div style=\"color:red; font-size:10;\"><center> Page Not Found!</center></div>";
			}
			msg += "</body></html>";
			//
			return Response.newFixedLengthResponse(msg);
		}
		/**
		 * Links cover a window starting five pages before the current one, cut off at the last
		 * page. For pg 7 (page 8) of 20: min 2 and max 12, so pages 3 to 13 are linked, previous
		 * points to 7, next to 9 and last to 20.
		 */
		private String putPageIndex(int pg, int maxpg) {
			String msg = "";
			//
			int min = pg - 5;
			if (min < 0) min = 0;
			int max = min + 10;
			if (max >= maxpg) max = maxpg - 1;
			//
			String format;
			format = "[ <a href='/?page=1'> &lt;&lt; </a>";
			msg += format + space(1);
			format = "<a href='/?page=%d'> &lt; </a>  ";
			msg += String.format(format, Math.max(0, (pg-1))+1);
			msg += space(1);
			for (int i = min; i <= max; i++) {
				format = "<a href='/?page=%d'> %d </a>";
				msg += String.format(format, i+1, i+1);
				msg += space(1);
			}
			format = "<a href='/?page=%d'> &gt; </a>  ";
			msg += String.format(format, Math.min(maxpg-1, (pg+1))+1);
			msg += space(1);
			format = "<a href='/?page=%d'> &gt;&gt; </a>  ";
			msg += String.format(format, maxpg);
			msg += " ]";
			return msg;
		}
		/**
		 * Returns n hyphens in a white font tag, used as spacing between the index links.
		 */
		private String space(int n) {
			String msg = "<font color='white'>";
			for (int i = 0; i < n; i++) {
				msg += "-";
			}
			msg += "</font>";
			return msg;
		}
		/**
		 * The buttons call functions by name (selectAll, download, upload) that the page expects
		 * from the script files loaded in the page head.
		 */
		private String putButtons() {
			String msg = "";
			msg += "<div style='width:95%'>";
			msg += "<div style='float:left;'>";
			String button = String.format("<button type='button' onclick='selectAll(true);'> %s </button>  ", getString(R.string.select_all));
			msg += button;
			button = String.format("<button type='button' onclick='selectAll(false);'> %s </button>  ", getString(R.string.deselect_all));
			msg += button;
			button = String.format("<button type='button' onclick='download();'> %s </button>  ", getString(R.string.download));
			msg += button;
			msg += "</div>";
			msg += "<div style='float:right;'>";
			button = String.format("<button type='button' onclick='upload();'> %s </button>  ", getString(R.string.upload));
			msg += button;
			msg += "</div>";
			msg += "<div style=\"clear:both;\"></div>";
			msg += "</div>";
			//
			return msg;
		}
		/**
		 * For 120 entries and pg 2: maxpg = (120+49)/50 = 3, min = 100 and max = min(119, 149) =
		 * 119. stidx and edidx pass that range to the page script, and each checkbox value is the
		 * index into lstEntries that /download later receives.
		 */
		private String topPage(int pg) {
			synchronized (lstEntriesSync) {
				int maxCnt = lstEntries.size();
				int maxpg = (maxCnt + kItemsPerPage - 1) / kItemsPerPage;
				//
				int min = Math.max(0, pg * kItemsPerPage);
				int max = Math.min(maxCnt-1, min + kItemsPerPage - 1);
				String msg = "<script>" +
				String.format("  stidx = %d;", min) +
				String.format("  edidx = %d;", max) +
				"</script>" +
				"<div style=\"width:100%; position:fixed; top:0; background:rgb(250,255,255);\">" +
					"<center><div style=\"width:90%; background:url('http://www.vendor-site.example/images/title.gif'); background-size: cover;\">\n" +
						String.format("<h2>NightShooting</h2>\nPage %d/%d<br/>\n", pg+1, maxpg);
				msg +=	putPageIndex(pg, maxpg);
				msg += "<hr/>";
				msg +=	putButtons();
				msg += "<hr/>";
				msg +=	"</div></center>" +
					"</div>";
				// menu box
				msg += "<div style=\"height:180px;\"></div>";
				msg += "<center><div style=\"width:90%;\">\n";
				msg += "<form id=\"imgform\"style=\"\">\n";
				for (int idx = min; idx <= max; idx++) {
					NgtShtDatalistInfo info = lstEntries.get(idx);
					String iconPath = info.di_path + "icon.jpg";
					String img1 =
							"<div style=\"float:left;padding:10px;\">"
							+ "<div style=\"padding:10px;border:1px solid #888;\">";
					img1 += String.format("<input type=\"checkbox\" name=\"image%d\" value=\"%d\">%s</input><br/>", idx, idx, info.di_name);
					img1 += String.format("<a href=\"javascript:void(0);\" onclick=\"clickedPhoto('image%d');\">", idx);
					img1 += String.format("<img src=\"%s\" width=\"200px\"></img>", iconPath);
					img1 += String.format("</a>");
					img1 += "</div>";
					img1 +=	"</div>";
					msg += img1;
				}
				msg += "</form>\n";
				msg += "<div style=\"clear:both;\"></div>";
				if (maxCnt == 0) {
					msg += "<div>No photos...</div>";
				}
				msg += "</div></center>\n";
				//
				msg += "<div id=\"cover\" style=\"display:none;\">";
				msg += "  <div id=\"progress\">";
				msg += "    <center>";
				msg += "      <div id=\"progmsg\"></div>";
				msg += "      <br/>";
				msg += "      <div id=\"tfrmsg\"></div>";
				msg += "    </center>";
				msg += "  </div>";
				msg += "</div>";
				//
				return msg;
			}
		}
	}
	//
	private String kUploadFileKey = "upfile";
	private String syncDownload = "download";
	/**
	 * Removes and recreates the Zip cache folder, so each download batch starts with an empty
	 * working folder.
	 */
	private Response prepare_download() {
		setServerLog("[DL] prepare-download");
		String swFolderPath = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
		if (FileUtil.isExist(swFolderPath)) {
			FileUtil.delete(swFolderPath);
		}
		FileUtil.mkPath(swFolderPath);
		return Response.newFixedLengthResponse("");
	}
	/**
	 * Takes an index into lstEntries from the "dl" parameter and zips that entry's folder into the
	 * Zip cache folder. The reply body is the archive file name, which the page then requests with
	 * the .rns extension that loadRns serves.
	 */
	private Response download(Map<String, String> prms) {
		//
		synchronized (lstEntriesSync) {
			String InxStr = prms.get("dl");
			int idx = Integer.valueOf(InxStr);
			if (idx < 0 || idx >= lstEntries.size()) {
				String msg = "[DL] invalid entry index : " + idx;
				setServerLog(msg);
				return null;
			}
			//
			setServerLog("[DL] downloading : " + idx);
			//
			NgtShtDatalistInfo info = lstEntries.get(idx);
			//
			String swFolderPath = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
			// Slashes and colons are removed and spaces become underscores, so "a/b c:d" becomes
			// "ns-ab_cd.rns".
			String entryName = String.format("ns-%s.rns", info.di_name).replace("/","").replace(":","").replace(" ", "_");
			String archiveName = swFolderPath + entryName;
			//
			setServerLog("[DL] create zip(" + idx + ", " + entryName);
			// zip(.rns)ファイル作成
			boolean ret = false;
			setServerLog("[DL] enter zip: index(" + idx + ")");
			// syncDownload serializes archive creation with loadRns, so an archive is not read
			// while another request is writing one.
			synchronized (syncDownload) {
				setServerLog("[DL] zip: index(" + idx + ")");
				ret = ZipCompressUtil.compressDirectory(archiveName, info.di_path, new ZipCompressUtil.ZipCallback() {
					@Override
					public void onProgress(String progress) {
						setServerLog("[DL] archive : " + progress);
					}
					@Override
					public void onComplete(boolean success) {}
				});
				setServerLog("[DL] end zip: index(" + idx + ")");
			}
			if (!ret) {
				setServerLog("[DL] failed : " + idx);
				return Response.newFixedLengthResponse(Status.OK, "text/errormsg", "");
			}
			//
			setServerLog("[DL] success : " + idx);
			//
			return Response.newFixedLengthResponse(Status.OK, "text/filename", entryName);
		}
	}
	/**
	 * Removes the leading slash only when it is the first character, checks that the result stays
	 * inside the Zip folder, then streams the file. The file is deleted after the stream has been
	 * opened; on Android's Linux file system an open stream can still be read after its file is
	 * unlinked.
	 */
	private Response loadRns(String path) {
		setServerLog("[DL] enter: " + path);
		synchronized (syncDownload) {
			setServerLog("[DL] start loadRns: " + path);
			//
			String nPath = path;
			int epos = nPath.indexOf('/');
			if (epos == 0) {
				nPath = nPath.substring(epos + 1);
			}
			//
			String swFolderPath = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
			String archiveName = swFolderPath + nPath;
			setServerLog("[DL] " + archiveName);
			if (!isInsideFolder(new File(archiveName), swFolderPath)) {
				return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "");
			}
			//
			int size = 0;
			FileInputStream fis = null;
			try {
				File file = new File(archiveName);
				fis = new FileInputStream(file);
				size = (int) file.length();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "");
			}
			Response response = Response.newFixedLengthResponse(Status.OK, "application/x-rns-compressed", fis, size);
			FileUtil.delete(archiveName);
			setServerLog("[DL] finished: " + nPath);
			return response;
		}
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
	 * separator keeps a sibling such as "RawOther" from matching a base named "Raw". A null base
	 * or an IOException gives false.
	 */
	private boolean isInsideFolder(File file, String baseDir) {
		if (baseDir == null)
			return false;
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Only labels upload log lines; it is not tied to any file name.
	 */
	private int uploadIdx = 0;
	private String syncUpload = "upload";
	/**
	 * Clears the Zip folder, extracts the uploaded archive into Zip/extract, and takes the parent
	 * of the first extracted entry as the shot folder name. The code expects that name to be the
	 * bare YYYYMMDD_hhmmss form, and the two parts are checked as a date and time before anything
	 * is saved.
	 */
	private Response upload(String upFilePath) {
		String okResult = "";
		//
		setServerLog("[UP] upload : " + upFilePath);
		File file = new File(upFilePath);
		String name = file.getName();
		int index = uploadIdx;
		uploadIdx++;
		setServerLog("[UP] enter zip: index(" + index + ")");
		synchronized (syncUpload) {
			setServerLog("[UP] start zip: " + index);
			//
			String swFolderPath = FileUtil.getWorkingFilename("Zip/", FileUtil.FileSystemType.kFsApplicationCache, mAct);
			if (FileUtil.isExist(swFolderPath)) {
				FileUtil.delete(swFolderPath);
			}
			FileUtil.mkPath(swFolderPath);
			//
			String destPath = new File(swFolderPath, "extract").getPath();
			List<String> lstExtracted = ZipCompressUtil.extract(file, destPath, new ZipCompressUtil.ZipCallback() {
				@Override
				public void onProgress(String progress) {
					setServerLog("[UP] " + progress);
				}

				@Override
				public void onComplete(boolean success) {
				}
			});
			setServerLog("[UP] end zip: " + index + " extracted: " + (lstExtracted != null ? lstExtracted.size() : 0));

			if (lstExtracted != null && lstExtracted.size() > 0) {
				String extractPath = lstExtracted.get(0);
				String path = new File(extractPath).getParent();
				String[] items = path.split("_");
				if (items.length >= 2) {
					String strDate = items[0];
					// The eight-digit date part is split by integer division: the first four
					// digits are the year, the next two the month and the last two the day; the
					// time part is split the same way into hour, minute and second.
					int years = Integer.parseInt(strDate) / 10000;
					int month = (Integer.parseInt(strDate) % 10000) / 100;
					int day = Integer.parseInt(strDate) % 100;
					String strTime = items[1];
					int hour = Integer.parseInt(strTime) / 10000;
					int minute = (Integer.parseInt(strTime) % 10000) / 100;
					int second = Integer.parseInt(strTime) % 100;
					//
					if (2016 <= years && 1 <= month && month <= 12 && 1 <= day && day <= 31 &&
							0 <= hour && hour <= 23 && 0 <= minute && minute < 60 && 0<= second && second < 60) {
						// Looks for an existing copy in three locations in turn through
						// NgtShtData; the unzipped folder is saved only when none of them exists.
						String rawdatapath = NgtShtData.getRawdataPath(this, path, true, false);
						boolean loadRaw = (rawdatapath == null) ? false : FileUtil.isExist(rawdatapath);
						if (!loadRaw) {
							rawdatapath = NgtShtData.getRawdataPath(this, path, false, false);
							loadRaw = (rawdatapath == null) ? false : FileUtil.isExist(rawdatapath);
							if (!loadRaw) {
								rawdatapath = NgtShtData.getRawCachePath(this, path);
								loadRaw = (rawdatapath == null) ? false : FileUtil.isExist(rawdatapath);
							}
						}
						boolean SaveNewRaw = !loadRaw;
						if (SaveNewRaw) {
							setServerLog("[UP] save raw : " + path);
							String unzippedPath = new File(destPath, path).getPath();
							NgtShtData.saveRaw_internal(this, unzippedPath, settings.useSdCard, true);
							// Both a new save and an existing copy return the folder name;
							// rejected names leave okResult empty.
							okResult = path;
						} else {
							setServerLog("[UP] already exist : " + path);
							okResult = path;
						}
					} else {
						String msg = "bad directory name(invalid date-time) : " + path;
						setServerLog(msg);
					}
				} else {
					String msg = "bad directory name(invalid format) : " + path;
					setServerLog(msg);
				}
			}
			// The uploaded temporary file is deleted whether or not its contents were accepted.
			FileUtil.delete(upFilePath);
		}
		setServerLog("[UP] succeeded");
		// The page script tells success from rejection by whether the body holds a folder name or
		// is empty.
		return Response.newFixedLengthResponse(Status.OK, "text/filename", okResult);
	}
	/* ログを出力し、サーバー画面のログ表示を UI スレッドで更新する */
	private void setServerLog(String serverLogReq) {
		// Called from request threads, so the text change is posted to the UI thread; when several
		// messages arrive quickly, the screen shows the last one posted.
		Logging.InfoLog(logName, serverLogReq, 0);
		mHandler.post(new Runnable() {
			@Override
			public
			void run() {
				TextView msgView = findViewById(R.id.server_log);
				if (msgView != null) {
					msgView.setText(serverLogReq);
				}
			}
		});
	}
	//
	private void startServerWithDialog(String url) {
		// Non-cancelable dialog that shows the URL; its only button stops the server and clears
		// webServer.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.backupServer_msg) + "\n    \"" + url + "\"");
		alert.setCancelable(false);
		//
		String btn0Name = getString(R.string.stopServer);
		alert.setPositiveButton(
				btn0Name,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						webServer.stop();
						webServer = null;
					}
				}
		);
		alert.create();
		alert.show();
	}
	private void startServerWithCover(String url) {
		// Shows the server cover with the URL and keeps the screen on while serving; onStopServer
		// undoes both.
		TextView urlView = findViewById(R.id.server_ip);
		urlView.setText(url);
		View v = findViewById(R.id.server_cover);
		v.setVisibility(View.VISIBLE);
		//
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * The view parameter is reused to hold the cover view that gets hidden.
	 */
	public void onStopServer(View v) {
		//
		if (webServer != null) {
			webServer.stop();
			webServer = null;
		}
		//
		v = findViewById(R.id.server_cover);
		v.setVisibility(View.INVISIBLE);
		//
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	private void startServer(String ipaddr) {
		String url =	String.format("http://%s", ipaddr);
		url +=	String.format(":%d", kHttpdPort);
		//
		try {
			List<File> rootDirs = new ArrayList<>();
			// The newest entry's folder is used as the root when one exists, otherwise the current
			// directory; the list is read under the lock because a scan may be replacing it.
			synchronized (lstEntriesSync) {
				if (lstEntries != null && lstEntries.size() > 0) {
					NgtShtDatalistInfo info = lstEntries.get(0);
					String dirPath = info.di_path;
					File root0 = new File(dirPath).getAbsoluteFile();
					rootDirs.add(root0);
				}
			}
			//
			if (rootDirs.isEmpty()) {
				File root = new File(".").getAbsoluteFile();
				rootDirs.add(root);
			}
			//
			if (webServer != null) {
				// Any previous server is stopped first, so only one instance holds the port.
				webServer.stop();
				webServer = null;
			}
			webServer =  new MyServer(ipaddr, kHttpdPort, rootDirs, false, null);
			webServer.start();
		} catch (Exception e) {
			{
				// Any exception while starting, such as failing to bind the port, shows an error
				// dialog and returns without showing the cover.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(getString(R.string.backupServerError_msg));
				//
				String btn0Name = "OK";
				alert.setPositiveButton(
						btn0Name,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {}
						}
				);
				alert.create();
				alert.show();
			}
			return;
		}
		Logging.InfoLog(logName, String.format("Access %s", url), 0);
		//
		startServerWithCover(url);
	}
	public void onBackup(View v) {
		// The address comes from the default network's link properties, so the server starts only
		// once that callback fires.
		final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
			@Override
			public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
				super.onLinkPropertiesChanged(network, linkProperties);
				// one address per tap: a later link change does not restart the server
				cm.unregisterNetworkCallback(this);
				List<LinkAddress> la =  linkProperties.getLinkAddresses();
				String wstr = "";
				for (int i_la = 0; i_la < la.size(); i_la++) {
					// Each link address is copied into unsigned ints; the first four-byte (IPv4)
					// site-local address is used and the search stops there.
					byte[] ipbin = la.get(i_la).getAddress().getAddress();
					int[] ipi = new int[ipbin.length];
					for (int j = 0; j < ipbin.length; j++) {
						// Masking makes each byte unsigned, for example byte -64 becomes 192.
						ipi[j] = 0x000000ff & ipbin[j];
					}
					if (ipi.length != 4) continue;
					if (!la.get(i_la).getAddress().isSiteLocalAddress()) continue;
					wstr = String.format("%d.%d.%d.%d", ipi[0], ipi[1], ipi[2], ipi[3]);
					break;
				}
				//
				final String ip = wstr;
				// The network callback does not run on the UI thread, so starting the server,
				// which shows dialogs or the cover, is posted to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startServer(ip);
					}
				});
			}
		});
	}

	/** in-app purchace
	 */
	public void purchaseAction(final Runnable doafterpurchase) {
		// Makes sure the shared billing manager exists before billing starts; on success it runs
		// the given action first and then shows the confirmation dialog, and a failed purchase
		// shows nothing.
		NgtShtShooting.checkBillMan();
		NgtShtDatalist act = this;
		//
		NgtShtShooting.billMan.startBilling(this, new NgtShtBilling.ResultCallback() {
			@Override
			public void onFinished(boolean status) {
			if (status) {
				if (doafterpurchase != null) {
					doafterpurchase.run();
				}
				//
				String msg = getString(R.string.purchase_ok_msg);
				String title = getString(R.string.purchase_ok_title);
				AlertDialog.Builder alert = new AlertDialog.Builder(act);
				alert.setTitle(title);
				alert.setMessage(msg);
				alert.create();
				alert.show();
			}
			}
		});
		//
	}

	//
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
