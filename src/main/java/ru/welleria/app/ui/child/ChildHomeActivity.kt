/*
 * Shows the child's home screen: on creation it sets the window title and fills the content with
 * one centred text view that shows the same string resource.
 */
package ru.welleria.app.ui.child

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import ru.welleria.app.R
import unnamed.BaseActivity

/** The child's home: a plain screen showing its title. */
class ChildHomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.child_home_title)
        setContentView(TextView(this).apply {
            setText(R.string.child_home_title)
            gravity = Gravity.CENTER
        })
    }
}
