package com.mibevik.nightshooting4;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import com.mibevik.Native.NdkCapture;
import com.mibevik.camera.CamPreview;
import com.mibevik.common.FileUtil;
import com.mibevik.common.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/*!
 *	@brief	Raw capture data of one shot (images, shooting info and color parameters)
 */
public class NgtShtData {

	private static final String logName = "NghShtData";
	
	public String		dataPath;			/*!< path of the raw data folder (ends with "/")	*/
	public String		infoName;			/*!< path of the shooting-info file				*/
	private long		capImgData;			/*!< native handle of the loaded images			*/
	public long			shootingInfo;		/*!< native handle of the shooting info			*/
	public long			colorParams;		/*!< native handle of the user color parameters	*/
	public Size			imgOutputSize;		/*!< trimmed output size							*/
	public Matrix		imgMatrix;			/*!< image transformation matrix					*/
	
	NdkCapture ndkCap;
	
	private int frameIndex = 0;		/*!< frame used as edit source */
	

	NgtShtData(String _dataPath) {
		InitializeData(_dataPath, 1);
	}
	NgtShtData(String _dataPath, int mode) {
		InitializeData(_dataPath, mode);
	}
	
	void InitializeData(String _dataPath, int mode) {

		// the path must end with "/"
		if( !_dataPath.matches("^.*/$") ) {
			_dataPath = _dataPath + "/";
		}
		this.dataPath = _dataPath;
		this.capImgData = 0;
		this.ndkCap = NdkCapture.getInstance();
		
		// Fixed file names are appended directly, which relies on the trailing slash added above.
		infoName = dataPath;
		infoName += String.format("shootingInfo.sif");
		
		this.shootingInfo = ndkCap.loadShootingInfo( infoName );

		String colorParamPath = dataPath + String.format("colorParam.cpf");
		this.colorParams = ndkCap.loadUserColorParamsNS(colorParamPath );
		
		// The shooting info is loaded first because loadImages receives its handle.
		this.capImgData = ndkCap.loadImages(dataPath, shootingInfo, mode );
		
		imgMatrix = new Matrix();
		float[] mtx = new float[9];
		// The new Matrix is the identity, so the array starts as identity before the native values
		// are written into it.
		imgMatrix.getValues(mtx);
		ndkCap.get_ShootingInfo_imgmtx(this.shootingInfo, mtx);
		imgMatrix.setValues(mtx);
		imgOutputSize = new Size( (int)ndkCap.get_ShootingInfo_trimWidth(shootingInfo),
								(int)ndkCap.get_ShootingInfo_trimHeight(shootingInfo) );
				
	}
	
	public void cleanup(boolean delete_tmp_img) {
		
		// release native memory
		if( this.capImgData != 0 ) {
			ndkCap.freeImages( this.capImgData );
			this.capImgData = 0;
		}
		if (this.shootingInfo != 0 ) {
			ndkCap.deleteShootingInfo( shootingInfo );
			shootingInfo = 0;
		}
		if (this.colorParams != 0 ) {
			ndkCap.deleteUserColorParamsNS( this.colorParams );
			this.colorParams = 0;
		}
		
		// delete the temporary frame images (up to 100 frames)
		if (delete_tmp_img) {
			
			for( int iFrame = 0; iFrame < 100; iFrame++ ) {
				
				// For example, iFrame 7 gives "frame0007.dat.img" and "frame0007.dat.imgstc".
				// Frames numbered 100 and above are left on disk.
				String img_path =String.format("%sframe%04d.dat.img", this.dataPath, iFrame);
				
				FileUtil.delete(img_path);
				
				img_path =String.format("%sframe%04d.dat.imgstc", this.dataPath, iFrame);
				
				FileUtil.delete(img_path);

			}	
			
		}
		
	}
	
	/**
	 * Trim size and matrix edits not yet written by saveTrimmingParams are replaced by the file
	 * contents.
	 */
	public void reloadShootingInfo() {
		if (this.shootingInfo != 0 ) {
			ndkCap.deleteShootingInfo( shootingInfo );
			shootingInfo = 0;
		}
		this.shootingInfo = ndkCap.loadShootingInfo( this.infoName );
		
		imgMatrix = new Matrix();
		float[] mtx = new float[9];
		imgMatrix.getValues(mtx);
		ndkCap.get_ShootingInfo_imgmtx(this.shootingInfo, mtx);
		imgMatrix.setValues(mtx);
		imgOutputSize = new Size( (int)ndkCap.get_ShootingInfo_trimWidth(shootingInfo),
				(int)ndkCap.get_ShootingInfo_trimHeight(shootingInfo) );
		
	}
	
	/**
	 * Color edits not yet written by saveColorParams are replaced by the file contents.
	 */
	public void reloadColorParams() {
		if (this.colorParams != 0 ) {
			ndkCap.deleteUserColorParamsNS( this.colorParams );
			this.colorParams = 0;
		}
		String colorParamPath = dataPath + "colorParam.cpf";
		this.colorParams = ndkCap.loadUserColorParamsNS(colorParamPath );
	}
	
	public float getColorParam(ColorParamId id ) {
		switch( id ) {
		case kBrightness:
			return ndkCap.get_UserColorParamsNS_brightness( colorParams ); 
		case kAutoLevel:
			return ndkCap.get_UserColorParamsNS_autoLevel( colorParams ) ? 1.0f : 0.0f;
		case kRange:
			return ndkCap.get_UserColorParamsNS_levRange( colorParams );
		case kMedium:
			return ndkCap.get_UserColorParamsNS_levMedium( colorParams );
		case kVibrance:
			return ndkCap.get_UserColorParamsNS_vibrance( colorParams );
		case kContrast:
			return ndkCap.get_UserColorParamsNS_contrast( colorParams );
		case kColorBalanceEasyMode:
			return ndkCap.get_UserColorParamsNS_colorBalanceEasyMode( colorParams ) ? 1.0f : 0.0f;
		case kColorBalanceE:
			return ndkCap.get_UserColorParamsNS_colorBalanceE( colorParams );
		case kColorBalanceR:
			return ndkCap.get_UserColorParamsNS_colorBalanceR( colorParams );
		case kColorBalanceG:
			return ndkCap.get_UserColorParamsNS_colorBalanceG( colorParams );
		case kColorBalanceB:
			return ndkCap.get_UserColorParamsNS_colorBalanceB( colorParams );
		case kToneCurvesType:
			return (float)(ndkCap.get_UserColorParamsNS_toneCurvesType( colorParams ));
		case kToneCurvesAlpha:
			return ndkCap.get_UserColorParamsNS_toneCurvesAlpha( colorParams );
		case kVignetting:
			return ndkCap.get_UserColorParamsNS_vignetting( colorParams ) ? 1.0f : 0.0f;
		case kVignettingType:
			return ndkCap.get_UserColorParamsNS_vignettingType( colorParams );
		case kVignettingLevel:
			return ndkCap.get_UserColorParamsNS_vignettingLevel( colorParams );
		case kSharpness:
			return (float)(ndkCap.get_UserColorParamsNS_sharpness( colorParams ));
		}
		// This is reached only for kColorParamIdNum.
		return 0;
	}
	public void setColorParam(ColorParamId id, float value ) {
		switch( id ) {
		case kBrightness:
			ndkCap.set_UserColorParamsNS_brightness( colorParams, value );
			break;
		case kAutoLevel:
			// Any non-zero value, negative included, sets the flag; the getter reports it back as
			// 1 or 0.
			ndkCap.set_UserColorParamsNS_autoLevel( colorParams, (value != 0 ? true : false) );
			break;
		case kRange:
			ndkCap.set_UserColorParamsNS_levRange( colorParams, value );
			break;
		case kMedium:
			ndkCap.set_UserColorParamsNS_levMedium( colorParams, value );
			break;
		case kVibrance:
			ndkCap.set_UserColorParamsNS_vibrance( colorParams, value );
			break;
		case kContrast:
			ndkCap.set_UserColorParamsNS_contrast( colorParams, value );
			break;
		case kColorBalanceEasyMode:
			ndkCap.set_UserColorParamsNS_colorBalanceEasyMode( colorParams, (value != 0 ? true : false) );
			break;
		case kColorBalanceE:
			ndkCap.set_UserColorParamsNS_colorBalanceE( colorParams, value );
			break;
		case kColorBalanceR:
			ndkCap.set_UserColorParamsNS_colorBalanceR( colorParams, value );
			break;
		case kColorBalanceG:
			ndkCap.set_UserColorParamsNS_colorBalanceG( colorParams, value );
			break;
		case kColorBalanceB:
			ndkCap.set_UserColorParamsNS_colorBalanceB( colorParams, value );
			break;
		case kToneCurvesType:
			// (long)(value+0.5f) rounds to the nearest integer for non-negative values: 1.6 gives
			// 2 and 1.4 gives 1. Small negatives such as -0.7 become 0.
			ndkCap.set_UserColorParamsNS_toneCurvesType( colorParams, (long)(value+0.5f) );
			break;
		case kToneCurvesAlpha:
			ndkCap.set_UserColorParamsNS_toneCurvesAlpha( colorParams, value );
			break;
		case kVignetting:
			ndkCap.set_UserColorParamsNS_vignetting( colorParams, (value != 0 ? true : false) );
			break;
		case kVignettingType:
			ndkCap.set_UserColorParamsNS_vignettingType( colorParams, (long)(value+0.5f) );
			break;
		case kVignettingLevel:
			ndkCap.set_UserColorParamsNS_vignettingLevel( colorParams, value );
			break;
		case kSharpness:
			ndkCap.set_UserColorParamsNS_sharpness( colorParams, (long)(value+0.5f) );
			break;
		}
	}

	public enum ColorParamId {
		kBrightness,
		kAutoLevel,
		kRange,
		kMedium,
		kVibrance,
		kContrast,
		kColorBalanceEasyMode,
		kColorBalanceE,
		kColorBalanceR,
		kColorBalanceG,
		kColorBalanceB,
		kToneCurvesType,
		kToneCurvesAlpha,
		kVignetting,
		kVignettingType,
		kVignettingLevel,
		kSharpness,
		/**
		 * kColorParamIdNum is a count, not a parameter. getColorParam returns 0 for it and
		 * setColorParam ignores it.
		 */
		kColorParamIdNum
	}

	public long getShootingInfo(ShootingInfoId id ) {
		switch( id ) {
		case kShootingMode:
			return ndkCap.get_ShootingInfo_mode( shootingInfo );
		case kFrames:
			return ndkCap.get_ShootingInfo_frames( shootingInfo ); 
		case kEnableStitch:
			// Booleans are exchanged as 1 and 0 here and in setShootingInfo, where any non-zero
			// value means true.
			return (long)(ndkCap.get_ShootingInfo_enableStitch( shootingInfo ) ? 1 : 0);
		case kNumberOfStitch:
			return ndkCap.get_ShootingInfo_stitchCount( shootingInfo );
		}
		return 0;
	}
	
	public void setShootingInfo( ShootingInfoId id, long value ) {
		switch( id ) {
		case kShootingMode:
			ndkCap.set_ShootingInfo_mode( shootingInfo, value );
			break;
		case kFrames:
			ndkCap.set_ShootingInfo_frames( shootingInfo, value );
			break;
		case kEnableStitch:
			ndkCap.set_ShootingInfo_enableStitch( shootingInfo, (value != 0 ? true : false) );
			break;
		case kNumberOfStitch:
			ndkCap.set_ShootingInfo_stitchCount( shootingInfo, value );
			break;
		}
	}

	public enum ShootingInfoId {
		kShootingMode,
		kFrames,
		kEnableStitch,
		kNumberOfStitch
	}

	public void saveColorParams() {
		String colorParamPath = dataPath + String.format("colorParam.cpf");
		ndkCap.recordUserColorParamsNS(colorParams, colorParamPath);
	}
	
	public void deleteData() {
		if (dataPath.length() > 0) {
			FileUtil.delete(dataPath);
		}
	}
	
	/**
	 * Trim size and image matrix edits live only in the Java fields until this copies them into
	 * the shooting info and records the file.
	 */
	public void saveTrimmingParams() {
		
		ndkCap.set_ShootingInfo_trimWidth( shootingInfo, imgOutputSize.getWidth() );
		ndkCap.set_ShootingInfo_trimHeight( shootingInfo, imgOutputSize.getHeight() );
		float[] mtx = new float[9];
		imgMatrix.getValues(mtx);
		ndkCap.set_ShootingInfo_imgmtx( shootingInfo, mtx );
		ndkCap.recordShootingInfo(shootingInfo, infoName );
	}
	
	public long getImageRef( int frame ) {
		long img = 0;
		
		if( capImgData != 0 ) {
			
			// A negative frame asks for the edited image. If none exists yet, frame 0 is read
			// instead.
			if( frame < 0 ) {
				img = ndkCap.getEditedImageRef(capImgData);
				if( img == 0 ) {// no edited image yet: use the first frame
					frame = 0;
				}
			}
			
			if( img == 0 ) {
				img = ndkCap.getFrameImageRef(capImgData, frame);
			}
			
		}
		return img;
	}
	
	public void releaseImageRef( int frame, long img ) {
		if( capImgData != 0 ) {
			
			// The edited image and its frame-0 fallback are both released under frame 0, matching
			// getImageRef.
			if( frame < 0 ) frame = 0; // the edited image is released as frame 0
			
			ndkCap.releaseFrameImageRef(capImgData, frame, img);
		}
	}
	public Size getRawSize() {
		int width  = 0;
		int height = 0;
		// Without loaded images the size is 0x0. getFullBitmap still returns null then, because
		// getImageRef also yields 0 and drawBitmap skips createBitmap.
		if (capImgData != 0 ) {
			width = (int)ndkCap.get_ShootingInfo_rawWidth( shootingInfo );
			height = (int)ndkCap.get_ShootingInfo_rawHeight( shootingInfo );
			int rotation = (int)ndkCap.get_ShootingInfo_siRotation( shootingInfo );
			// For example, raw 4000x3000 at 90 degrees returns 3000x4000.
			if( rotation == 90 || rotation == 270 ) { // rotation decode (portrait)
				int tmp = width;
				width = height;
				height = tmp;
			}
		}
		return new Size(width, height);
	}
	
	/**
	 * A copy is returned, so changing it leaves imgMatrix untouched until setImageMatrix.
	 */
	public Matrix getImageMatrix() {
		Matrix m = new Matrix();
		float[] mtx = new float[9];
		imgMatrix.getValues(mtx);
		m.setValues(mtx);
		return m;
	}

	public void setImageMatrix( Matrix mtx ) {
		float[] values = new float[9];
		mtx.getValues(values);

		// This allows setImageMatrix to run even when imgMatrix is null.
		if( imgMatrix == null ) {
			imgMatrix = new Matrix();
		}
		imgMatrix.setValues( values );
	}

	public Size getTrimSize() {
		return new Size(imgOutputSize.getWidth(), imgOutputSize.getHeight());
	}
	
	public void setTrimSize( Size sz ) {
		imgOutputSize = new Size(sz.getWidth(), sz.getHeight());
	}

	/*!
	 *	@brief	create a generated image object
	 *
	 *  @param[in] width   width of the generated image
	 *  @param[in] height  height of the generated image
	 *  @return native handle of the generated image
	 */
	public long createGenImage( int width, int height ) {
		return ndkCap.createGenImage( capImgData, width, height );
	}
	
	/*!
	 *	@brief	apply color editing to a generated image
	 */
	public boolean editColorsGenImage( long genImage, long colorParams, Bitmap bmp ) {
		return ndkCap.editColorsGenImage( capImgData, genImage, colorParams, bmp );
	}
	
	/*!
	 *	@brief	release a generated image
	 *
	 *  @param[in] genImage   native handle of the generated image (ignored when 0)
	 */
	public void releaseGenImage( long genImage ) {
		if( genImage != 0 ) {
			ndkCap.releaseGenImage( genImage );
		}
	}

	/*!
	 *	@brief	create a new set of user color parameters
	 *
	 *  @return native handle of the color parameters
	 */
	public long createColorParams() {
		return ndkCap.createUserColorParamsNS();
	}
	
	/*!
	 *	@brief	delete a set of user color parameters
	 *
	 *  @param[in] _param  native handle of the color parameters
	 */
	public void deleteColorParams( long _param ) {
		ndkCap.deleteUserColorParamsNS( _param );
	}
	
	/*!
	 *	@brief	draw the image of a frame into a trimmed, scaled Bitmap
	 *
	 *	@param[in] frame : frame index (negative: edited image)
	 *	@param[in] emphasis_star : scale applied to the trim size
	 */
	public Bitmap getBitmap(int frame, float emphasis_star ) {
		long imgRef = getImageRef(frame);
		Size trimSize = getTrimSize();
		
		// Rounds half up per axis. For example, a trim of 1000x750 with 1.5 gives 1500x1125.
		trimSize = new Size(
				(int)(trimSize.getWidth() * emphasis_star + 0.5f),
				(int)(trimSize.getHeight() * emphasis_star + 0.5f) );
		
		Bitmap bmp = drawBitmap(imgRef, trimSize, true );
		// The reference is released only after drawing, because the native image must stay valid
		// while it is drawn. This also runs when imgRef is 0.
		releaseImageRef(frame, imgRef );
		return bmp;
	}

	/*!
	 *	@brief	draw the image of a frame into a Bitmap of raw size, without affine transform
	 *
	 *	@param[in] frame : frame index (negative: edited image)
	 */
	public Bitmap getFullBitmap(int frame) {
		long imgRef = getImageRef(frame);
		Size rawSize = getRawSize();
		Bitmap bmp = drawBitmap(imgRef, rawSize, false );
		releaseImageRef(frame, imgRef );
		return bmp;
	}
	
	/*!
	 *	@brief	draw an image into a new Bitmap
	 *
	 *	@param[in] imgRef : native image handle
	 *	@param[in] szBitmap : size of the Bitmap
	 *	@param[in] do_affine : apply the affine transform of the shooting info
	 *	@return the Bitmap, or null when imgRef is 0
	 */
	public Bitmap drawBitmap(long imgRef, Size szBitmap, boolean do_affine ) {
		
		if( imgRef != 0 ) {
			Bitmap bmp = Bitmap.createBitmap(szBitmap.getWidth(), szBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			int bmpw = bmp.getWidth();
			int bmph = bmp.getHeight(); 
			Log.i(logName, String.format("[image-matrix] drawBitmap(%dx%d) => bmp(%dx%d)",szBitmap.getWidth(),szBitmap.getHeight(),bmpw,bmph ));
			if( do_affine ) {
				ndkCap.affineDrawToBitmap(bmp, imgRef, shootingInfo);
			} else {
				ndkCap.drawToBitmap(bmp, imgRef);
			}
			return bmp;
		} else {
			return null;
		}
	}
	
	public void setFrameIdx( int frameIdx ) {
		this.frameIndex = frameIdx;
	}
	
	/**
	 * Builds the source from frameIndex, which is 0 unless setFrameIdx changed it.
	 */
	public void buildEditSource(float whiteLevel) {
		if( capImgData != 0 ) {
			ndkCap.buildEditSource(capImgData, colorParams, frameIndex , whiteLevel);
		} 
	}

	/*!
	 *	apply the current color parameters to the edit source */
	public void editColors() {
		if( capImgData != 0 ) {
			float blR = ndkCap.get_UserColorParamsNS_colorBalanceR(colorParams);
			float blG = ndkCap.get_UserColorParamsNS_colorBalanceG(colorParams);
			float blB = ndkCap.get_UserColorParamsNS_colorBalanceB(colorParams);
			Log.i(logName, String.format("balance = (%.1f, %.1f, %.1f)", blR, blG, blB));
			ndkCap.editColors( capImgData, colorParams );
		}
	}
	
	public boolean checkEditSource(long[] stat) {
		if( capImgData != 0 ) {
			return ndkCap.checkEditSource( capImgData, stat );
		}
		return false;
	}
	
	public static String getRawCachePath( Context act, String add_name ) {
		return getRawdataPathSub( act, add_name, true, false, false );
	}

	/*!
	 *	@brief	get the folder for raw data
	 *
	 *  @param[in] add_name : folder name under "Raw/"
	 *  @param[in] use_sdcard : store under kFsSdCardAppData instead of kFsApplicationData
	 *  @param[in] fallback_internal : fall back to kFsApplicationData when no path is found
	 */
	public static String getRawdataPath( Context act, String add_name, boolean use_sdcard, boolean fallback_internal ) {
		return getRawdataPathSub( act, add_name, false, use_sdcard, fallback_internal );
	}
	
	/*!
	 *	@brief	get the folder for raw data
	 *
	 *  @param[in] add_name : folder name under "Raw/" (null: "Current" in the cache)
	 *  @param[in] use_cache : store in the application cache
	 *  @param[in] use_sdcard : store under kFsSdCardAppData instead of kFsApplicationData
	 *  @param[in] fallback_internal : fall back to kFsApplicationData when no path is found
	 */
	public static String getRawdataPathSub( Context act, String add_name, boolean use_cache, boolean use_sdcard, boolean fallback_internal ) {
		Context this_context = act; 
		if( this_context == null ) {
			// A null context is only logged, and the lookup proceeds with it.
			Logging.ErrorLog( logName, "Context is NULL" );
		}
		FileUtil.FileSystemType fs = use_cache ? FileUtil.FileSystemType.kFsApplicationCache : (use_sdcard ? FileUtil.FileSystemType.kFsSdCardAppData : FileUtil.FileSystemType.kFsApplicationData );
		// A null name always selects the "Current" folder in the application cache, whatever
		// use_cache and use_sdcard say.
		if( add_name == null ) {
			add_name = "Current";
			fs = FileUtil.FileSystemType.kFsApplicationCache;
		}
		add_name = "Raw/" + add_name + '/';
		// strip leading slashes and end with exactly one slash
		add_name = add_name.replaceAll( "[/]*(.*[^/])[/]*", "$1/" );
		String path = FileUtil.getWorkingFilename(add_name, fs, this_context );
		// The fallback to application data is tried only when the first file system gave no path.
		if (path == null && fallback_internal == true) {
			path = FileUtil.getWorkingFilename(add_name, FileUtil.FileSystemType.kFsApplicationData, this_context);
		}
		if (path == null) {
			Log.i(logName, "path == null");
			return null;
		}

		return path;
	}
	
	/**
	 * This empties the "Current" folder, so any frames captured there and not yet moved are lost.
	 */
	public static void initCurrent( Context cntxt ) {
		String path = getRawCachePath(cntxt, null);
		FileUtil.delete(path);
		FileUtil.mkPath(path);
	}
	

	/*! 
	 * count the saved raw data folders in the cache */ 
	public static int tmpRawCount( Context cntxt ) {

		int cnt = 0;
		
		ArrayList<String> directories = new ArrayList<>();
		
		String path = getRawCachePath(cntxt, null);
		File file = new File(path);
		// The parent of the "Current" cache folder is the Raw folder that holds the shot folders.
		// "Current" does not match the digit pattern, so it is never counted or pruned.
		String parent = file.getParent();

		File dir = new File(parent);
		File[] fs = dir.listFiles();
		if (fs != null) {
			int nfiles = fs.length;
			
			for (int i = 0; i < nfiles; i++) {
				String name = fs[i].getName();
				if (name.matches("^[0-9]+_[0-9]+$")) {
					String path_i = fs[i].getAbsolutePath();
					directories.add(path_i);
				}
			}
			// The count is 0 when the Raw folder cannot be listed.
			cnt = directories.size();
		}
				
		return cnt;
		
	}

	
	// delete the oldest raw data folders beyond the configured maximum
	public static void shiftRawData( Activity activity ) {
		
		NgtShtSettings settings = NgtShtSettings.getSettings( activity );
		
		ArrayList<String> directories = new ArrayList<String>();
		
		String path = getRawCachePath(activity, null);
		File file = new File(path);
		String parent = file.getParent();

		File dir = new File(parent);
		File[] fs = dir.listFiles();
		if( fs != null ) {
			int nfiles = fs.length;
			
			for( int i = 0; i < nfiles; i++ ) {
				String name = fs[i].getName();
				if( name.matches( "^[0-9]+_[0-9]+$" ) ) {
					String path_i = fs[i].getAbsolutePath();					
					directories.add(path_i);
				}
			}
			
			int data_dirs = directories.size();
			int thresh_cnt = settings.maxCacheCount;
			
			// A maxCacheCount of 0 or below turns pruning off entirely.
			if( thresh_cnt > 0 && data_dirs > thresh_cnt ) {
				
				ArrayList<String> sorted_list = SortCacheData( directories );
				
				// The list is sorted newest first, so indices from thresh_cnt up are the oldest
				// folders. For example, 7 folders with a maximum of 5 deletes sorted entries 5 and
				// 6 and keeps the 5 newest.
				for( int i = thresh_cnt; i < data_dirs; i++ ) {
					String delete_data = sorted_list.get(i);
					Log.i(logName, String.format("delete [%03d] %s", i , delete_data) );
				/* delete old data **/
					FileUtil.delete( delete_data );
				}
				
			}
			
			
		}		
		
	}
	
	/*! sort by folder name, newest first
	 *-----------------------------------------------------------------------*/
	private static ArrayList<String> SortCacheData(ArrayList<String> data) {
		Collections.sort(data, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				if( lhs == null || rhs == null ) {
					return 0;
				} else {
					// The strings are absolute paths that share one parent, so comparing them
					// orders by folder name.
					return rhs.compareTo(lhs); // descending
				}
			}
		});
		return data;
	}
	
	/*!
	 *	@brief	create the shooting-info file in the current raw data folder
	 *
	 *  @param[in] act           context
	 *  @param[in] capture_mode  shooting mode
	 *  @param[in] szRaw         raw image size
	 *  @param[in] szTrim        trim size
	 *  @param[in] rot           rotation
	 *  @param[in] nStitch       stitch count
	 *  @param[in] preview       camera preview to read the camera parameters from (may be null)
	 *  @return true if the file was recorded
	 */
	public static boolean initShootingInfo( Context act, int capture_mode, Size szRaw, Size szTrim, int rot, int nStitch
			, CamPreview preview ) {
		String curPath = getRawCachePath(act, null);
		// The folder must exist before the file is recorded into it.
		FileUtil.mkPath(curPath);
		
		String infoPath = curPath + "shootingInfo.sif";
				
		NdkCapture ndk = NdkCapture.getInstance();
		long shotInfo = ndk.createShootingInfo();
		ndk.set_ShootingInfo_mode(shotInfo, capture_mode);
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get( Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get( Calendar.HOUR_OF_DAY );
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		Log.i( NgtShtData.logName, String.format("[shooting-info] set %04d/%02d/%02d %02d:%02d:%02d",year,month,day,hour,min,sec));

		ndk.set_ShootingInfo_year( shotInfo, year );
		ndk.set_ShootingInfo_month( shotInfo, month );
		ndk.set_ShootingInfo_day( shotInfo, day );
		ndk.set_ShootingInfo_hour( shotInfo, hour );
		ndk.set_ShootingInfo_minute( shotInfo, min );
		ndk.set_ShootingInfo_second( shotInfo, sec );
		ndk.set_ShootingInfo_rawWidth( shotInfo, szRaw.getWidth() );
		ndk.set_ShootingInfo_rawHeight( shotInfo, szRaw.getHeight() );
		ndk.set_ShootingInfo_trimWidth( shotInfo, szTrim.getWidth() );
		ndk.set_ShootingInfo_trimHeight( shotInfo, szTrim.getHeight() );
		ndk.set_ShootingInfo_siRotation( shotInfo, rot );
		ndk.set_ShootingInfo_stitchCount( shotInfo, nStitch );
		Log.i( NgtShtData.logName, "stitchCount = " + nStitch );
	
		{
			// The identity matrix is recorded as the initial image transform.
			Matrix imgMatrix = new Matrix();
			float[] mtx = new float[9];
			imgMatrix.getValues(mtx);
			ndk.set_ShootingInfo_imgmtx(shotInfo, mtx);
		}
		
		// record the camera parameters
		if( preview != null ) {
			
			preview.dumpParams();
			
			ndk.set_ShootingInfo_focalLength( shotInfo, preview.focalLength(true));
			ndk.set_ShootingInfo_exposureCompensation(shotInfo, preview.evCorrection());
			ndk.set_ShootingInfo_iso( shotInfo, preview.iso(true) );
			ndk.set_ShootingInfo_iris( shotInfo, preview.iris() );
			ndk.set_ShootingInfo_whiteBalance( shotInfo, preview.whiteBalanceName() );
		
		}	
		
		boolean ret = ndk.recordShootingInfo(shotInfo, infoPath);
		// The native info is freed whether or not recording succeeded.
		ndk.deleteShootingInfo(shotInfo);
		return ret;
	}

	public boolean setSaved( boolean b ) {
		if( shootingInfo != 0 ) {
			// The change is written to the file at once; the method returns false on every path.
			ndkCap.set_ShootingInfo_saved( shootingInfo, b );
			ndkCap.recordShootingInfo(shootingInfo, infoName);
		}
		return false;
	}
	
	public boolean setShared( boolean b ) {
		if( shootingInfo != 0 ) {
			ndkCap.set_ShootingInfo_shared( shootingInfo, b );
			ndkCap.recordShootingInfo(shootingInfo, infoName);
		}
		return false;
	}
	
	/************************************************************************
	 *	@brief	save a captured frame into the current raw data folder
	 *
	 *  @param[in] act     context
	 *  @param[in] data    captured image data
	 *  @param[in] format  image format
	 *  @param[in] frame   frame index
	 */
	public static boolean saveCaptureImage(Context act, byte[] data, int w, int h, int format, int frame ) {
		String path = "";
		try {
			NdkCapture ndk = NdkCapture.getInstance();
			path = getRawCachePath(act, null);
			if( ndk.captureImage(data, w,h, format, frame, path) == false ) {
				Logging.ErrorLog(logName, String.format("failed to save file : %s[%d]",path,frame));
				return false;
			} else {
				return true;
			}
		} catch( Exception e ) {
			// Any exception from the native capture is logged and reported as false.
			Logging.ErrorLog(logName, "Exceptoin : " + e );
			return false;
		}
		
	}

	/*!
	 *	@brief	add a frame to the bulb image
	 *
	 *  @param[in] data             captured image data
	 *  @param[in] format           image format
	 *  @param[in] frame            frame index
	 *  @param[in] exposureSeconds  exposure time of the frame
	 */
	public static boolean addBulbImage(byte[] data, int w, int h, int format, int frame, float exposureSeconds ) {
		boolean ret = false;
		
		NdkCapture ndk = NdkCapture.getInstance();
		if( ndk.addBulbImage(data, w, h, format, frame, exposureSeconds) == false ) {
			Logging.ErrorLog(logName, String.format("failed to add bulb image : frame %d", frame));
		} else {
			ret = true;
		}
		return ret;
	}	
	
	/*!
	 *	@brief	write the location into the current shooting info
	 *
	 *  @param[in] act    context
	 *  @param[in] lon    longitude
	 *  @param[in] lat    latitude
	 *  @param[in] alt    altitude
	 */
	public static void setLocation(Context act, double lon, double lat, double alt) {
		// This reads the info file made by initShootingInfo and, if it cannot be loaded, logs and
		// returns without writing.
		String path = getRawCachePath(act, null );
		String infoPath = path + String.format("shootingInfo.sif");
		NdkCapture ndk = NdkCapture.getInstance();
		long shootingInfo = ndk.loadShootingInfo(infoPath);
		if (shootingInfo == 0) {
			Logging.ErrorLog(NgtShtData.logName, String.format("[shooting-info] can't load shooting-info : %s", infoPath));
			return;
		}
		ndk.set_ShootingInfo_longitude( shootingInfo, lon );
		ndk.set_ShootingInfo_latitude( shootingInfo, lat );
		ndk.set_ShootingInfo_altitude( shootingInfo, alt );
		ndk.recordShootingInfo(shootingInfo, infoPath);
		ndk.deleteShootingInfo(shootingInfo);
	}
	

	/*!
	 *	@brief	finish the current shot and rename its folder after the shooting time
	 *
	 *  @param[in] act       context
	 *  @param[in] addbulb   save the bulb image
	 *  @return path of the renamed folder
	 */
	public static String fixShootingInfo( Context act, boolean addbulb ) {

		String curPath = getRawCachePath(act, null);
		String infoPath = curPath + String.format("shootingInfo.sif");

		NdkCapture ndk = NdkCapture.getInstance();
		
		long shootingInfo = ndk.loadShootingInfo(infoPath);
		if (shootingInfo == 0) {
			Logging.ErrorLog(NgtShtData.logName, String.format("[shooting-info] can't load shooting-info : %s", infoPath));
		}
		
		if( addbulb ) {
			// The bulb image is saved into the "Current" folder before the move below, so it
			// travels with the shot.
			ndk.saveBulbImage(curPath, true);
		}
		
		long year = ndk.get_ShootingInfo_year(shootingInfo);
		long month = ndk.get_ShootingInfo_month(shootingInfo);
		long day = ndk.get_ShootingInfo_day(shootingInfo);
		long hour = ndk.get_ShootingInfo_hour(shootingInfo);
		long minute = ndk.get_ShootingInfo_minute(shootingInfo);
		long second = ndk.get_ShootingInfo_second(shootingInfo);
		
		Log.i( NgtShtData.logName, 
				String.format("[shooting-info] folder-rename %04d/%02d/%02d %02d:%02d:%02d : %s",year,month,day,hour,minute,second, infoPath));
				
		// A year of 0 is only logged; the folder is still moved, to a name made of zeros.
		if (year == 0) {
			Logging.ErrorLog(NgtShtData.logName, String.format("[shooting-info] bad shooting info : %s", infoPath ));
		}
		
		ndk.deleteShootingInfo(shootingInfo);
		
		// move the current folder to one named after the shooting time
		String newPath = getRawCachePath(act, String.format(Locale.US, "%04d%02d%02d_%02d%02d%02d", year,month,day,hour,minute,second ));
		FileUtil.move(curPath,newPath);
		
		return newPath;
	}
	
	/************************************************************************
	 *	@brief	whether the raw data is stored in one of the saved raw data folders
	 */
	public boolean isSavedRaw(Context act) {
		return isSavedRaw( act, dataPath );
	}
	/**
	 * File.getName drops a trailing slash, so "x/abc/" yields "abc".
	 */
	public static boolean isSavedRaw(Context act, String path) {
		File temp = new File(path);
		String name = temp.getName();
		String saved_path = NgtShtData.getRawdataPath(act, name, true, false);
		String work_path = NgtShtData.getRawdataPath(act, name, false, false);
		
		// This is exact string equality, so path must be spelled exactly as getRawdataPath returns
		// it.
		if( saved_path != null && path.contentEquals(saved_path) ) {
			return true;
		}
		if( work_path != null && path.contentEquals(work_path) ) {
			return true;
		}
		return false;
	}
	/************************************************************************
	 *	@brief	move the raw data into the raw data storage folder
	 *
	 *  @param[in] cntxt : context
	 *  @param[in] use_sdcard : store under kFsSdCardAppData instead of kFsApplicationData
	 */
	public boolean saveRaw_internal(Context cntxt, boolean use_sdcard ) {
		String saved_path = saveRaw_internal(cntxt, this.dataPath, use_sdcard, true);
		if( saved_path != null ) {
			// dataPath changes only when the move reports a path.
			this.dataPath = saved_path;
			return true;
		}
		return false;
	}
	public static String saveRaw_internal(Context cntxt, String curr, boolean use_sdcard,boolean fallback_internal) {
		File temp = new File(curr);
		String name = temp.getName();
		
		String work_path = NgtShtData.getRawdataPath(cntxt, name, use_sdcard, fallback_internal );
		if( work_path == null ) return null;
		// If the data is already at the target, or the target exists, that path is returned and
		// nothing is moved.
		if( curr.contentEquals(work_path) ) {
			return work_path;
		}
		
		if( FileUtil.isExist(work_path) ) {
			// already exists
			return work_path;
		}
		
		Log.i(logName, "save Raw Data : " + curr + " => " + work_path );
		
		// move through a ".tmp" folder first
		String tmp = NgtShtData.getRawdataPath(cntxt, name + ".tmp", use_sdcard, fallback_internal );

		boolean ret = false;
		if( tmp != null ) {
			ret = FileUtil.move(curr, tmp);
		}
		if( ret ) {
			if( !FileUtil.move(tmp, work_path ) ) {
				// the data goes back where it was, so curr still holds it
				FileUtil.move(tmp, curr);
				work_path = null;
			}
		} else {
			FileUtil.delete(tmp);
			work_path = null;
		}
		return work_path;
	}
	
	// --------------------------------------------------------------------------------------------
	
	public static Bitmap createIcon(Bitmap bm, int width, int height ) {
		
		if( bm == null ) { 
			Logging.ErrorLog(logName, "bm==null" );
			return null;
		}
		
		int bmw = bm.getWidth();
		int bmh = bm.getHeight();
		
		// centered square crop
		int size = Math.min( bmw, bmh );
		
		// Centered square crop. For example, 4000x3000 gives size 3000, x0 500 and y0 0.
		int x0 = (bmw - size) / 2;
		int y0 = (bmh - size) / 2;

		// A non-positive width or height selects a 240x240 icon; updateIcon relies on this by
		// passing 0,0.
		if( width <= 0 || height <= 0 ) {
			width = NgtShtSettings.RawIconSize;
			height = NgtShtSettings.RawIconSize;
		}
				 
		Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        
        Rect srcRect = new Rect();
        srcRect.left = x0;
        srcRect.top  = y0;
        srcRect.right = srcRect.left + size;
        srcRect.bottom = srcRect.top + size;
        
        // When the source has a zero side nothing is drawn, and a blank transparent bitmap is
        // returned.
        if( width > 0 && height > 0 && size > 0 ) {
	        Rect dstRect = new Rect();
	        dstRect.left = 0;
	        dstRect.right = width;
	        dstRect.top = 0;
	        dstRect.bottom = height;
	        
	        canvas.drawBitmap(bm, srcRect, dstRect, paint);
        }
        return target;
	}
	
	// create the icon image and write it to icon.jpg in the data folder
	public Bitmap updateIcon(Bitmap editBmp ) {
		if( editBmp == null ) {
			// Without a bitmap, the edited image (or frame 0) is drawn at trim size. If that is
			// null, createIcon logs and no file is written.
			editBmp = getBitmap(-1, 1.0f);
		}
		editBmp = createIcon(editBmp,0,0);
		if( editBmp != null ) {
			try {
				int bmpLen = 0;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] bmpBytes = null;
				// JPEG quality is 100. Failures while writing are logged, and the icon is still
				// returned.
				editBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bmpBytes = bos.toByteArray();
				bmpLen = bmpBytes.length;
				bos.close();
				String path = dataPath + "icon.jpg";
				FileOutputStream fos = new FileOutputStream(path);
				try {
					fos.write(bmpBytes,0,bmpLen);
					fos.flush();
				} finally {
					fos.close();
				}
			} catch( Exception e ) {
				Logging.ErrorLog(logName, "failed to write icon : " + e);
			}
		}
		
		// Returns the square icon, not the bitmap passed in.
		return editBmp;
	}
}
