/*
 * Lists the videos of the selected folder in a RecyclerView: each count and item lookup calls
 * MediaStoreFetcher.getVideos with MediaStoreFetcher.selectedFolderId, binding fills a row with
 * the duration and a Glide-loaded thumbnail, and a tap reaches the registered listener only when
 * the thumbnail has a drawable, otherwise a toast appears.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp

class VideoAdapter(private val context: Context) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
    private var clickListener: ItemClickListener<VideoItem>? = null

    private val app: SongToVideoApp = SongToVideoApp.instance

    private val requestManager = Glide.with(context)

    /**
     * Indexes the list for the folder selected at call time, so position must be below that list's
     * current size.
     */
    fun getItem(position: Int): VideoItem = MediaStoreFetcher.getVideos(MediaStoreFetcher.selectedFolderId)[position]

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        // load data items into the views
        val data = getItem(position)

        // The leading space pads the duration text.
        holder.messageView.text = " ${data.duration}"
        requestManager
            .load(data.path)
            .placeholder(R.drawable.video_placeholder)
            .into(holder.thumbView)

        // A tap on a row whose thumbnail has no drawable shows the corrupted-video message instead
        // of reaching the listener; position and data are those captured at bind time.
        holder.clickerView.setOnClickListener { view ->
            if (holder.thumbView.drawable == null) {
                Toast.makeText(app, ContextColors.getString(context, R.string.video_corrupted_msg), Toast.LENGTH_LONG).show()
            } else {
                clickListener?.onItemClick(view, position, data)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.video_items, parent, false)
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return MediaStoreFetcher.getVideos(MediaStoreFetcher.selectedFolderId).size
    }

    fun setClickListener(itemClickListener: ItemClickListener<VideoItem>) {
        clickListener = itemClickListener
    }

    inner class VideoViewHolder(var itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clickerView: View = itemView.findViewById(R.id.clicker_view)
        val thumbView: ImageView = itemView.findViewById(R.id.thumb_imageview)
        val messageView: TextView = itemView.findViewById(R.id.progress_message)
    }
}
