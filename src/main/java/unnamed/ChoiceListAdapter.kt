/*
 * Shows a ListView of choices with a single radio mark and reports taps to a listener. getView
 * asks getSelectedPosition on every bind, so the mark always follows what AppPreferences holds,
 * not state kept here. A tap calls the listener first and then notifyDataSetChanged, which redraws
 * every row and picks up whatever the listener stored.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView

import com.garlevan.add.music.to.video.R

/**
 * Radio-style ListView adapter over (id, display name, value) triples, such as the app languages.
 * The selected row is AppPreferences' stored language position (callers pass its key,
 * "KEY_APP_LANGUAGE_SELECTED", as prefKey; the value is read through AppPreferences), read afresh
 * each time, so a listener still sees the old selection while it handles a tap and stores the new
 * one itself.
 */
class ChoiceListAdapter<A, B, C>(
    private val context: Context,
    private val items: List<Triple<A, B, C>>,
    prefKey: String
) : BaseAdapter() {
    private var listener: OnItemSelectedListener<C>? = null

    fun setOnItemSelectedListener(listener: OnItemSelectedListener<C>) {
        this.listener = listener
    }

    fun getSelectedPosition(): Int = AppPreferences.getInstance().getLanguagePosition()

    /**
     * getOrNull keeps an out-of-range stored position from throwing: position 7 with five items
     * gives null.
     */
    fun getSelectedName(): String? = items.getOrNull(getSelectedPosition())?.second?.toString()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Triple<A, B, C> = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when ListView offers one, so every field set below must be set
        // again on every call.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_choice_language, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.choice_name_text).text = item.second?.toString()
        view.findViewById<RadioButton>(R.id.choice_radio).isChecked = position == getSelectedPosition()
        view.setOnClickListener {
            listener?.onItemSelected(position, item.second?.toString(), item.third)
            notifyDataSetChanged()
        }
        return view
    }
}
