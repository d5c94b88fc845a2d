/*
 * Shows call records in a RecyclerView, with a filter for search and an optional loading row at
 * the end. Two references are kept: allCalls is the full history and calls is what is shown.
 * setData points both at one list, while filtering replaces only calls. A null entry, or a record
 * whose number, name and date are null and whose duration and type are zero, counts as the loading
 * row. showLoading appends that row and hideLoading removes it. Binding fills in a missing contact
 * from the record's number before handing the record to the data binding.
 */
package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ContactLookup;
import app.calls.CallRecord;
import app.data.convert.CoreStateListener;
import app.databinding.CallHistoryBinding;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Rows on screen. After a filter run this is the result list, not allCalls.
     */
    private ArrayList<CallRecord> calls;
    /**
     * Full history that the filter starts from when a query does not extend the last one.
     */
    private List<CallRecord> allCalls;
    private final CoreStateListener resolver;
    private final Filter filter;

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View view) {
            super(view);
        }
    }

    public static class CallHistoryViewHolder extends RecyclerView.ViewHolder {

        public final CallHistoryBinding binding;

        public CallHistoryViewHolder(CallHistoryBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(CallRecord record) {
            this.binding.setCallRecord(record);
            this.binding.executePendingBindings();
        }
    }

    public CallHistoryAdapter(ArrayList<CallRecord> callRecords, CoreStateListener listener) {
        calls = callRecords;
        allCalls = callRecords;
        resolver = listener;
        filter = new CallHistoryFilter();
        notifyDataSetChanged();
    }

    /**
     * Reuses one FilterResults object across runs and remembers the last query, so each search can
     * narrow the previous result.
     */
    private class CallHistoryFilter extends Filter {
        private final Filter.FilterResults results;
        private String lastQuery;

        private CallHistoryFilter() {
            this.lastQuery = "";
            this.results = new Filter.FilterResults();
        }

        /**
         * Upper-cases the display name, splits it at its first space, and keeps a call when the
         * upper-cased query occurs in either part or in the number. For example, 'Ann Lee' with
         * query 'lee' matches through the last part. A query holding a space, such as 'ann lee',
         * matches neither part. The number is not upper-cased, so only characters already in it
         * match.
         */
        public void filterCalls(List<CallRecord> callList, CharSequence charSequence) {
            List<CallRecord> filteredCalls = new ArrayList<>();
            String firstName, lastName;
            boolean found = false;
            for (CallRecord call : callList) {
                String name = call.displayName != null ? call.displayName.toUpperCase() : "";
                int spaceIndex = name.indexOf(' ');
                if (spaceIndex != -1) {
                    firstName = name.substring(0, spaceIndex);
                    lastName = name.substring(spaceIndex + 1);
                } else {
                    firstName = name;
                    lastName = "";
                }
                String number = call.getNumber();
                String upperQuery = charSequence.toString().toUpperCase();
                if (firstName.contains(upperQuery) || lastName.contains(upperQuery) || (number != null && number.contains(upperQuery))) {
                    filteredCalls.add(call);
                    found = true;
                }
            }
            if (!found) {
                filteredCalls.clear();
            }
            // The shared results object is overwritten here, replacing the previous run's values.
            results.values = filteredCalls;
            results.count = filteredCalls.size();
        }

        // A query that does not extend the last one searches all calls again, otherwise only the shown ones.
        @Override
        protected Filter.FilterResults performFiltering(CharSequence s) {
            if (s != null && s.length() != 0) {
                // A query that does not extend the last one searches all calls again, as hidden ones may match now.
                if (!s.toString().startsWith(lastQuery)) {
                    filterCalls(allCalls, s);
                } else {
                    filterCalls(calls, s);
                }
            } else {
                // An empty or null query restores allCalls itself as the shown list.
                results.values = allCalls;
                results.count = allCalls.size();
                lastQuery = "";
            }
            // Remembered for the next startsWith check. For example, 'an' then 'ann' searches only
            // the shown calls, while 'ann' then 'al' goes back to allCalls.
            lastQuery = s != null ? s.toString() : "";
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            if (filterResults.count == 0) {
                calls = (ArrayList<CallRecord>) filterResults.values;
                notifyDataSetChanged();
            } else {
                calls = (ArrayList<CallRecord>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

    // An empty record stands for the loading row.
    private boolean isPlaceholder(CallRecord callRecord) {
        if (callRecord == null) {
            return true;
        }
        return ((callRecord.getNumber() == null &&
                (callRecord.getDurationSeconds() == 0) &&
                callRecord.getName() == null &&
                callRecord.getDate() == null) &&
                callRecord.getCallType() == 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Loading rows get a plain inflated layout; all other rows get a data-bound item view.
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_layout, parent, false));
        }
        return new CallHistoryViewHolder(DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()), R.layout.item_call_history, parent, false));
    }

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_LOADING = 0;

    public void showLoading() {
        // Adds the row only if the last entry is not already one, so repeated calls add at most
        // one. It reads the last entry without checking, so the list must hold at least one row.
        if (!isPlaceholder(calls.get(calls.size() - 1))) {
            Logger.debug("CallHistoryAdapter", "adding loading view");
            int size = calls.size();
            calls.add(new CallRecord());
            // Notifies a single insert at the old size, which is the new last index, so only that
            // row animates.
            notifyItemInserted(size);
        }
    }

    public void hideLoading() {
        // Removes the last entry only when it is the loading row; an empty list is left as it is.
        if (!calls.isEmpty() && isPlaceholder(calls.get(calls.size() - 1))) {
            Logger.debug("CallHistoryAdapter", "removing loading view");
            int size = calls.size();
            calls.remove(size - 1);
            notifyItemRemoved(size - 1);
        }
    }

    public void setData(ArrayList<CallRecord> callHistory) {
        Logger.debug("CallHistoryAdapter", "setData, size: " + (callHistory != null ? callHistory.size() : 0));
        // A null list is swapped for an empty one.
        if (callHistory == null) {
            callHistory = new ArrayList<>();
        }
        // Both references move to the new list, so any active filter result is dropped.
        calls = callHistory;
        allCalls = callHistory;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CallRecord callRecord = calls.get(position);
        // Loading rows and null entries are left unbound.
        if (callRecord != null && !(holder instanceof LoadingViewHolder)) {
            CallHistoryViewHolder callHistoryViewHolder = (CallHistoryViewHolder) holder;
            callHistoryViewHolder.binding.setListener(resolver);
            // The contact found is stored on the record, so later binds skip the lookup. If the
            // lookup gives null, the next bind tries again.
            if (callRecord.contact == null) {
                callRecord.contact = ContactLookup.find(callRecord.number);
            }
            callHistoryViewHolder.bind(callRecord);
        }
    }

    /**
     * Returns the shown list itself, including any loading row.
     */
    public ArrayList<CallRecord> getCalls() {
        return this.calls;
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    @Override
    public int getItemCount() {
        return this.calls != null ? this.calls.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isPlaceholder(calls.get(position)) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }
}
