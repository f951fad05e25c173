/*
 * Shows posts in a RecyclerView. submitList copies the given posts into the adapter's own list and
 * redraws every row. onCreateViewHolder inflates the item layout, and onBindViewHolder hands the
 * post at each position to its holder, which writes the post's content and creation time as text.
 */
package com.raltelor.raltelor.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.Post
import com.raltelor.raltelor.R

class PostsAdapter : RecyclerView.Adapter<PostsAdapter.PostViewHolder>() {

    private val list = ArrayList<Post>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(data: List<Post>) {
        // Clearing first makes each call replace the list rather than append to it.
        list.clear()
        list.addAll(data)
        // Refreshes every row with no diffing, so even unchanged visible posts are rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_post, parent, false)
        return PostViewHolder(v)
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

    class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)

        fun bind(post: Post) {
            // Null fields become empty strings, so a reused row never keeps the previous post's
            // text.
            tvContent.text = post.content ?: ""
            tvDate.text = post.created_at ?: ""
        }
    }
}
