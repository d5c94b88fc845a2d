/*
 * Lists the user's chat numbers, each formatted, and draws in bold the number at the saved
 * SMS-number index of the session's list. A tap on a row reports that row's bind-time position to
 * the IntListener given at construction.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.calls.UserSession;
import app.data.convert.CallIdHolder;
import app.data.convert.IntListener;

import com.redcloud.mobile.R;

import java.util.ArrayList;

public class ChatNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final IntListener listener;
    private ArrayList<CallIdHolder> numbers;

    private static class ChatNumberViewHolder extends RecyclerView.ViewHolder {
        TextView numberView;
        RelativeLayout layout;
        /**
         * Position last bound into this holder. The click listener reads it when the row is
         * tapped, so it must be set on every bind.
         */
        int position;

        public ChatNumberViewHolder(View view, IntListener intListener) {
            super(view);
            this.position = 0;
            this.numberView = view.findViewById(R.id.full_number);
            this.numberView.setTypeface(null, Typeface.NORMAL);
            this.layout = view.findViewById(R.id.chat_number_relative_layout);
            this.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intListener.onIntValue(position);
                }
            });
        }
    }

    public ChatNumberAdapter(IntListener listener, ArrayList<CallIdHolder> numbers) {
        this.listener = listener;
        this.numbers = numbers;
    }

    // The number saved as the SMS number is shown in bold.
    private Spanned formatNumber(String number, Context context) {
        // Returns null, which leaves the row's text empty, when the session holds no SMS numbers.
        if (UserSession.instance.getAllSmsNumbers() == null || UserSession.instance.getAllSmsNumbers().isEmpty()) {
            return null;
        }
        // Reads the int stored under Saved SMS Number in the user preferences file, defaulting to
        // 0, takes that entry of the session list and compares its number with this row's. For
        // example, a stored 1 makes bold every row whose number equals the list's second entry.
        if (UserSession.instance.getAllSmsNumbers().get(PrefsHelper
                .getIntSafe(context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE), "Saved SMS Number",
                        0)).getNumber().equals(number)) {
            return Html.fromHtml("<b>" + NumberFormatter.format(number) + "</b>");
        }
        return Html.fromHtml(NumberFormatter.format(number));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ChatNumberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_number_layout, viewGroup, false), this.listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ChatNumberViewHolder) holder).numberView.setText(formatNumber(this.numbers.get(position).getValue(), holder.itemView.getContext()));
        ((ChatNumberViewHolder) holder).position = position;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (this.numbers != null) {
            return this.numbers.size();
        }
        return 0;
    }
}
