package unnamed;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** NotificationCompat.Builder with its title, text and priority as fields. */
public class NotificationBuilder extends NotificationCompat.Builder {

    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    /** Carries the small icon and the flags until build(). */
    public final Notification notification = new Notification();

    public NotificationBuilder(Context context, String channelId) {
        super(context, channelId);
    }

    public static CharSequence limitLength(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    public void addFlag(int flag) {
        notification.flags |= flag;
    }

    @Override
    public Notification build() {
        setContentTitle(contentTitle);
        setContentText(contentText);
        setPriority(priority);
        setSmallIcon(notification.icon);
        setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return super.build();
    }
}
