/*
 * Runs the app's launch path under Robolectric and prints, rather than asserts, what the first
 * screen shows: its title, the tree of visible views with their ids and texts, and any dialog
 * still open with its buttons.
 */
package com.renlato.app

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Start of the app in its host, Robolectric: opens the activity of the manifest's MAIN/LAUNCHER
 * intent, as a phone's launcher does, and prints what its screen shows. `mvn -q test -Dtest=Start`
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        TestHost.startFirebase()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launcher intent, so the printout follows whatever screen the
        // manifest names.
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        println("== ${activity.title}: ${screen.simpleName}")
        show(activity.findViewById(android.R.id.content), "")
        val dialog: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
        // The latest dialog may already be dismissed, so only one still showing is printed.
        if (dialog != null && dialog.isShowing) {
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
                .mapNotNull { dialog.getButton(it)?.text?.takeIf { t -> t.isNotEmpty() } }
            println("== diálogo: ${shadowOf(dialog).title} — ${shadowOf(dialog).message} $buttons")
        }
    }

    /** Vistas visibles con su id y su texto. */
    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // A view without an id has -1, so only positive ids are looked up as resource names.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        // Text is quoted, an empty field shows its hint in parentheses, and other views show
        // nothing.
        val text = (view as? TextView)?.let { if (it.text.isNotEmpty()) "\"${it.text}\"" else "(${it.hint ?: ""})" }
        println("$indent${view.javaClass.simpleName} $id ${text.orEmpty()}".trimEnd())
        // A hidden group returns above before its children, so its whole subtree is left out.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
