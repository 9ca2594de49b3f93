/*
 * Keeps a key as a hex string in a persisted preference and edits it in a dialog of 32 text
 * fields, one byte per field. saveNewKey is the single write path. It runs when the initial value
 * is set up and again when the dialog closes with a positive result. The nested dialog fragment
 * reads the key from the preference, or from saved state, in onCreate and splits it across the
 * fields in onBindDialogView. On a positive close it joins the field texts in order, offers the
 * result to the change listener, and stores it only if the listener accepts. onBindDialogView must
 * run before getInputString, because every field is dereferenced with !!.
 */
package com.realsil.ota.settings

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat
import com.realsil.ota.R
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.core.utility.DataConverter

class EncryptPreference : DialogPreference {

    /**
     * Last key string stored through saveNewKey. It is null until the first save and also serves
     * as the fallback when reading the persisted string.
     */
    var value: String? = null
    /**
     * Stays false until the first saveNewKey call. That first call then persists even when the
     * value is unchanged, for example null followed by null.
     */
    var initialized: Boolean = false

    /**
     * Only the XML-inflation constructor exists. The layout it sets must contain the views key0 to
     * key31 that the dialog fragment looks up. The log here runs before any value is set, so it
     * prints null.
     */
    constructor(con: Context, attrs: AttributeSet) : super(con, attrs) {
        ZLogger.v("mValue:$value")
        setDialogLayoutResource(R.layout.settings_aes_key)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        ZLogger.v("onSetInitialValue, restoreValue=$restoreValue")
        // When restoring, the stored key is read back and passed through saveNewKey so that the
        // first call still marks the preference initialized. Otherwise the default must be a
        // String, or the cast throws.
        if (restoreValue) {
            var value = getPersistedString(this.value)
            saveNewKey(value)
        } else {
            saveNewKey(defaultValue as String)
        }
    }

    // Stores and persists the key; dependents and listeners are only notified when it actually
    // changed.
    fun saveNewKey(newValue: String?) {
        // TextUtils.equals treats two nulls as equal. So with value "AB" and newValue "AB" after
        // initialization, changed is false and nothing below runs.
        var changed = !TextUtils.equals(value, newValue)
        if (changed ||
            !initialized
        ) {
            value = newValue
            persistString(newValue)
            initialized = true
            // On the very first save of an equal value, the key is persisted and initialized is
            // set, but dependents and observers are not told anything.
            if (changed) {
                notifyDependencyChange(this?.shouldDisableDependents()!!)
                notifyChanged()
            }
        }
    }

    /**
     * Every lookup of the preference here is cast to EncryptPreference, so it must only be
     * attached to that preference type.
     */
    class EncryptPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat {
        /**
         * The key shown when the fields are filled. It is set only in onCreate, so typing in the
         * fields does not update it.
         */
        private var keyHex: String? = null
        /**
         * keyField0 to keyField31 stay null until onBindDialogView assigns them from the dialog
         * view.
         */
        private var keyField0:EditText? = null
        private var keyField1:EditText? = null
        private var keyField2:EditText? = null
        private var keyField3:EditText? = null
        private var keyField4:EditText? = null
        private var keyField5:EditText? = null
        private var keyField6:EditText? = null
        private var keyField7:EditText? = null
        private var keyField8:EditText? = null
        private var keyField9:EditText? = null
        private var keyField10:EditText? = null
        private var keyField11:EditText? = null
        private var keyField12:EditText? = null
        private var keyField13:EditText? = null
        private var keyField14:EditText? = null
        private var keyField15:EditText? = null
        private var keyField16:EditText? = null
        private var keyField17:EditText? = null
        private var keyField18:EditText? = null
        private var keyField19:EditText? = null
        private var keyField20:EditText? = null
        private var keyField21:EditText? = null
        private var keyField22:EditText? = null
        private var keyField23:EditText? = null
        private var keyField24:EditText? = null
        private var keyField25:EditText? = null
        private var keyField26:EditText? = null
        private var keyField27:EditText? = null
        private var keyField28:EditText? = null
        private var keyField29:EditText? = null
        private var keyField30:EditText? = null
        private var keyField31:EditText? = null

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        constructor() : super() {}

        override fun onDialogClosed(positiveResult: Boolean) {
            ZLogger.v("onDialogClosed, positiveResult=$positiveResult")
            if (positiveResult) {
                // The joined text is not checked here for length or hex digits, so whether to
                // accept it is left to the change listener. The ZLogger calls below only log that
                // outcome.
                var value = getInputString()
                // callChangeListener returns true when no listener is registered, so by default
                // the text is saved.
                if (getPreference().callChangeListener(value)) {
                    ZLogger.v("callChangeListener success")
                    (getPreference() as EncryptPreference).saveNewKey(value)
                } else {
                    ZLogger.d("callChangeListener failed")
                }
            }
        }

        fun getInputString(): String {
            // Field texts are joined in index order with no separator. With two hex digits per
            // field the result is 64 characters. An empty field adds nothing, so fields "01", ""
            // and "A2" give "01A2".
            var sb = StringBuilder()
            sb.append(keyField0!!.text.toString())
            sb.append(keyField1!!.text.toString())
            sb.append(keyField2!!.text.toString())
            sb.append(keyField3!!.text.toString())
            sb.append(keyField4!!.text.toString())
            sb.append(keyField5!!.text.toString())
            sb.append(keyField6!!.text.toString())
            sb.append(keyField7!!.text.toString())
            sb.append(keyField8!!.text.toString())
            sb.append(keyField9!!.text.toString())
            sb.append(keyField10!!.text.toString())
            sb.append(keyField11!!.text.toString())
            sb.append(keyField12!!.text.toString())
            sb.append(keyField13!!.text.toString())
            sb.append(keyField14!!.text.toString())
            sb.append(keyField15!!.text.toString())
            sb.append(keyField16!!.text.toString())
            sb.append(keyField17!!.text.toString())
            sb.append(keyField18!!.text.toString())
            sb.append(keyField19!!.text.toString())
            sb.append(keyField20!!.text.toString())
            sb.append(keyField21!!.text.toString())
            sb.append(keyField22!!.text.toString())
            sb.append(keyField23!!.text.toString())
            sb.append(keyField24!!.text.toString())
            sb.append(keyField25!!.text.toString())
            sb.append(keyField26!!.text.toString())
            sb.append(keyField27!!.text.toString())
            sb.append(keyField28!!.text.toString())
            sb.append(keyField29!!.text.toString())
            sb.append(keyField30!!.text.toString())
            sb.append(keyField31!!.text.toString())
            return sb.toString()
        }

        /**
         * A new instance of this fragment is created each time the dialog is recreated, so keyHex
         * has to be restored here rather than kept in memory.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A fresh dialog takes the key from the preference. After recreation, the key comes
            // from the saved state written by onSaveInstanceState.
            if (savedInstanceState == null) {
                // The preference's value can still be null here if saveNewKey has not run yet.
                keyHex = (getPreference() as EncryptPreference).value
            } else {
                keyHex = savedInstanceState.getString("EncryptPreferenceDialogFragmentCompat.value")
            }
        }

        /**
         * Besides the superclass state, only keyHex is kept across recreation. Edits made in the
         * fields are not copied into it here.
         */
        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putString("EncryptPreferenceDialogFragmentCompat.value", keyHex)
        }

        /**
         * Runs each time the dialog view is bound. It reassigns all 32 field references from the
         * new view before any field is read or written.
         */
        protected override fun onBindDialogView(view: View) {
            super.onBindDialogView(view)
            keyField0 = view.findViewById(R.id.key0) as EditText?
            keyField1 = view.findViewById(R.id.key1) as EditText?
            keyField2 = view.findViewById(R.id.key2) as EditText?
            keyField3 = view.findViewById(R.id.key3) as EditText?
            keyField4 = view.findViewById(R.id.key4) as EditText?
            keyField5 = view.findViewById(R.id.key5) as EditText?
            keyField6 = view.findViewById(R.id.key6) as EditText?
            keyField7 = view.findViewById(R.id.key7) as EditText?
            keyField8 = view.findViewById(R.id.key8) as EditText?
            keyField9 = view.findViewById(R.id.key9) as EditText?
            keyField10 = view.findViewById(R.id.key10) as EditText?
            keyField11 = view.findViewById(R.id.key11) as EditText?
            keyField12 = view.findViewById(R.id.key12) as EditText?
            keyField13 = view.findViewById(R.id.key13) as EditText?
            keyField14 = view.findViewById(R.id.key14) as EditText?
            keyField15 = view.findViewById(R.id.key15) as EditText?
            keyField16 = view.findViewById(R.id.key16) as EditText?
            keyField17 = view.findViewById(R.id.key17) as EditText?
            keyField18 = view.findViewById(R.id.key18) as EditText?
            keyField19 = view.findViewById(R.id.key19) as EditText?
            keyField20 = view.findViewById(R.id.key20) as EditText?
            keyField21 = view.findViewById(R.id.key21) as EditText?
            keyField22 = view.findViewById(R.id.key22) as EditText?
            keyField23 = view.findViewById(R.id.key23) as EditText?
            keyField24 = view.findViewById(R.id.key24) as EditText?
            keyField25 = view.findViewById(R.id.key25) as EditText?
            keyField26 = view.findViewById(R.id.key26) as EditText?
            keyField27 = view.findViewById(R.id.key27) as EditText?
            keyField28 = view.findViewById(R.id.key28) as EditText?
            keyField29 = view.findViewById(R.id.key29) as EditText?
            keyField30 = view.findViewById(R.id.key30) as EditText?
            keyField31 = view.findViewById(R.id.key31) as EditText?

            // Each field shows one byte of the key as two hex digits.
            var aesValue = DataConverter.hex2Bytes(keyHex)
            // The fields are filled only when at least 32 bytes decode, and any bytes past index
            // 31 are ignored. If decoding gives fewer bytes or null, the fields keep whatever text
            // the layout gives them.
            if (aesValue != null && aesValue.size >= 32) {
                // For a negative Byte, %02X prints the unsigned byte value, so the byte -85 is
                // shown as "AB" rather than a sign-extended form.
                keyField0!!.setText(String.format("%02X", aesValue[0]))
                keyField1!!.setText(String.format("%02X", aesValue[1]))
                keyField2!!.setText(String.format("%02X", aesValue[2]))
                keyField3!!.setText(String.format("%02X", aesValue[3]))
                keyField4!!.setText(String.format("%02X", aesValue[4]))
                keyField5!!.setText(String.format("%02X", aesValue[5]))
                keyField6!!.setText(String.format("%02X", aesValue[6]))
                keyField7!!.setText(String.format("%02X", aesValue[7]))
                keyField8!!.setText(String.format("%02X", aesValue[8]))
                keyField9!!.setText(String.format("%02X", aesValue[9]))
                keyField10!!.setText(String.format("%02X", aesValue[10]))
                keyField11!!.setText(String.format("%02X", aesValue[11]))
                keyField12!!.setText(String.format("%02X", aesValue[12]))
                keyField13!!.setText(String.format("%02X", aesValue[13]))
                keyField14!!.setText(String.format("%02X", aesValue[14]))
                keyField15!!.setText(String.format("%02X", aesValue[15]))
                keyField16!!.setText(String.format("%02X", aesValue[16]))
                keyField17!!.setText(String.format("%02X", aesValue[17]))
                keyField18!!.setText(String.format("%02X", aesValue[18]))
                keyField19!!.setText(String.format("%02X", aesValue[19]))
                keyField20!!.setText(String.format("%02X", aesValue[20]))
                keyField21!!.setText(String.format("%02X", aesValue[21]))
                keyField22!!.setText(String.format("%02X", aesValue[22]))
                keyField23!!.setText(String.format("%02X", aesValue[23]))
                keyField24!!.setText(String.format("%02X", aesValue[24]))
                keyField25!!.setText(String.format("%02X", aesValue[25]))
                keyField26!!.setText(String.format("%02X", aesValue[26]))
                keyField27!!.setText(String.format("%02X", aesValue[27]))
                keyField28!!.setText(String.format("%02X", aesValue[28]))
                keyField29!!.setText(String.format("%02X", aesValue[29]))
                keyField30!!.setText(String.format("%02X", aesValue[30]))
                keyField31!!.setText(String.format("%02X", aesValue[31]))
            } else {
                ZLogger.w("KEY lenght invalid".toString())
            }
            // Focus goes to the first field with the caret after its text, so typing continues
            // from the end of that field. This runs whether or not the key was loaded.
            keyField0!!.requestFocus()
            keyField0!!.setSelection(keyField0!!.text.length)
        }

        /**
         * Adds nothing beyond the superclass. The field references are not cleared here, and the
         * next onBindDialogView replaces them.
         */
        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
