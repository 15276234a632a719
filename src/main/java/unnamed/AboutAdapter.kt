/*
 * Shows a list of AboutItem rows and turns taps into item ids for an ItemClickListener. openLink()
 * separately maps an AboutActivity.LinkType to the screen or store page to open. The list is
 * replaced whole by setItems(), and each tap reads the row's position when it happens, so clicks
 * stay right after the list changes.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.AboutActivity
import com.garlevan.addsoundtovideo.ui.activity.WebViewActivity

/**
 * Icon, title and description rows of the About screen; a tap reports the row's AboutItem.id.
 */
class AboutAdapter : RecyclerView.Adapter<AboutAdapter.AboutViewHolder>() {
    /**
     * Owned copy of the rows; setItems() copies into it, so later changes to the caller's list
     * don't show until setItems() runs again.
     */
    private val items = ArrayList<AboutItem>()
    private var listener: ItemClickListener<Int>? = null

    fun setItems(items: List<AboutItem>) {
        this.items.clear()
        this.items.addAll(items)
        // The whole list is rebound, as there is no per-row diff.
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ItemClickListener<Int>) {
        this.listener = listener
    }

    /**
     * The privacy policy opens in the app's web page screen, on the same path as the other
     * screens use; the developer and site links open the developer's store page.
     */
    fun openLink(activity: Activity, type: AboutActivity.LinkType) {
        when (type) {
            // With privacyPolicyVersion "1" the URL extra becomes
            // android/privacy/addsoundtovideo/1, and the title comes from the privacy_policy_label
            // string.
            AboutActivity.LinkType.PRIVACY_POLICY -> activity.startActivity(
                Intent(activity, WebViewActivity::class.java)
                    .putExtra("WEB_VIEW_TITLE_KEY", activity.getString(R.string.privacy_policy_label))
                    .putExtra(
                        "WEB_VIEW_URL_KEY",
                        String.format(
                            "android/privacy/addsoundtovideo/%1s",
                            AppPreferences.getInstance().privacyPolicyVersion
                        )
                    )
            )

            // Both site types lead to the same developer page.
            AboutActivity.LinkType.DEVELOPER_WEBSITE,
            AboutActivity.LinkType.OUR_WEBSITE -> StoreHelper.goToGooglePlayDeveloperPage(activity)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AboutViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_about, parent, false)
        return AboutViewHolder(view)
    }

    override fun onBindViewHolder(holder: AboutViewHolder, position: Int) {
        val item = items[position]
        // Rows are recycled, so both branches reset the icon; otherwise a row with icon 0 could
        // show a previous row's icon.
        if (item.icon != 0) {
            holder.iconView.setImageResource(item.icon)
            holder.iconView.visibility = View.VISIBLE
        } else {
            holder.iconView.setImageDrawable(null)
            holder.iconView.visibility = View.GONE
        }
        holder.titleView.text = item.title
        holder.descriptionView.text = item.description
        holder.itemView.setOnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            // The position is read at tap time rather than captured at bind, so a row that moved
            // since binding reports where it is now; NO_POSITION means the row is being removed
            // and the tap is ignored.
            if (pos != RecyclerView.NO_POSITION) {
                // The position goes as the second argument and the item's own id as the value, so
                // the listener can act on ids that don't match positions.
                listener?.onItemClick(view, pos, items[pos].id)
            }
        }
    }

    class AboutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.about_icon_image)
        val titleView: TextView = itemView.findViewById(R.id.about_title_text)
        val descriptionView: TextView = itemView.findViewById(R.id.about_description_text)
    }
}
