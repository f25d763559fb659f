// Test access to what the server stand-in holds: the lists it gives an app that sends nothing of its own.
package stubs.server;

import de.alrevio.peppergis.mobile.proto.Mobile.AreaSubstitutionRequest;
import de.alrevio.peppergis.mobile.proto.Mobile.AreaSubstitutionRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessage;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessageList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequest;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.FormList;
import de.alrevio.peppergis.mobile.proto.Mobile.HistoryAreaTourList;
import de.alrevio.peppergis.mobile.proto.Mobile.Objection;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionList;
import de.alrevio.peppergis.mobile.proto.Mobile.TourList;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    /** How many tours, forms, area tours and loan objects the server gives an app that has none. */
    public static int[] firstSyncCounts(StubServer server) {
        StubBackend backend = server.backend();
        return new int[] {backend.pullTours(TourList.getDefaultInstance()).getToursCount(),
                backend.pullForms(FormList.getDefaultInstance()).getFormsCount(),
                backend.updateAndPullHistoryAreaTours(HistoryAreaTourList.getDefaultInstance()).getHistoryAreaToursCount(),
                backend.loanObjects().getLoanObjectsCount()};
    }

    /**
     * Each tour pull counts the latch down, then waits (at most ten seconds) until it is zero, so
     * two syncs that run at once meet at the server; null ends the holding.
     */
    public static void holdTourPulls(StubServer server, CountDownLatch latch) {
        server.http.removeContext("/");
        server.http.createContext("/", latch == null ? server::handle : exchange -> {
            if (String.valueOf(exchange.getRequestURI().getRawQuery()).contains("op=pullTours")) {
                latch.countDown();
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            server.handle(exchange);
        });
    }
}
