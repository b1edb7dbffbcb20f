/*
 * Opens a page's applet tags in one frame, calls init and then start on each, and lets Rhino
 * evaluate standard-input lines against the applets bound by NAME.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Stand-in for the browser with its Java plug-in and for the page's script. Opens a page's
 * applet tags in one window, then evaluates JavaScript lines from standard input with Rhino,
 * each applet bound under its NAME.
 * Run: mvn -q exec:java -Dexec.args=URL
 */
public class AppletViewer implements AppletStub, AppletContext
{
	static final Pattern sm_applet = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern sm_param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern sm_attribute = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	URL m_urlPage;
	Map<String, String> m_params;

	AppletViewer(URL urlPage, Map<String, String> params)
	{
		m_urlPage = urlPage;
		m_params = params;
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, Applet> applets = open(new URL(args[0]));
		Context cx = Context.enter();
		Scriptable scope = cx.initStandardObjects();
		for (Map.Entry<String, Applet> entry : applets.entrySet())
			ScriptableObject.putProperty(scope, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String strLine;
		for (int iLine = 1; null != (strLine = in.readLine()); ++iLine)
		{
			try
			{
				Object result = cx.evaluateString(scope, strLine, "stdin", iLine, null);
				if (!(result instanceof Undefined))
					System.out.println(Context.toString(result));
			}
			catch (RhinoException ex)
			{
				System.out.println(ex.getMessage());
			}
		}
		Context.exit();
	}

	/**
	 * Shows the page's applets in one window, calls init() and start() on each, and returns them
	 * by NAME.
	 */
	public static Map<String, Applet> open(URL urlPage) throws Exception
	{
		String strPage;
		try (InputStream in = urlPage.openStream())
		{
			strPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, Applet> applets = new LinkedHashMap<>();
		Frame frame = new Frame(urlPage.toString());
		frame.setLayout(new FlowLayout(FlowLayout.LEFT));
		Matcher tag = sm_applet.matcher(strPage);
		while (tag.find())
		{
			Map<String, String> attributes = attributes(tag.group(1));
			Map<String, String> params = new HashMap<>();
			Matcher param = sm_param.matcher(tag.group(2));
			while (param.find())
			{
				Map<String, String> pair = attributes(param.group(1));
				params.put(pair.get("name").toLowerCase(Locale.ROOT), pair.get("value"));
			}
			String strCode = attributes.get("code");
			if (strCode.endsWith(".class"))
				strCode = strCode.substring(0, strCode.length() - ".class".length());
			Applet applet = (Applet)Class.forName(strCode).getDeclaredConstructor().newInstance();
			applet.setStub(new AppletViewer(urlPage, params));
			Dimension size = new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
			applet.setPreferredSize(size);
			applet.setSize(size);
			frame.add(applet);
			applets.put(attributes.getOrDefault("name", strCode), applet);
		}
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				for (Applet applet : applets.values())
				{
					applet.stop();
					applet.destroy();
				}
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		for (Applet applet : applets.values())
			applet.init();
		for (Applet applet : applets.values())
			applet.start();
		return applets;
	}

	/**
	 * The attributes of a tag, names in lower case, values quoted or not.
	 */
	static Map<String, String> attributes(String strTag)
	{
		Map<String, String> attributes = new HashMap<>();
		Matcher m = sm_attribute.matcher(strTag);
		while (m.find())
		{
			String strValue = null != m.group(2) ? m.group(2) : null != m.group(3) ? m.group(3) : m.group(4);
			attributes.put(m.group(1).toLowerCase(Locale.ROOT), strValue);
		}
		return attributes;
	}

	// AppletStub

	public boolean isActive()
	{
		// Stays true even after stop(), unlike the AppletStub contract, under which an applet
		// turns inactive just before stop() is called.
		return true;
	}
	public URL getDocumentBase()
	{
		return m_urlPage;
	}
	public URL getCodeBase()
	{
		// Gives the page URL itself, whereas a browser gives the directory that holds the applet's
		// code.
		return m_urlPage;
	}
	public String getParameter(String strName)
	{
		return m_params.get(strName.toLowerCase(Locale.ROOT));
	}
	public AppletContext getAppletContext()
	{
		return this;
	}
	public void appletResize(int width, int height)
	{
	}

	// AppletContext

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	public AudioClip getAudioClip(URL url)
	{
		return null;
	}
	public Applet getApplet(String strName)
	{
		// Always null here, where a browser returns the page's applet of that name; getApplets
		// likewise gives null, not an enumeration.
		return null;
	}
	public Enumeration<Applet> getApplets()
	{
		return null;
	}
	public void showDocument(URL url)
	{
	}
	public void showDocument(URL url, String strTarget)
	{
	}
	public void showStatus(String strStatus)
	{
	}
	public void setStream(String strKey, InputStream stream)
	{
	}
	public InputStream getStream(String strKey)
	{
		return null;
	}
	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}
