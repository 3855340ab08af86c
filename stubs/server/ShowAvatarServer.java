// Stand-in for the account server's HTTPS /show_avatar?url=U&token=T, which can't be had: the file at path U when T is
// its token, 403 for another token, 404 for no such file.
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public class ShowAvatarServer {

	public static void start(String token) throws Exception {
		int port = URI.create(System.getenv("DSDAAA_SERVER")).getPort();
		var server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/show_avatar", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			File file = new File(query.replaceAll("^url=|&token=.*", ""));
			int status = !query.endsWith("&token=" + token) ? 403 : file.isFile() ? 200 : 404;
			byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
