/*
 * Base result handler whose two handleResult overloads do nothing, so a subclass overrides only
 * the form of result it receives. handleCommunicationException shows an error notification only if
 * a component class was supplied.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;

public abstract class AbstractServerRequestResultHandler implements ServerRequestResultHandler {

    private Context context;
    private Class<?> componentClass;

    public AbstractServerRequestResultHandler(Context context, Class<?> componentClass) {
        this.context = context;
        this.componentClass = componentClass;
    }

    /**
     * This constructor leaves componentClass null, so communication errors show no notification.
     */
    public AbstractServerRequestResultHandler(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public void handleResult(byte[] result) {
        // wird nur bei Bedarf überschrieben
    }

    @Override
    public void handleResult(String result) {
        // wird nur bei Bedarf überschrieben
    }

    @Override
    public void handleCommunicationException(CommunicationException comException) {
        // If componentClass is set, the exception message is shown under NotificationUtil.ERROR_ID
        // with the title "Fehler".
        if (componentClass != null) {
            NotificationUtil.showNotification(getContext(), componentClass, NotificationUtil.ERROR_ID, "Fehler", comException.getMessage());
        }
    }
}
