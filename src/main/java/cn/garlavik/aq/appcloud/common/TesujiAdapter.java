/*
 * Binds a private copy of HawkEyeTesujiMove entries into SlipAdapter rows and passes taps to the
 * listener given at construction. setTesujis replaces the whole list and redraws every row.
 * getTesujis returns the same list the rows are bound from.
 */
package cn.garlavik.aq.appcloud.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTesujiMove;
import cn.garlavik.lib.go.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows recommended moves (推荐招法) in a RecyclerView, in SlipAdapter's row layout and holder:
 * number, coordinate, side, value and lead.
 */
public class TesujiAdapter extends RecyclerView.Adapter<SlipAdapter.ViewHolder> {

    /**
     * The list the rows are bound from; only setTesujis replaces its contents.
     */
    private final List<HawkEyeTesujiMove> mTesujis = new ArrayList<>();
    private final OnRecyclerItemClickListener mItemClickListener;

    public TesujiAdapter(OnRecyclerItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Copies the entries into the adapter's own list, as the caller passes a subList view.
     */
    public void setTesujis(List<HawkEyeTesujiMove> tesujis) {
        mTesujis.clear();
        mTesujis.addAll(tesujis);

        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list.
     */
    public List<HawkEyeTesujiMove> getTesujis() {
        return mTesujis;
    }

    @NonNull
    @Override
    public SlipAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aq_item_hawk_eye_slip, parent, false);
        return new SlipAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SlipAdapter.ViewHolder holder, int position) {
        HawkEyeTesujiMove tesuji = mTesujis.get(position);
        holder.mNumberView.setText(String.valueOf(tesuji.mNumber));
        holder.mPositionView.setText(tesuji.mCoordinate);
        // Color 1 shows as black; any other value shows as white.
        holder.mColorView.setText(tesuji.mColor == 1 ? R.string.aq_black : R.string.aq_white);
        // The value is multiplied by 100 and given a "%" suffix, while the lead below is formatted
        // without scaling.
        holder.mValueView.setText(Util.formatFloat(tesuji.mValue * 100, 2) + "%");
        holder.mLeadView.setText(Util.formatFloat(tesuji.mLead, 2));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener, taps on rows do nothing.
                if (null != mItemClickListener) {
                    // The position is read at tap time rather than bind time, so it follows rows
                    // that have moved; during a pending update it can be NO_POSITION (-1).
                    mItemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTesujis.size();
    }
}
