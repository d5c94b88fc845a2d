/*
 * Fills the rows of an autocomplete list of NamedIcon entries, each showing a formatted label and
 * an icon, and reuses row views through a holder kept in each view's tag.
 */
package app.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.NumberFormatter;
import app.calls.NamedIcon;

import com.redcloud.mobile.R;

import java.util.List;

public class AutocompleteAdapter extends ArrayAdapter<NamedIcon> {
    /**
     * Caches a row's two child views so that each bind skips findViewById.
     */
    static class RowHolder {
        protected TextView numberView;
        protected ImageView imageView;

        RowHolder() {
        }
    }

    private final List<NamedIcon> contacts;
    private final AppCompatActivity activity;

    public AutocompleteAdapter(AppCompatActivity activity, List<NamedIcon> list) {
        super(activity, R.layout.dialog_call_autocomplete_row, list);
        this.activity = activity;
        contacts = list;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // New rows are inflated with no parent and get a RowHolder in their tag. Recycled rows
        // reuse that holder, so the tag must not be replaced with anything else.
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.dialog_call_autocomplete_row, null);
            RowHolder rowHolder = new RowHolder();
            rowHolder.numberView = view.findViewById(R.id.number);
            rowHolder.imageView = view.findViewById(R.id.image);
            view.setTag(rowHolder);
        }
        RowHolder holder = (RowHolder) view.getTag();
        // Reads the base adapter's items, which a filter may have narrowed.
        holder.numberView.setText(NumberFormatter.format(getItem(i).getLabel()));
        holder.imageView.setImageDrawable(getItem(i).getIcon());
        return view;
    }
}
