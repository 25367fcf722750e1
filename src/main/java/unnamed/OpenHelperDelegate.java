package unnamed;

import androidx.room.RoomOpenHelper;

/** Room's open-helper delegate: the schema version and its identity hash. */
public abstract class OpenHelperDelegate extends RoomOpenHelper.Delegate {

    public final String identityHash;

    protected OpenHelperDelegate(int version, String identityHash) {
        super(version);
        this.identityHash = identityHash;
    }
}
