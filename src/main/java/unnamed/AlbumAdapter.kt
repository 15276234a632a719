/*
 * Displays video folders held in MediaStoreFetcher's shared state rather than in the adapter, so
 * the row count and contents follow whatever that object holds at bind time. Each bind asks
 * MediaStoreFetcher.getVideos() for the folder's videos, and Glide loads the first one's
 * thumbnail.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garlevan.add.music.to.video.R

/**
 * One row per scanned video folder (MediaStoreFetcher.videoList): first video's thumbnail, folder
 * name and video count. A tap makes that folder MediaStoreFetcher.selectedFolderId and then tells
 * the listener, with the folder's first video as the item.
 */
class AlbumAdapter(private val context: Context) : RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>() {
    private var clickListener: ItemClickListener<VideoItem>? = null

    fun setClickListener(listener: ItemClickListener<VideoItem>) {
        clickListener = listener
    }

    /**
     * getOrNull() gives null past the end and for NO_POSITION (-1), so a stale position never
     * throws.
     */
    private fun folderAt(position: Int): String? = MediaStoreFetcher.videoList.getOrNull(position)

    override fun getItemCount(): Int = MediaStoreFetcher.videoList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_album, parent, false)
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        val folderId = folderAt(position)
        val videos = MediaStoreFetcher.getVideos(folderId)
        val first = videos.firstOrNull()
        // A folder with no videos shows its raw id and a count of 0.
        holder.nameView.text = first?.folderName ?: folderId
        holder.countView.text = videos.size.toString()
        Glide.with(context)
            .load(first?.path)
            .centerCrop()
            .into(holder.thumbView)
        holder.itemView.setOnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            // Positions that no longer map to a folder ignore the tap.
            val id = folderAt(pos) ?: return@setOnClickListener
            // Set before the listener runs, so the listener and anything it opens already see the
            // new folder; the item passed is null if the folder is empty.
            MediaStoreFetcher.selectedFolderId = id
            clickListener?.onItemClick(view, pos, MediaStoreFetcher.getVideos(id).firstOrNull())
        }
    }

    class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbView: ImageView = itemView.findViewById(R.id.album_thumbnail_image)
        val nameView: TextView = itemView.findViewById(R.id.album_name_text)
        val countView: TextView = itemView.findViewById(R.id.album_count_text)
    }
}
