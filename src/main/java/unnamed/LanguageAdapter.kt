/*
 * Binds language rows for a RecyclerView and hands the choice to a lambda. Each bind asks
 * selectedPosition for the stored position, so the radio marks follow AppPreferences. A tap
 * invokes the lambda before notifyDataSetChanged rebinds every row to show the newly stored
 * choice.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.add.music.to.video.R

/**
 * RecyclerView list of (id, display name, language code) triples with a radio mark on AppPreferences'
 * stored language position, as in ChoiceListAdapter (callers pass its key as prefKey; the value is
 * read through AppPreferences). A tap passes the row view, its position and its code to the
 * listener, which still sees the old selection and stores the new one itself.
 */
class LanguageAdapter<A, B, C>(
    private val items: List<Triple<A, B, C>>,
    prefKey: String
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {
    private var onItemClick: ((View, Int, C) -> Unit)? = null

    fun setOnItemClick(listener: (View, Int, C) -> Unit) {
        onItemClick = listener
    }

    /**
     * No row is marked until a language was stored, so on a fresh install any row can be chosen.
     */
    fun selectedPosition(): Int =
        if (AppPreferences.getInstance().hasLanguage()) AppPreferences.getInstance().getLanguagePosition() else RecyclerView.NO_POSITION

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
        return LanguageViewHolder(view)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.nameView.text = items[position].second?.toString()
        // NO_POSITION is -1, which never equals a bound position, so no radio is checked before a
        // language is stored.
        holder.radioButton.isChecked = position == selectedPosition()
        holder.itemView.setOnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                onItemClick?.invoke(view, pos, items[pos].third)
                notifyDataSetChanged()
            }
        }
    }

    class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder, not on every bind.
         */
        val nameView: TextView = itemView.findViewById(R.id.language_name_text)
        val radioButton: RadioButton = itemView.findViewById(R.id.language_radio)
    }
}
