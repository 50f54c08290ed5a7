/*
 * Lets the user edit a shared NgtShtSettings object: per-lens camera size presets built from
 * intent extras, image cache count, language, editor mode, saving to an SD card, geotagging, and
 * the purchase line. Each spinner or toggle writes into that settings instance as soon as the user
 * changes it, and onPause saves it. Turning on SD card saving follows a chain: spinner listener,
 * setUseSdCard, a dialog, selectSdCard, the system tree picker, then onActivityResult, which keeps
 * the choice or reverts it. onSdcardSpin and the SD card spinner listener share the
 * disableSdcardAction flag, so that a selection made in code does not restart that chain.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mibevik.camera.CamPreview;
import com.mibevik.common.ButtonUtil;
import com.mibevik.common.FileUtil;
import com.mibevik.common.RSize;
import com.mibevik.common.ScreenUtil;
import com.mibevik.nightshooting3.util.FabricUtils;

import java.util.ArrayList;
import java.util.List;

public class NgtShtPreference extends Activity {

    private static final String logName = "NgtShtPreference";

    private CamPreview mCamera;
    /**
     * Shared settings instance from NgtShtSettings.getSettings(); every listener writes straight
     * into it, and onPause persists it.
     */
    private NgtShtSettings settings;
    /**
     * Per-lens list of selectable sizes, in the order the pairs arrived in the intent extra, so a
     * spinner position is also an index into this list.
     */
    private List<RSize>[] cameraSize;
    /**
     * Size spinners indexed [lens][slot]: two lenses with four slots each (s, m, l, hd in the view
     * ids).
     */
    private Spinner[][] size_spn;
    /**
     * Set by onSdcardSpin just before it changes the SD card spinner in code; the spinner listener
     * clears it and skips that one callback instead of running setUseSdCard again.
     */
    private boolean disableSdcardAction = false;

    /**
     * Keys of integer-list extras holding flattened width,height pairs for the front and back
     * cameras.
     */
    public static final String exCameraSizeF = "CameraSizeF";
    public static final String exCameraSizeB = "CameraSizeB";

    /**
     * Distinguishes the document-tree picker result from other results, which onActivityResult
     * hands to billing.
     */
    private static final int REQUEST_SDCARD_CODE = 0x1001;

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            release();
        }
    }

    private void release() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(logName, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ngt_sht_preference);

        settings = NgtShtSettings.getSettings();
        Intent intent = getIntent();
        // Either extra may be absent; a null list is treated below as zero sizes for that lens.
        ArrayList<Integer> frontSizeList = intent.getIntegerArrayListExtra(exCameraSizeF);
        ArrayList<Integer> backSizeList = intent.getIntegerArrayListExtra(exCameraSizeB);

        // lens 0: back camera, lens 1: front camera
        cameraSize = new List[2];
        for (int lens = 0; lens < 2; ++lens) {
            cameraSize[lens] = new ArrayList<RSize>();
            cameraSize[lens].clear();

            ArrayList<Integer> ints;
            switch (lens) {
                case 0:
                    ints = backSizeList;
                    break;
                case 1:
                    ints = frontSizeList;
                    break;
                default:
                    continue;
            }

            int cnt;
            if (ints != null) {
                // The list holds pairs, so for example [1920, 1080, 1280, 720] gives cnt 2 and the
                // sizes 1920x1080 and 1280x720; integer division drops an odd trailing element.
                cnt = ints.size() / 2;
            } else {
                cnt = 0;
            }
            for (int i = 0; i < cnt; ++i) {
                RSize s = new RSize(ints.get((i * 2) + 0), ints.get((i * 2) + 1));
                cameraSize[lens].add(s);
                Log.i(logName, "camera size[" + lens + "] = " + s.width + " x " + s.height);
            } // for(i)
        } // for(lens)

        // サイズ選択 Spinner
        size_spn = new Spinner[2][];
        size_spn[0] = new Spinner[4];
        size_spn[0][0] = findViewById(R.id.pref_backsize_s_spn);
        size_spn[0][1] = findViewById(R.id.pref_backsize_m_spn);
        size_spn[0][2] = findViewById(R.id.pref_backsize_l_spn);
        size_spn[0][3] = findViewById(R.id.pref_backsize_hd_spn);
        size_spn[1] = new Spinner[4];
        size_spn[1][0] = findViewById(R.id.pref_frontsize_s_spn);
        size_spn[1][1] = findViewById(R.id.pref_frontsize_m_spn);
        size_spn[1][2] = findViewById(R.id.pref_frontsize_l_spn);
        size_spn[1][3] = findViewById(R.id.pref_frontsize_hd_spn);
        for (int lens = 0; lens < 2; ++lens) {
            List<RSize> sizes = cameraSize[lens];
            for (int slt = 0; slt < 4; ++slt) {
                // Each slot gets its own adapter with the same labels in list order, so a chosen
                // position maps back to cameraSize[lens] by index.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
                adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);
                int cnt = sizes.size();
                for (int i = 0; i < cnt; ++i) {
                    RSize s = sizes.get(i);
                    adapter.add(s.width + "x" + s.height);
                }
                size_spn[lens][slt].setAdapter(adapter);

                // The stored preset is a list index; a negative value, or one at or past the size
                // count, leaves the spinner at its default position.
                int idx = settings.sizePreset[lens][slt];
                if (idx >= 0 && idx < cnt) {
                    size_spn[lens][slt].setSelection(idx);
                }
            } // for(slt)
        } // for(lens)
        // Listeners are attached in a separate pass, after every spinner has its adapter and
        // initial selection.
        for (int lens = 0; lens < 2; ++lens) {
            for (int slt = 0; slt < 4; ++slt) {
                size_spn[lens][slt].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The listener code is the same for all eight spinners, so it finds which
                        // lens and slot it serves by comparing identities against size_spn.
                        Spinner spn = (Spinner) parent;
                        int lens = -1;
                        int slt = -1;
                        for (int a = 0; a < 2 && lens < 0; ++a) {
                            for (int b = 0; b < 4 && slt < 0; ++b) {
                                if (spn == size_spn[a][b]) {
                                    lens = a;
                                    slt = b;
                                }
                            }
                        }
                        long idx = spn.getSelectedItemId();
                        String s = (String) spn.getSelectedItem();
                        Log.i(logName, "Selected[" + lens + ":" + slt + "] (" + idx + ") " + s);
                        // ArrayAdapter reports the position as the item id, so the stored preset
                        // is the list index of the chosen size.
                        settings.sizePreset[lens][slt] = (int) idx;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } // for(slt)
        } // for(lens)

        // 画像キャッシュ数 Spinner
        class CacheItem {
            public String name;
            public int count;
            CacheItem(String n, int c) {
                this.name = n;
                this.count = c;
            }
        }
        List<CacheItem> items = new ArrayList<>();
        items.add(new CacheItem("10", 10));
        items.add(new CacheItem("20", 20));
        items.add(new CacheItem("50", 50));
        items.add(new CacheItem("100", 100));
        items.add(new CacheItem("200", 200));
        items.add(new CacheItem(getString(R.string.cacheInf), 0));
        Spinner spn = findViewById(R.id.pref_camera_cachemax_spn);
        int cnt = items.size();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
        adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);
        int infidx = -1;
        for(int i = 0; i < cnt; ++i) {
            CacheItem item = items.get(i);
            adapter.add(item.name);
            if(item.count == 0) infidx = i;
        }
        spn.setAdapter(adapter);

        // Picks the first entry whose count is at least the stored count, rounding up: a stored 30
        // selects "50" at index 2, and a stored 0 selects infidx. The count-0 entry never matches
        // a nonzero value, because cnt <= 0 is false.
        int sel = 0;
        cnt = settings.maxCacheCount;
        if(cnt != 0) {
            for (int i = 0; i < items.size(); ++i) {
                if (cnt <= items.get(i).count) {
                    sel = i;
                    break;
                }
            }
        } else {
            sel = infidx;
        }
        spn.setSelection(sel);

        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spn = (Spinner) parent;
                // The item id equals the position, so for example position 3 stores 100 and
                // position 5 stores 0.
                int idx = (int)spn.getSelectedItemId();
                // falls back to 10 when the index is out of range
                int cnt = 10;
                int len = items.size();
                if(idx >= 0 && idx < len) {
                    CacheItem item = items.get(idx);
                    cnt = item.count;
                }
                settings.maxCacheCount = cnt;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Language
        spn = findViewById(R.id.pref_language_spn);
        // languageId is used directly as the spinner position, and the selected position is
        // written back unchanged.
        spn.setSelection(settings.languageId);
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spn = (Spinner) parent;
                int idx = (int) spn.getSelectedItemId();
                settings.languageId = idx;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ngt_sht_shooting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // Runs before super.onStart on every start, so the version tap listener, editor and SD
        // card spinners and the geotag toggle are rebuilt from settings each time the activity
        // becomes visible again, for example after the tree picker closes.
        initPreference();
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
        // 既に購入ずみなら、購入に関連した表示を消す
        if(settings.paid) hidePurchaseLine();
    }

    @Override
    public void onPause() {
        Log.i(logName, "onPause()");
        // Saving on every pause persists edits whenever the user leaves; the null check covers a
        // pause before settings was assigned.
        if (settings != null) settings.save(this);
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
        release();
        super.onDestroy();
    }

    /**
     * キーイベントが起きた時のコールバック。
     * メニューキーは消費し、それ以外のキーは通常の処理に渡す。
     * @param event  イベント
     * @return イベントを処理した場合 true
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ret = super.dispatchKeyEvent(event);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // メニューキーは何もしない
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    private void initPreference() {
        // バージョン表示
        String appver = "3.3.1";
        TextView tv = findViewById(R.id.pref_app_version_text);
        tv.setText(appver);
        tv.setClickable(true);
        {
            // Captured so the anonymous listener can pass the activity to billing, since this
            // inside it refers to the listener.
            final NgtShtPreference preference = this;
            // 7 回タップすると購入欄を表示する
            tv.setOnClickListener(new View.OnClickListener() {
                // The counter lives in this listener instance; initPreference installs a fresh
                // listener on each onStart, so the count starts again from zero.
                private int clickTimes = 0;

                @Override
                public void onClick(View v) {
                    ++clickTimes;
                    // From the seventh tap on it shows the purchase line, stops further taps,
                    // makes sure the billing manager exists and prepares billing with this
                    // activity.
                    if (clickTimes >= 7) {
                        showPurchaseLine();
                        v.setClickable(false);
                        NgtShtShooting.checkBillMan();
                        NgtShtShooting.billMan.prepareBilling((Activity) preference, null);
                    }
                }
            });
        }

        // OSバージョン表示
        String osver = String.format("%s", Build.VERSION.RELEASE);
        tv = findViewById(R.id.pref_os_version_text);
        tv.setText(osver);

        // Editor Spinner セットアップ
        setupEditorMode();

        // SDCardGallery選択
        setupSdcardMode();

        // Geotag スイッチ
        onGeotag(null);
    }

    private void setupEditorMode() {
        Spinner spn = findViewById(R.id.pref_camera_editor_spn);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
        adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);
        // The order of these entries defines the stored editorMode values 0, 1 and 2.
        for (int i = 0; i < 3; ++i) {
            switch(i) {
                case 0: adapter.add(String.format(" %s ", getString(R.string.pref_editor_edit))); break;
                case 1: adapter.add(String.format(" %s ", getString(R.string.pref_editor_saveraw))); break;
                case 2: adapter.add(String.format(" %s ", getString(R.string.pref_editor_query))); break;
            }
        }
        spn.setAdapter(adapter);
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spn = (Spinner) parent;
                long idx = spn.getSelectedItemId();
                String s = (String) spn.getSelectedItem();
                Log.i(logName, "Selected[編集] (" + idx + ") " + s);
                settings.editorMode = (int) idx;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The selection is applied after the listener is attached; the listener stores the
        // position as editorMode.
        spn.setSelection(settings.editorMode);
    }

    private void setupSdcardMode() {
        // SDCardへ保存するモード
        Spinner sdcard_spn = findViewById(R.id.pref_camera_sdcard_spn);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pref_spinner_item);
        adapter.setDropDownViewResource(R.layout.pref_spinner_dropdown);
        // Position 0 means internal storage and position 1 means SD card, matching the mapping
        // onSdcardSpin uses for settings.useSdCard.
        for (int i = 0; i < 2; ++i) {
            if(i == 0) {
                adapter.add(String.format(" %s ", getString(R.string.pref_camera_sdcard_internal)));
            } else {
                adapter.add(String.format(" %s ", getString(R.string.pref_camera_sdcard_sdcard)));
            }
        }
        sdcard_spn.setAdapter(adapter);
        sdcard_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The flag absorbs exactly one callback caused by onSdcardSpin; only selections
                // made by the user reach setUseSdCard.
                boolean sw = false;
                if (disableSdcardAction) {
                    disableSdcardAction = false;
                } else {
                    Spinner spn = (Spinner) parent;
                    long idx = spn.getSelectedItemId();
                    String s = (String) spn.getSelectedItem();
                    Log.i(logName, "Selected[SDCard] (" + idx + ") " + s);
                    if (idx == 1) sw = true;
                    // The path can be null or empty when no card is found; setUseSdCard reverts
                    // the choice in that case.
                    String path = FileUtil.searchSdCardPath();
                    setUseSdCard(sw, path);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        onSdcardSpin();
    }


    /**
     * Brings the SD card spinner in line with settings.useSdCard (true selects 1, false selects
     * 0). The suppress flag is set only when the position actually changes, so a flag is never
     * left waiting for a callback that does not come.
     */
    private void onSdcardSpin() {
        int selidx;
        if(settings.useSdCard) {
            selidx = 1;
        } else {
            selidx = 0;
        }
        Spinner spn = findViewById(R.id.pref_camera_sdcard_spn);
        long cursel = spn.getSelectedItemId();
        if(selidx != cursel) {
            // suppress the listener for this programmatic selection
            disableSdcardAction = true;
            spn.setSelection(selidx);
        }
    }

    /**
     * Turns a mount path into a guessed document-tree URI for the card's DCIM folder:
     * "/storage/ABCD-1234" becomes ".../tree/ABCD-1234%3ADCIM", where %3A is the percent-encoded
     * colon.
     */
    private Uri getSdCardDCIM(String sdpath) {
        String pathstr =
            sdpath.replace("/storage/", "content://com.android.externalstorage.documents/tree/")
                + "%3ADCIM";
        Uri uri = Uri.parse(pathstr);
        return uri;
    }

    /**
     * Stores the choice first, so turning it off needs nothing more. Turning it on with no card
     * path reverts the choice and shows a toast. If a stored gallery URI already ends with DCIM
     * and its tree exists and is writable, the choice stands with no dialog. Otherwise the user is
     * sent to pick a folder.
     */
    private void setUseSdCard(boolean sw, String sdpath) {
        settings.useSdCard = sw;
        if(sw) {
            if(sdpath == null || sdpath.isEmpty()) {
                settings.useSdCard = false;
                onSdcardSpin();

                String msg = getString(R.string.no_sdcard);
                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                toast.show();

            } else {
                // SDCardが使えるかチェック
                String sdstr = "";
                DocumentFile sddir = null;
                if (settings.sdGalleryUri != null) {
                    sdstr = settings.sdGalleryUri.toString();
                    sddir = DocumentFile.fromTreeUri(this, settings.sdGalleryUri);
                }
                Uri sddcim = null;
                DocumentFile sddcim_doc = null;
                // All four conditions must hold; a stored URI that does not end with DCIM, cannot
                // be opened, is missing or is read-only falls through to the picker flow.
                if (sdstr.endsWith("DCIM") && sddir != null && sddir.exists() && sddir.canWrite()) {
                    Log.i(logName, "sdpath access OK : " + sdstr);

                } else {
                    String title, msg;
                    Uri dcim = getSdCardDCIM(sdpath);
                    if (dcim != null) {
                        sddcim = dcim;
                        sddcim_doc = DocumentFile.fromTreeUri(this, dcim);
                    }
                    // When the guessed DCIM tree is not found, the message asks for the card root;
                    // when it exists, the message asks for the DCIM folder.
                    if (sddcim_doc == null || !sddcim_doc.exists()) {
                        title = getString(R.string.select_sdcard);
                        msg = getString(R.string.select_sdcard_root);
                    } else {
                        title = getString(R.string.select_sdcard);
                        msg = getString(R.string.select_sdcard_dcim);
                    }
                    // ACTION_OPEN_DOCUMENT_TREE needs API 21 (Lollipop), so older systems skip the
                    // dialog and use the guessed URI directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(title);
                        builder.setMessage(msg);
                        builder.setCancelable(false);
                        // A final copy is needed so the anonymous click listener can capture the
                        // guessed URI.
                        final Uri sddcim_fin = sddcim;
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                selectSdCard(sddcim_fin);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        selectSdCard(sddcim);
                    }
                }
            }
        }
    }

    private void sdcard_error() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.no_sdcard_title));
        builder.setMessage(getString(R.string.no_sdcard));
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On API 21 and later the argument is ignored and the tree picker opens, with its result
     * handled in onActivityResult. On older versions the given URI, which may be null, becomes the
     * gallery URI at once. Any exception shows the error dialog and reverts both the setting and
     * the spinner.
     */
    public void selectSdCard(Uri sddcim) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_SDCARD_CODE);
            } else {
                settings.sdGalleryUri = sddcim;
            }
        } catch(Exception ex) {
            Log.e(logName, "exception in selectSdCard();");
            sdcard_error();
            settings.useSdCard = false;
            onSdcardSpin();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SDCARD_CODE) {
            if (resultCode == RESULT_OK) {
                boolean create_dcim_failure = false;
                boolean create_dcim_success = false;
                // The picker returns the chosen tree URI as the intent data.
                Uri sdcardUri = data.getData();
                String sdcardPath = sdcardUri.getPath();
                try {
                    // The persistable grant keeps read and write access across restarts;
                    // sdGalleryUri is assigned only after the grant succeeds, and a failure
                    // reverts the choice and ends here.
                    getContentResolver().takePersistableUriPermission(sdcardUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    settings.sdGalleryUri = sdcardUri;
                    Log.i(logName, "sdcard path : " + sdcardPath);
                } catch (Exception ex) {
                    Log.e(logName, "sdcard path : " + sdcardPath + " : failed take persistable uri permission");
                    sdcard_error();
                    settings.useSdCard = false;
                    onSdcardSpin();
                    return;
                }
                // A tree path containing "/tree/primary" means internal storage was chosen, so the
                // choice reverts without a dialog; the URI stored above is kept.
                if (sdcardPath.contains("/tree/primary")) {
                    // 内部ストレージが選択された
                    settings.useSdCard = false;
                    onSdcardSpin();
                } else {
                    DocumentFile tree = DocumentFile.fromTreeUri(this, sdcardUri);
                    String sdcardPathLast = sdcardUri.toString();
                    // A tree URI ending with the encoded colon is a volume root. DCIM is looked up
                    // or created there, but even when that succeeds the choice still reverts below
                    // and the user is asked to pick DCIM itself.
                    if (sdcardPathLast.endsWith("%3A")) {
                        // ルートフォルダタイプ
                        String subName = "DCIM";
                        DocumentFile dcim = tree.findFile(subName);
                        if (dcim == null) {
                            dcim = tree.createDirectory(subName);
                            if (dcim != null) {
                                Log.i(logName, "selected root folder and then created DCIM : " + sdcardPathLast);
                                create_dcim_success = true;
                            } else {
                                Log.i(logName, "selected root folder and then failed to create DCIM : " + sdcardPathLast);
                                create_dcim_failure = true;
                            }
                        } else {
                            Log.i(logName, "selected root folder and then DCIM exists : " + sdcardPathLast);
                        }
                    } else if (sdcardPathLast.endsWith("DCIM")) {
                        // DCIMフォルダタイプ
                        Log.i(logName, "selected DCIM! : " + sdcardPathLast);
                        // Only a tree ending with DCIM keeps useSdCard true; every other outcome
                        // below reverts it.
                        return; // 問題がなければここで復帰
                    } else {
                        // その他
                        if (sdcardPathLast.contains("DCIM")) {
                            Log.i(logName, "selected subordinate of 'DCIM' : " + sdcardPathLast);
                        } else {
                            Log.i(logName, "selected other than 'DCIM' : " + sdcardPathLast);
                        }
                    }
                    // Reverts the setting and the spinner before the dialog, so backing out of the
                    // dialog leaves SD card saving off.
                    settings.useSdCard = false;
                    onSdcardSpin();

                    // Three messages: DCIM could not be created, DCIM was just created, or some
                    // other folder was picked.
                    String title, msg;
                    if (create_dcim_failure) {
                        title = getString(R.string.select_sdcard);
                        msg = getString(R.string.select_sdcard_failed);
                    } else if (create_dcim_success) {
                        title = getString(R.string.select_sdcard);
                        msg = getString(R.string.select_sdcard_dcim_retry);
                    } else {
                        title = getString(R.string.select_sdcard);
                        msg = getString(R.string.select_sdcard_dcim_retry2);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    // After a failed create the dialog is only cancelable, with no OK button; the
                    // other cases require OK, which retries.
                    if (create_dcim_failure) {
                        builder.setCancelable(true);
                    } else {
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The retry turns the setting back on and syncs the spinner with
                                // its listener suppressed, then reopens the picker; null is passed
                                // because the argument is not used on API 21 and later.
                                settings.useSdCard = true;
                                onSdcardSpin();
                                selectSdCard(null);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                    }
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                // The picker was left without a tree, so there is no grant for the card.
                settings.useSdCard = false;
                onSdcardSpin();
            } // if (resultCode == RESULT_OK)

        } else {
            // 他の Activity から戻ったときの処理
            NgtShtShooting.billingResult(requestCode, resultCode, data);
        }
    }


    public void onGeotag(View view) {
        // Geotag スイッチ
        if(view == null || ButtonUtil.isClickable(this)) {
            if(view == null) {
                ToggleButton btn = findViewById(R.id.pref_geotag_switch);
                boolean sw = settings.geoTag;
                btn.setChecked(sw);
            } else {
                ToggleButton btn = (ToggleButton) view;
                boolean sw = btn.isChecked();
                // A click copies the toggle's new checked state into settings.geoTag.
                settings.geoTag = sw;
            }
        }
    }


    public void onPurchase(View view) {
        // Makes sure the shared billing manager exists before billing starts; the callback runs
        // when billing finishes.
        NgtShtShooting.checkBillMan();
        final NgtShtPreference preference = this;
        NgtShtShooting.billMan.startBilling(this, new NgtShtBilling.ResultCallback() {
            @Override
            public void onFinished(boolean success) {
                if(success) {
                    // 購入済みになったら、購入に関する GUI を消す
                    hidePurchaseLine();

                    // 購入情報を報告
                    float amount = NgtShtBilling.mPriceAmount;
                    String currencyCode = NgtShtBilling.mPriceCurrency;
                    // The report needs a positive amount and a non-empty currency code; if either
                    // is missing, both values are replaced.
                    if(amount <= 0.0f || currencyCode == null || currencyCode.isEmpty()) {
                        // fallback values when the price info is unavailable
                        amount = 123;
                        currencyCode = "JPY";
                    }
                    FabricUtils.putPurchaseInfo(amount, currencyCode);

                    // The dialog needs the activity as its context, and this inside the callback
                    // refers to the callback object.
                    AlertDialog.Builder builder = new AlertDialog.Builder(preference);
                    String title = getString(R.string.purchase_ok_title);
                    String msg = getString(R.string.purchase_ok_msg);
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        });
    }

    /**
     * Height of the purchase line before it was first collapsed, so showPurchaseLine can restore
     * it; 0 means no height has been recorded yet.
     */
    private int orgBuyHeight = 0;
    private void hidePurchaseLine() {
        ViewGroup vg = findViewById(R.id.pref_app_billing);
        ViewGroup.LayoutParams params = vg.getLayoutParams();
        // Only the first positive height is recorded: with a height of 120, the first hide stores
        // 120 and sets 0, and a second hide sees 0 and keeps 120.
        if(orgBuyHeight == 0 && params.height > 0) {
            orgBuyHeight = params.height;
        }
        // Zero height together with INVISIBLE makes the line take no space as well as not being
        // drawn.
        params.height = 0;
        vg.setLayoutParams(params);
        vg.setVisibility(View.INVISIBLE);
    }

    private void showPurchaseLine() {
        // If the line was never collapsed, orgBuyHeight is 0 and nothing changes, so the line
        // keeps whatever height and visibility it already has.
        if(orgBuyHeight > 0) {
            ViewGroup vg = findViewById(R.id.pref_app_billing);
            ViewGroup.LayoutParams params = vg.getLayoutParams();
            params.height = orgBuyHeight;
            vg.setLayoutParams(params);
            vg.setVisibility(View.VISIBLE);
        }
    }

    public void onConsume(View view) {
    }

    private void showConsumeButton() {
        ViewGroup vg = findViewById(R.id.pref_app_consume);
        ViewGroup.LayoutParams params = vg.getLayoutParams();
        // Sets a fixed height of 40 dp, converted to pixels by ScreenUtil.dpToPix, and makes the
        // consume row visible.
        params.height = ScreenUtil.dpToPix(this, 40);
        vg.setLayoutParams(params);
        vg.setVisibility(View.VISIBLE);
    }
}
