/*
 * Shows each analysis task as a rounded card with its game name, player names, result, a progress
 * bar and a state button. The adapter reads all live analysis state from the HawkEyeTaskManager
 * singleton at bind time. The state button either opens a settings dialog that builds a new
 * analyser and attaches it through the manager, or pauses and resumes an analyser that has already
 * started. Deleting asks for confirmation, then drops the task from this adapter's list and from
 * the manager. The adapter keeps its own list, which setTasks fills.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.DialogInterface;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.BaseActivity;
import cn.garlavik.aq.appcloud.HawkEyeSettingsHelper;
import cn.garlavik.aq.appcloud.HawkEyeTaskConfig;
import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTaskAnalyser;

import java.util.ArrayList;
import java.util.List;

public class HawkEyeTaskListAdapter extends RecyclerView.Adapter<HawkEyeTaskListAdapter.ViewHolder> {

    private final BaseActivity mActivity;
    private final OnRecyclerItemClickListener mItemClickListener;

    /**
     * The adapter's own list. setTasks copies entries into it, but getTasks hands out this live
     * list, so a caller who edits it changes the rows without any notify.
     */
    private final List<HawkEyeTaskProxy> mTasks = new ArrayList<>();

    public HawkEyeTaskListAdapter(BaseActivity activity, OnRecyclerItemClickListener itemClickListener) {
        mActivity = activity;
        mItemClickListener = itemClickListener;
    }

    /**
     * Replaces every row and refreshes the whole view. An empty list leaves an empty view.
     */
    public void setTasks(List<HawkEyeTaskProxy> tasks) {
        mTasks.clear();
        mTasks.addAll(tasks);
        notifyDataSetChanged();
    }

    /**
     * Appends without checking for duplicates, so adding the same proxy twice shows it in two
     * rows.
     */
    public void addTask(HawkEyeTaskProxy task) {
        mTasks.add(task);
        notifyDataSetChanged();
    }

    public List<HawkEyeTaskProxy> getTasks() {
        return mTasks;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.aq_item_hawk_eye_task, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HawkEyeTaskListAdapter.ViewHolder holder, int position) {
        HawkEyeTaskProxy proxy = mTasks.get(position);

        holder.mGameNameView.setText(proxy.mGameName);
        holder.mBlackNameView.setText(proxy.mBlackName);
        holder.mWhiteNameView.setText(proxy.mWhiteName);
        holder.mResultView.setText(proxy.mResult);

        // A null analyser means the task was loaded or added but never attached. The row shows
        // state only as of this bind, so progress refreshes only when the row is bound again.
        HawkEyeTaskAnalyser analyser = HawkEyeTaskManager.getInstance().get(proxy);
        if (analyser != null && analyser.isStarted()) {
            holder.mProgressView.setVisibility(View.VISIBLE);
            // Progress is a fraction scaled to a percentage. For example, 0.456 becomes 46.
            holder.mProgressView.setProgress(Math.round(analyser.getProgress() * 100));
        } else {
            holder.mProgressView.setVisibility(View.GONE);
        }

        // Either flag hides the button: the completion saved in the record from an earlier run, or
        // live completion of the current analyser.
        if (proxy.mIsCompleted || (analyser != null && analyser.isCompleted())) {
            holder.mStateBtn.setVisibility(View.GONE);
        } else {
            holder.mStateBtn.setVisibility(View.VISIBLE);
            // Label choice: with no analyser it offers to analyse; once started it offers pause
            // while analysing and resume otherwise; attached but not yet started shows loading.
            if (analyser == null) {
                holder.mStateBtn.setText("分析");
            } else if (analyser.isStarted()) {
                if (analyser.isAnalysing()) {
                    holder.mStateBtn.setText("暂停");
                } else {
                    holder.mStateBtn.setText("恢复");
                }
            } else {
                holder.mStateBtn.setText("加载中");
            }
            // The listener is set again on every bind because holders are reused. It captures this
            // bind's proxy and analyser.
            holder.mStateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (analyser == null) {
                        // Confirming the dialog builds an AhQAnalyser with an engine from the
                        // chosen config and hands it to the manager, which stores it and notifies
                        // its listener. Cancelling does nothing.
                        HawkEyeSettingsHelper.showSettingsDialog(mActivity, new HawkEyeSettingsHelper.OnConfigListener() {
                            @Override
                            public void onSet(HawkEyeTaskConfig config) {
                                AhQAnalyser analyser = new AhQAnalyser();
                                analyser.setEngine(EngineFactory.create(mActivity, config.getEngineConfig(), null));
                                HawkEyeTaskManager.getInstance().attach(mActivity, proxy, analyser,
                                        config.getVisit(), config.getVisit(), config.getByoyomi());
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        // While the analyser is still loading (not started), a click does nothing.
                        if (analyser.isStarted()) {
                            if (analyser.isAnalysing()) {
                                analyser.stopAnalyser();
                            } else {
                                analyser.startAnalyser();
                            }
                        }
                    }
                }
            });
        }

        holder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showConfirmDialog("确定要删除该棋谱吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes. The manager then detaches any
                        // analyser, notifies its listener and deletes the saved record file.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mTasks.remove(proxy);
                            HawkEyeTaskManager.getInstance().remove(mActivity, proxy);
                        }
                    }
                });
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The position is read at click time rather than at bind time, so it follows
                    // rows that have shifted since binding. It can be RecyclerView.NO_POSITION
                    // (-1).
                    mItemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTasks.size();
    }

    /**
     * Looks up the row's views once so later binds reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mGameNameView;

        TextView mBlackNameView;

        TextView mWhiteNameView;

        TextView mResultView;

        ProgressBar mProgressView;

        Button mStateBtn;

        ImageView mDeleteBtn;

        public ViewHolder(@NonNull View view) {
            super(view);
            mGameNameView = view.findViewById(R.id.game_name);
            mBlackNameView = view.findViewById(R.id.black_name);
            mWhiteNameView = view.findViewById(R.id.white_name);
            mResultView = view.findViewById(R.id.result);
            mProgressView = view.findViewById(R.id.progress);
            mStateBtn = view.findViewById(R.id.state);
            mDeleteBtn = view.findViewById(R.id.delete);

            // 设置阴影范围
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is recomputed from the view's current size each time it is
                    // queried, so the rounded corners (radius 8 px) follow resizing.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 8);
                }
            });
            // 切割
            view.setClipToOutline(true);
        }
    }
}
