package unnamed

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.welleria.app.ui.about.AboutActivity

/**
 * The About screen's content: the version, then one "label: value" line per row. The detailed
 * form, asked for with extra_child_about, also gives the version code. The case number picks this
 * content.
 */
class AboutContent(val case: Int, val info: AboutInfo, val activity: AboutActivity, val detailed: Boolean) : (Context) -> View {
    override fun invoke(context: Context): View {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val version = if (detailed) "${info.versionName} (${info.versionCode})" else info.versionName
        list.addView(TextView(context).apply { text = "Версия $version"; textSize = 20f })
        for (item in info.items) list.addView(TextView(context).apply { text = "${item.label}: ${item.value}" })
        return ScrollView(context).apply { addView(list) }
    }
}
