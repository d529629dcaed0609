// Stand-in for the app's content server: serves routes, places, place details and media from
// JSON and media files under a data directory (stubs/data by default) on localhost.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only a GET of one name made of letters, digits, '_', '.' or '-' and without "..", under routes,
 * places, details or media, is served. Anything else, or a missing file, gets a 404 with no body.
 * Data kinds get ".json" appended, and the media type comes from the file extension.
 */
public class ContentServer
{
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final File mDataDir;

	private ContentServer(int port, File dataDir) throws IOException
	{
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mExecutor = Executors.newFixedThreadPool(4);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	public static ContentServer start(int port, File dataDir) throws IOException
	{
		ContentServer server = new ContentServer(port, dataDir);
		server.mServer.start();
		return server;
	}

	public void stop()
	{
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			File file = null;
			String type = "application/json; charset=utf-8";
			String[] parts = exchange.getRequestURI().getPath().split("/");
			if ("GET".equals(exchange.getRequestMethod()) && parts.length == 3 && parts[0].isEmpty()
					&& parts[2].matches("[A-Za-z0-9_.-]+") && !parts[2].contains(".."))
			{
				String name = parts[2];
				switch (parts[1])
				{
				case "routes":
				case "places":
				case "details":
					file = new File(new File(mDataDir, parts[1]), name + ".json");
					break;
				case "media":
					file = new File(new File(mDataDir, "media"), name);
					type = mediaType(name);
					break;
				}
			}
			if (file == null || !file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static String mediaType(String name)
	{
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".wav"))
			return "audio/x-wav";
		if (name.endsWith(".mp4"))
			return "video/mp4";
		return "application/octet-stream";
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
		start(port, dataDir);
		System.out.println("Content server on http://localhost:" + port + "/ serving " + dataDir.getAbsolutePath());
	}
}
