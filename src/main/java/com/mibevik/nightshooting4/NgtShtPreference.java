/*
 * Activity screen that shows and edits the values in the NgtShtSettings object. Each widget change
 * is written into that object at once, and settings.save in onPause writes it to storage. onCreate
 * reads the per-camera picture sizes passed as intent extras and sets up the size, cache-count,
 * language and shutter-limit spinners. initPreference runs on every onStart and after a reset, and
 * refreshes the other widgets from the settings. Large cache counts and some picture sizes need
 * settings.paid, so choosing them leads to purchase prompts that go through purchaseAction and the
 * billing object reached through NgtShtShooting. Choosing SD card storage starts a folder-picker
 * flow that stores persistable URI grants, and the flags initializing, queryPurchase and
 * disableSdcardAction stop the code's own setSelection calls from raising dialogs or side effects.
 */
package com.mibevik.nightshooting4;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.mibevik.camera.CamPreview;
import com.mibevik.common.ButtonUtil;
import com.mibevik.common.FileUtil;
import com.mibevik.common.Logging;
import com.mibevik.common.ModalDialog;
import com.mibevik.common.ModalView;
import com.mibevik.nightshooting4.util.InfoDialogs;
import com.mibevik.nightshooting4.util.RunnableWithArg;
import com.mibevik.nightshooting4.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NgtShtPreference extends Activity {
	private static final String logName = "NgtShtPreference";
	/**
	 * Intent extra keys for the front and back camera size lists; onCreate reads each one as an
	 * ArrayList<Integer> of alternating width and height values.
	 */
	public final static String exCameraSizeF = "CameraSizeF";
	public final static String exCameraSizeB = "CameraSizeB";

	/**
	 * Request codes passed to startActivityForResult. onActivityResult branches on them, so the
	 * two values must differ.
	 */
	private static final int REQUEST_SDCARD_GALLERY_CODE = 1024 * 4 + 1;	//ギャラリー用
	private static final int REQUEST_SDCARD_RAWDATA_CODE = 1024 * 4 + 2;	//RAWデータ用

	/**
	 * Kept so that anonymous listeners and dialog callbacks can reach the activity without
	 * qualifying this.
	 */
	private Activity mAct = this;
	/**
	 * Main-thread handler, used only for the delayed resets of initializing and queryPurchase.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private NgtShtSettings settings;
	private CamPreview mCamera;
	/**
	 * Grid of size spinners indexed [camera][preset], rebuilt by every setupPhotoSize call; camera
	 * 0 is the back camera and 1 the front.
	 */
	private Spinner [][] size_spn;
	/**
	 * Per-camera size lists whose index matches the first index of size_spn; spinner positions
	 * index straight into these lists.
	 */
	private List<Size>[] cameraSize;
	private RelativeLayout tos_cover;
	private InfoDialogs infoDialogs;

	/**
	 * True for the first second after each onResume. While it is set, the photo-size listener
	 * still saves the choice but shows no purchase prompt.
	 */
	private boolean initializing = true;
	/**
	 * Set by onSdcardSpin just before a programmatic setSelection, so that the next SD spinner
	 * callback is swallowed instead of running setUseSdCard again.
	 */
	private boolean disableSdcardAction = false;
	/**
	 * Cleared for two seconds after a settings reset; it has the same effect on the photo-size
	 * prompt as initializing.
	 */
	private boolean queryPurchase = true;
	/**
	 * Height of the purchase row, captured the first time the row is collapsed. A value of 0 means
	 * it was never recorded, and showPurchaseLine then leaves the row as it is.
	 */
	private int orgBuyHeight = 0;
	/**
	 * Set by the contact dialog's buttons to one of the kMailType constants and read by sendMail
	 * to pick the subject; any other value, such as the initial 0, keeps the default subject.
	 */
	private int mailType;
	private final int kMailType_Suggest = 1;
	private final int kMailType_Trouble = 2;
	private final int kMailType_Others  = 3;

	/**
	 * Runs release after the superclass finalizer, even if that finalizer throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			release();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.i(logName, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngt_sht_preference);

		// Every handler below writes into this settings object; the changes reach storage only
		// through settings.save in onPause.
		settings = NgtShtSettings.getSettings(this);

		Intent intent = getIntent();
		ArrayList<Integer> exF = intent.getIntegerArrayListExtra(exCameraSizeF);
		ArrayList<Integer> exB = intent.getIntegerArrayListExtra(exCameraSizeB);


		// 0 : バックカメラ, 1 : フロントカメラ
		cameraSize = new List[2];

		// Each extra is a flat list of width and height pairs. For example, [4000, 3000, 1920,
		// 1080] gives two sizes, 4000x3000 and 1920x1080. A missing extra gives an empty list, and
		// an odd trailing value is dropped because the pair count is size()/2.
		for (int icam = 0; icam < 2; icam++){
			cameraSize[icam] = new ArrayList<Size>();
			cameraSize[icam].clear();

			ArrayList<Integer> ex = null;
			switch(icam){
			case 0:	ex = exB;	break;
			case 1:	ex = exF;	break;
			default: continue;
			}
			int cnt = (ex != null) ? (ex.size()/2) : 0;
			for (int i = 0; i < cnt; i++){
				Size s = new Size(
					ex.get(i*2 + 0), ex.get(i*2 + 1) );
				cameraSize[icam].add(s);
				Log.i(logName, "camera size[" + icam + "] = " + s.getWidth() + " x " + s.getHeight());

			}
			Logging.InfoLog(logName, "Camera(%d) size %d types", icam, cameraSize[icam].size());
		}
		// This must run after cameraSize is filled, because each size spinner lists cameraSize
		// entries; initPreference runs it again from onStart.
		setupPhotoSize();
		setupCacheDataCount();

		//----言語
		{
			Spinner spinner = findViewById(R.id.pref_language_spn);
			// The selected position is stored as languageId and restored with setSelection, so the
			// order of the spinner's entries defines the ids.
			spinner.setSelection(settings.languageId);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Spinner spinner = (Spinner) parent;
					long _id = spinner.getSelectedItemId();
					settings.languageId = (int)_id;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}


		//---- Max Shutter Speed
		{
			Spinner spinner = findViewById(R.id.pref_maxshutterspeed_spn);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
			TypedArray ar = getResources().obtainTypedArray(R.array.pref_maxshutterspeed);
			for(int i=0; i<ar.length(); i++){
				adapter.add(String.format(" %s ", ar.getString(i)));
			}
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Spinner spinner = (Spinner) parent;
					long _id = spinner.getSelectedItemId();
					// The position maps to a limit of (10 - position) / 10, clamped to 0.1..1.0.
					// Position 0 gives 1.0, position 3 gives 0.7, and position 9 or beyond gives
					// 0.1.
					float num = 10 - (int)_id;
					float lmt = num / 10.0f;
					if(lmt < 0.1f) lmt = 0.1f;
					if(lmt > 1.0f) lmt = 1.0f;
					settings.maxShutterSpeedLimit = lmt;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Inverse of the listener's mapping. Adding 0.5 rounds the product, so 0.7 gives 7 and
			// then position 3 even if the float product falls just under 7; the result is clamped
			// to 0..9.
			int id = 10 - (int)(settings.maxShutterSpeedLimit * 10 + 0.5f);
			if(id < 0) id = 0;
			spinner.setSelection(id > 9 ? 9 : id);
		}

    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ngt_sht_shooting, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action, and every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onStart() {
		Log.i(logName, "onStart()");
		{
			// Widgets are refreshed from settings on every start, before super.onStart. Returning
			// from another screen or from the folder picker therefore shows the current values.
			initPreference();
		}
		super.onStart();
	}

	@Override
	public void onRestart() {
		Log.i(logName, "onRestart()");
		super.onRestart();
	}

	@Override
	public void onResume() {
		Log.i(logName, "onResume()");
		super.onResume();
		{//---- super.onResume()よりは後に
			// A paid user never sees the purchase row; the first collapse also records the row's
			// original height in orgBuyHeight.
			if(settings.paid) hidePurchaseLine();
			// Reset on every resume, so that spinner callbacks produced by setup during the next
			// second count as initialization.
			initializing = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initializing = false;
				}
			}, 1000);
		}
	}

	@Override
	public void onPause() {
		Log.i(logName, "onPause()");
		if(settings != null){
			// This is the only place where the edited settings are written to storage.
			settings.save(this);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(logName, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(logName, "onDestroy()");
		{
			release();
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The menu key is consumed so that no options menu opens; the back key and all other keys
		// fall through to the default dispatch.
		if ( event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			//戻るボタンが押された
			if(event.getAction()== KeyEvent.ACTION_DOWN){
			}else if(event.getAction()== KeyEvent.ACTION_UP){
			}
		}else if ( event.getKeyCode()==KeyEvent.KEYCODE_MENU) {
			//メニューボタンが押された
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	private void initPreference(){
		{
			TextView tv = findViewById(R.id.pref_app_version_text);
			// The version text is a fixed literal and is not read from package info.
			tv.setText("4.14.1");
			tv.setClickable(true);
			final NgtShtPreference act = this;
			// Each initPreference call installs a fresh listener and makes the label clickable
			// again, so the tap count restarts at every onStart. The seventh tap shows the
			// purchase row and prepares billing, after which the label stops taking clicks.
			tv.setOnClickListener(new View.OnClickListener() {
				private int clickTimes = 0;
				@Override
				public void onClick(View view) {
					clickTimes++;
					if(clickTimes >= 7){
						showPurchaseLine();
						view.setClickable(false);		//一度押されたらもう反応しない
						NgtShtShooting.checkBillMan();
						NgtShtShooting.billMan.prepareBilling((Activity)act, null);
					}
				}
			});
		}
		{
			TextView tv = findViewById(R.id.pref_os_version_text);
			String ver = String.format("%s", Build.VERSION.RELEASE);
			tv.setText(ver);
		}
		{
			// The stored YUV format name is shown read-only; no handler here changes it.
			String str = settings.yuv_format;
			TextView tv = findViewById(R.id.pref_yuv_format_text);
			tv.setText(str);
		}
		// setupCacheDataCount also ran in onCreate; running it again here rebuilds its adapter and
		// listener from the current settings.
		setupEditorMode();
		setupSdcardMode();
		setupCacheDataCount();

		// Passing null to the toggle handlers copies each stored flag into its switch without
		// changing settings.
		onGeotag(null);
		onAutoSaveJpeg(null);
		onNotifyFlash(null);
		onVolumeButton(null);
		{
			View v = findViewById(R.id.pref_revyuv);
			// The NV12 switch row stays invisible until doneManualSelectYuv is set; because
			// INVISIBLE is used, the row still takes its space in the layout.
			if(settings.doneManualSelectYuv) {
				v.setVisibility(View.VISIBLE);
			}else{
				v.setVisibility(View.INVISIBLE);
			}
			onRevyuv(null);
		}

		// Rebuilds the size spinners so that presets restored by a reset or changed elsewhere are
		// shown.
		setupPhotoSize();

	}

	//編集選択
	private void setupEditorMode(){
		// Entries are added in the fixed order edit, save RAW, query. ArrayAdapter item ids equal
		// positions, so editorMode values 0, 1 and 2 stand for those choices.
		Spinner spinner = findViewById(R.id.pref_camera_editor_spn);
		{
			{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
				adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);
				for(int i=0; i<3; i++) {
					switch (i){
						case 0:
							adapter.add(String.format(" %s ", getString(R.string.pref_editor_edit)));
							break;
						case 1:
							adapter.add(String.format(" %s ", getString(R.string.pref_editor_saveraw)));
							break;
						case 2:
							adapter.add(String.format(" %s ", getString(R.string.pref_editor_query)));
							break;
					}
				}
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						Spinner spinner = (Spinner) parent;
						long _id = spinner.getSelectedItemId();
						Log.i(logName, "Selected[編集] (" + _id + ") " + spinner.getSelectedItem());
						settings.editorMode = (int)_id;
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				spinner.setSelection(settings.editorMode);
			}
		}
	}

	//SDカードモード (0 : 内部ストレージ, 1 : SDカード)
	private void setupSdcardMode(){
		// Position 0 is internal storage and position 1 the SD card; onSdcardSpin compares this
		// position with useSdCard.
		Spinner spinner = findViewById(R.id.pref_camera_sdcard_spn);
		{
			{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
				adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);
				for(int i=0; i<2; i++) {
					if(i == 0){
						adapter.add(String.format(" %s ", getString(R.string.pref_camera_sdcard_internal)) );
					}else{
						adapter.add(String.format(" %s ", getString(R.string.pref_camera_sdcard_sdcard)) );
					}
				}
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Consumes the single callback caused by onSdcardSpin's own setSelection,
						// so a programmatic change never opens the picker.
						if(disableSdcardAction){
							disableSdcardAction = false;
						}else{
							Spinner spinner = (Spinner) parent;
							long _id = spinner.getSelectedItemId();
							Log.i(logName, "Selected[SDCard] (" + _id + ") " + spinner.getSelectedItem());
							boolean useSdCard = (_id == 1);
							String rootPath = FileUtil.oldApi_searchSdCardPath();
							setUseSdCard(useSdCard, rootPath);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Aligns the spinner with the stored useSdCard after the listener is attached; the
				// disable flag stops this from starting the SD flow.
				onSdcardSpin();
			}
		}
	}
	private void onSdcardSpin(){
		// The flag is set only when the shown position differs, because setSelection to the
		// current position produces no callback that would clear the flag.
		int idx = settings.useSdCard ? 1 : 0;
		Spinner spinner = findViewById(R.id.pref_camera_sdcard_spn);
		if(idx != spinner.getSelectedItemId()){
			disableSdcardAction = true;
			spinner.setSelection(idx);
		}
	}
	private Uri getSdCardDCIM(String rootPath){
		String rt = rootPath.replace("/storage/", "content://com.android.externalstorage.documents/tree/" );
		Uri uri = Uri.parse(rt + "%3ADCIM");
		return uri;
	}
	/**
	 * Turning the SD card on only sets the flag and asks the user to pick the DCIM folder;
	 * onActivityResult decides whether the setting stays on once the picker returns. Turning it
	 * off just clears the flag.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setUseSdCard(boolean useSdCard, String rootPath){
		settings.useSdCard = useSdCard;
		if (useSdCard) {
			Uri uri = settings.sdGalleryUri;
			String uri_str = "";
			DocumentFile sdDir_dcim = null;
			if(uri != null) {
				uri_str = uri.toString();
				sdDir_dcim = DocumentFile.fromTreeUri(this, uri);
				if(sdDir_dcim != null && sdDir_dcim.exists()) sdDir_dcim.canWrite();
			}
			boolean isPrimary = uri_str.contains("primary");
				String title = getString(R.string.select_sdcard);
				String message = getString(R.string.select_sdcard_dcim);
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setTitle(title);
				alertDlg.setMessage(message);
				alertDlg.setCancelable(false);
				// OK opens the folder picker with the gallery request code. The dialog is not
				// cancelable, so OK is the only way to close it.
				alertDlg.setPositiveButton(
					"OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectSdCard(null, REQUEST_SDCARD_GALLERY_CODE);
							}
						});
				alertDlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
				alertDlg.create();
				alertDlg.show();
		}
	}

	/**
	 * Shows a dismissable notice that no SD card could be used; it changes no settings itself.
	 */
	private void sdcard_error(){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		String title = getString(R.string.no_sdcard_title);
		String message = getString(R.string.no_sdcard);
		alertDlg.setTitle(title);
		alertDlg.setMessage(message);
		alertDlg.setCancelable(true);
		alertDlg.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.create();
		alertDlg.show();
	}
	/**
	 * Returns the first removable volume in the order the system lists them, or null when there is
	 * none; getStorageVolumes needs API 24.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private StorageVolume getSDCardVolume(Context context) {
		StorageManager mgr = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		//マストはAPI 24
		List<StorageVolume> vl = mgr.getStorageVolumes();

		for (int i=0; i<vl.size(); i++) {
			StorageVolume sv = vl.get(i);
			if (sv.isRemovable()) {
				return sv;
			}
		}
		return null;
	}
	/**
	 * Below Android R the generic tree picker opens. From R on, the picker is aimed at the
	 * removable volume, and that volume's root directory is also recorded in sdRawUri as a file
	 * URI.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void selectSdCard(Uri pickerUri, int REQUEST_CODE) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(intent, REQUEST_CODE);
			}else{
				StorageVolume vol = getSDCardVolume(this);
				if (vol != null) {
					settings.sdRawUri = Uri.fromFile(vol.getDirectory());
					Intent intent = vol.createOpenDocumentTreeIntent();
					startActivityForResult(intent, REQUEST_CODE);
				}else{
					sdcard_error();
				}
			}
		}
		catch (Exception e) {
			// Any exception, such as no activity being able to handle the picker intent, reports
			// the error, turns the SD card setting off and realigns the spinner.
			Logging.ErrorLog(logName, "exception in selectSdCard();");
			sdcard_error();
			settings.useSdCard = false;
			onSdcardSpin();
		}
	}

	/**
	 * Handles folder-picker results for the RAW and gallery request codes and decides whether SD
	 * card use stays on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if(requestCode == REQUEST_SDCARD_RAWDATA_CODE && resultCode == Activity.RESULT_OK ){
			Uri uri = resultData.getData();
			String path = uri.getPath();
			try {
				ContentResolver resolver = getContentResolver();
				// A persistable read/write grant keeps access to the chosen tree across app
				// restarts; if taking it fails, the SD card setting is turned off.
				resolver.takePersistableUriPermission(uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				);
				settings.sdRawUri = uri;
				Log.i(logName, "sdcard Raw path : " + path);
			}catch(Exception e){
				Logging.ErrorLog(logName, "sdcard Raw path : " + path + " : " + "failed take persistable uri permission");
				sdcard_error();
				settings.useSdCard = false;
				onSdcardSpin();
			}
		}else if(requestCode == REQUEST_SDCARD_GALLERY_CODE && resultCode != Activity.RESULT_OK ){
			// The picker was cancelled: no gallery folder is granted, so the SD card goes off.
			settings.useSdCard = false;
			onSdcardSpin();
		}else if(requestCode == REQUEST_SDCARD_GALLERY_CODE && resultCode == Activity.RESULT_OK ){
			Uri uri = resultData.getData();
			String path = uri.getPath();
			try {
				ContentResolver resolver = getContentResolver();
				resolver.takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				);
				// sdGalleryUri is replaced before the folder checks below, so it holds the last
				// granted tree even when that tree is then rejected.
				settings.sdGalleryUri = uri;
				Log.i(logName, "sdcard path : " + path);
			}catch(Exception e){
				Logging.ErrorLog(logName, "sdcard path : " + path + " : " + "failed take persistable uri permission");
				sdcard_error();
				settings.useSdCard = false;
				onSdcardSpin();
				return;
			}
			// A tree on the primary volume is internal shared storage rather than a card, so the
			// SD option is turned off without a message.
			if(path.contains("/tree/primary")){
				settings.useSdCard = false;
				onSdcardSpin();
				return;
			}
			//URIの末尾が"DCIM"の場合のみ受け付ける
			DocumentFile sdDir = DocumentFile.fromTreeUri(this, uri);
			String uri_str = uri.toString();
			boolean createdDcim = false, failedSubDir = false;
			String message = null, title = null;
			// A tree URI ends in the encoded colon %3A when the volume root is picked, e.g.
			// .../tree/ABCD-1234%3A. In that case DCIM is looked up and created if missing, but
			// the pick is still rejected so that the user chooses DCIM itself.
			if(uri_str.endsWith("%3A")){
				// ROOT dir
				DocumentFile sdDir_dcim = sdDir.findFile("DCIM");
				if(sdDir_dcim == null){
					//作成を試みる
					sdDir_dcim = sdDir.createDirectory("DCIM");
					if(sdDir_dcim != null){
						createdDcim = true;
						Log.i(logName, "selected root folder and then created DCIM : " + uri_str);
					}else{
						failedSubDir = true;
						Log.i(logName, "selected root folder and then failed to create DCIM : " + uri_str);
					}
				}else{
					Log.i(logName, "selected root folder and then DCIM exists : " + uri_str);
				}
			}else if(uri_str.endsWith("DCIM")) {
				// Only a tree ending in DCIM, such as ...%3ADCIM, returns here with useSdCard
				// still on. A subfolder such as ...%3ADCIM%2FCamera matches only the contains test
				// and is rejected.
				Log.i(logName, "selected DCIM! : " + uri_str);
				return;
			}else if(uri_str.contains("DCIM")) {
				Log.i(logName, "selected subordinate of 'DCIM' : " + uri_str);
			} else {
				Log.i(logName, "selected other than 'DCIM' : " + uri_str);
			}
			// Every path that reaches this point turns the SD option off first; the retry dialog's
			// OK turns it back on and reopens the picker.
			settings.useSdCard = false;
			onSdcardSpin();
			// A failed DCIM creation, a DCIM found or created at the root, and any other rejected
			// folder each get their own message.
			if(failedSubDir){
				title = getString(R.string.select_sdcard);
				message = getString(R.string.select_sdcard_failed);
			}else if(createdDcim){
				title = getString(R.string.select_sdcard);
				message = getString(R.string.select_sdcard_dcim_retry);
			}else{
				title = getString(R.string.select_sdcard);
				message = getString(R.string.select_sdcard_dcim_retry2);
			}

			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle(title);
			alertDlg.setMessage(message);
			// When DCIM could not be created, the dialog has no button and can be dismissed.
			// Otherwise it is modal, and OK restarts the picker.
			if(failedSubDir) {
				alertDlg.setCancelable(true);
			}else {
				alertDlg.setCancelable(false);
				alertDlg.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							settings.useSdCard = true;
							onSdcardSpin();
							selectSdCard(null, REQUEST_SDCARD_GALLERY_CODE);
						}
					});
				alertDlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
			}
			alertDlg.create();
			alertDlg.show();
		}
	}


	private void setupCacheDataCount(){
		// A count of 0 stands for unlimited. The list is in ascending order except for that final
		// unlimited entry.
		class CacheItem {
			public String name;
			public int count;
			CacheItem(String name_,int count_){name=name_;count=count_;}
		}
		List<CacheItem> cnt_list = new ArrayList<>();
		{
			cnt_list.add(new CacheItem("10",10));
			cnt_list.add(new CacheItem("20",20));
			cnt_list.add(new CacheItem("50",50));
			cnt_list.add(new CacheItem("100",100));
			cnt_list.add(new CacheItem("200",200));
			cnt_list.add(new CacheItem(getString(R.string.cacheInf),0));
		}

		final Spinner _spn = findViewById(R.id.pref_camera_cachemax_spn);
		// After the adapter loop, def_idx holds the position of the 10 entry and inf_idx that of
		// the unlimited entry, 0 and 5 for this list.
		int cnt, idx = 0, def_idx = -1, inf_idx = -1;
		int sel_idx = 0;

		cnt = cnt_list.size();
		{
			{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
				adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);

				for (idx = 0; idx < cnt; idx++) {
					CacheItem item = cnt_list.get(idx);
					adapter.add(item.name);
					if(item.count == 0)  inf_idx = idx;
					if(item.count == 10) def_idx = idx;
				}
				_spn.setAdapter(adapter);

				int count = settings.maxCacheCount;
				// The stored count selects the first entry that is at least as large, so 30
				// selects 50 at position 2. A count above 200 matches nothing and leaves position
				// 0 selected.
				if(count != 0) {
					for (idx = 0; idx < cnt; idx++) {
						CacheItem item = cnt_list.get(idx);
						if(count <= item.count){
							sel_idx = idx;
							break;
						}
					}
				}else{
					sel_idx = inf_idx;		//Infinity
				}
				_spn.setSelection(sel_idx);
				final int _constraintIdx = def_idx;

				_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							Spinner spinner = (Spinner) parent;
							int _id = (int)spinner.getSelectedItemId();
							int cnt_ = cnt_list.size();
							// A position outside the list falls back to a count of 10.
							int count = (_id < 0 || _id >= cnt_) ? 10 : cnt_list.get(_id).count;
							int newCount = 10;
							// Without a purchase only the 10 entry is accepted. Choosing 20 to 200
							// or unlimited snaps the spinner back to 10, stores 10 at once and
							// offers the purchase.
							if (!settings.paid && (count == 0 || count > 10)) {
								final int reqCnt = count;
								final int reqIdx = _id;

								//未購入時の上限(10枚)に戻す
								_spn.setSelection(_constraintIdx);

								//未購入なのに、10枚を超える枚数/無制限が選ばれた場合
								//購入を促すダイアログを出す
								String title = mAct.getString(R.string.constraint_tmpraw_title);
								String message = mAct.getString(R.string.constraint_tmpraw_msg);

								// Each button map holds its label under name and a Runnable, or
								// null for Cancel, under action for ModalDialog.
								ArrayList<Map<String, Object>> buttons = new ArrayList<Map<String, Object>>() {{
									 add(new HashMap<String, Object>() { {
											 put("name", mAct.getString(R.string.constraint_tmpraw_buy));
											 put("action", new Runnable() { @Override public void run() {
												 // If billing succeeds and settings.paid is then
												 // true, the requested position and count are
												 // applied. That reselection fires this listener
												 // again, now with paid set, so the count is
												 // accepted.
												 purchaseAction(new Runnable() { @Override public void run() {
													 if (settings.paid) {
														 Logging.InfoLog("NgtShtPreference", "[purchase] succeeded to purchase");
														 _spn.setSelection(reqIdx);
														 settings.maxCacheCount = reqCnt;
													 } else {
														 Logging.InfoLog("NgtShtPreference", "[purchase] failed to purchase");
													 }
												 } });
											 }});
										 }});
										 add(new HashMap<String, Object>() {{
											 put("name", mAct.getString(R.string.constraint_tmpraw_cancel));
											 put("action", null);
										 }});
										 }
									 };
								ModalDialog.show(NgtShtPreference.this.mAct, title, message, buttons, null);
							}else{
								newCount = count;
							}
						// Runs for both branches: newCount is 10 after a refused choice, and
						// otherwise it is the chosen count, with 0 for unlimited.
						settings.maxCacheCount = newCount;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}
	}

	/**
	 * Two-way handler: with a null view it copies settings.geoTag into the switch, and with a view
	 * it stores the switch state; clicks must first pass ButtonUtil.isClickable.
	 */
	public void onGeotag(View view) {
		if (view != null && !ButtonUtil.isClickable(this)) {
			return;
		}
		if(view == null){
			ToggleButton tb = findViewById(R.id.pref_geotag_switch);
			tb.setChecked(settings.geoTag);
		}else{
			ToggleButton tb = (ToggleButton)view;
			boolean on = tb.isChecked();
			settings.geoTag = on;
		}
	}

	/**
	 * Same two-way pattern as onGeotag, applied to yuvFormat_useNV12.
	 */
	public void onRevyuv(View view) {
		if (view != null && !ButtonUtil.isClickable(this)) {
			return;
		}
		if(view == null){
			ToggleButton tb = findViewById(R.id.pref_revyuv_switch);
			tb.setChecked(settings.yuvFormat_useNV12);
		}else{
			ToggleButton tb = (ToggleButton)view;
			boolean on = tb.isChecked();
			settings.yuvFormat_useNV12 = on;
		}
	}

	/**
	 * Same two-way pattern as onGeotag, applied to autoSaveJpeg.
	 */
	public void onAutoSaveJpeg(View view) {
		if (view != null && !ButtonUtil.isClickable(this)) {
			return;
		}
		if(view == null){
			ToggleButton tb = findViewById(R.id.pref_autosavejpeg_switch);
			tb.setChecked(settings.autoSaveJpeg);
		}else{
			ToggleButton tb = (ToggleButton)view;
			boolean on = tb.isChecked();
			settings.autoSaveJpeg = on;
		}
	}

	/**
	 * Same two-way pattern as onGeotag, applied to notifyFlash.
	 */
	public void onNotifyFlash(View view) {
		if (view != null && !ButtonUtil.isClickable(this)) {
			return;
		}
		if(view == null){
			ToggleButton tb = findViewById(R.id.pref_notifyflash_switch);
			tb.setChecked(settings.notifyFlash);
		}else{
			ToggleButton tb = (ToggleButton)view;
			boolean on = tb.isChecked();
			settings.notifyFlash = on;
		}
	}

	/**
	 * Same two-way pattern as onGeotag, applied to shutterOnVolume.
	 */
	public void onVolumeButton(View view) {
		if (view != null && !ButtonUtil.isClickable(this)) {
			return;
		}
		if(view == null){
			ToggleButton tb = findViewById(R.id.pref_volumebutton_switch);
			tb.setChecked(settings.shutterOnVolume);
		}else{
			ToggleButton tb = (ToggleButton)view;
			boolean on = tb.isChecked();
			settings.shutterOnVolume = on;
		}
	}

	// カメラ 0 : バック, 1 : フロント / 各4段階 (S, M, L, HD)
	private void setupPhotoSize(){
		// The grid is rebuilt on each call, but findViewById returns the same views, so the
		// listener's identity search matches against the latest array.
		size_spn = new Spinner[2][];
		size_spn[0]  = new Spinner[4];
		size_spn[0][0] = findViewById(R.id.pref_backsize_s_spn);
		size_spn[0][1] = findViewById(R.id.pref_backsize_m_spn);
		size_spn[0][2] = findViewById(R.id.pref_backsize_l_spn);
		size_spn[0][3] = findViewById(R.id.pref_backsize_hd_spn);

		size_spn[1] = new Spinner[4];
		size_spn[1][0] = findViewById(R.id.pref_frontsize_s_spn);
		size_spn[1][1] = findViewById(R.id.pref_frontsize_m_spn);
		size_spn[1][2] = findViewById(R.id.pref_frontsize_l_spn);
		size_spn[1][3] = findViewById(R.id.pref_frontsize_hd_spn);

		for(int i=0; i<2; i++) {
			final int cam = i;
			List<Size> cs = cameraSize[cam];
			for(int k = 0; k<4; k++) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
				adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);
				int cnt = cs.size();
				for (int j = 0; j < cnt; j++) {
					Size s = cs.get(j);
					adapter.add(s.getWidth() + "x" + s.getHeight());
				}
				size_spn[cam][k].setAdapter(adapter);
				// A stored preset outside the list, such as -1 or an index past the end when fewer
				// sizes were passed, leaves the spinner at its default position.
				int select_id = settings.sizePreset[cam][k];
				if(select_id >= 0 && select_id < cnt) {
					size_spn[cam][k].setSelection(select_id);
				}
				size_spn[cam][k].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						int cam = -1, k = -1;
						Spinner spinner = (Spinner) parent;
						// Finds the camera and preset that the spinner belongs to by comparing it
						// with the grid; both loops stop once cam and k are set.
						for(int i=0; i<2 && cam < 0; i++){
							for(int j=0; j<4 && k < 0; j++){
								if(spinner == size_spn[i][j]){
									cam = i;
									k = j;
									break;
								}
							}
						}
						// The position indexes cameraSize directly, because the adapter was built
						// from that list in the same order.
						int sel_id = (int)spinner.getSelectedItemId();
						final Size reqSize = cameraSize[cam].get(sel_id);	//指定したい解像度
						final Size size = reqSize;
						// The preset is stored before the purchase check, so an unpaid choice
						// stays saved whatever the user answers.
						settings.sizePreset[cam][k] = sel_id;	//保存

						// The prompt appears only when the size fails validPhotoSize, the user has
						// not paid, and neither the resume window (initializing) nor the reset
						// window (queryPurchase) is active.
						if(!NgtShtSettings.validPhotoSize(size.getWidth(), size.getHeight()) && !settings.paid){
							if(!initializing && queryPurchase){
								String title = getString(R.string.constraint_photosize_title);
								String message = getString(R.string.constraint_photosize_message);

								AlertDialog.Builder alertDlg = new AlertDialog.Builder(mAct);
								alertDlg.setTitle(title);
								alertDlg.setMessage(message);
								alertDlg.setCancelable(false);
								alertDlg.setPositiveButton(
									"Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Yes starts billing with an empty follow-up;
											// purchaseAction itself hides the row and confirms on
											// success.
											purchaseAction(new Runnable() { @Override public void run() {
											} });
										}
									});
								alertDlg.setNegativeButton(
									"No",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
								alertDlg.create();
								alertDlg.show();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}
	}

	/**
	 * Starts billing with no follow-up action.
	 */
	public void onPurchase(View view) {
		purchaseAction(null);
	}

	/**
	 * The callback runs only when billing reports success. The purchase row is then hidden and a
	 * confirmation dialog is shown; on failure nothing happens here.
	 */
	private void purchaseAction(final Runnable onpurchasefunc){
		NgtShtShooting.checkBillMan();
		NgtShtShooting.billMan.startBilling(this, new NgtShtBilling.ResultCallback(){
			@Override
			public void onFinished(boolean result) {
				if(result) {
					if (onpurchasefunc != null) {
						onpurchasefunc.run();
					}
					hidePurchaseLine();

					float price_amount = NgtShtBilling.mPriceAmount;
					String price_currency = NgtShtBilling.mPriceCurrency;
					String title, message = "";
					if ((price_amount > 0 && price_currency != null && !price_currency.isEmpty())) {
					}

					AlertDialog.Builder alertDlg = new AlertDialog.Builder(mAct);
					title = getString(R.string.purchase_ok_title);
					message = getString(R.string.purchase_ok_msg);
					alertDlg.setTitle(title);
					alertDlg.setMessage(message);
					alertDlg.create();
					alertDlg.show();
				}
			}
		});
	}

	private void hidePurchaseLine(){
		ViewGroup viewGroup = findViewById(R.id.pref_app_billing);
		ViewGroup.LayoutParams lineParams = viewGroup.getLayoutParams();
		// The original height is captured once and only while it is positive, so a second collapse
		// cannot overwrite it with 0.
		if(orgBuyHeight == 0 && lineParams.height > 0){
			orgBuyHeight = lineParams.height;
		}
		lineParams.height = 0;
		viewGroup.setLayoutParams(lineParams);
		viewGroup.setVisibility(View.INVISIBLE);

		showConsumeButton();
	}

	private void showConsumeButton(){
	}

	private void showPurchaseLine(){
		// The row is restored only if its height was recorded earlier; either way, the consume row
		// is then hidden.
		if(orgBuyHeight > 0) {
			ViewGroup viewGroup = findViewById(R.id.pref_app_billing);
			ViewGroup.LayoutParams lineParams = viewGroup.getLayoutParams();
			lineParams.height = orgBuyHeight;
			viewGroup.setLayoutParams(lineParams);
			viewGroup.setVisibility(View.VISIBLE);
		}
		hideConsumeButton();
	}
	private void hideConsumeButton(){
		ViewGroup viewGroup = findViewById(R.id.pref_app_consume);
		ViewGroup.LayoutParams lineParams = viewGroup.getLayoutParams();
		// The consume row keeps a 40 dp height but is invisible, so it still takes space in the
		// layout.
		lineParams.height = ScreenUtil.dp2pixel(this, 40);
		viewGroup.setLayoutParams(lineParams);
		viewGroup.setVisibility(View.INVISIBLE);
	}

	public void onClearSettings(View view) {
		//---- No && Yes
		String title = getString(R.string.clear_settings_title);
		String message = getString(R.string.clear_settings_msg);

		AlertDialog.Builder alertDlg = new AlertDialog.Builder(mAct);
		alertDlg.setTitle(title);
		alertDlg.setMessage(message);
		alertDlg.setCancelable(false);
		final NgtShtPreference act = this;
		alertDlg.setPositiveButton(
			"Yes",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// queryPurchase stays false for two seconds so that the selection callbacks
					// caused by the reset do not raise the photo-size purchase prompt.
					queryPurchase = false;
					settings.allClear(act);
					// Repopulates the switches, spinners and labels from the cleared settings.
					initPreference();
					// onCreate alone sets these two spinners, so they are set again here.
					((Spinner) findViewById(R.id.pref_language_spn)).setSelection(settings.languageId);
					((Spinner) findViewById(R.id.pref_maxshutterspeed_spn)).setSelection(Math.max(0, Math.min(9, 10 - (int)(settings.maxShutterSpeedLimit * 10 + 0.5f))));
					// Restores purchase prompts for later user choices.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							queryPurchase = true;
						}
					}, 2000);
				}
		});
		alertDlg.setNegativeButton(
			"No",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
		});
		alertDlg.create();
		alertDlg.show();
	}

	public void onContact(View view) {
		String title = getString(R.string.pref_selcontact);
		String message = getString(R.string.pref_selcontact_msg);

		// Each of the three buttons only records mailType. The sending is done by the runnable
		// passed as the last argument of ModalDialog.show.
		ArrayList<Map<String, Object>> buttons = new ArrayList<Map<String, Object>>() {{
			add(new HashMap<String, Object>() {{
				put("name", getString(R.string.contact_suggest));
				put("action", new Runnable() {
					@Override
					public void run() {
						mailType = kMailType_Suggest;
					}
				});
			}});
			add(new HashMap<String, Object>() {{
				put("name", getString(R.string.contact_trouble));
				put("action", new Runnable() {
					@Override
					public void run() {
						mailType = kMailType_Trouble;
					}
				});
			}});
			add(new HashMap<String, Object>() {{
				put("name", getString(R.string.contact_others));
				put("action", new Runnable() {
					@Override
					public void run() {
						mailType = kMailType_Others;
					}
				});
			}});
		}};
		// For the trouble type the logs are archived first, and the mail is sent from the archive
		// callback; every other type sends right away without an attachment.
		ModalDialog.show(this, title, message, buttons, new Runnable() {
			@Override
			public void run() {
				if (mailType == kMailType_Trouble) {
					//ログを圧縮、添付
					Logging.archiveLogs(NgtShtPreference.this.mAct, new RunnableWithArg() {
						@Override
						public void run() {
							// argBool and argString are set on the RunnableWithArg by archiveLogs;
							// when argBool is false, the mail is sent without an attachment.
							if (argBool) {
								NgtShtPreference.this.sendMail(argString);
							} else {
								NgtShtPreference.this.sendMail(null);
							}
						}
					});
				} else {
					NgtShtPreference.this.sendMail(null);
				}
			}
		});
	}

	private void sendMail( String attach ) {
		try {
			// This default subject remains when mailType matches none of the three constants.
			String subject = "夜撮カメラ・サポート";
			switch (mailType) {
			case kMailType_Suggest:
				subject = getString(R.string.support_suggest);
				break;
			case kMailType_Trouble:
				subject = getString(R.string.support_trouble);
				break;
			case kMailType_Others:
				subject = getString(R.string.support_others);
				break;
			default:
				break;
			}
			// The mail body is the environment report built by the settings object.
			String message = settings.environmentInfo();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			// With an attachment, the type becomes zip. The file is shared through a FileProvider
			// whose authority is the package name plus ".provider", with a read grant for the
			// receiving app.
			if (attach != null) {
				intent.setType("application/zip");
				Uri uri = FileProvider.getUriForFile(mAct, mAct.getPackageName() + ".provider", new File( attach ));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			final PackageManager pm = mAct.getPackageManager();
			List<ResolveInfo> mailApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// When no activity matches the intent, a plain chooser is started anyway.
			if (mailApps.isEmpty()) {
				mAct.startActivity(Intent.createChooser(intent,"Mail"));
			} else {
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
						//特定のメーラを指定するためのIntent
				Collections.sort(mailApps, new ResolveInfo.DisplayNameComparator(mAct.getPackageManager()));
				for (ResolveInfo resInfo : mailApps) {
					Intent targeted = new Intent(intent);		//コピーしてインテントを作成する
					String packageName = resInfo.activityInfo.packageName;
					// Google → Native mail
					boolean supportMail = false;
					switch(packageName){
					case "com.google.android.gm":
					case "com.android.email":
						supportMail = true;
						break;
					default: 	break;
					}
					// Each matching package clears the list before adding itself, so at most one
					// intent remains: the last of the two hard-coded mail packages in display-name
					// order.
					if(supportMail) {
						targetedShareIntents.clear();
						targeted.setClassName( packageName, resInfo.activityInfo.name);
						targetedShareIntents.add(new LabeledIntent(
								targeted, packageName, resInfo.loadLabel(pm), resInfo.icon));
					}
				}
				// The remaining intent becomes the chooser's main target, which leaves
				// EXTRA_INITIAL_INTENTS as an empty array.
				if(targetedShareIntents.size() > 0) {
					Intent chooser = Intent.createChooser(
											targetedShareIntents.remove(targetedShareIntents.size() - 1),
											"Mail");
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							targetedShareIntents
									.toArray(new LabeledIntent[targetedShareIntents
											.size()]));
					//---- Intent.FLAG_GRANT_READ_URI_PERMISSION を指定する
					chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mAct.startActivity(chooser);
				}else{
					// Apps were found but none had one of the two listed package names, so an
					// error dialog is shown instead of a chooser.
					Logging.ErrorLog(logName, "No mailer found : ");
					ModalView.msgDialog(mAct, "No mailer found", "Contact Support");
				}
			}
		} catch (Exception e) {
			// Any exception while building or starting the mail intent is logged and shown as a
			// simple dialog.
			Logging.ErrorLog(logName, "Contact exceptoin : " + e);
			ModalView.msgDialog(mAct, "Error!", "Contact Support");
		}
	}

	public void onTerms(View view) {
		// The dialog helper is created on first use and reused afterwards; the terms are shown
		// over the appBase layout.
		if(infoDialogs == null) infoDialogs = new InfoDialogs();
		RelativeLayout cover = findViewById(R.id.appBase);
		infoDialogs.showTermsOfService(this, cover, false);
	}

	public void onConsume(View view) {
	}

	private void release(){
	}

}
