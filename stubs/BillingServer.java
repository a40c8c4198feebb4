// Stand-in for the operator's billing server, which can't be had here: not the operator's
// server. It answers every unlock unpaid; only test code sets it paid.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class BillingServer {
	static boolean paid = false;

	// The subscriber whose cancel arrived last.
	static String cancelledBy;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
	}

	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/unlock", x -> {
			String subscriber = x.getRequestHeaders().getFirst("X-Up-Subno");
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(x.getRequestBody().readAllBytes()).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			String unlock = form.get("unlock");
			answer(x, paid
				? String.join("|", "SUCCESS", form.get("phoneId"), unlock, form.get("language"), form.get("country"),
					"subscriber: " + subscriber + "\nproduct: " + unlock,
					"http://localhost:" + server.getAddress().getPort() + "/cancel/" + subscriber)
				: "FAILURE|Subscriber " + subscriber + " has not paid for " + unlock + ".");
		});
		server.createContext("/cancel/", x -> {
			cancelledBy = x.getRequestURI().getPath().substring("/cancel/".length());
			answer(x, "OK");
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange x, String body) throws IOException {
		byte[] bytes = body.getBytes();
		x.sendResponseHeaders(200, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
