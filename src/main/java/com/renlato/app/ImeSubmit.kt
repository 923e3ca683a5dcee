package com.renlato.app

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

/**
 * Classifies the soft-keyboard key that fired. Explicit Done/Go `IME_ACTION_*` codes submit.
 * An Enter `KEYCODE_ENTER` (66) / `KEYCODE_NUMPAD_ENTER` (160) arriving with
 * `IME_ACTION_UNSPECIFIED` submits only on its DOWN event and is swallowed otherwise, so one
 * Enter press submits once. Anything else is ignored.
 *
 * The branch is on the **keycode** alone, never its label.
 */
object ImeSubmit {

    fun classify(actionId: Int, keyCode: Int?, keyAction: Int?): ImeKey = when {
        // Done and Go submit whatever keyCode and keyAction come with them, including when both
        // are null.
        actionId in SUBMIT_ACTIONS -> ImeKey.SUBMIT
        // An Enter key that wasn't mapped to an action: submit once on the DOWN event only; UP,
        // other and unknown key actions are consumed so Enter can't double-submit.
        actionId == EditorInfo.IME_ACTION_UNSPECIFIED && keyCode != null && keyCode in ENTER_KEYS -> when {
            keyAction == KeyEvent.ACTION_DOWN -> ImeKey.SUBMIT
            else -> ImeKey.SWALLOW
        }
        else -> ImeKey.IGNORE
    }

    private val SUBMIT_ACTIONS = setOf(
        EditorInfo.IME_ACTION_DONE,
        EditorInfo.IME_ACTION_GO,
    )

    /**
     * Keys outside this set with an unspecified action fall through to IGNORE, not SWALLOW, so the
     * event is not consumed.
     */
    private val ENTER_KEYS = setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER)
}
