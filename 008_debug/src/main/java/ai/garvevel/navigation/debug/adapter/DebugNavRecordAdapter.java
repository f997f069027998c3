/*
 * Shows navigation record names in a RecyclerView, one row each with a play button and an export
 * button. Per-name state is held in two maps shared with the caller, one marking records as
 * uploaded and one marking them read, plus a list of imported names. Rows picked for deletion are
 * tracked as a set of adapter positions. onBindViewHolder combines all of this into the row's
 * export visibility and background colour. Each ViewHolder sends clicks to the debug view
 * interface, to a launcher fallback, or to the item click listener.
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

/**
 * DebugNavRecordAdapter - Debug Navigation Record Adapter
 * Used to display debug navigation records in RecyclerView
 */
public class DebugNavRecordAdapter extends RecyclerView.Adapter<DebugNavRecordAdapter.ViewHolder> {
    private List<String> mNavRecord;
    /**
     * Maps a record name to its upload state; only the value 1 counts as uploaded, and a missing
     * name means not uploaded.
     */
    private HashMap<String, Integer> mNavRecordState;
    /**
     * Maps a record name to its read state; only the value 1 counts as read.
     */
    private HashMap<String, Integer> mNavReadState;
    private final IGarveVelNavDebugIView iGarveVelNavDebugIView;
    /**
     * Holds adapter positions, not names, so it has to be reset whenever the record list is
     * replaced.
     */
    private HashSet<Integer> mSelected;
    /**
     * Holds names that came from imported data; these rows never show the export button.
     */
    private List<String> importRecord;
    private ItemClickListener mItemClickListener;

    public DebugNavRecordAdapter(List<String> navRecord, HashMap<String, Integer> navRecordState, HashMap<String, Integer> navReadState, IGarveVelNavDebugIView iGarveVelNavDebugIView) {
        this.mNavRecord = navRecord;
        this.mNavRecordState = navRecordState;
        this.mNavReadState = navReadState;
        this.iGarveVelNavDebugIView = iGarveVelNavDebugIView;
        this.mSelected = new HashSet<>();
        this.importRecord = new ArrayList<>();
    }

    /**
     * The listener is handed to each holder in onCreateViewHolder, so holders created before this
     * call keep the old listener.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    /**
     * A null list is swapped for an empty one so the contains() check in onBindViewHolder always
     * has a list to search.
     */
    public void setImportRecord(List<String> importRecord) {
        if (importRecord == null) {
            this.importRecord = new ArrayList<>();
        } else {
            this.importRecord = importRecord;
        }
    }

    public String getItemRecordInfo(int pos) {
        if (mNavRecord == null || mNavRecord.isEmpty()) {
            return "";
        } else {
            return mNavRecord.get(pos);
        }
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<String> getAllNavRecordName() {
        return mNavRecord;
    }

    /**
     * Selection mode stays active for as long as at least one position is selected.
     */
    public boolean isSelectModel() {
        return !mSelected.isEmpty();
    }

    /**
     * Upload state is stored by name, not position, so the whole list is refreshed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void onUploadSuccess(String name) {
        if (mNavRecordState == null) {
            mNavRecordState = new HashMap<>();
        }
        mNavRecordState.put(name, 1);
        notifyDataSetChanged();
    }

    public void updateAdapterItemReadStatus(int position) {
        if (mNavReadState == null) {
            mNavReadState = new HashMap<>();
        }
        // Marks the name at this position as read in the map, so the mark stays when the row is
        // rebound.
        mNavReadState.put(mNavRecord.get(position), 1);
        notifyItemChanged(position);
    }

    public HashSet<Integer> getSelection() {
        return mSelected;
    }

    /**
     * Turns the selected positions into record names; the list follows the HashSet's iteration
     * order, not row order.
     */
    public List<String> getDeleteRecords() {
        List<String> list = new ArrayList<>();
        if (mSelected == null || mSelected.isEmpty()) {
            return list;
        }
        if (mNavRecord == null || mNavRecord.isEmpty()) {
            return list;
        }
        for (Integer integer : mSelected) {
            list.add(mNavRecord.get(integer));
        }
        return list;
    }

    /**
     * Both ends are inclusive: start 2 and end 4 change positions 2, 3 and 4, and the refresh
     * count is 4 - 2 + 1 = 3.
     */
    public void selectRange(int start, int end, boolean added) {
        for (int i = start; i <= end; i++) {
            if (added) {
                this.mSelected.add(i);
            } else {
                this.mSelected.remove(i);
            }
        }
        this.notifyItemRangeChanged(start, end - start + 1);
    }

    /**
     * Clear selection and refresh list
     */
    @SuppressLint("NotifyDataSetChanged")
    public void cancelSelect() {
        this.mSelected.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the data and starts an empty selection, because old positions would point into the
     * new list.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setNavRecord(List<String> navRecord, HashMap<String, Integer> navRecordState, HashMap<String, Integer> navReadState) {
        this.mNavRecord = navRecord;
        this.mNavRecordState = navRecordState;
        this.mNavReadState = navReadState;
        this.mSelected = new HashSet<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_debug_record, parent, false);
        return new ViewHolder(view, iGarveVelNavDebugIView, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A name with no entry in either map counts as state 0, so it is shown as neither uploaded
        // nor read.
        String name = mNavRecord.get(position);
        boolean isUploaded = false;
        Integer state = 0;
        Integer readState = 0;
        if (mNavRecordState != null && mNavRecordState.containsKey(name)) {
            state = mNavRecordState.get(name);
        }
        if (mNavReadState != null && mNavReadState.containsKey(name)) {
            readState = mNavReadState.get(name);
        }
        if (state != null && state == 1) {
            isUploaded = true;
        }
        boolean isFromImportData = importRecord.contains(name);
        boolean isRead = false;
        if (readState != null && readState == 1) {
            isRead = true;
        }
        holder.bindData(name, isUploaded, isFromImportData, isRead);
        // Colour priority: selected rows are cyan, read rows white, and unread rows green.
        if (this.mSelected.contains(position)) {
            holder.mBgView.setBackgroundColor(Color.CYAN);
        } else if (holder.isRead) {
            holder.mBgView.setBackgroundColor(Color.WHITE);
        } else {
            holder.mBgView.setBackgroundColor(Color.GREEN);
        }
    }

    @Override
    public int getItemCount() {
        return mNavRecord == null ? 0 : mNavRecord.size();
    }

    /**
     * Only removes the position from the selection and redraws that one row.
     */
    public void toggleSelection(int pos) {
        this.mSelected.remove(pos);
        notifyItemChanged(pos);
    }

    /**
     * ViewHolder class - Used to cache item views to improve performance
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView mTvName;
        private final View mBtExport;
        final View mBgView;
        /**
         * Sent along with the play request so the receiver can tell imported records from local
         * ones.
         */
        private boolean isFromImportData;
        boolean isRead;
        private final IGarveVelNavDebugIView iGarveVelNavDebugIView;
        private final ItemClickListener mItemClickListener;

        public ViewHolder(@NonNull View itemView, IGarveVelNavDebugIView iGarveVelNavDebugIView, ItemClickListener itemClickListener) {
            super(itemView);
            this.mItemClickListener = itemClickListener;
            this.iGarveVelNavDebugIView = iGarveVelNavDebugIView;
            mTvName = itemView.findViewById(R.id.tv_debug_record_name);
            View mBtPlay = itemView.findViewById(R.id.bt_debug_play);
            mBtExport = itemView.findViewById(R.id.bt_debug_export);
            mBgView = itemView.findViewById(R.id.item_bg);
            // The holder listens to both buttons and to the whole row; a click on any other view
            // goes to the item click listener.
            mBtPlay.setOnClickListener(this);
            mBtExport.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bindData(String name, boolean isUploaded, boolean isFromImportData, boolean isRead) {
            mTvName.setText(name);
            // Export is shown only when the record is neither uploaded nor imported.
            mBtExport.setVisibility((!isUploaded && !isFromImportData) ? View.VISIBLE : View.GONE);
            this.isRead = isRead;
            this.isFromImportData = isFromImportData;
        }

        @Override
        public void onClick(View v) {
            // Play goes to the debug view when one was supplied; otherwise it goes straight to the
            // static launcher.
            if (v.getId() == R.id.bt_debug_play) {
                if (iGarveVelNavDebugIView != null) {
                    this.iGarveVelNavDebugIView.onPlayRecord(mTvName.getText().toString(), isFromImportData);
                } else {
                    DebugNavigationLauncher.startPlayDebugRouterWithJSonData(itemView.getContext(), mTvName.getText().toString(), isFromImportData);
                }
            } else if (v.getId() == R.id.bt_debug_export){
                String reallyName = getReallyName();
                exportData(reallyName);
            }else {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }

        private void exportData(String record) {
            if (iGarveVelNavDebugIView != null) {
                iGarveVelNavDebugIView.onExportData(record);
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

        /**
         * Cuts the text after the last underscore: "abc_def_1" becomes "abc_def", and a name with
         * no underscore is returned as is.
         */
        private String getReallyName() {
            String name = mTvName.getText().toString();
            int i = name.lastIndexOf("_");
            if (i == -1) {
                return name;
            }
            return name.substring(0, i);
        }
    }
}
