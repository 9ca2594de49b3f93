/*
 * Shows the image contents of one bank of a BinInfo. getInstance puts the BinInfo in a plain field
 * and the bank number in the arguments. onCreate reads the bank number, and onViewCreated builds
 * the list and then calls showBinInfo. A pack file hides the single-image panel and lists the
 * bank's sub-files in a SubFileAdapter. A single file fills that panel with type, version and size
 * taken from a BinImageWrapper. The BinInfo is not written to the arguments, so an instance
 * created without getInstance has none and shows nothing.
 */
package com.realsil.sdk.dfu.support.image

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.image.pack.SubFileInfo
import com.realsil.sdk.dfu.image.wrapper.BinImageWrapper
import com.realsil.sdk.dfu.model.BinInfo
import com.realsil.sdk.dfu.support.R
import com.realsil.sdk.support.base.BaseFragment

class BankInfoFragment : BaseFragment() {
    private var adapter: SubFileAdapter? = null

    private var mBinInfo: BinInfo? = null
    /**
     * Stays 0 when there are no arguments or they lack ARGS_BANK_NUMBER.
     */
    private var bankNum: Int = 0

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        // requireView throws until onCreateView has returned a view, so this must be called from
        // onViewCreated or later.
        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        mRecyclerView.layoutManager = layoutManager
        // Declares that adapter changes do not change the RecyclerView's own size, so content
        // updates need no layout pass of the list itself.
        mRecyclerView.setHasFixedSize(true)

        // Without an attached context the adapter stays null, while the pack branch of showBinInfo
        // dereferences it with !!.
        adapter = context?.let {
            SubFileAdapter(it, null)
        }
        mRecyclerView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            bankNum = it.getInt(ARGS_BANK_NUMBER, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.rtk_dfu_support_bin_bank_image_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        // Runs after setupRecyclerView so the adapter exists before pack entries are handed to it.
        showBinInfo(mBinInfo)
    }

    private fun showBinInfo(binInfo: BinInfo?) {
        binInfo?.let { info ->
            ZLogger.v("binInfo=$info")
            // Pack files contain several sub-images per bank and go to the list; other files are
            // shown as one image in the tlSingleImage panel.
            if (info.isPackFile) {
                requireView().findViewById<LinearLayout>(R.id.tlSingleImage).visibility =
                    View.GONE
                // Sub-files are picked by bankNum, and the cast requires the returned list to
                // actually be an ArrayList.
                adapter!!.setEntityList(
                    info.getSubFileInfos(bankNum) as ArrayList<SubFileInfo>
                )
            } else {
                val binInputStream = info.getSingleBinInputStream()
                binInputStream?.let {
                    requireView().findViewById<LinearLayout>(R.id.tlSingleImage).visibility =
                        View.VISIBLE
                    // The wrapper combines the stream's OTA version and bin id with the BinInfo's
                    // image version and IC type. It then supplies the flash layout name and
                    // formatted version shown below.
                    val binImageWrapper = BinImageWrapper.Builder()
                        .setOtaVersion(binInputStream.otaVersion)
                        .setImageVersion(info.version)
                        .setFormatWithBinId(info.icType, binInputStream.getBinId())
                        .build()
                    ZLogger.v(binImageWrapper.toString())


                    requireView().findViewById<TextView>(R.id.tvImageType).setText(
                        binImageWrapper.getFlashLayoutName()
                    )
                    requireView().findViewById<TextView>(R.id.tvImageVersion).setText(
                        binImageWrapper.getFormatedVersion()
                    )

                    // The image size fills the format argument of the rtk_dfu_file_size string.
                    requireView().findViewById<TextView>(R.id.tvImageSize).text = getString(
                        R.string.rtk_dfu_file_size,
                        binInputStream.getImageSize()
                    )
                } ?: let {
                    // Without a single-image stream there is nothing to describe, so the panel is
                    // hidden.
                    requireView().findViewById<LinearLayout>(R.id.tlSingleImage).visibility =
                        View.GONE
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "BankInfoFragment"

        const val ARGS_BANK_NUMBER = "bankNum"

        @JvmStatic
        fun getInstance(bundle: Bundle?, binInfo: BinInfo): BankInfoFragment {
            var fragment = BankInfoFragment()
            if (bundle != null) {
                fragment.arguments = bundle
            }
            fragment.mBinInfo = binInfo
            return fragment
        }
    }
}
