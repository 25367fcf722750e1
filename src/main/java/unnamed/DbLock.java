package unnamed;

/** The monitor that guards the database singleton. */
public final class DbLock {

    public final int kind;

    public DbLock(int kind) {
        this.kind = kind;
    }
}
