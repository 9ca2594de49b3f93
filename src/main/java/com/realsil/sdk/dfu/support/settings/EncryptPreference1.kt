/*
 * A settings-dialog preference that edits a 32-byte key as 32 separate two-character text fields
 * and stores it as one string. The framework first calls onSetInitialValue, which loads the stored
 * or default string into hexKey through setValue. Each time the dialog opens, onCreateDialogView
 * binds the 32 fields and fills them from hexKey. On a positive close, the field texts are joined
 * by getInputString, offered to the change listener, and persisted through setValue. The fields
 * exist only after the dialog view is built, so getInputString must not run before then.
 */
package com.realsil.sdk.dfu.support.settings

import android.annotation.SuppressLint
import android.content.Context
import android.preference.DialogPreference
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.core.utility.DataConverter
import com.realsil.sdk.dfu.support.R

class EncryptPreference1(con: Context, attrs: AttributeSet) : DialogPreference(con, attrs) {
    /**
     * Kept only to obtain a LayoutInflater in onCreateDialogView.
     */
    private val context: Context
    /**
     * Current stored value, and the single source read by populateKeyFields and getValue; null
     * until setValue runs.
     */
    private var hexKey: String? = null

    /**
     * Lets the first setValue persist even when the new value equals the current null hexKey.
     */
    private var valueSet = false

    /**
     * All 32 fields are assigned only in onCreateDialogView; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var keyInput0: EditText
    private lateinit var keyInput1: EditText
    private lateinit var keyInput2: EditText
    private lateinit var keyInput3: EditText
    private lateinit var keyInput4: EditText
    private lateinit var keyInput5: EditText
    private lateinit var keyInput6: EditText
    private lateinit var keyInput7: EditText

    private lateinit var keyInput8: EditText
    private lateinit var keyInput9: EditText
    private lateinit var keyInput10: EditText
    private lateinit var keyInput11: EditText
    private lateinit var keyInput12: EditText
    private lateinit var keyInput13: EditText
    private lateinit var keyInput14: EditText
    private lateinit var keyInput15: EditText

    private lateinit var keyInput16: EditText
    private lateinit var keyInput17: EditText
    private lateinit var keyInput18: EditText
    private lateinit var keyInput19: EditText
    private lateinit var keyInput20: EditText
    private lateinit var keyInput21: EditText
    private lateinit var keyInput22: EditText
    private lateinit var keyInput23: EditText

    private lateinit var keyInput24: EditText
    private lateinit var keyInput25: EditText
    private lateinit var keyInput26: EditText
    private lateinit var keyInput27: EditText
    private lateinit var keyInput28: EditText
    private lateinit var keyInput29: EditText
    private lateinit var keyInput30: EditText
    private lateinit var keyInput31: EditText

    init {
        context = con
        // hexKey has not been set yet at this point, so this always logs null.
        ZLogger.v("mValue:$hexKey")
    }


    /**
     * Fields keep their layout contents when hexKey does not decode to at least 32 bytes. Bytes
     * after index 31 are ignored. Each byte is shown as two uppercase hex digits; "%02X" formats a
     * Byte as unsigned, so -1 is shown as "FF" and 10 as "0A".
     */
    private fun populateKeyFields() {
        val bkey: ByteArray? = DataConverter.hex2Bytes(hexKey)
        // Covers a null or undecodable hexKey as well as one that is too short.
        if (bkey == null || bkey.size < 32) {
            ZLogger.w("KEY lenght invalid")
            return
        } else {
            ZLogger.v("getDfuAesKey:$hexKey")
            keyInput0.setText(String.format("%02X", bkey[0]))
            keyInput1.setText(String.format("%02X", bkey[1]))
            keyInput2.setText(String.format("%02X", bkey[2]))
            keyInput3.setText(String.format("%02X", bkey[3]))
            keyInput4.setText(String.format("%02X", bkey[4]))
            keyInput5.setText(String.format("%02X", bkey[5]))
            keyInput6.setText(String.format("%02X", bkey[6]))
            keyInput7.setText(String.format("%02X", bkey[7]))

            keyInput8.setText(String.format("%02X", bkey[8]))
            keyInput9.setText(String.format("%02X", bkey[9]))
            keyInput10.setText(String.format("%02X", bkey[10]))
            keyInput11.setText(String.format("%02X", bkey[11]))
            keyInput12.setText(String.format("%02X", bkey[12]))
            keyInput13.setText(String.format("%02X", bkey[13]))
            keyInput14.setText(String.format("%02X", bkey[14]))
            keyInput15.setText(String.format("%02X", bkey[15]))

            keyInput16.setText(String.format("%02X", bkey[16]))
            keyInput17.setText(String.format("%02X", bkey[17]))
            keyInput18.setText(String.format("%02X", bkey[18]))
            keyInput19.setText(String.format("%02X", bkey[19]))
            keyInput20.setText(String.format("%02X", bkey[20]))
            keyInput21.setText(String.format("%02X", bkey[21]))
            keyInput22.setText(String.format("%02X", bkey[22]))
            keyInput23.setText(String.format("%02X", bkey[23]))

            keyInput24.setText(String.format("%02X", bkey[24]))
            keyInput25.setText(String.format("%02X", bkey[25]))
            keyInput26.setText(String.format("%02X", bkey[26]))
            keyInput27.setText(String.format("%02X", bkey[27]))
            keyInput28.setText(String.format("%02X", bkey[28]))
            keyInput29.setText(String.format("%02X", bkey[29]))
            keyInput30.setText(String.format("%02X", bkey[30]))
            keyInput31.setText(String.format("%02X", bkey[31]))
        }
    }

    /**
     * Concatenates the 32 field texts in order with no padding or checks. Fields "0A" and "FF"
     * contribute "0AFF", but a field holding "A" adds one character, and an empty field adds
     * nothing, which shifts every later byte. Callable only after the dialog view exists.
     */
    fun getInputString(): String {
        val result = StringBuilder()
        result.append(keyInput0.text.toString())
        result.append(keyInput1.text.toString())
        result.append(keyInput2.text.toString())
        result.append(keyInput3.text.toString())
        result.append(keyInput4.text.toString())
        result.append(keyInput5.text.toString())
        result.append(keyInput6.text.toString())
        result.append(keyInput7.text.toString())

        result.append(keyInput8.text.toString())
        result.append(keyInput9.text.toString())
        result.append(keyInput10.text.toString())
        result.append(keyInput11.text.toString())
        result.append(keyInput12.text.toString())
        result.append(keyInput13.text.toString())
        result.append(keyInput14.text.toString())
        result.append(keyInput15.text.toString())

        result.append(keyInput16.text.toString())
        result.append(keyInput17.text.toString())
        result.append(keyInput18.text.toString())
        result.append(keyInput19.text.toString())
        result.append(keyInput20.text.toString())
        result.append(keyInput21.text.toString())
        result.append(keyInput22.text.toString())
        result.append(keyInput23.text.toString())


        result.append(keyInput24.text.toString())
        result.append(keyInput25.text.toString())
        result.append(keyInput26.text.toString())
        result.append(keyInput27.text.toString())
        result.append(keyInput28.text.toString())
        result.append(keyInput29.text.toString())
        result.append(keyInput30.text.toString())
        result.append(keyInput31.text.toString())
        return result.toString()
    }

    fun getValue(): String? {
        return hexKey
    }

    /**
     * Runs each time the dialog is shown, so the fields are rebound to the new view before
     * populateKeyFields reads hexKey into them.
     */
    override fun onCreateDialogView(): View {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with no parent, because the dialog attaches the returned view itself.
        @SuppressLint("InflateParams")
        val view = layoutInflater.inflate(R.layout.settings_aes_key, null)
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
        populateKeyFields()
        keyInput0.requestFocus()
        // Places the cursor after any prefilled text in the first field.
        keyInput0.setSelection(keyInput0.text.length)
        return view
    }

    /**
     * Negative closes discard all edits. On a positive close, the change listener can veto the
     * joined string, and then nothing is stored. The superclass call comes last, after any value
     * has been saved.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        ZLogger.v("onSetInitialValue, positiveResult=$positiveResult")
        if (positiveResult) {
            val input = getInputString()
            if (callChangeListener(input)) {
                ZLogger.d("callChangeListener success")
                setValue(input)
            } else {
                ZLogger.w("callChangeListener failed")
            }
        }
        super.onDialogClosed(positiveResult)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        ZLogger.v("onSetInitialValue, restoreValue=$restoreValue")
        // When restoring, the stored string is used, falling back to hexKey. Otherwise the default
        // must be a non-null String for the cast to succeed.
        setValue(if (restoreValue) getPersistedString(hexKey) else defaultValue as String)
    }

    /**
     * Persists when the value differs or on the first call. Listeners are notified only on an
     * actual change. For example, a second call with the same string does nothing, while the first
     * call with null still persists and sets valueSet.
     */
    private fun setValue(value: String?) {
        val changed = !TextUtils.equals(hexKey, value)
        if (changed || !valueSet) {
            hexKey = value
            persistString(value)
            valueSet = true
            if (changed) {
                // Dependent preferences are told to re-check whether they should be disabled,
                // using the updated hexKey.
                notifyDependencyChange(shouldDisableDependents())
                notifyChanged()
            }
        }
    }
}
