/*
 * Shows navigation debug record names in a RecyclerView and routes each row's taps to a debug view
 * or a launcher. How a row looks comes from three lookups keyed by record name: an upload-state
 * map, a read-state map and an import list, where a map value of 1 means uploaded or read. A
 * fourth set holds selected row positions. The upload and read maps are created lazily when first
 * written, and setNavRecord swaps all three record inputs at once and drops the selection. Each
 * ViewHolder keeps the debug view and click listener it was built with and reports clicks back by
 * adapter position.
 */
package ai.garvevel.navigation.debug.adapter;

import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.inter.ItemClickListener;
import ai.garvevel.navigation.debug.ui.IView.IGarveVelNavDebugIView;
import ai.garvevel.navigation.debug.utils.DebugNavigationLauncher;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DebugNavRecordAdapter extends RecyclerView.Adapter<DebugNavRecordAdapter.ViewHolder> {
    /**
     * Record names in display order; row positions index into this list, so selection and read
     * updates rely on it not changing between those calls.
     */
    private List<String> mNavRecord;
    /**
     * Record name to upload state; only the value 1 counts as uploaded, and a missing or other
     * value leaves the export button visible.
     */
    private HashMap<String, Integer> mNavRecordState;

    /**
     * Record name to read state; the value 1 marks a row as read and turns its background white
     * instead of green.
     */
    private HashMap<String, Integer> mNavReadState;

    private final IGarveVelNavDebugIView iGarveVelNavDebugIView;

    private ItemClickListener mItemClickListener;

    /**
     * Holds row positions, not names, so it has to be cleared whenever the list is replaced, as
     * setNavRecord does.
     */
    private HashSet<Integer> mSelected;

    /**
     * Names of imported records; it is non-null after construction and after setImportRecord, so
     * onBindViewHolder calls contains on it directly.
     */
    private List<String> importRecord;


    public DebugNavRecordAdapter(List<String> navRecord, HashMap<String, Integer> navRecordSHashMap,  HashMap<String, Integer> readState, IGarveVelNavDebugIView iGarveVelNavDebugIView) {
        this.mNavRecord = navRecord;
        this.mNavRecordState = navRecordSHashMap;
        this.mNavReadState = readState;
        this.iGarveVelNavDebugIView = iGarveVelNavDebugIView;
        this.mSelected = new HashSet<>();
        this.importRecord = new ArrayList<>();
    }


    /**
     * Holders take the listener when they are created, so a listener set after rows exist reaches
     * only holders built later.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * A null list is replaced with an empty one; a non-null list is kept by reference.
     */
    public void setImportRecord(List<String> importRecord) {
        if (importRecord == null) {
           this.importRecord = new ArrayList<>();
        }else {
            this.importRecord = importRecord;
        }
    }

    public String getItemRecordInfo(int position) {
        // Returns an empty string for a null or empty list; otherwise position must lie inside the
        // list.
        if (mNavRecord == null || mNavRecord.isEmpty()){
            return "";
        }
        return mNavRecord.get(position);
    }

    /**
     * Returns the list the adapter reads from, not a copy.
     */
    public List<String> getAllNavRecordName() {
        return mNavRecord;
    }

    /**
     * Selection mode lasts as long as at least one position is selected.
     */
    public boolean isSelectModel(){
        return !mSelected.isEmpty();
    }
    /**
     * Marks the named record as uploaded, which hides its export button on the next bind; the
     * whole list is refreshed because the record's position is not looked up.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void onUploadSuccess(String recordName) {
        if (mNavRecordState == null) {
            mNavRecordState = new HashMap<>();
        }
        mNavRecordState.put(recordName, 1);
        notifyDataSetChanged();
    }

    /**
     * Marks the record at position as read, keyed by its name, and refreshes only that row, which
     * then binds with a white background.
     */
    public void updateAdapterItemReadStatus(int position) {
        if (mNavReadState == null) {
            mNavReadState = new HashMap<>();
        }
        mNavReadState.put(mNavRecord.get(position), 1);
        notifyItemChanged(position);
    }

    /**
     * Returns the live selection set; changes made through it skip the adapter's notify calls.
     */
    public HashSet<Integer> getSelection() {
        return mSelected;
    }


    /**
     * Maps each selected position to its record name. The result follows HashSet iteration order,
     * not the order in which rows were picked, and it is empty when nothing is selected or there
     * are no records.
     */
    public List<String> getDeleteRecords() {
        List<String> records = new ArrayList<>();
        if (mSelected == null || mSelected.isEmpty()){
            return records;
        }
        if (mNavRecord == null || mNavRecord.isEmpty()){
            return records;
        }
        for (Integer integer : mSelected) {
            records.add(mNavRecord.get(integer));
        }
        return records;
    }

    /**
     * Adds or removes every position from pivot to currentAdapterPosition inclusive, then
     * refreshes that span. With pivot 2 and current 5, positions 2, 3, 4 and 5 change and four
     * rows are redrawn. pivot is expected not to exceed currentAdapterPosition; when it does, the
     * loop changes nothing.
     */
    public void selectRange(int pivot, int currentAdapterPosition, boolean isSelect) {
        for (int i = pivot; i <= currentAdapterPosition; i++) {
            if (isSelect) {
                mSelected.add(i);
            }else {
                mSelected.remove(i);
            }
        }
        notifyItemRangeChanged(pivot, currentAdapterPosition - pivot + 1);
    }

    /**
     * Clears every selection and rebinds all rows, since any of them may have been cyan.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void cancelSelect() {
        mSelected.clear();
        notifyDataSetChanged();
    }



    /**
     * Replaces the names and both state maps together and starts a fresh selection, because old
     * positions would point at other records in the new list.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setNavRecord(List<String> navRecord, HashMap<String, Integer> navRecordState, HashMap<String, Integer> navReadState) {
        this.mNavRecord = navRecord;
        this.mNavRecordState = navRecordState;
        this.mNavReadState = navReadState;
        mSelected = new HashSet<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates one record row; the holder receives whichever listener is set at this moment.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_debug_record, parent, false);
        return new ViewHolder(itemView, iGarveVelNavDebugIView, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both flags default to 0, so names absent from the maps bind as not uploaded and unread.
        Integer state = 0;
        Integer readState = 0;
        String name = mNavRecord.get(position);
        if (mNavRecordState != null && mNavRecordState.containsKey(name)) {
            state = mNavRecordState.get(name);
        }

        if (mNavReadState != null && mNavReadState.containsKey(name)) {
            readState = mNavReadState.get(name);
        }

        // The null checks guard against a map that holds a null value for the name before the
        // value is unboxed.
        holder.bindData(name, state != null && state == 1, importRecord.contains(name), readState != null && readState == 1);

        // Selected rows are cyan, then read rows white, else unread rows green; this reads
        // holder.isRead, which bindData has just set.
        if (mSelected.contains(position)) {
            holder.mBgView.setBackgroundColor(Color.CYAN);
        }else if (holder.isRead) {
            holder.mBgView.setBackgroundColor(Color.WHITE);
        }else {
            holder.mBgView.setBackgroundColor(Color.GREEN);
        }
    }

    @Override
    public int getItemCount() {
        return mNavRecord == null ? 0 : mNavRecord.size();
    }

    /**
     * Only removes pos from the selection and redraws that row; it never adds it.
     */
    public void toggleSelection(int pos) {
        mSelected.remove(pos);
        notifyItemChanged(pos);
    }

    /**
     * Binds one record row and forwards play, export, row tap and long press; it reads the record
     * name back from its TextView rather than from the adapter's list.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView mTvName;
        private final View mBtExport;
        private final View mBtPlay;
        private final IGarveVelNavDebugIView iGarveVelNavDebugIView;
        private final ItemClickListener mItemClickListener;
        /**
         * Package-visible so that onBindViewHolder can set the row's selection or read colour.
         */
        final View mBgView;
        boolean isRead;

        private boolean isFromImportData;

        public ViewHolder(@NonNull View itemView, IGarveVelNavDebugIView iGarveVelNavDebugIView, ItemClickListener itemClickListener) {
            super(itemView);
            this.mItemClickListener = itemClickListener;
            this.iGarveVelNavDebugIView = iGarveVelNavDebugIView;
            mTvName = itemView.findViewById(R.id.tv_debug_record_name);
            mBtPlay = itemView.findViewById(R.id.bt_debug_play);
            mBtExport = itemView.findViewById(R.id.bt_debug_export);
            mBgView = itemView.findViewById(R.id.item_bg);
            mBtPlay.setOnClickListener(this);
            mBtExport.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bindData(String name, boolean isUploaded, boolean isFromImportData, boolean isRead) {
            mTvName.setText(name);
            // Export is hidden for records that are uploaded or imported, so only local records
            // not yet uploaded offer it.
            mBtExport.setVisibility(isUploaded || isFromImportData ? View.GONE : View.VISIBLE);
            this.isRead = isRead;
            this.isFromImportData = isFromImportData;
        }


        @Override
        public void onClick(View v) {
            // Play sends the full shown name, while export first strips the last underscore
            // suffix. Without a debug view, play falls back to DebugNavigationLauncher using the
            // row's context.
            if (v.getId() == R.id.bt_debug_play) {
                if (iGarveVelNavDebugIView != null) {
                    iGarveVelNavDebugIView.onPlayRecord(mTvName.getText().toString(), isFromImportData);
                }else {
                    DebugNavigationLauncher.startPlayDebugRouterWithJSonData(itemView.getContext(), mTvName.getText().toString(), isFromImportData);
                }
            }else if (v.getId() == R.id.bt_debug_export){
                exportData(getReallyName());
            }else {
                // Any other click, meaning the row itself, goes to the listener with the adapter
                // position, which RecyclerView reports as NO_POSITION (-1) while the row is not
                // bound.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, getAdapterPosition());
                }
            }

        }


        private void exportData(String name){
            // Export does nothing when no debug view was given.
            if (iGarveVelNavDebugIView != null) {
                iGarveVelNavDebugIView.onExportData(name);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press so that no click follows it.
            return true;
        }


        // Shown name without its last "_" suffix
        private String getReallyName() {
            String name = mTvName.getText().toString();
            // For "trip_a_3" the last underscore is at index 6, giving "trip_a"; a name without
            // underscores is returned unchanged.
            int lastIndex = name.lastIndexOf("_");
            if (lastIndex == -1) {
                return  name;
            }else {
                name = name.substring(0, lastIndex);
                return name;
            }
        }
    }
}
