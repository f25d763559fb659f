// Stand-in for the app's server, for development and tests: answers the app's HTTP calls on 127.0.0.1.
package stubs.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.alrevio.peppergis.mobile.proto.Mobile.AreaSubstitutionRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessageList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationRequestList;
import de.alrevio.peppergis.mobile.proto.Mobile.FormList;
import de.alrevio.peppergis.mobile.proto.Mobile.HistoryAreaTourList;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionList;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeDataBlockList;
import de.alrevio.peppergis.mobile.proto.Mobile.TourList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers {@code POST <url>/peppergis.mobile2.servlet/<command>?op=<op>} with protobuf bytes (or
 * the text {@code ok} where the app reads a string), on 127.0.0.1. Every op but main/isMaster
 * needs the User, Password and Customer-Number headers of the account in user.properties, else
 * 401. {@code GET <url>/terms} and {@code <url>/policy} show the texts of terms.txtpb.
 * Use: {@code new StubServer(0, Paths.get("stubs/data")).start()}, point the app at
 * {@link #getUrl()} (system property peppergis.url), {@link #stop()} when done.
 */
public final class StubServer {

    private static final String SERVLET = "/peppergis.mobile2.servlet/";
    private static final byte[] OK = "ok".getBytes(StandardCharsets.UTF_8);

    final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dataDir;
    private volatile StubBackend backend;

    /** Binds 127.0.0.1:port (0 = a free port) and reads the data files of dataDir. */
    public StubServer(int port, Path dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.dataDir = dataDir;
        reset();
        http.createContext("/", this::handle);
        // Calls are answered at once, as a real server does, not one after the other.
        http.setExecutor(executor);
    }

    /** Forgets everything the app has pushed: the state is read again from the data files. */
    public void reset() throws IOException {
        backend = new StubBackend(new StubData(dataDir, getUrl()));
    }

    /** The server's state, for tests that check what reached the server. */
    public StubBackend backend() {
        return backend;
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app takes as its server URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** {@code StubServer <port> [dataDir]}; dataDir defaults to stubs/data. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <port> [dataDir]");
            System.exit(2);
        }
        StubServer server = new StubServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/data")).start();
        System.out.println("Stand-in server at " + server.getUrl() + " (app: -Dpeppergis.url=" + server.getUrl() + ")");
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            int servlet = path.indexOf(SERVLET);
            if (servlet < 0) {
                String page = path.equals("/terms") ? backend.terms().getTermText()
                        : path.equals("/policy") ? backend.terms().getPolicyText() : null;
                reply(exchange, page == null ? 404 : 200, "text/html; charset=UTF-8", page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String call = path.substring(servlet + SERVLET.length()) + "?op=" + op(exchange.getRequestURI().getRawQuery());
            if (call.equals("main?op=isMaster")) {
                reply(exchange, 200, "text/plain; charset=UTF-8", "true".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!backend.authorized(header(exchange, "User"), header(exchange, "Password"), header(exchange, "Customer-Number"))) {
                reply(exchange, 401, "text/plain; charset=UTF-8", new byte[0]);
                return;
            }
            Object answer = answer(call, body);
            if (answer == null) {
                reply(exchange, 404, "text/plain; charset=UTF-8", new byte[0]);
            } else if (answer instanceof Message) {
                reply(exchange, 200, "application/octet-stream", ((Message) answer).toByteArray());
            } else {
                reply(exchange, 200, "text/plain; charset=UTF-8", (byte[]) answer);
            }
        } catch (InvalidProtocolBufferException e) {
            reply(exchange, 400, "text/plain; charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The reply of one call: a Message (sent as bytes), text bytes, or null for an unknown call. */
    private Object answer(String call, byte[] body) throws InvalidProtocolBufferException {
        switch (call) {
            case "main?op=userData":
                return backend.userData();
            case "main?op=termsAndConditions":
                return backend.terms();
            case "main?op=version":
                return backend.version().getBytes(StandardCharsets.UTF_8);
            case "communication?op=pushAndUpdateRequests":
                return backend.pushAndUpdateRequests(CommunicationRequestList.parseFrom(body));
            case "communication?op=fetchMessages":
                return backend.fetchMessages(CommunicationMessageList.parseFrom(body));
            case "communication?op=fetchCorrectionObjects":
                return backend.correctionObjects();
            case "communication?op=handleAreaSubstitutionRequests":
                return backend.handleAreaSubstitutionRequests(AreaSubstitutionRequestList.parseFrom(body));
            case "communication?op=fetchLoanObjects":
                return backend.loanObjects();
            case "historyAreaTour?op=updateAndPullHistoryAreaTours":
                return backend.updateAndPullHistoryAreaTours(HistoryAreaTourList.parseFrom(body));
            case "historyAreaTour?op=fetchPickupAreas":
                return backend.pickupAreas();
            case "objection?op=pullObjectionCauses":
                return backend.objectionCauses();
            case "objection?op=updateObjections":
                backend.updateObjections(ObjectionList.parseFrom(body));
                return OK;
            case "objection?op=pullObjections":
                return backend.pullObjections(ObjectionList.parseFrom(body));
            case "time?op=pushTimes":
                backend.storeTimes(TimeDataBlockList.parseFrom(body));
                return OK;
            case "time?op=pullAllTimesInit":
                return backend.allTimes();
            case "time?op=pullAllStatisticTimes":
                return backend.statistics();
            case "tour?op=pullForms":
                return backend.pullForms(FormList.parseFrom(body));
            case "tour?op=updateTours":
                backend.updateTours(TourList.parseFrom(body));
                return OK;
            case "tour?op=pullTours":
                return backend.pullTours(TourList.parseFrom(body));
            default:
                return null;
        }
    }

    private static String op(String rawQuery) {
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                if (parameter.startsWith("op=")) {
                    return URLDecoder.decode(parameter.substring(3), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /** The app URL-encodes the credential headers. */
    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** An empty body goes out with Content-Length 0 (length -1 for HttpServer), not chunked. */
    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
