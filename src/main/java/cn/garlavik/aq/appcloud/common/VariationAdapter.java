/*
 * Adapter over a private list of AnalyseMove entries, each bound to a four-column row held by the
 * nested ViewHolder. setVariations copies the entries and clear empties the list, and both redraw
 * every row. Taps are passed on with the row's current adapter position.
 */
package cn.garlavik.aq.appcloud.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.analyser.AnalyseMove;
import cn.garlavik.lib.go.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows analysed moves in a RecyclerView. Each row has coordinate, value, lead and playouts.
 */
public class VariationAdapter extends RecyclerView.Adapter<VariationAdapter.ViewHolder> {

    /**
     * The list the rows are bound from; through the adapter, only setVariations and clear change
     * it.
     */
    private final List<AnalyseMove> mVariations = new ArrayList<>();
    private final OnRecyclerItemClickListener mItemClickListener;

    public VariationAdapter(OnRecyclerItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Copies the entries, so clearing this adapter later does not empty the caller's list (callers
     * pass subList views of a report's own list).
     */
    public void setVariations(List<AnalyseMove> variations) {
        mVariations.clear();
        mVariations.addAll(variations);

        // Every row is redrawn, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /**
     * Empties only the adapter's copy; the list that was passed to setVariations keeps its
     * entries.
     */
    public void clear() {
        mVariations.clear();

        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list.
     */
    public List<AnalyseMove> getVariations() {
        return mVariations;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aq_item_variation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AnalyseMove move = mVariations.get(position);
        holder.mPositionView.setText(move.mCoordinate);
        // The value is the win rate of the side to move, 0.5234 shows as "52.34%".
        holder.mValueView.setText(Util.formatFloat(move.mValue * 100, 2) + "%");
        // The lead is shown without scaling, unlike the value.
        holder.mLeadView.setText(Util.formatFloat(move.mLead, 2));
        holder.mPlayoutsView.setText(Util.formatPlayout(move.mPlayouts));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mItemClickListener) {
                    // The position is read at tap time, so it follows rows that have moved; during
                    // a pending update it can be NO_POSITION (-1).
                    mItemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVariations.size();
    }

    /**
     * Looks up the four text views once per row so binding only has to set text; the ids must
     * exist in aq_item_variation.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mPositionView;
        TextView mValueView;
        TextView mLeadView;
        TextView mPlayoutsView;

        public ViewHolder(View itemView) {
            super(itemView);
            mPositionView = itemView.findViewById(R.id.position);
            mValueView = itemView.findViewById(R.id.value);
            mLeadView = itemView.findViewById(R.id.lead);
            mPlayoutsView = itemView.findViewById(R.id.playouts);
        }
    }
}
