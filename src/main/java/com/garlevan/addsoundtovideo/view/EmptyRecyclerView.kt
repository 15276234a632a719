/*
 * RecyclerView that swaps visibility with a separate emptyView: the list is hidden when the
 * adapter has no items and shown otherwise. The check runs through EmptyStateObserver, which
 * unregisters itself from the adapter each time it reacts. Later data changes therefore leave
 * visibility alone until setAdapter or refreshEmptyState registers it again.
 */
package com.garlevan.addsoundtovideo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {
    var emptyView: View? = null
    private val dataObserver: AdapterDataObserver = EmptyStateObserver()

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        if (adapter != null) adapter.registerAdapterDataObserver(dataObserver)
        dataObserver.onChanged()
    }

    /**
     * Registering an observer that is already registered throws IllegalStateException; the catch
     * still runs the visibility check in that case.
     */
    fun refreshEmptyState() {
        try {
            adapter?.registerAdapterDataObserver(dataObserver)
            dataObserver.onChanged()
        } catch (e: Exception) {
            e.printStackTrace()
            dataObserver.onChanged()
        }
    }

    inner class EmptyStateObserver : AdapterDataObserver() {
        override fun onChanged() {
            val _adapter = adapter
            // Without both an adapter and emptyView nothing changes, and the observer stays
            // registered.
            if (_adapter != null && emptyView != null) {
                _adapter.unregisterAdapterDataObserver(dataObserver)
                if (_adapter.itemCount == 0) {
                    emptyView?.visibility = View.VISIBLE
                    this@EmptyRecyclerView.visibility = View.GONE
                } else {
                    emptyView?.visibility = View.GONE
                    this@EmptyRecyclerView.visibility = View.VISIBLE
                }
            }
        }
    }
}
