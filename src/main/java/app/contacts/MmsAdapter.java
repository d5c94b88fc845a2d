/*
 * Shows media thumbnails in a RecyclerView and lets the user toggle any number of them. The
 * selection lives in a LinkedHashMap from item to the adapter position at the time it was chosen,
 * kept in selection order. Each tap updates the map and passes all of it to the SelectionListener.
 * Binding restores each row's highlight from that map and, for videos with a URI, overlays the
 * formatted length.
 */
package app.contacts;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.calls.MediaItem;
import logging.Logger;
import app.auth.ImageLoader;

public class MmsAdapter extends RecyclerView.Adapter<MmsAdapter.MmsViewHolder>
{

    private ArrayList<MediaItem> items = new ArrayList<>();
    private final SelectionListener listener;
    /**
     * Insertion order is the order in which the user picked the items.
     */
    private final LinkedHashMap<MediaItem, Integer> selectedItems = new LinkedHashMap<>();

    public MmsAdapter(SelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Converts milliseconds to m:ss, e.g. 125000 gives "2:05"; a null item gives "0:00".
     */
    private String formatDuration(MediaItem item)
    {
        String duration = "0:00";

        if (item != null)
        {
            int millis = item.getDuration();
            int inSeconds = millis / 1000;
            duration = ((inSeconds/60) + ":" + ((inSeconds %60) < 10? "0" + (inSeconds %60) : (inSeconds %60)));
        }

        return duration;
    }

    @Override
    public void onBindViewHolder(final MmsViewHolder holder, final int position)
    {
        final MediaItem item = items.get(position);
        holder.item = item;
        // Selection comes from the map rather than the recycled holder, so a reused row never
        // shows another item's state.
        holder.selected = selectedItems.containsKey(item);
        // Alpha 21 of 255 gives a faint tint of the selected color.
        holder.rowView.setBackgroundColor(holder.selected
                ? ColorUtils.setAlphaComponent(holder.selectedColor, 21) : holder.normalColor);
        holder.selectedMark.setVisibility(holder.selected ? View.VISIBLE : View.INVISIBLE);

        if (item.isVideo())
        {
            // A video without a URI loads no thumbnail and leaves the duration label as it was.
            if (item.getUri() != null)
            {
                ImageLoader.load(new ImageLoader.ImageRequest(holder.thumbnail.getContext())
                        .setUri(item.getUri())
                        .setImageView(holder.thumbnail));
                holder.durationView.setVisibility(View.VISIBLE);
                holder.durationView.setText(formatDuration(item));
                holder.durationView.bringToFront();
            }
        }
        else
        {
            ImageLoader.load(new ImageLoader.ImageRequest(holder.thumbnail.getContext())
                    .setUrl(item.getUrl())
                    .setImageView(holder.thumbnail));
            holder.durationView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public MmsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context;
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MmsViewHolder(inflater.inflate(R.layout.mms_item, parent, false), listener, context);
    }

    /**
     * The given list replaces the old one and all rows are redrawn.
     */
    public void setItems(ArrayList<MediaItem> items)
    {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * No notify call is made here, so rows on screen keep their highlight until they are bound
     * again.
     */
    public void clearSelection()
    {
        selectedItems.clear();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Inner, not static, so clicks can change the adapter's selectedItems.
     */
    public class MmsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public View rowView;
        public boolean selected = false;
        public ImageView thumbnail, selectedMark;
        TextView durationView;
        MediaItem item;
        SelectionListener callback;
        int selectedColor, normalColor;

        public MmsViewHolder(View view, SelectionListener listener, Context context)
        {
            super(view);
            thumbnail = view.findViewById(R.id.mms_image);
            durationView = view.findViewById(R.id.lengthIfVideo);
            selectedMark = view.findViewById(R.id.mediaSelected);
            rowView = view.findViewById(R.id.mms_view);
            this.callback = listener;
            rowView.setOnClickListener(this);

            normalColor = ContextCompat.getColor(context, R.color.white);
            selectedColor = ContextCompat.getColor(context,  R.color.MMSSelectedFade );
        }

        @Override
        public void onClick(View view)
        {
            Logger.info("MMSOnclick", "true");

            // A second tap on a selected row removes its item from the map.
            if(selected)
            {
                selected = false;
                rowView.setBackgroundColor(normalColor);
                selectedMark.setVisibility(View.INVISIBLE);

                selectedItems.remove(item);
            }
            else
            {
                selected = true;
                rowView.setBackgroundColor(ColorUtils.setAlphaComponent(selectedColor,21));
                thumbnail.setForegroundGravity(Gravity.CENTER);
                selectedMark.setVisibility(View.VISIBLE);

                // An item already in the map keeps its first recorded position.
                if (!selectedItems.containsKey(item))
                {
                    selectedItems.put(item, getAdapterPosition());
                }
            }
            // The listener gets the live map after every tap, whether selecting or deselecting.
            callback.onSelectionChanged(selectedItems);
        }
    }
}
