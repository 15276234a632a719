/*
 * Shows a private copy of VideosListModel rows. Selection lives in each model's selected flag, and
 * the adapter's selecting flag switches selection mode on or off. startSelection and selectAll
 * enter the mode and report the count through SelectionListener. In that mode a row tap toggles
 * the row; outside it, taps go to onItemClick and the options button goes to OptionsClickListener.
 * Both listeners are optional: with none set, taps and counts are dropped.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.model.VideosListModel

/**
 * Saved videos with thumbnail, title, duration, size and date, and an options button. In selection
 * mode a tap toggles the row and the selected count is reported.
 */
class VideoListAdapter : RecyclerView.Adapter<VideoListAdapter.VideoViewHolder>() {
    /**
     * The adapter owns this list: setItems copies into it, and click handlers index it by the
     * holder's current position.
     */
    private val items = ArrayList<VideosListModel>()
    /**
     * Decides both what binding shows (checkbox or options button) and what a row tap does.
     */
    private var selecting = false
    private var selectionListener: SelectionListener? = null
    private var optionsClickListener: OptionsClickListener? = null

    interface SelectionListener {
        /**
         * count is the number of selected rows; -1 asks for the label alone.
         */
        fun onSelectionChanged(count: Int)

        fun onItemClick(view: View, position: Int)
    }

    interface OptionsClickListener {
        fun onOptionsClick(view: View, position: Int)
    }

    fun setSelectionListener(listener: SelectionListener) {
        selectionListener = listener
    }

    fun setOptionsClickListener(listener: OptionsClickListener) {
        optionsClickListener = listener
    }

    /**
     * The items are copied, so the caller's list can change without touching the adapter.
     */
    fun setItems(items: List<VideosListModel>?) {
        // A null list simply leaves the adapter empty.
        this.items.clear()
        if (items != null) {
            this.items.addAll(items)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * A new list, so clearing the selection later does not empty it.
     */
    fun getSelectedItems(): ArrayList<VideosListModel> {
        return ArrayList(items.filter { it.selected })
    }

    /**
     * Enters selection mode with the row at position selected (-1 selects none). x is not used.
     */
    fun startSelection(position: Int, x: Int) {
        selecting = true
        // Earlier selections are dropped, so afterwards exactly one row is selected, or none when
        // position is out of range.
        items.forEach { it.selected = false }
        if (position in items.indices) {
            items[position].selected = true
        }
        notifyDataSetChanged()
        // The count is taken after the flags change: 5 rows with position 2 report 1.
        reportSelection()
    }

    fun selectAll() {
        selecting = true
        items.forEach { it.selected = true }
        notifyDataSetChanged()
        reportSelection()
    }

    /**
     * Leaves selection mode with nothing selected.
     */
    fun clearSelection() {
        // Unlike startSelection and selectAll, this sends no count to the listener.
        selecting = false
        items.forEach { it.selected = false }
        notifyDataSetChanged()
    }

    fun removeItems(items: List<VideosListModel>) {
        // Every row equal, by VideosListModel's equals, to one in the given list is removed.
        this.items.removeAll(items)
        notifyDataSetChanged()
    }

    fun removeItem(position: Int) {
        // Out-of-range positions are ignored. notifyItemRemoved shifts later rows without
        // rebinding them, which is why the click handlers read bindingAdapterPosition.
        if (position in items.indices) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    private fun reportSelection() {
        // Counts every selected model; selectAll on 7 rows reports 7.
        selectionListener?.onSelectionChanged(items.count { it.selected })
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_list, parent, false)
        return VideoViewHolder(view)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val model = items[position]
        holder.titleView.text = model.title
        holder.durationView.text = model.duration
        val date = model.date
        // Size and formatted date are joined by a dot separator, and whichever is null is left
        // out; if both are null the line is empty.
        holder.detailsView.text = listOfNotNull(
            model.size,
            if (date != null) VideoUiUtils.formatDate(date.time) else null
        ).joinToString("  ·  ")
        // Without a thumbnail, Glide loads the video file itself.
        Glide.with(holder.thumbView)
            .load(model.thumbnailPath ?: model.filePath)
            .centerCrop()
            .into(holder.thumbView)

        // In selection mode the checkbox replaces the options button, and outside it the reverse.
        holder.checkBox.visibility = if (selecting) View.VISIBLE else View.GONE
        holder.checkBox.isChecked = model.selected
        holder.optionsView.visibility = if (selecting) View.GONE else View.VISIBLE

        // Handlers are set again on every bind. The position is read at click time because rows
        // may have moved since binding, and NO_POSITION, a row being removed, ignores the tap.
        holder.itemView.setOnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            if (selecting) {
                // Toggling changes only this row, so only it is rebound before the new count is
                // reported.
                items[pos].selected = !items[pos].selected
                notifyItemChanged(pos)
                reportSelection()
            } else {
                selectionListener?.onItemClick(view, pos)
            }
        }
        holder.optionsView.setOnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                optionsClickListener?.onOptionsClick(view, pos)
            }
        }
    }

    /**
     * Each child view is looked up once per inflated row, so binding needs no findViewById.
     */
    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbView: ImageView = itemView.findViewById(R.id.video_thumbnail_image)
        val titleView: TextView = itemView.findViewById(R.id.video_title_text)
        val durationView: TextView = itemView.findViewById(R.id.video_duration_text)
        val detailsView: TextView = itemView.findViewById(R.id.video_details_text)
        val checkBox: CheckBox = itemView.findViewById(R.id.video_select_checkbox)
        val optionsView: ImageView = itemView.findViewById(R.id.video_options_button)
    }
}
