/*
 * Edits and stores a 32-byte key as one hex string in a DialogPreference. It also defines the
 * dialog fragment that shows the key as 32 two-digit hex fields. Data flows from the preference's
 * value into savedKeyHex in the fragment's onCreate. onBindDialogView then finds the 32 fields,
 * and fillKeyFields splits the bytes into them. On a positive close, getInputString joins the
 * fields and passes the result to the change listener. If the listener accepts it, saveNewKey
 * persists the string and notifies. savedKeyHex survives fragment recreation through
 * onSaveInstanceState.
 */
package com.realsil.sdk.dfu.support.settings

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.EditText

import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat

import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.core.utility.DataConverter
import com.realsil.sdk.dfu.support.R

class EncryptPreference(
    con: Context,
    attrs: AttributeSet
) : DialogPreference(con, attrs) {

    /**
     * Makes the first saveNewKey call persist even when the value does not change, for example
     * null to null.
     */
    private var hasInitialValue: Boolean = false
    var value: String? = null
        private set

    init {
        // The value is still null here, because its initializer runs before this block.
        ZLogger.v("mValue:$value")
        dialogLayoutResource = R.layout.settings_aes_key
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        ZLogger.v("onSetInitialValue, restoreValue=$restoreValue")
        // When restoring, the stored key is read back. Otherwise defaultValue must be a
        // non-null String, because the cast throws on null.
        val keyHex: String? = if (restoreValue) {
            // The current value, null on first load, is the fallback when nothing has been
            // persisted yet.
            getPersistedString(value)
        } else {
            defaultValue as String
        }
        saveNewKey(keyHex)
    }

    /**
     * The XML default is read as a string, which is null when the attribute is absent.
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getString(index)

    /**
     * TextUtils.equals treats two nulls as equal. The first call always stores, and later calls
     * store only a different string. For example, a null value then "AB" is stored and notified,
     * while a second "AB" does nothing. Listeners are notified only on a real change, not on the
     * first store of an unchanged value.
     */
    fun saveNewKey(keyHex: String?) {
        val changed = !TextUtils.equals(value, keyHex)
        if (changed || !hasInitialValue) {
            value = keyHex
            persistString(keyHex)
            hasInitialValue = true
            if (changed) {
                // Dependent preferences re-evaluate their enabled state before this preference's
                // own view is refreshed.
                notifyDependencyChange(shouldDisableDependents())
                notifyChanged()
            }
        }
    }

    class EncryptPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {
        /**
         * The hex string loaded into the fields. It is set only in onCreate, so typing in the
         * fields does not change it.
         */
        private var savedKeyHex: String? = null

        /**
         * keyInput0 to keyInput31 hold one byte each: field N shows byte N and is bound to
         * R.id.keyN. All stay null until onBindDialogView.
         */
        private var keyInput0: EditText? = null

        private var keyInput1: EditText? = null
        private var keyInput2: EditText? = null
        private var keyInput3: EditText? = null
        private var keyInput4: EditText? = null

        private var keyInput5: EditText? = null
        private var keyInput6: EditText? = null
        private var keyInput7: EditText? = null
        private var keyInput8: EditText? = null

        private var keyInput9: EditText? = null
        private var keyInput10: EditText? = null
        private var keyInput11: EditText? = null
        private var keyInput12: EditText? = null

        private var keyInput13: EditText? = null
        private var keyInput14: EditText? = null
        private var keyInput15: EditText? = null
        private var keyInput16: EditText? = null

        private var keyInput17: EditText? = null
        private var keyInput18: EditText? = null
        private var keyInput19: EditText? = null
        private var keyInput20: EditText? = null

        private var keyInput21: EditText? = null
        private var keyInput22: EditText? = null
        private var keyInput23: EditText? = null
        private var keyInput24: EditText? = null

        private var keyInput25: EditText? = null
        private var keyInput26: EditText? = null
        private var keyInput27: EditText? = null
        private var keyInput28: EditText? = null

        private var keyInput29: EditText? = null
        private var keyInput30: EditText? = null
        private var keyInput31: EditText? = null

        companion object {
            /**
             * PreferenceDialogFragmentCompat finds its preference through the "key" argument, so
             * getPreference and getEncryptPreference depend on this bundle.
             */
            fun newInstance(key: String?): EncryptPreferenceDialogFragmentCompat {
                val fragment = EncryptPreferenceDialogFragmentCompat()
                val bundle = Bundle(1)
                bundle.putString("key", key)
                fragment.arguments = bundle
                return fragment
            }
        }

        fun getEncryptPreference(): EncryptPreference {
            // The cast throws if the dialog is attached to a preference of another type.
            return preference as EncryptPreference
        }

        fun fillKeyFields() {
            // Fields are filled only when the hex decodes to at least 32 bytes, and bytes past
            // index 31 are ignored. Formatting a Byte with "%02X" prints it unsigned, so 0x0A
            // shows "0A" and -1 shows "FF". A null or shorter result leaves the fields empty and
            // only logs.
            val keys: ByteArray? = DataConverter.hex2Bytes(savedKeyHex)
            if (keys != null && keys.size >= 32) {
                keyInput0!!.setText("%02X".format(keys[0]))
                keyInput1!!.setText("%02X".format(keys[1]))
                keyInput2!!.setText("%02X".format(keys[2]))
                keyInput3!!.setText("%02X".format(keys[3]))
                keyInput4!!.setText("%02X".format(keys[4]))
                keyInput5!!.setText("%02X".format(keys[5]))
                keyInput6!!.setText("%02X".format(keys[6]))
                keyInput7!!.setText("%02X".format(keys[7]))
                keyInput8!!.setText("%02X".format(keys[8]))
                keyInput9!!.setText("%02X".format(keys[9]))
                keyInput10!!.setText("%02X".format(keys[10]))
                keyInput11!!.setText("%02X".format(keys[11]))
                keyInput12!!.setText("%02X".format(keys[12]))
                keyInput13!!.setText("%02X".format(keys[13]))
                keyInput14!!.setText("%02X".format(keys[14]))
                keyInput15!!.setText("%02X".format(keys[15]))
                keyInput16!!.setText("%02X".format(keys[16]))
                keyInput17!!.setText("%02X".format(keys[17]))
                keyInput18!!.setText("%02X".format(keys[18]))
                keyInput19!!.setText("%02X".format(keys[19]))
                keyInput20!!.setText("%02X".format(keys[20]))
                keyInput21!!.setText("%02X".format(keys[21]))
                keyInput22!!.setText("%02X".format(keys[22]))
                keyInput23!!.setText("%02X".format(keys[23]))
                keyInput24!!.setText("%02X".format(keys[24]))
                keyInput25!!.setText("%02X".format(keys[25]))
                keyInput26!!.setText("%02X".format(keys[26]))
                keyInput27!!.setText("%02X".format(keys[27]))
                keyInput28!!.setText("%02X".format(keys[28]))
                keyInput29!!.setText("%02X".format(keys[29]))
                keyInput30!!.setText("%02X".format(keys[30]))
                keyInput31!!.setText("%02X".format(keys[31]))
            } else {
                ZLogger.w("KEY lenght invalid")
            }
        }

        /**
         * Joins the fields in index order with no checks. Thirty-two two-digit fields give 64 hex
         * characters, and a shorter or empty field shortens the result to match.
         */
        fun getInputString(): String {
            return StringBuilder()
                .append(keyInput0!!.text.toString())
                .append(keyInput1!!.text.toString())
                .append(keyInput2!!.text.toString())
                .append(keyInput3!!.text.toString())
                .append(keyInput4!!.text.toString())

                .append(keyInput5!!.text.toString())
                .append(keyInput6!!.text.toString())
                .append(keyInput7!!.text.toString())
                .append(keyInput8!!.text.toString())

                .append(keyInput9!!.text.toString())
                .append(keyInput10!!.text.toString())
                .append(keyInput11!!.text.toString())
                .append(keyInput12!!.text.toString())

                .append(keyInput13!!.text.toString())
                .append(keyInput14!!.text.toString())
                .append(keyInput15!!.text.toString())
                .append(keyInput16!!.text.toString())

                .append(keyInput17!!.text.toString())
                .append(keyInput18!!.text.toString())
                .append(keyInput19!!.text.toString())
                .append(keyInput20!!.text.toString())

                .append(keyInput21!!.text.toString())
                .append(keyInput22!!.text.toString())
                .append(keyInput23!!.text.toString())
                .append(keyInput24!!.text.toString())

                .append(keyInput25!!.text.toString())
                .append(keyInput26!!.text.toString())
                .append(keyInput27!!.text.toString())
                .append(keyInput28!!.text.toString())

                .append(keyInput29!!.text.toString())
                .append(keyInput30!!.text.toString())
                .append(keyInput31!!.text.toString())
                .toString()
        }

        override fun onBindDialogView(view: View) {
            super.onBindDialogView(view)

            keyInput0 = view.findViewById(R.id.key0)
            keyInput1 = view.findViewById(R.id.key1)
            keyInput2 = view.findViewById(R.id.key2)
            keyInput3 = view.findViewById(R.id.key3)
            keyInput4 = view.findViewById(R.id.key4)

            keyInput5 = view.findViewById(R.id.key5)
            keyInput6 = view.findViewById(R.id.key6)
            keyInput7 = view.findViewById(R.id.key7)
            keyInput8 = view.findViewById(R.id.key8)

            keyInput9 = view.findViewById(R.id.key9)
            keyInput10 = view.findViewById(R.id.key10)
            keyInput11 = view.findViewById(R.id.key11)
            keyInput12 = view.findViewById(R.id.key12)

            keyInput13 = view.findViewById(R.id.key13)
            keyInput14 = view.findViewById(R.id.key14)
            keyInput15 = view.findViewById(R.id.key15)
            keyInput16 = view.findViewById(R.id.key16)

            keyInput17 = view.findViewById(R.id.key17)
            keyInput18 = view.findViewById(R.id.key18)
            keyInput19 = view.findViewById(R.id.key19)
            keyInput20 = view.findViewById(R.id.key20)

            keyInput21 = view.findViewById(R.id.key21)
            keyInput22 = view.findViewById(R.id.key22)
            keyInput23 = view.findViewById(R.id.key23)
            keyInput24 = view.findViewById(R.id.key24)

            keyInput25 = view.findViewById(R.id.key25)
            keyInput26 = view.findViewById(R.id.key26)
            keyInput27 = view.findViewById(R.id.key27)
            keyInput28 = view.findViewById(R.id.key28)

            keyInput29 = view.findViewById(R.id.key29)
            keyInput30 = view.findViewById(R.id.key30)
            keyInput31 = view.findViewById(R.id.key31)

            // Must follow the 32 lookups above, since every field is dereferenced with !!.
            fillKeyFields()

            // Focus goes to the first field, with the cursor after its existing text.
            keyInput0!!.requestFocus()
            keyInput0!!.setSelection(keyInput0!!.text.length)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // On first creation the key comes from the preference. After recreation it comes from
            // saved state, so the fields are refilled with the same starting key.
            savedKeyHex = if (savedInstanceState == null) { //first create
                getEncryptPreference().value
            } else {
                savedInstanceState.getString("EncryptPreferenceDialogFragmentCompat.value")
            }
        }

        override fun onDialogClosed(positiveResult: Boolean) {
            ZLogger.v("onDialogClosed, positiveResult=$positiveResult")
            if (positiveResult) {
                // The typed string goes through the change listener first, and a rejected value is
                // neither stored nor persisted.
                val keyHex: String = getInputString()
                val preference = getPreference()
                if (preference.callChangeListener(keyHex)) {
                    ZLogger.v("callChangeListener success")
                    getEncryptPreference().saveNewKey(keyHex)
                } else {
                    ZLogger.d("callChangeListener failed")
                }
            }
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            // This key name must match the one read back in onCreate.
            outState.putString("EncryptPreferenceDialogFragmentCompat.value", savedKeyHex)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
