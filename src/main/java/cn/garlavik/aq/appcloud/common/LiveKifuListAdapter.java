/*
 * Adapter for live game rows, with the same set, add, clear and click API as the plain kifu list.
 * Each row also shows the date, colours the result text by status, and loads two round player
 * avatars with Universal Image Loader. The avatar URLs come from the game's extra object, read as
 * a LiveSGF. A single DisplayImageOptions is built in the constructor and shared by every avatar
 * request, so all rows use the same placeholder, caching and circle cropping.
 */
package cn.garlavik.aq.appcloud.common;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.logic.crawler.yike.LiveSGF;
import cn.garlavik.lib.go.sgf.SgfGame;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class LiveKifuListAdapter extends RecyclerView.Adapter<LiveKifuListAdapter.ViewHolder> {

    private final List<SgfGame> mSgfGames = new ArrayList<>();

    private final OnRecyclerItemClickListener mItemClickListener;

    /**
     * Assigned only in the constructor and reused for each displayImage call, so the options are
     * not rebuilt on every bind.
     */
    private DisplayImageOptions mOptions;

    public LiveKifuListAdapter(OnRecyclerItemClickListener listener) {
        mItemClickListener = listener;
        mOptions = new DisplayImageOptions
                .Builder()
                .showImageOnLoading(R.drawable.aq_ic_account_circle_black_24dp) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.aq_ic_account_circle_black_24dp)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.aq_ic_account_circle_black_24dp) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new CircleBitmapDisplayer())
                .build();// 构建完成
    }

    /**
     * Replaces the whole list; the argument must not be null, and passing the list from
     * getSgfGames empties it because clear runs first.
     */
    public void setSgfGames(List<SgfGame> sgfGames) {
        mSgfGames.clear();
        mSgfGames.addAll(sgfGames);
        notifyDataSetChanged();
    }

    /**
     * Appends and signals a full data change, so all bound rows are drawn again.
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
     * Returns the backing list itself, so edits made through it need a notifying call before they
     * appear.
     */
    public List<SgfGame> getSgfGames() {
        return mSgfGames;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflates the live row layout without attaching it, because RecyclerView adds the view to
        // the parent itself.
        View view = inflater.inflate(R.layout.aq_item_live_kifu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SgfGame game = mSgfGames.get(position);
        holder.mGameNameView.setText(game.getGameName());
        holder.mBlackNameView.setText(game.getBlackName());
        holder.mWhiteNameView.setText(game.getWhiteName());
        // The colour is set in every branch because rows are recycled. Without the final grey
        // branch, a row that once showed one of the two status strings would keep its red or blue
        // on a later game. For example, a row first bound to the string checked at the top is red;
        // rebinding it to a finished result resets it to opaque grey.
        String result = game.getResult();
        if ("直播中".equals(result)) {
            holder.mResultView.setTextColor(Color.RED);
        } else if ("直播预告".equals(result)) {
            holder.mResultView.setTextColor(Color.BLUE);
        } else {
            holder.mResultView.setTextColor(Color.parseColor("#FF666666"));
        }

        // The extra object is read as a LiveSGF, and its two face URLs feed the avatar views.
        LiveSGF liveSGF = (LiveSGF) game.getExtra();
        if (liveSGF != null) {
            ImageLoader.getInstance().displayImage(liveSGF.getBlackFace(), holder.mBlackFaceView, mOptions);
            ImageLoader.getInstance().displayImage(liveSGF.getWhiteFace(), holder.mWhiteFaceView, mOptions);
        } else {
            // An empty URI shows the placeholder, so a recycled row drops the last game's avatars.
            ImageLoader.getInstance().displayImage(null, holder.mBlackFaceView, mOptions);
            ImageLoader.getInstance().displayImage(null, holder.mWhiteFaceView, mOptions);
        }

        // The text is set after the colour branch, and both use the same getResult value.
        holder.mResultView.setText(game.getResult());
        holder.mDateView.setText(game.getDate());

        // The listener is replaced on each bind and reports the adapter position at click time. A
        // null listener means taps are ignored.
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
     * Holds the same four text views as the plain row, plus the date view and the two avatar image
     * views. All are looked up once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mGameNameView;
        TextView mBlackNameView;
        TextView mWhiteNameView;
        TextView mResultView;
        TextView mDateView;
        ImageView mBlackFaceView;
        ImageView mWhiteFaceView;

        public ViewHolder(View itemView) {
            super(itemView);
            mGameNameView = itemView.findViewById(R.id.game_name);
            mBlackNameView = itemView.findViewById(R.id.black_name);
            mWhiteNameView = itemView.findViewById(R.id.white_name);
            mResultView = itemView.findViewById(R.id.result);
            mDateView = itemView.findViewById(R.id.date);
            mBlackFaceView = itemView.findViewById(R.id.black_head);
            mWhiteFaceView = itemView.findViewById(R.id.white_head);
        }
    }
}
