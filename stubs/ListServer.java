// Stand-in for the app's picture-list and version server, which can't be had here. It answers by
// path whatever host a request names, so the app reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Run: java stubs/ListServer.java PORT FOLDER VERSION
//   /v                    VERSION as plain text
//   /list?weibo=W&page=P  the files of FOLDER/W sorted by name, six a page, one address a line
//   /pic/W/FILE           that file's bytes
package com.dalnezo.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public class ListServer {
	public static HttpServer start(int port, File folder, String version) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			if (path.equals("/v")) {
				body = version.getBytes("UTF-8");
			} else if (path.equals("/list")) {
				String query = exchange.getRequestURI().getQuery();
				String weibo = query.replaceAll(".*weibo=([^&]*).*", "$1");
				int page = Integer.parseInt(query.replaceAll(".*page=([^&]*).*", "$1"));
				String[] files = new File(folder, weibo).list();
				files = files == null ? new String[0] : files;
				Arrays.sort(files);
				StringBuilder list = new StringBuilder();
				for (int i = (page - 1) * 6; i >= 0 && i < files.length && i < page * 6; i++) {
					list.append("http://" + exchange.getRequestHeaders().getFirst("Host")
							+ "/pic/" + weibo + "/" + files[i] + "\n");
				}
				body = list.toString().getBytes("UTF-8");
			} else if (path.startsWith("/pic/") && new File(folder, path.substring(5)).isFile()) {
				body = Files.readAllBytes(new File(folder, path.substring(5)).toPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
	}
}
