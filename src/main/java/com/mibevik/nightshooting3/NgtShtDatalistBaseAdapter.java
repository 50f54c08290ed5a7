/*
 * Merges several section adapters into one list with a header row before each section, and maps a
 * global position to a header or to an item by subtracting each section's size (its count plus
 * one) in insertion order. It also holds the state the row adapters read while binding: edit mode,
 * the global position being drawn, the open row and button id (-1 when none is open), the item
 * chosen for editing, and notifyDepth.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class NgtShtDatalistBaseAdapter extends BaseAdapter {

    /**
     * The header type equals VIEWTYPE_Num, so it comes after data types 0 and 1, and
     * getViewTypeCount returns 3.
     */
    public static final int     TYPE_SECTION_HEADER = 2;
    public static final int     VIEWTYPE_DATAITEM = 0;
    public static final int     VIEWTYPE_DATADELETION = 1;
    public static final int     VIEWTYPE_Num = 2;

    private boolean editMode = false;

    /**
     * getView sets this just before delegating, so the section adapter can compare it with
     * curBtnPos within the same call.
     */
    private int globalPosition = 0;
    private int curBtnId = -1;
    private int curBtnPos = -1;
    Activity mAct = null;
    Handler mHandler = null;
    public boolean editMode()   {  return editMode ;  }
    public void setEditMode(boolean md) { editMode = md; }
    public int  globalPosition()    {  return globalPosition ;  }
    public void setGlobalPosition( int pos ) { globalPosition = pos; }
    public int  curBtnId()    {  return curBtnId ;  }
    public void setCurBtnId( int id ) { curBtnId = id; }
    public int  curBtnPos()    {  return curBtnPos ;  }
    public void setCurBtnPos( int pos ) { curBtnPos = pos; }

    private NgtShtDatalistInfo editItem;
    public NgtShtDatalistInfo editItem() { return editItem; }
    public void setEditItem( NgtShtDatalistInfo item ) { editItem = item; }



    /**
     * LinkedHashMap keeps insertion order, which has to match the order of headers because getView
     * and getSection use the loop count as the header index.
     */
    private final Map<String,Adapter> sections = new LinkedHashMap<>();
    private final ArrayAdapter<String> headers;

    public NgtShtDatalistBaseAdapter(Activity act, Handler handler, int sectionId) {
        mAct = act;
        mHandler = handler;
        headers = new ArrayAdapter<>( act, sectionId );
    }

    /**
     * Each non-null section adds its count plus one header row. Example: sections of 3 and 2 items
     * give 7.
     */
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values())
            if (adapter != null)
                total += adapter.getCount() + 1;
        return total;
    }

    /**
     * Example with sections of 3 and 2 items: position 0 returns the first section name, 1 to 3
     * return its items 0 to 2, 4 returns the second name, and 5 to 6 return its items 0 to 1.
     * Position 7 or more returns null.
     */
    public Object getItem( int position) {
        for (Object section : this.sections.keySet() ) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            position -= size;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return VIEWTYPE_Num + 1; // 1:for Header
    }
    public int getItemViewType( int position){
        int retType = -1;
        for (Object section : this.sections.keySet() ) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                retType = TYPE_SECTION_HEADER;
                break;
            }
            if (position < size) {
                retType = adapter.getItemViewType(position - 1);
                break;

            }
            position -= size;
        }
        // Positions past the end, and section types outside 0 to 2, fall back to
        // VIEWTYPE_DATAITEM.
        if( retType < 0 || retType >= getViewTypeCount() ){
            retType = VIEWTYPE_DATAITEM;
        }
        return retType;
    }
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView( int position, View convertView, ViewGroup parent) {
        globalPosition = position;
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Header views are built fresh from headers each time; convertView is not passed to
            // them.
            if (position == 0) return headers.getView(sectionnum, null, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    public void addSection(String section, Adapter adapter) {
        this.headers.add(section);
        this.sections.put(section, adapter);
    }

    /**
     * A header row and the items that follow it give the same section name; positions past the end
     * give "".
     */
    public String getSection(int position) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position < size) return headers.getItem(sectionnum);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return "";
    }


    private int notifyDepth = 0; /// counts notifyChanged() calls still settling
    public int notifyDepth(){ return notifyDepth; }
    /**
     * Each call adds one now and removes it 10 ms later, so a positive value means a refresh
     * happened within the last 10 ms. Row buttons ignore clicks while it is positive.
     */
    public void notifyChanged(){
        notifyDepth ++;
        notifyDataSetChanged();
        mHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        notifyDepth--;
                    }
                },
                10);
    }

    /**
     * pos is a global list position that includes header rows, matching what getView stores in
     * globalPosition.
     */
    public void changeItemButtons( int pos , int id)
    {
        curBtnId = id;
        curBtnPos = pos;
        notifyChanged();
    }

    /**
     * -1 matches no position, so after the refresh every row hides its buttons and turns its
     * delete mark back.
     */
    public void hideItemButtons() {
        curBtnId = -1;
        curBtnPos = -1;
        notifyChanged();
    }

}
