package ru.welleria.app.ui.parent

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import ru.welleria.app.R
import unnamed.BaseActivity

/** The parent's screen while the account has no access: a plain screen showing its title. */
class ParentLockActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.parent_lock_title)
        setContentView(TextView(this).apply {
            setText(R.string.parent_lock_title)
            gravity = Gravity.CENTER
        })
    }
}
