/*
 * Restricts an edit-text preference's dialog field to digits once the preference binds its
 * EditText. The shared INSTANCE keeps no state, so one object can serve many preferences.
 */
package common;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

/**
 * Number-only input for the edit-text settings.
 */
public class PressureTimesBinder implements EditTextPreference.OnBindEditTextListener {
    public static final PressureTimesBinder INSTANCE = new PressureTimesBinder();

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
