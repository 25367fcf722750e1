/*
 * Receives uninstall-result broadcasts and does nothing with them, because onReceive has an empty
 * body and every delivered intent is dropped.
 */
package ru.welleria.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RemoteUninstallResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Результат удаления не обрабатывается.
    }
}
