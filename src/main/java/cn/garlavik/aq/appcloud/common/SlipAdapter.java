/*
 * Shows HawkEyeSlipMove records in a RecyclerView, one row each with number, coordinate, color,
 * value and lead. The adapter owns its list: setSlips copies records in and clear empties it, and
 * both call notifyDataSetChanged so every row is rebound. Row clicks go to the constructor's
 * listener along with the row's current position.
 */
package cn.garlavik.aq.appcloud.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeSlipMove;
import cn.garlavik.lib.go.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SlipAdapter extends RecyclerView.Adapter<SlipAdapter.ViewHolder> {

    private final List<HawkEyeSlipMove> mSlips = new ArrayList<>();
    private final OnRecyclerItemClickListener mItemClickListener;

    public SlipAdapter(OnRecyclerItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setSlips(List<HawkEyeSlipMove> slips) {
        mSlips.clear();
        mSlips.addAll(slips);

        notifyDataSetChanged();
    }

    public void clear() {
        mSlips.clear();

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy; changing it directly does not notify the view.
     */
    public List<HawkEyeSlipMove> getSlips() {
        return mSlips;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aq_item_hawk_eye_slip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HawkEyeSlipMove slip = mSlips.get(position);
        holder.mNumberView.setText(String.valueOf(slip.mNumber));
        holder.mPositionView.setText(slip.mCoordinate);
        // A color of 1 shows the black label; any other value shows white.
        holder.mColorView.setText(slip.mColor == 1 ? R.string.aq_black : R.string.aq_white);
        // The value is scaled by 100 before formatting and given a percent sign, so 0.1234 is
        // formatted from 12.34.
        holder.mValueView.setText(Util.formatFloat(slip.mValue * 100, 2) + "%");
        holder.mLeadView.setText(Util.formatFloat(slip.mLead, 2));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mItemClickListener) {
                    // Read at click time, not bind time, so it stays right after rows move; it is
                    // NO_POSITION if the row was removed meanwhile.
                    mItemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSlips.size();
    }

    /**
     * Finds the five text views once per row, so binding only sets text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mNumberView;
        TextView mPositionView;
        TextView mColorView;
        TextView mValueView;
        TextView mLeadView;

        public ViewHolder(View itemView) {
            super(itemView);
            mNumberView = itemView.findViewById(R.id.number);
            mPositionView = itemView.findViewById(R.id.position);
            mColorView = itemView.findViewById(R.id.color);
            mValueView = itemView.findViewById(R.id.value);
            mLeadView = itemView.findViewById(R.id.lead);
        }
    }
}
