/*
 * Shows one card per session in a RecyclerView and sends each card's four buttons to a single
 * Listener supplied by the caller. Callers replace the whole list through submitList, which copies
 * the sessions into the adapter's own list and rebinds every row. Each SessionItem is a read-only
 * snapshot whose display strings are computed before the item is built. Because ViewHolders are
 * reused, bind sets every view state again, so no row keeps state from the session it showed
 * before.
 */
package ai.garvevel.navigation.developer.adapter;

import ai.garvevel.navigation.developer.R;
import ai.garvevel.navigation.developer.databinding.ItemCsvSessionBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CSVSessionAdapter extends RecyclerView.Adapter<CSVSessionAdapter.SessionViewHolder> {

    /**
     * Each callback receives the same SessionItem that the tapped card shows, so the receiver can
     * act on its files directly.
     */
    public interface Listener {
        void onViewFiles(@NonNull SessionItem item);

        void onReplay(@NonNull SessionItem item);

        void onShare(@NonNull SessionItem item);

        void onDelete(@NonNull SessionItem item);
    }

    /**
     * The size and summary texts arrive already formatted; the adapter shows them as they are and
     * only counts the files itself.
     */
    public static final class SessionItem {
        private final String sessionId;
        private final List<File> files;
        private final String sizeText;
        private final String fileSummary;
        private final boolean recording;

        public SessionItem(@NonNull String sessionId,
                           @NonNull List<File> files,
                           @NonNull String sizeText,
                           @NonNull String fileSummary,
                           boolean recording) {
            this.sessionId = sessionId;
            // The caller's list is copied and then wrapped, so later changes to that list do not
            // reach the item, and callers of getFiles cannot change it: adding or removing throws
            // UnsupportedOperationException.
            this.files = Collections.unmodifiableList(new ArrayList<>(files));
            this.sizeText = sizeText;
            this.fileSummary = fileSummary;
            this.recording = recording;
        }

        @NonNull
        public String getSessionId() {
            return sessionId;
        }

        @NonNull
        public List<File> getFiles() {
            return files;
        }

        @NonNull
        public String getSizeText() {
            return sizeText;
        }

        @NonNull
        public String getFileSummary() {
            return fileSummary;
        }

        public boolean isRecording() {
            return recording;
        }
    }

    /**
     * The adapter owns this list; it changes only through submitList.
     */
    private final List<SessionItem> items = new ArrayList<>();
    private final Listener listener;

    public CSVSessionAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * The sessions are copied in, so the caller may reuse its list afterwards; an empty list
     * clears every row. There is no diffing: all rows are rebound after each call.
     */
    public void submitList(@NonNull List<SessionItem> sessions) {
        items.clear();
        items.addAll(sessions);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies layout params, but the view is not attached here because
        // RecyclerView attaches it itself.
        ItemCsvSessionBinding binding = ItemCsvSessionBinding.inflate(
                LayoutInflater.from(parent.getContext()),
                parent,
                false
        );
        return new SessionViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
        // Every holder gets the same listener; position is below getItemCount because RecyclerView
        // asks only for rows that exist.
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class SessionViewHolder extends RecyclerView.ViewHolder {
        private final ItemCsvSessionBinding binding;

        SessionViewHolder(@NonNull ItemCsvSessionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * The badge is set to GONE explicitly, not just left alone, because a reused holder that
         * last showed a recording session would otherwise keep its badge. Click lambdas are
         * replaced on each bind so they refer to the current item.
         */
        void bind(@NonNull SessionItem item, @NonNull Listener listener) {
            binding.csvSessionId.setText(item.getSessionId());
            // The file count and size text are the format arguments of csv_session_meta; for
            // example, three files and "1.2 MB" pass 3 and "1.2 MB".
            binding.csvSessionMeta.setText(binding.getRoot().getResources().getString(
                    R.string.csv_session_meta,
                    item.getFiles().size(),
                    item.getSizeText()
            ));
            binding.csvSessionFiles.setText(item.getFileSummary());
            // The recording flag sets both the badge and the card stroke colour, so the two always
            // agree.
            binding.csvRecordingBadge.setVisibility(item.isRecording() ? View.VISIBLE : View.GONE);
            binding.csvSessionCard.setStrokeColor(
                    ContextCompat.getColor(
                            binding.getRoot().getContext(),
                            item.isRecording() ? R.color.csv_recording : R.color.csv_card_stroke
                    )
            );
            binding.csvViewFiles.setOnClickListener(view -> listener.onViewFiles(item));
            binding.csvReplay.setOnClickListener(view -> listener.onReplay(item));
            binding.csvShare.setOnClickListener(view -> listener.onShare(item));
            binding.csvDelete.setOnClickListener(view -> listener.onDelete(item));
        }
    }
}
