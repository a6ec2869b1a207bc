/*
 * Callback the list adapters call with the tapped row view and its adapter position.
 */
package cn.garlavik.aq.appcloud.common;

import android.view.View;

public interface OnRecyclerItemClickListener {

    void onItemClick(View itemView, int position);
}
