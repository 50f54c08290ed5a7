/*
 * Renders the data rows of one section of a sectioned list and drives their row buttons: delete,
 * edit, and move to SD or internal storage. Which row shows its buttons is decided by
 * NgtShtDatalistBaseAdapter: it records the global position being drawn and the open row and
 * button id, and this class compares them on every bind. Per-item flags (rotated, b_delete,
 * b_edit, b_move2sd, b_move2in) remember what was last shown, so fade and rotate animations play
 * only when that state changes. Deletion shrinks the row over repeated 10 ms refreshes before the
 * file and the entries are removed. Moves run NgtShtData.saveRaw on a worker thread and apply the
 * result back on the handler.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevik.common.FileUtil;
import com.mibevik.common.ModalView;
import com.mibevik.common.ScreenUtil;
import com.mibevik.nightshooting3.util.BusyIndicatorDialog;

import java.util.ArrayList;
import java.util.List;

public class NgtShtDatalistAdapter extends ArrayAdapter<NgtShtDatalistInfo> {

    private LayoutInflater layoutInflater_;
    private Activity mAct = null;

    /**
     * Posted to the handler by the edit button after the item is stored with setEditItem; it is
     * skipped when null.
     */
    private Runnable startEditor = null;
    public void setStartEditor( Runnable run ){ startEditor = run; }
    /**
     * Started by startSaveRaw and dismissed when a move finishes, so it must be set before any
     * move button is tapped; neither path checks it for null.
     */
    private BusyIndicatorDialog busyDlg;
    public void setBusyDlg( BusyIndicatorDialog dlg )
    { busyDlg = dlg; }

    /**
     * Runs the delayed refreshes, the deferred removal of a deleted row, and the results that
     * worker threads hand back after a move.
     */
    private Handler mHandler;
    /**
     * Holds the state shared by all sections: edit mode, the global position now being drawn, the
     * open row and button, and the refresh counter that blocks clicks.
     */
    private NgtShtDatalistBaseAdapter baseAdapter;
    /**
     * Posted after a successful move when the item was a cache entry (di_cache true); other
     * successful moves only call notifyChanged.
     */
    private Runnable refreshList = null;
    public void setRefreshList( Runnable run ){ refreshList = run; }

    public NgtShtDatalistAdapter(
               Activity act, int textViewResourceId, List<NgtShtDatalistInfo> objects
               ,  Handler handler
               ,  NgtShtDatalistBaseAdapter base
    ) {
        super(act, textViewResourceId, objects);
        mAct = act;
        layoutInflater_ = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHandler = handler;
        baseAdapter = base;
    }

    /**
     * Two row types keep recycled views apart: type 1 (datainfo_deletion) while deleteAnimeHeight
     * is nonzero, including its final -1, and type 0 otherwise, so a normal row is never reused
     * for a collapsing one.
     */
    public int getViewTypeCount() { return 2; }
    public int getItemViewType(int position){
        NgtShtDatalistInfo item = this.getItem( position);
        return (item.deleteAnimeHeight != 0)? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NgtShtDatalistInfo item = this.getItem(position);
        View view = convertView;

        // A recycled convertView is kept as it is, so only new views are inflated here;
        // getItemViewType returns only 0 or 1, so the default branch is not reached.
        if (view == null) {
            int typ = this.getItemViewType(position);
            switch( typ ) {
                case 0:
                    view = layoutInflater_.inflate(R.layout.datainfo, null);
                    break;
                case 1:
                    view = layoutInflater_.inflate(R.layout.datainfo_deletion, null);
                    break;
                default :
                    view = layoutInflater_.inflate(R.layout.datainfo, null);
                    break;
            }
         }

        // Every child lookup is null-checked, so the same binding code works for either layout,
        // whichever of these children it contains.
        ImageView iv = view.findViewById(R.id.icon);
        if ( iv != null ) {
            iv.setImageBitmap(item.di_icon);
        }
        TextView tv = view.findViewById(R.id.name);
        if (tv != null) {
            tv.setText(item.di_name);
        }
        tv = view.findViewById(R.id.desc);
        if (tv != null) {
            tv.setText(item.di_desc);
        }
        View vw = view.findViewById(R.id.sdcard);
        if (vw != null) {
            // INVISIBLE rather than GONE keeps the space of the flag icons, so rows stay aligned
            // whichever flags are set.
            vw.setVisibility((item.di_sdcard )? View.VISIBLE : View.INVISIBLE );
        }
        vw = view.findViewById(R.id.geotag);
        if (vw != null) {
            vw.setVisibility((item.di_geotag)? View.VISIBLE : View.INVISIBLE );
        }
        vw = view.findViewById(R.id.saved);
        if (vw != null) {
            vw.setVisibility((item.di_saved)? View.VISIBLE : View.INVISIBLE );
        }
        vw = view.findViewById(R.id.shared);
        if (vw != null) {
            vw.setVisibility((item.di_shared)? View.VISIBLE : View.INVISIBLE );
        }

        // The collapse runs one step per bind: the wrapper is set to deleteAnimeHeight, the value
        // drops by 15, and another refresh is posted 10 ms later. Example: a 90 dp cell of 270 px
        // at density 3 is drawn at 270, 255, … 15, which is 18 binds; after 15 the value reaches 0
        // and becomes -1.
        RelativeLayout delWrap = view.findViewById(R.id.wrap_deletion);
        if( delWrap !=null ){
            if( item.deleteAnimeHeight > 0 ){
                RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams) delWrap.getLayoutParams();
                prm.height = item.deleteAnimeHeight;
                delWrap.setLayoutParams( prm );
                item.deleteAnimeHeight -= 15;
                // -1 instead of 0 keeps getItemViewType at 1, so the row stays on the deletion
                // layout until it is removed.
                if( item.deleteAnimeHeight <= 0 ){
                    item.deleteAnimeHeight = -1;
                }
                mHandler.postDelayed( new Runnable() {
                    public void run() {
                        notifyChanged();
                    }
                }, 10);
            }
            else {
                // Reached whenever wrap_deletion is present and the height is not positive,
                // normally the -1 set above. The removal is posted so that the adapter's contents
                // are not changed during this getView call.
                final NgtShtDatalistAdapter adapter = this;
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        // The file is deleted only when it has a path and exists, but the item is
                        // removed from this adapter in either case.
                        if( item.di_path != null
                                && FileUtil.isExist(item.di_path) ){
                            FileUtil.delete( item.di_path );
                        }
                        adapter.remove( item );
                        // lstEntries is rebuilt without every entry whose di_path equals the
                        // item's path, and the new list replaces the field instead of being edited
                        // in place. TextUtils.equals counts two null paths as equal, so all
                        // path-less entries go together.
                        ArrayList< NgtShtDatalistInfo> lst = new ArrayList<>();
                        final int cnt = NgtShtDatalist.lstEntries.size();
                        for (int i = 0; i < cnt; i++) {
                            NgtShtDatalistInfo info = NgtShtDatalist.lstEntries.get(i);
                            if( !TextUtils.equals( info.di_path, item.di_path )){
                                lst.add( info );
                            }
                        }
                        NgtShtDatalist.lstEntries = lst;
                        notifyChanged();
                     }
                 } );
            }
        }

        // In edit mode the delete-request column is widened to 36 dp; outside edit mode it gets
        // width 0 and is made invisible, so it takes no room.
        ViewGroup cv = view.findViewById(R.id.wrap_delete_req);
        if( cv!= null )
        {
            ViewGroup.LayoutParams prm = cv.getLayoutParams();
            boolean deleteMode = baseAdapter.editMode();
            if( deleteMode == true ) {
                prm.width  = ScreenUtil.dpToPix( mAct, 36f );
                cv.setLayoutParams( prm );
                cv.setVisibility( View.VISIBLE );

                // mark rotation
                View mark = view.findViewById( R.id.mark_delete_req );
                if (mark != null)
                {
                    int rotId = 0;
                    // globalPosition was set by the base adapter just before it called this
                    // getView, so the test is true only for the row that holds the open delete
                    // button. The plain rot90 and rot0 animations play on a change of state, which
                    // rotated records. The "im" variants are used when the state is unchanged.
                    if (baseAdapter.globalPosition() == baseAdapter.curBtnPos()
                            && baseAdapter.curBtnId() == R.id.btn_delete) {
                        if (!item.rotated) {
                            rotId = R.anim.rot90;
                            item.rotated = true;
                        } else {
                            rotId = R.anim.rot90im;
                        }
                    } else {
                        if (item.rotated) {
                            rotId = R.anim.rot0;
                            item.rotated = false;
                        } else {
                            rotId = R.anim.rot0im;
                        }
                    }
                    if( rotId > 0 ){
                        Animation anim = AnimationUtils.loadAnimation(mAct, rotId);
                        mark.startAnimation(anim);
                    }
                }
            }
            else {
                prm.width = 0;
                cv.setLayoutParams(prm);
                cv.setVisibility(View.INVISIBLE);
            }
        }
        Button btn = view.findViewById(R.id.btn_delete_req2);
        if( btn != null ) {
            // The global position is captured now because the base adapter overwrites it as other
            // rows are drawn. A click closes all buttons if the mark is already turned; otherwise
            // it opens delete on this row.
            final int gpos = baseAdapter.globalPosition();
            btn.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    // Clicks are ignored while notifyDepth is above 0, which means any refresh in
                    // the last 10 ms. This covers the whole collapse, since it refreshes every 10
                    // ms.
                    if (baseAdapter.notifyDepth() > 0) return;
                    if (item.rotated) {
                        hideItemButtons();
                    }
                    else {
                        changeItemButtons(gpos, R.id.btn_delete);
                    }
                }
            } );
        }
        btn = view.findViewById(R.id.btn_delete);
        if( btn != null ){
            // b_delete holds the state from the previous bind, so fadein_slow or fadeout_slow
            // plays once on a change and not on every redraw.
            boolean bDisp = (baseAdapter.globalPosition() == baseAdapter.curBtnPos()
                    && baseAdapter.curBtnId() == R.id.btn_delete);
            if( bDisp == true ){
                if( !item.b_delete ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadein_slow);
                    btn.startAnimation(anim);
                }
                item.b_delete = true;
                btn.setVisibility(View.VISIBLE);
            }
            else {
                if( item.b_delete ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadeout_slow);
                    btn.startAnimation(anim);
                }
                item.b_delete = false;
                btn.setVisibility( View.INVISIBLE );
            }

            // 90 dp in pixels is the starting height of the collapse started by this button.
            final int cellHeight = ScreenUtil.dpToPix( mAct, 90f );
            final NgtShtDatalistAdapter adapter = this;
            btn.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    if( baseAdapter.notifyDepth() > 0 ) return; // now animating
                    int cnt = adapter.getCount();
                    // Setting deleteAnimeHeight moves the item to view type 1, so the refresh that
                    // follows starts the collapse in the getView branch above.
                    if( position >= 0 && position < cnt ) {
                         item.deleteAnimeHeight = cellHeight;
                         notifyChanged();
                    }
                    hideItemButtons();
                }
            } );
        }

        btn = view.findViewById(R.id.btn_edit);
        Button btnRaw = view.findViewById(R.id.btn_moveRaw);
        final Button btn2SD = view.findViewById(R.id.btn_move2sd);
        final Button btn2IN = view.findViewById(R.id.btn_move2in);
        // The edit button and one of the two move buttons are shown only when this row is the open
        // one and the open button id is btn_edit.
        boolean bDisp = (baseAdapter.globalPosition() == baseAdapter.curBtnPos()
                && baseAdapter.curBtnId() == R.id.btn_edit);
        if( bDisp ){
            if( btn != null ) {
                if( ! item.b_edit  ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadein_slow);
                    btn.startAnimation(anim);
                }
                item.b_edit = true;
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if( baseAdapter.notifyDepth() > 0 ) return; // now animating
                        // A missing path does nothing; a path that no longer exists shows a
                        // message and leaves the buttons open.
                        if( item.di_path == null ) return;
                        if( !FileUtil.isExist(item.di_path) ) {
                            ModalView.msgDialog( mAct, String.format("not found : %s", item.di_path), "Edit" );
                    }
                    else {
                        baseAdapter.setEditItem( item );
                        if( startEditor != null ) {
                            mHandler.post(startEditor);
                        }
                        hideItemButtons();
                    }
                }
                });
            }
            // move2sd() picks which move button is offered: btn2SD when it is true, btn2IN when it
            // is false. Cache items show the MoveRAW label on either button.
            final boolean isCache = item.isCache();
            final boolean move2SD = item.move2sd();
            if( btn2SD != null && move2SD == true ){
                if( isCache ){
                    btn2SD.setText( mAct.getString(R.string.MoveRAW ) );
                }
                else{
                    btn2SD.setText( mAct.getString(R.string.Move2SD) );
                }
                if( ! item.b_move2sd ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadein_slow);
                    btn2SD.startAnimation(anim);
                }
                item.b_move2sd = true;
                btn2SD.setVisibility(View.VISIBLE);
                btn2SD.setOnClickListener( new View.OnClickListener() {
                    public void onClick(final View v ) {
                        if( baseAdapter.notifyDepth() > 0 ) return; // now animating
                        if( item.di_path == null ) return;
                        if( !FileUtil.isExist(item.di_path) ) {
                            ModalView.msgDialog( mAct, String.format("not found : %s", item.di_path), "Edit" );
                        }
                        else {
                            // The busy dialog is posted first, then saveRaw runs on a new thread
                            // so the file work stays off the UI thread. Its result comes back
                            // through the handler before the item or the views are touched. The
                            // third argument is isCache here, while btn2IN passes false for both
                            // flags.
                            mHandler.post(startSaveRaw);
                            final boolean internalOnError = isCache;
                            final NgtShtDatalistInfo moveItem = item;
                            new Thread(new Runnable() {
                                public void run() {

                                    final String newPath = NgtShtData.saveRaw(
                                                            moveItem.di_path,
                                                             true, internalOnError );
                                    mHandler.post( new Runnable() {
                                        public void run() {
                                            // refresh is read before di_cache is cleared, so a
                                            // former cache item refreshes the whole list. A
                                            // non-empty path counts as success and updates the
                                            // item to the new path on the SD card. A null or empty
                                            // path leaves the item as it was and shows the
                                            // no-SD-card toast. The dialog is dismissed in both
                                            // cases.
                                            final boolean refresh = moveItem.di_cache;
                                            if( newPath !=null && ! newPath.isEmpty() ){
                                                moveItem.di_path = newPath;
                                                moveItem.di_cache = false;
                                                moveItem.di_sdcard = true;
                                            }
                                            else {
                                                mHandler.post( toast_no_sdcard );
                                            }
                                            busyDlg.dismiss();
                                            if (refresh) {
                                                mHandler.post( refreshList );
                                            }
                                            else {
                                                notifyChanged();
                                            }
                                        }
                                    } );
                                }
                            } ).start();

                            // The buttons close right away on the UI thread, before the worker
                            // thread has finished.
                            hideItemButtons();
                        }
                    }
                });
            }

            if( btn2IN != null && move2SD == false ){
                if( isCache ){
                    btn2IN.setText( mAct.getString(R.string.MoveRAW ) );
                }
                else{
                    btn2IN.setText( mAct.getString(R.string.Move2IN) );
                }
                if( ! item.b_move2in ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadein_slow);
                    btn2IN.startAnimation(anim);
                }
                item.b_move2in = true;
                btn2IN.setVisibility(View.VISIBLE);
                btn2IN.setOnClickListener( new View.OnClickListener() {
                    public void onClick( final View v ) {
                        if( baseAdapter.notifyDepth() > 0 ) return; // now animating
                        if( item.di_path == null ) return;
                        if( !FileUtil.isExist(item.di_path) ) {
                            ModalView.msgDialog( mAct, String.format("not found : %s", item.di_path), "Edit" );
                        }
                        else {
                            mHandler.post(startSaveRaw);
                            final NgtShtDatalistInfo moveItem = item;
                            new Thread(new Runnable() {
                                public void run() {
                                    final String newPath = NgtShtData.saveRaw(
                                            moveItem.di_path,
                                            false, false );
                                    mHandler.post( new Runnable() {
                                        public void run() {
                                            // Unlike the SD move, a failure here only dismisses
                                            // the dialog and shows no toast. refresh is read only
                                            // on success.
                                            if( newPath !=null && ! newPath.isEmpty() ){
                                                final boolean refresh = moveItem.di_cache;
                                                moveItem.di_path = newPath;
                                                moveItem.di_cache = false;
                                                moveItem.di_sdcard = false;
                                                busyDlg.dismiss();
                                                if( refresh ) {
                                                    mHandler.post( refreshList );
                                                }
                                                else {
                                                    notifyChanged();
                                                }
                                            }
                                            else {
                                                busyDlg.dismiss();
                                            }
                                        }
                                    } );
                                }
                            }).start();
                            hideItemButtons();
                        }
                    }
                });
            }
        }
        else {
            // When this row is not the open edit row, any button that was showing fades out, and
            // all three are hidden with their flags cleared.
            if( btn != null ) {
                if( item.b_edit  ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadeout_slow);
                    btn.startAnimation(anim);
                }
                item.b_edit = false;
                btn.setVisibility(View.INVISIBLE);
            }
            if( btn2SD != null ){
                if( item.b_move2sd  ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadeout_slow);
                    btn2SD.startAnimation(anim);
                }
                item.b_move2sd = false;
                btn2SD.setVisibility( View.INVISIBLE );
            }
            if( btn2IN != null ){
                if( item.b_move2in  ){
                    Animation anim = AnimationUtils.loadAnimation( mAct, R.anim.fadeout_slow);
                    btn2IN.startAnimation(anim);
                }
                item.b_move2in = false;
                btn2IN.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    /**
     * Every refresh goes through the base adapter, so its notifyDepth counts it and row clicks are
     * blocked for the next 10 ms.
     */
    public void notifyChanged(){
        baseAdapter.notifyChanged();
    }
    private void changeItemButtons( int pos , int id)
    {
        baseAdapter.changeItemButtons( pos, id );
    }
    void hideItemButtons() {
        baseAdapter.hideItemButtons();
    }

    /**
     * Posted when a move to the SD card returns no path.
     */
    private Runnable toast_no_sdcard = new Runnable(){
        public void run(){
            String msg = mAct.getString(R.string.no_sdcard);
            Toast t = Toast.makeText(mAct, msg, Toast.LENGTH_SHORT);
            t.show();
        }
    };

    private Runnable startSaveRaw = new Runnable(){
        public void run(){
            busyDlg.start( mAct.getString( R.string.save_raw) );
        }
    };
    private Runnable endBusy = new Runnable(){
        public void run(){
            busyDlg.dismiss();
        }
    };
}
