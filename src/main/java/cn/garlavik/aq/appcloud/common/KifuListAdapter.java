/*
 * Shows a list of kifu games in a RecyclerView, with one row per SgfGame holding four text fields:
 * game name, black player, white player and result. setSgfGames replaces the adapter's own list,
 * addSgfGames appends to it and clear empties it, and each one calls notifyDataSetChanged so every
 * visible row is bound again. A row tap goes to the OnRecyclerItemClickListener given to the
 * constructor, together with the row's current adapter position.
 */
package cn.garlavik.aq.appcloud.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.sgf.SgfGame;

import java.util.ArrayList;
import java.util.List;

public class KifuListAdapter extends RecyclerView.Adapter<KifuListAdapter.ViewHolder> {

    /**
     * The adapter's own list: addAll copies the element references into it, so later changes to
     * the caller's list do not reach the adapter.
     */
    private final List<SgfGame> mSgfGames = new ArrayList<>();

    private final OnRecyclerItemClickListener mItemClickListener;

    public KifuListAdapter(OnRecyclerItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * The argument must not be null, because addAll throws on null. If you pass the list returned
     * by getSgfGames, the list ends up empty, because clear runs before addAll reads from it.
     */
    public void setSgfGames(List<SgfGame> sgfGames) {
        mSgfGames.clear();
        mSgfGames.addAll(sgfGames);
        notifyDataSetChanged();
    }

    /**
     * Appends and then signals a full data change rather than a range insert, so every bound row
     * is redrawn.
     */
    public void addSgfGames(List<SgfGame> sgfGames) {
        mSgfGames.addAll(sgfGames);
        notifyDataSetChanged();
    }

    public void clear() {
        mSgfGames.clear();

        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, not a copy. The RecyclerView shows changes made through it
     * only after one of the notifying methods runs.
     */
    public List<SgfGame> getSgfGames() {
        return mSgfGames;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // gives the inflated view the right layout params.
        View view = inflater.inflate(R.layout.aq_item_kifu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position indexes mSgfGames directly, which holds because getItemCount reports that
        // list's size.
        SgfGame game = mSgfGames.get(position);
        holder.mGameNameView.setText(game.getGameName());
        holder.mBlackNameView.setText(game.getBlackName());
        holder.mWhiteNameView.setText(game.getWhiteName());
        holder.mResultView.setText(game.getResult());

        // A new listener is set on each bind and replaces the one a recycled row had. The position
        // is read at click time, so it reflects inserts or removals made after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSgfGames.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not call findViewById
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mGameNameView;
        TextView mBlackNameView;
        TextView mWhiteNameView;
        TextView mResultView;

        public ViewHolder(View itemView) {
            super(itemView);
            mGameNameView = itemView.findViewById(R.id.game_name);
            mBlackNameView = itemView.findViewById(R.id.black_name);
            mWhiteNameView = itemView.findViewById(R.id.white_name);
            mResultView = itemView.findViewById(R.id.result);
        }
    }
}
