package unnamed

/** The other version's activity base: the app's own AppCompatActivity base. */
typealias ea9 = BaseComposeActivity
