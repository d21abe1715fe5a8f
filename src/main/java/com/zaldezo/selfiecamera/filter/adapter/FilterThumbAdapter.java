/*
 * Adapter for a RecyclerView that shows each filter item as a thumbnail icon with its name. One
 * selected position is drawn with a visible cover tinted in that item's color, and every other row
 * hides its cover. selectedPosition starts at 0, so item 0 is selected until setSelectedPosition
 * changes it. ThumbViewHolder looks up the row's views once per holder, and onBindViewHolder fills
 * them for each position.
 */
package com.zaldezo.selfiecamera.filter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.filter.model.FilterItem;

import java.util.List;

public class FilterThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<FilterItem> items;
    private Context context;
    private int selectedPosition;

    public FilterThumbAdapter(Context context, List<FilterItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Does nothing when the position is unchanged. Otherwise the old and then the new position are
     * passed to notifyItemChanged before the field changes.
     */
    public void setSelectedPosition(int position) {
        if (this.selectedPosition != position) {
            // notifyItemChanged only marks rows for rebinding, so when they are bound both rows
            // read the updated selectedPosition.
            notifyItemChanged(this.selectedPosition);
            notifyItemChanged(position);
            this.selectedPosition = position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_thumb_item, parent, false);
        ThumbViewHolder viewHolder = new ThumbViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder only creates ThumbViewHolder instances.
        ThumbViewHolder thumbViewHolder = (ThumbViewHolder) holder;
        FilterItem item = items.get(position);
        thumbViewHolder.nameText.setText(item.getName());
        thumbViewHolder.thumbImage.setImageResource(item.getIconRes());
        if (position == selectedPosition) {
            thumbViewHolder.coverImage.setVisibility(View.VISIBLE);
            thumbViewHolder.coverImage.setBackgroundColor(item.getColor());
        } else {
            // Holders are reused, so the color is reset before hiding; otherwise a recycled row
            // would keep the tint from its previous item.
            thumbViewHolder.coverImage.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            thumbViewHolder.coverImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty adapter rather than an exception.
        return items != null ? items.size() : 0;
    }

    public FilterItem getItem(int position) {
        // Returns null only when the list is null; an out-of-range position is passed to the
        // list's get, which throws.
        return items == null ? null : items.get(position);
    }

    private static class ThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbImage;
        ImageView coverImage;
        TextView nameText;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            thumbImage = (ImageView) itemView.findViewById(R.id.filter_thumb);
            coverImage = (ImageView) itemView.findViewById(R.id.filter_thumb_cover);
            // The cover is drawn at 80% opacity so the thumbnail under it stays visible.
            coverImage.setAlpha(0.8f);
            nameText = (TextView) itemView.findViewById(R.id.filter_name);
        }
    }
}
