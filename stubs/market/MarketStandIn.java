package market;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app markets' servers and the vendor's site, which can't be reached here: a
 * plain HTTP server on loopback that the webapp uses as its HTTP proxy. A GET of
 * http://HOST/PATH?QUERY is answered with the file HOST + PATH + "?" + QUERY (no "?" without a
 * query) in the data folder, every character but ASCII letters, digits, '.' and '-' turned into
 * '_'; 404 when there is no such file. Request lines are read as UTF-8, as the webapp sends them.
 *
 * Usage: java stubs/market/MarketStandIn.java PORT DATA_FOLDER
 */
public class MarketStandIn {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("market stand-in on 127.0.0.1:" + args[0] + ", data in " + args[1]);
		Thread.currentThread().join();
	}

	/** Serves on a daemon thread; port 0 takes a free port. */
	public static ServerSocket start(int port, File data) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					answer(socket, data);
				} catch (Exception e) {
					System.out.println("market stand-in: " + e);
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	private static void answer(Socket socket, File data) throws IOException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String[] requestLine = in.readLine().split(" ");
		while (!in.readLine().isEmpty()) {
			// headers are not needed
		}
		URI uri = URI.create(requestLine[1]);
		String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
		String name = (uri.getHost() + uri.getRawPath() + query).replaceAll("[^A-Za-z0-9.-]", "_");
		File file = new File(data, name);
		boolean found = "GET".equals(requestLine[0]) && file.isFile();
		System.out.println(requestLine[0] + " " + uri + " -> " + file + (found ? "" : " (404)"));
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		OutputStream out = socket.getOutputStream();
		out.write(((found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
