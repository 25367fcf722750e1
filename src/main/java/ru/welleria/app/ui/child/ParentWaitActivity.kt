package ru.welleria.app.ui.child

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import ru.welleria.app.R
import unnamed.BaseActivity

/** The child's wait for a parent to link the account: a plain screen showing its title. */
class ParentWaitActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.parent_wait_title)
        setContentView(TextView(this).apply {
            setText(R.string.parent_wait_title)
            gravity = Gravity.CENTER
        })
    }
}
