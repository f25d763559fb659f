// Test access to what the server stand-in holds: the lists it gives an app that sends nothing of its own.
package stubs.server;

import de.alrevio.peppergis.mobile.proto.Mobile.AreaSubstitutionRequest;
import de.alrevio.peppergis.mobile.proto.Mobile.AreaSubstitutionRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessage;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessageList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequest;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.Objection;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionList;

import java.util.List;

public final class StubView {

    private StubView() {
    }

    public static List<CommunicationRequest> requests(StubServer server) {
        return server.backend().pushAndUpdateRequests(CommunicationRequestList.getDefaultInstance()).getRequestsList();
    }

    public static List<CommunicationMessage> messages(StubServer server) {
        return server.backend().fetchMessages(CommunicationMessageList.getDefaultInstance()).getMessagesList();
    }

    public static List<Objection> objections(StubServer server) {
        return server.backend().pullObjections(ObjectionList.getDefaultInstance()).getObjectionsList();
    }

    public static List<AreaSubstitutionRequest> areaSubstitutions(StubServer server) {
        return server.backend().handleAreaSubstitutionRequests(AreaSubstitutionRequestList.getDefaultInstance())
                .getAreaSubstitutionRequestsList();
    }
}
