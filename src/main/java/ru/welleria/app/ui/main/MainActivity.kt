package ru.welleria.app.ui.main

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import ru.welleria.app.R
import unnamed.BaseActivity

/** The child's main screen: a plain screen that shows its title. */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.main_title)
        setContentView(TextView(this).apply {
            setText(R.string.main_title)
            gravity = Gravity.CENTER
        })
    }
}
