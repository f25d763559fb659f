package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Every send variant reports its outcome to the handler instead of returning it.
 */
public interface Communicator {

    void send(String command, Map<String, String> params, String body, ServerRequestResultHandler handler);

    void send(String command, Map<String, String> params, byte[] body, Map<String, String> additionalHeaders, ServerRequestResultHandler handler);

    void send(String command, Map<String, String> params, byte[] body, ServerRequestResultHandler handler);

    void send(String command, Map<String, String> params, String body, Long requestCode, ServerRequestResultHandler handler);

    void send(String command, Map<String, String> params, String body, Map<String, String> additionalHeaders, ServerRequestResultHandler handler);

    /**
     * Here the map is named additionalHeaders, while in send it is named params.
     * AbstractServerRequestObject passes its "op" entry through both.
     */
    void sendForByteArray(final String command, final Map<String, String> additionalHeaders, final ServerRequestResultHandler handler);

    void sendForByteArray(final String command, final Map<String, String> additionalHeaders, final byte[] body, final ServerRequestResultHandler handler);


    /**
     * Liefert die URL für das angegebene Servlet und die Operation.
     *
     * @param servlet Servlet, das die Anwendung ausführt
     * @param op      auszuführende Aufgabe
     * @return Serveradresse für das Ziel.
     */
    URL getUrlForTarget(String servlet, String op) throws IOException, CommunicationException;
}
