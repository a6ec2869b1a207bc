/*
 * Lists the hawk-eye analysis tasks kept by the shared HawkEyeTaskManager and lets the user add
 * one by picking an SGF file. The manager's saved tasks are loaded on a worker thread and handed
 * to the list adapter on the UI thread. A picked file is turned into a path, registered with the
 * manager and appended to the adapter. The activity registers itself as the manager's update
 * listener when its views are built and swaps in a no-op listener when destroyed. Tapping a
 * finished task opens its report.
 */
package cn.garlavik.aq.appcloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.common.HawkEyeTaskListAdapter;
import cn.garlavik.aq.appcloud.common.HawkEyeTaskManager;
import cn.garlavik.aq.appcloud.common.HawkEyeTaskProxy;
import cn.garlavik.aq.appcloud.common.Intents;
import cn.garlavik.aq.appcloud.common.OnRecyclerItemClickListener;
import cn.garlavik.aq.appcloud.common.UriUtil;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTaskAnalyser;

import java.io.File;

/**
 * Receives task progress from the manager through OnHawkEyeTaskUpdateListener and redraws the list
 * on each update.
 */
public class HawkEyeTaskActivity extends BaseActivity implements HawkEyeTaskManager.OnHawkEyeTaskUpdateListener {
    /**
     * Tags the file-picker request so onActivityResult can recognise its result; any other request
     * code is ignored there.
     */
    private static final int REQUEST_CODE_HAWK_EYE = 20000;

    private RecyclerView mTasksView;
    private HawkEyeTaskListAdapter mTasksAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_hawkeye_task);

        // initView must run first because the UI-thread step started by initData writes to
        // mTasksAdapter, which initView creates.
        initView();
        initData();
    }

    private void initView() {
        mTasksView = findViewById(R.id.list);
        mTasksView.setLayoutManager(new LinearLayoutManager(this));
        mTasksAdapter = new HawkEyeTaskListAdapter(this, new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter's current list, so it must match the list the
                // adapter is showing.
                HawkEyeTaskProxy proxy = mTasksAdapter.getTasks().get(position);
                HawkEyeTaskAnalyser analyser = HawkEyeTaskManager.getInstance().get(proxy);
                // A task counts as finished if its proxy says so or if the manager's live analyser
                // reports completion; the analyser may be null, and then only the proxy flag
                // decides. Taps on unfinished tasks do nothing.
                if (proxy.mIsCompleted || (analyser != null && analyser.isCompleted())) {
                    Intent intent = new Intent(HawkEyeTaskActivity.this, HawkEyeReportActivity.class);
                    intent.putExtra("KEY_SGF_PATH", proxy.mTask.mFile);
                    startActivity(intent);
                }
            }
        });
        mTasksView.setAdapter(mTasksAdapter);

        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HawkEyeTaskActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HawkEyeTaskActivity.this.onBackPressed();
            }
        });
        // Updates from the manager start reaching this activity from here, even before initData
        // has loaded the list.
        HawkEyeTaskManager.getInstance().setHawkEyeTaskUpdateListener(this);
    }

    private void initData() {
        // Loading runs off the UI thread; only the hand-off of the loaded list to the adapter is
        // posted back to it.
        new Thread() {
            @Override
            public void run() {
                HawkEyeTaskManager.getInstance().load(HawkEyeTaskActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTasksAdapter.setTasks(HawkEyeTaskManager.getInstance().get());
                    }
                });
            }
        }.start();
    }

    private void load() {
        showConfirmDialog("提示：\n你的棋谱会默认保存在存储卡根目录下的星空弈赛文件夹中", "前往", getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the SGF picker; cancelling leaves the list as it
                // is.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivityForResult(Intents.createSgfIntent(), REQUEST_CODE_HAWK_EYE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns something other than RESULT_OK and is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_HAWK_EYE) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            // UriUtil turns the content Uri into a file-system path, because the manager takes a
            // File.
            File sgfFile = new File(UriUtil.getPath(this, uri));
            // The proxy the manager returns is appended to the adapter directly, without reloading
            // the whole list.
            HawkEyeTaskProxy task = HawkEyeTaskManager.getInstance().add(this, sgfFile);
            mTasksAdapter.addTask(task);
        }
    }

    @Override
    public void onHawkEyeTaskUpdated(HawkEyeTaskProxy task) {
        // The listener may be called from any thread, so the redraw is posted to the UI thread.
        // The updated task is not used to find its row; the whole list is redrawn.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTasksAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives this screen and its tasks run on; it keeps a listener that does
        // nothing instead of this activity.
        HawkEyeTaskManager.getInstance().setHawkEyeTaskUpdateListener(new HawkEyeTaskManager.OnHawkEyeTaskUpdateListener() {
            @Override
            public void onHawkEyeTaskUpdated(HawkEyeTaskProxy task) {
            }
        });
    }
}
