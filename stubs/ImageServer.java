import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the web server page that ContactSheet's BaseUrl names, and for the server of the
 * page itself. Serves one folder on 127.0.0.1: a query with name=N&width=W&height=H answers
 * FOLDER/N scaled to fit W x H as PNG; any other path answers that file. Anything missing,
 * unreadable or outside the folder answers 404.
 * Run: java stubs/ImageServer.java FOLDER PORT
 */
public class ImageServer
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts serving folder on the loopback address; port 0 takes a free port.
	 */
	public static HttpServer start(File folder, int port) throws IOException
	{
		File root = folder.getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(root, exchange));
		server.start();
		return server;
	}

	static void answer(File root, HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = null;
		String strType = null;
		try
		{
			if (query.containsKey("name") && query.containsKey("width") && query.containsKey("height"))
			{
				BufferedImage img = ImageIO.read(inside(root, query.get("name")));
				if (null != img)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ImageIO.write(scale(img, Integer.parseInt(query.get("width")),
						Integer.parseInt(query.get("height"))), "png", out);
					body = out.toByteArray();
					strType = "image/png";
				}
			}
			else
			{
				File file = inside(root, exchange.getRequestURI().getPath());
				body = Files.readAllBytes(file.toPath());
				strType = URLConnection.guessContentTypeFromName(file.getName());
			}
		}
		catch (IOException | RuntimeException ex)
		{
			body = null;
		}
		if (null == body)
			exchange.sendResponseHeaders(404, -1);
		else
		{
			if (null != strType)
				exchange.getResponseHeaders().set("Content-Type", strType);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	/**
	 * The file that strName names below root; throws when it would lie outside.
	 */
	static File inside(File root, String strName) throws IOException
	{
		File file = new File(root, strName).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()))
			throw new IOException("outside the served folder: " + strName);
		return file;
	}

	static Map<String, String> parseQuery(String strQuery)
	{
		Map<String, String> query = new HashMap<>();
		if (null != strQuery)
		{
			for (String strPair : strQuery.split("&"))
			{
				int index = strPair.indexOf('=');
				if (-1 != index)
					query.put(URLDecoder.decode(strPair.substring(0, index), StandardCharsets.UTF_8),
						URLDecoder.decode(strPair.substring(index + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/**
	 * Scales img to fit width x height, keeping its aspect ratio.
	 */
	static BufferedImage scale(BufferedImage img, int width, int height)
	{
		double dScale = Math.min((double)width / img.getWidth(), (double)height / img.getHeight());
		int w = Math.max(1, (int)Math.round(img.getWidth() * dScale));
		int h = Math.max(1, (int)Math.round(img.getHeight() * dScale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return out;
	}
}
