import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.fail;

/**
 * Writes a page and generated images into a temporary folder, serves it with ImageServer and
 * opens it with AppletViewer, as the browser would; the window and server close after each test.
 */
public abstract class AppletPageTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	HttpServer m_server;
	Map<String, Applet> m_applets;

	Map<String, Applet> open(String strApplets, String... images) throws Exception
	{
		for (int i = 0; i < images.length; ++i)
		{
			BufferedImage img = new BufferedImage(40 + 10*i, 30, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(0x3080C0 + 0x200000*i));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			ImageIO.write(img, "png", new File(m_folder.getRoot(), images[i]));
		}
		Files.writeString(new File(m_folder.getRoot(), "page.html").toPath(), "<html><body>" + strApplets + "</body></html>");
		m_server = ImageServer.start(m_folder.getRoot(), 0);
		m_applets = AppletViewer.open(new URL("http://" + m_server.getAddress().getHostString() + ":"
			+ m_server.getAddress().getPort() + "/page.html"));
		return m_applets;
	}

	@After
	public void close()
	{
		if (null != m_applets && !m_applets.isEmpty())
		{
			Component c = m_applets.values().iterator().next();
			while (!(c instanceof Window))
				c = c.getParent();
			((Window)c).dispose();
		}
		if (null != m_server)
			m_server.stop(0);
	}

	/**
	 * Polls until condition holds, failing after ten seconds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Paints the applet at its size onto a white image, with its font, as AWT would.
	 */
	static BufferedImage paint(Applet applet)
	{
		Dimension size = applet.getSize();
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, size.width, size.height);
		g.setFont(applet.getFont());
		applet.paint(g);
		return img;
	}
}
