/*
 * Builds one list entry for a saved shooting folder. The constructor adds a trailing slash to the
 * folder path and takes the display name from the date and time digits in the folder name. It then
 * reads shootingInfo.sif through the native capture singleton to set the description and the
 * saved, shared and geotag flags, and finally loads or generates icon.jpg. getDate parses the
 * folder name, and compareTo orders entries by that text.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mibevik.Native.NdkCapture;
import com.mibevik.common.FileUtil;

import java.io.File;
import java.util.Scanner;

public class NgtShtDatalistInfo
{
	public static final int kDateTime = 0;
	public static final int kDateOnly = 1;
	public static final int kTimeOnly = 2;

	public String di_path;  //データへのパス
	public String di_name; //表示用データ名
	public String di_desc; //詳細
	public Bitmap di_icon;  //表示用アイコン
	public boolean di_cache;//キャッシュから読み込まれる場合はtrue
	public boolean di_sdcard;//SDカードからロードされている場合はtrue
	public boolean di_saved;
	public boolean di_shared;
	public boolean di_geotag;
	public boolean rotated;
	public boolean b_edit;
	public boolean b_delete;
	public boolean b_move2sd;

	public boolean b_move2in;
	public int  deleteAnimeHeight;
	
	NgtShtDatalistInfo(Activity act, String path, boolean cache, boolean sdcard) {
		super();
		deleteAnimeHeight = 0;
		// The info and icon paths are built by plain concatenation, so the path must end in a
		// slash.
		di_path = path.matches("^.*/$") ? path : path + "/";
		di_name = getDate(kDateTime);
		di_desc = "";
		di_icon = null;
		di_cache = cache;
		di_sdcard = sdcard;
		di_saved = false;
		di_shared = false;
		di_geotag = false;
		rotated = false;
		b_delete = false;
		b_edit = false;
		b_move2sd = false;
		b_move2in = false;
		
		String infopath = (di_path + "shootingInfo.sif");
		NdkCapture ndkCap = NdkCapture.getInstance();
		long info;
		// The getters below read from this native handle, and deleteShootingInfo must free it
		// after the last read.
		info = ndkCap.loadShootingInfo( infopath );
		int mode;
		mode = (int)ndkCap.get_ShootingInfo_mode( info );
		int bulb_h, bulb_m, bulb_s;
		long wd = ndkCap.get_ShootingInfo_trimWidth( info );
		long ht = ndkCap.get_ShootingInfo_trimHeight( info );
		long frames = ndkCap.get_ShootingInfo_frames( info );
		// The shutter speed is rounded to whole seconds and then split, so 3725.4 becomes 3725,
		// which is 1 h, 2 m and 5 s.
		bulb_s = (int)(ndkCap.get_ShootingInfo_shutterSpeed( info ) + 0.5f);
		bulb_h = bulb_s/3600; bulb_s -= bulb_h * 3600;
		bulb_m = bulb_s/60; bulb_s -= bulb_m * 60;		
		switch ( mode ) {
		case 0:	// normal
			di_desc = String.format( "%d x %d %s", wd, ht, act.getString(R.string.mode_normal)  );
			break;
		case 2:	// bulb
			di_desc = String.format( "%d x %d %s(%02d:%02d:%02d)", wd, ht, act.getString(R.string.mode_bulb), bulb_h, bulb_m, bulb_s );
			break;
		case 1:	// composit
			di_desc = String.format( "%d x %d [%d frames] %s ", wd, ht, frames, act.getString(R.string.mode_composit) );
			break;
		case 3:	// continuous
			di_desc = String.format( "%d x %d [%d frames] %s", wd, ht, frames, act.getString(R.string.mode_continuous) );
			break;
		default:
			di_desc =  String.format( "%d x %d [%d frames] mode[%d]", wd, ht, frames, mode );
			break;
		}
		di_saved = ndkCap.get_ShootingInfo_saved( info );
		di_shared = ndkCap.get_ShootingInfo_shared( info );
		double longitude = ndkCap.get_ShootingInfo_longitude( info );
		double latitude = ndkCap.get_ShootingInfo_latitude( info );
		// A location of exactly 0,0 counts as no geotag.
		if ( longitude != 0.0 || latitude != 0.0 ){ di_geotag = true; }
		ndkCap.deleteShootingInfo( info );
		
		di_icon = updateIcon(di_path);
	}

	public static Bitmap updateIcon(String data_path) {
		Bitmap retIcon = null;
		String iconpath = data_path+"icon.jpg";
		// If icon.jpg is missing, NgtShtData is asked to generate it, and the check below then
		// decodes the new file from disk.
		if ( FileUtil.isExist( iconpath ) == false ) {
			NgtShtData dt = new NgtShtData(data_path);
			if ( dt != null ) {
				retIcon = dt.updateIcon();
				dt.cleanup();
			}
		}
		if ( FileUtil.isExist( iconpath ) ) {
			retIcon = BitmapFactory.decodeFile(iconpath);
			//use this icon as lstIcon if none is set yet
			NgtShtSettings settings = NgtShtSettings.getSettings();
			if ( settings.lstIcon == null ) {
				settings.lstIcon = retIcon;
			}
		}
		return retIcon;
	}

	public int compareTo(NgtShtDatalistInfo da)
	{
		// The zero-padded date format makes string order match time order.
		String dt1 = getDate(kDateTime);
		String dt2 = da.getDate(kDateTime);
		return dt1.compareTo(dt2);
	}

	public String getDate(int dtype)
	{
		File f = new File(di_path);
		String date = f.getName();
		// The folder name must be two integers separated by an underscore, or nextInt throws. For
		// example, "20150304_213007" becomes 2015/03/04 21:30:07.
		Scanner scan = (new Scanner(date)).useDelimiter("_");
		int dt = scan.nextInt();
		int tm = scan.nextInt();
		int y = dt/10000; dt -= y * 10000;
		int m = dt/100; dt -= m * 100;
		int d = dt;
		int H = tm/10000; tm -= H * 10000;
		int M = tm/100; tm -= M * 100;
		int S = tm;
		// An unknown dtype returns this empty string.
		String str = "";
		switch ( dtype ) {
		case kDateTime:
			str = String.format("%04d/%02d/%02d %02d:%02d:%02d", y, m, d, H, M, S);
			break;
		case kDateOnly:
			str = String.format("%04d/%02d/%02d", y, m, d  );
			break;
		case kTimeOnly:
			str = String.format("%02d:%02d:%02d", H, M, S);
			break;
		}
		return str;
	}

	public boolean isCache()
	{
		return di_cache;
	}

	/**
	 * Cached entries can be moved only when the SD card is enabled in settings, and other entries
	 * only when they are not already on the SD card.
	 */
	public boolean move2sd() {
		boolean ans = false;
		if ( di_cache ) {
			NgtShtSettings settings = NgtShtSettings.getSettings();
			if ( settings.useSdCard == true ) {
				ans = true;
			}
		}
		else if ( di_sdcard == false ) {
			ans = true;
		}
		return ans;
	}
}
