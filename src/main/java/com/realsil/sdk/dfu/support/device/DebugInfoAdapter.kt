/*
 * Shows a list of CharacteristicInfo entries, one row each, with the key as four-digit hex and the
 * value formatted through DfuUtils.formatLinkKey. A long press on a row copies that entry's raw
 * value bytes as hex text to the system clipboard and shows a confirmation toast. The toast is one
 * shared instance kept in AppContextHolder. Both binding and the long-press lookup get the row's
 * entity through the base adapter's getEntity.
 */
package com.realsil.sdk.dfu.support.device

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.realsil.sdk.core.utility.DataConverter
import com.realsil.sdk.dfu.model.CharacteristicInfo
import com.realsil.sdk.dfu.support.R
import com.realsil.sdk.dfu.utils.DfuUtils
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter

import appcontext.AppContextHolder

class DebugInfoAdapter(
    context: Context,
    entityList: ArrayList<CharacteristicInfo>?
) : BaseRecyclerViewAdapter<CharacteristicInfo, DebugInfoAdapter.SubFileViewHolder>(
    context,
    entityList
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubFileViewHolder {
        val v = layoutInflater
            .inflate(R.layout.rtk_dfu_itemview_debug_info, parent, false)
        return SubFileViewHolder(v)
    }

    override fun onBindViewHolder(holder: SubFileViewHolder, position: Int) {
        val item = getEntity(position)

        // "%04X" pads to at least four uppercase hex digits, so a key of 26 shows as "0x001A". The
        // !! assumes getEntity returns an entity for every bound position.
        val key = "0x%04X".format(item!!.key)
        holder.tvKey.text = key
        holder.tvValue.text = DfuUtils.formatLinkKey(item.value)
    }

    inner class SubFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvKey: TextView = itemView.findViewById(R.id.text_key)
        val tvValue: TextView = itemView.findViewById(R.id.text_value)

        init {
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    // The position is read when the click happens, not when the row is bound, so
                    // the copied value belongs to the entity the recycled holder shows now.
                    val position: Int = adapterPosition
                    val entity: CharacteristicInfo? = getEntity(position)
                    entity?.let {
                        val hex = DataConverter.bytes2Hex(it.value)
                        copyText(v.context, hex)
                        val description = "Copied to Clipboard"
                        // The Toast is created once and then reused through setText, so repeated
                        // long presses update one toast instead of queuing new ones.
                        if (AppContextHolder.toast == null) {
                            AppContextHolder.toast =
                                Toast.makeText(AppContextHolder.context, description, Toast.LENGTH_SHORT)
                        } else {
                            AppContextHolder.toast!!.setText(description)
                        }
                        AppContextHolder.toast!!.show()
                    }
                    // Returning false marks the long click as not consumed, so other long-click
                    // handling on the view can still run.
                    return false
                }
            })
        }
    }

    override fun onViewRecycled(holder: SubFileViewHolder) {
        super.onViewRecycled(holder)
    }

    companion object {
        /**
         * Does nothing when context is null; otherwise it replaces the clipboard's primary clip
         * with a plain-text clip labelled "copy text".
         */
        fun copyText(context: Context?, text: String) {
            context?.let {
                val clipboard = context
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                val clip = ClipData.newPlainText("copy text", text)
                clipboard.setPrimaryClip(clip)
            }
        }
    }
}
