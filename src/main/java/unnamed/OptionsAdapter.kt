/*
 * Keeps its own copy of the option list and binds it to icon-and-title rows. setItems replaces the
 * contents and redraws everything. The click handler set in onBindViewHolder looks up the item at
 * its current position and passes its id to the listener.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.add.music.to.video.R

/**
 * Icon and title rows of an options dialog; a tap reports the row view, its position and the
 * option's id.
 */
class OptionsAdapter : RecyclerView.Adapter<OptionsAdapter.OptionViewHolder>() {
    private val items = ArrayList<OptionItem>()
    private var listener: ItemClickListener<Int>? = null

    fun setItems(items: List<OptionItem>) {
        // Copies into the internal list, so later changes to the caller's list do not reach the
        // adapter.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: ItemClickListener<Int>) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false)
        return OptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val item = items[position]
        holder.iconView.setImageResource(item.icon)
        holder.titleView.text = item.title
        holder.itemView.setOnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                listener?.onItemClick(view, pos, items[pos].id)
            }
        }
    }

    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.option_icon_image)
        val titleView: TextView = itemView.findViewById(R.id.option_title_text)
    }
}
