/*
 * EditText that reports every key event to an optional listener before the input method handles
 * it, for example a back press that closes the soft keyboard.
 */
package com.renrirel.knownuggetssdk.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ListenerEditText extends AppCompatEditText {

    public ListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private KeyImeChangeListener keyImeChangeListener;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        // Returning false lets the event continue through normal dispatch, so the listener only
        // observes it.
        return false;
    }

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {
        keyImeChangeListener = listener;
    }

    public interface KeyImeChangeListener {
        void onKeyIme(int keyCode, KeyEvent event);
    }
}
