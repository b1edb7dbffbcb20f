/*
 * Shows a scrollable grid of thumbnail images in an applet, each fetched from a URL built from a
 * base URL, the item name and a width/height query suffix. Items go onto a RequestQueue whose
 * worker threads (at most two) load them through a MediaTracker, cache each loaded Image by URL
 * and ask imageLoaded to redraw that cell. All drawing goes into an off-screen back buffer through
 * paintBackBuffer, and paint only copies that buffer to the screen; the methods that touch the
 * buffer are synchronized on the applet. Clicks toggle selection, a resting pointer zooms a cell
 * once ZoomTimer trips, and public methods let the page add items and read selections.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ContactSheet extends Applet implements AdjustmentListener 
{
	class COMClassObject	
	{
	}
	
	/**
	 * Debug verbosity from the Debug parameter: above 0 logs load failures, above 1 also item
	 * creation, clicks, scrollbar changes and buffer creation, above 2 every cache lookup.
	 */
	private int m_iDebug = 0;

	Image m_imgBackBuffer = null;		// this is our buffer
	/**
	 * Set whenever drawing into the buffer could not happen or its content is stale; paint then
	 * redraws the whole buffer, and paintBackBuffer clears it after drawing.
	 */
	boolean m_bNeedToUpdateBackBuffer = false;
	
	int calls = 0;
	
	int ownerSet = 0;
	
	/**
	 * Holds the negation of the scrollbar value, so it is zero or below; translating a rectangle
	 * from getPosition by it gives the on-screen position, which every hit test and repaint region
	 * here relies on.
	 */
	int m_scrollPosition = 0;
	/**
	 * Index of the cell under the pointer while zoom tracking is on, or -1 for none.
	 */
	int m_iZoomedItem = -1;
	/**
	 * Pointer position relative to the top-left corner of the zoomed cell; the zoom source
	 * rectangle is centred on it.
	 */
	Point m_ptZoomPoint;
	boolean	m_bZoomEnabled = false;
	Vector	m_vecItems;
	String	m_strBaseUrl;
	boolean m_bShowSelections = true;
	boolean m_bMutualExclude = false;
	boolean m_bShowNames = false;
	Dimension m_sizeImages;			// dimensions in pixels of a single image
	Dimension m_sizeSpacing;		// dimensions in pixels between images (horiz/vert)
	Dimension m_sizeImageBorder;	// dimensions of border around each image
	
	/**
	 * Scrollbar size taken after the constructor's layout; its width is kept off the back buffer
	 * and off the usable grid width.
	 */
	Dimension m_sbSize;
	Color	m_colorBG;
	Color	m_colorImageBorder;
	Scrollbar m_scrollBar;
	MediaTracker m_mediaTracker;
	/**
	 * Set by clicks that toggle a selection and cleared only by changed().
	 */
	boolean m_bChanged = false;
	/**
	 * Tells the next paintBackBuffer to refit the scrollbar range to the new item count.
	 */
	boolean m_bImageAdded = false;

	// unique images ids needed for our media tracking mechanism
	public static int sm_ids = 1;
	
	/**
	 * Trips once, m_lTimeout ms (1000) after the last reset, and redraws the sheet's back buffer in
	 * the given rectangle so the zoomed view appears. Polls every 10 ms. The thread starts on the
	 * first reset and ends when interrupted, which destroy does.
	 */
	public static class ZoomTimer extends Thread
	{
		long m_lTimeout;
		long m_lResetTime;
		Component m_compToRepaint;
		Rectangle m_rcToRepaint;
		boolean m_bTripped;
		
		private final ContactSheet sheet;

		public ZoomTimer(final ContactSheet sheet)
		{
			this.sheet = sheet;
			m_lTimeout = 1000;
			m_lResetTime = 0;
			m_compToRepaint = null;
			m_rcToRepaint = null;
			m_bTripped = false;
			m_lResetTime = System.currentTimeMillis();
		}
		public boolean hasTripped()
		{
			return m_bTripped;
		}
		/**
		 * Null arguments keep run from ever tripping, which disarms the timer, while m_bTripped is
		 * still cleared so hasTripped reads false until the next full wait.
		 */
		public void reset(Component compRepaint, Rectangle rcRepaint)
		{			
			m_compToRepaint = compRepaint;
			m_rcToRepaint = rcRepaint;
			m_bTripped = false;
			m_lResetTime = System.currentTimeMillis();
			if (!isAlive())
				start();
		}
		public void run()
		{
			while(true)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (Throwable ex)
				{
					return;
				}
				if (!m_bTripped)
				{
					if (null != m_compToRepaint && null != m_rcToRepaint)
					{
						if ((System.currentTimeMillis() - m_lResetTime) >= m_lTimeout)
						{
							m_bTripped = true;
							// Runs on the timer thread; paintBackBuffer is synchronized on the
							// sheet, so it waits for any paint already in progress.
							sheet.paintBackBuffer(m_rcToRepaint);
							m_compToRepaint.repaint(m_rcToRepaint.x,m_rcToRepaint.y,m_rcToRepaint.width,m_rcToRepaint.height);
						}
					}
				}
			}
		}
	}
	/**
	 * Created with the applet but not started; its thread starts on the first reset call from
	 * processMouseMotionEvent.
	 */
	public ZoomTimer m_zoomTimer = new ZoomTimer(this);	
	
	public RequestQueue m_reqQueue;
	
	/**
	 * Feeds CSItems to worker threads, starting one per queued item until m_iMaxThreads are
	 * running. Workers exit after an idle second, so a later queueItem starts new ones. All access
	 * to the two vectors is synchronized on the queue object.
	 */
	public class RequestQueue implements Runnable
	{
		private int m_iMaxThreads = 2;						// max # threads
		private int m_timeoutChunk = 100;					// timeout per processor (queue length check interval)
		private int m_maxTimeoutTime = 1000;					// time out after this many milliseconds
		/**
		 * Though a Stack, it is appended at the end and read from index 0, so items load in the
		 * order they were queued.
		 */
		private Vector m_vecReqItems = new Stack();			// where the items come from
		private Vector m_workerThreads = new Vector();		// actually processes the items

		public synchronized void clear()
		{
			m_vecReqItems.removeAllElements();
		}
		public synchronized void queueItem(CSItem item)
		{
			m_vecReqItems.addElement(item);
			// Idle workers remove themselves under this same lock, so the count reflects the
			// workers still able to take this item.
			if (m_workerThreads.size() < m_iMaxThreads)
			{
				Thread t = new Thread(this);
				m_workerThreads.addElement(t);
				t.start();
			}
		}
		public void run()
		{
			int timeoutTime = 0;
			
			while(true)
			{
				CSItem item = null;
				synchronized(this)
				{
					if (m_vecReqItems.size() >0)
					{
						// removeElement drops the first equal element, which is the one just read
						// at index 0.
						item = (CSItem)m_vecReqItems.elementAt(0);
						if (null != item)
							m_vecReqItems.removeElement(item);
					}
				}
				// An idle worker exits after m_maxTimeoutTime (1000 ms) without work, which is ten
				// 100 ms sleeps. An interrupt makes it exit at once if nothing is queued.
				if (null == item)
				{
					try
					{
						Thread.sleep(m_timeoutChunk);
					}
					catch( InterruptedException ie )
					{
						timeoutTime = m_maxTimeoutTime;
					}
					timeoutTime += m_timeoutChunk;
					// Decided and left under the lock, so an item queued meanwhile either finds
					// this worker gone and starts another, or is taken by it.
					synchronized(this)
					{
						if (timeoutTime >= m_maxTimeoutTime && 0 == m_vecReqItems.size())
						{
							m_workerThreads.removeElement(Thread.currentThread());
							break;
						}
					}
				}
				else
				{
					timeoutTime = 0;
					// Loading runs outside the queue lock so queueItem and the other worker are
					// not held up; a load that still fails after waitForImage's retries marks the
					// item with error -2, which paintBackBuffer draws crossed out.
					item.m_image = waitForImage(item.m_strUrl);
					if (null == item.m_image)
						item.m_iImageError = -2;
					// imageLoaded is synchronized on the applet, not the queue, and redraws only
					// this item's cell when it is on screen.
					imageLoaded(item);
				}
			}
			int size;
			synchronized(this)
			{
				m_workerThreads.removeElement(Thread.currentThread());
				size = m_workerThreads.size();
			}
			if (0 == size)	// the last worker thread does the final layout
			{
				// A full redraw once the queue drains shows every loaded image, whatever earlier
				// per-cell redraws were skipped.
				paintBackBuffer();
				repaint(100);
			}
		}
	}

	/**
	 * Started by fixScrollBar while the applet has no size yet; polls every 100 ms until both
	 * dimensions are positive, then calls fixScrollBar once. Its constructor starts the thread
	 * itself.
	 */
	static class DelayedFixups extends Thread
	{
		private final ContactSheet sheet;

		DelayedFixups(final ContactSheet sheet)
		{
			this.sheet = sheet;

			start();
		}

		public void run()
		{
			Dimension size;

			do
			{
				try { Thread.sleep(100); } catch (Throwable ex) {}
			}
			while (((size = sheet.size()).height <= 0 || size.width <= 0));
				
			sheet.fixScrollBar();
		}
	}

	/**
	 * One grid entry: its display name, the URL its image is loaded from, the loaded and optional
	 * selection images, and its selection and error state.
	 */
	public class CSItem
	{
		public int m_iImageError=0;		// 0=none, -1=can't parse url, -2=can't create image
		public String m_strName;
		public String m_strTitle;
		public String m_strBaseUrl;
		public String m_strSuffix;
		public Image m_image = null;
		public Image m_imageSelected = null;
		public boolean m_bSelected = false;
		private int m_imgid;
		public String m_strUrl;
		
		/**
		 * Constructing an item also queues it for loading, so m_reqQueue must already exist; init
		 * ensures this through Empty before adding the FileList items. A null title defaults to
		 * the name up to its last dot, for example beach.jpg gives beach; a name with no dot is
		 * used whole.
		 */
		public CSItem(String strBaseUrl, String strName, String strSuffix, String strTitle)
		{
			m_strName = strName;
			m_strSuffix = strSuffix;
			m_strBaseUrl = strBaseUrl;
			if (null == strTitle)
			{
				m_strTitle = m_strName;
				if (-1 != m_strTitle.lastIndexOf('.'))
					m_strTitle = m_strTitle.substring(0,m_strTitle.lastIndexOf('.'));
			}
			else
				m_strTitle = strTitle;
			if (m_iDebug > 1)
				System.out.println("New CSItem(" + strBaseUrl + "," + strName + "," + strSuffix + ")");
			// The name is URL-encoded with the platform default encoding and the suffix appended
			// unchanged; addImage passes a width/height query such as &width=32&height=32.
			m_strUrl = m_strBaseUrl + URLEncoder.encode(m_strName) + strSuffix;
			
			m_reqQueue.queueItem(this);
		}
		/**
		 * The selection image is requested through getImage without the MediaTracker or the cache;
		 * a malformed URL sets m_iImageError to -1.
		 */
		public void setSelImage(String strUrl)
		{
			try
			{
				m_imageSelected = getImage(new URL(strUrl));				
			}
			catch (Throwable e)
			{
				m_iImageError = -1;
			}
		}		
	}
	/**
	 * Sets the defaults that init parameters may override: 32x32 images, 4 pixel spacing and a 2
	 * pixel border, so each cell is 40x40 including spacing. The scrollbar sits on the east edge
	 * and reports to adjustmentValueChanged.
	 */
	public ContactSheet()
	{
		m_mediaTracker = new MediaTracker(this);
		m_vecItems = new Vector();
		m_sizeImages = new Dimension(32,32);
		m_sizeSpacing = new Dimension(4,4);
		m_sizeImageBorder = new Dimension(2,2);
		// create the scrollbar
		m_scrollBar = new Scrollbar();
		setLayout(new BorderLayout());
		add("East",m_scrollBar);
		m_scrollBar.addAdjustmentListener(this);
		m_scrollBar.setMinimum(0);

		doLayout();
		m_sbSize = m_scrollBar.size();
		m_colorBG = Color.white;
		m_colorImageBorder = Color.lightGray;

		// The URL-to-Image cache used by waitForImage, guarded by the applet's lock; it must exist
		// before any worker runs.
		m_imageList = new Hashtable();
	}

	/* creates the backbuffer once, when the applet has a size */
	private Image getBackBuffer()
	{
		// Flags a full redraw whenever the buffer is missing, so the first paint after creation
		// draws the items. Returns null while the applet has a zero width or height, and callers
		// then defer drawing.
		if (null == m_imgBackBuffer)
		{
			m_bNeedToUpdateBackBuffer = true;
			Dimension d = size();
			if (0 == d.width || 0 == d.height)
				return null;
			// The buffer excludes the scrollbar strip; a 200 pixel wide applet with a 16 pixel
			// scrollbar gets a 184 pixel wide buffer.
			d.width -= m_sbSize.width;
			
			if (m_iDebug >1)
				System.out.println("ContactSheet::getBackBuffer creating"
								   + "image (" + d.width+ "x" + d.height + ") "
								   + m_sbSize.width);

			m_imgBackBuffer = createImage(d.width,d.height);
			Graphics g = m_imgBackBuffer.getGraphics();
			g.setColor(m_colorBG);
			g.fillRect(0,0,d.width,d.height);

			// Creation is the first point at which a size is known, so the scrollbar range is
			// fitted here.
			fixScrollBar();
		}
		return m_imgBackBuffer;
	}

	/**
	 * Reports whether any selection was toggled by a click since the last call, and clears the
	 * flag so each change is reported once.
	 */
	public boolean changed()
	{
		boolean bChanged = m_bChanged;
		m_bChanged=false;
		return bChanged;
	}

	/**
	 * Only logs ERROR and ABORT updates; the inherited handler still decides whether to keep
	 * receiving updates and to repaint.
	 */
	public boolean imageUpdate(Image img, int iflags, int x, int y, int width, int height)
	{
		if (0 != (iflags & ERROR))
			System.out.println("Image load error: " + img.toString());
		else if (0 != (iflags & ABORT))
			System.out.println("Image load abort: " + img.toString());
		return super.imageUpdate(img,iflags,x,y,width,height);
	}
	
	/**
	 * Returns a cached Image for the URL at once; otherwise makes up to three attempts, each
	 * registering a fresh tracker id and blocking until the tracker finishes with it. An attempt
	 * fails when the status is not COMPLETE or anything is thrown, and exceptions are only logged.
	 * Only successful loads are cached, so a failing URL is tried again on its next request.
	 */
	public Image waitForImage(String strUrl)
	{
		Image img = null;
		
		if (m_iDebug > 2)
			System.out.println("  CSItem Getting image '" + strUrl + "'");
		int tries = 3;
		synchronized (this)
		{
			if (m_imageList.containsKey(strUrl))
			{
				if (m_iDebug > 2)
					System.out.println("CSItem got image " + strUrl + " from already-known list");
				img = (Image) m_imageList.get(strUrl);
				return img;
			}
			else if (m_iDebug > 2)
					System.out.println("CSItem didn't find image " + strUrl + " in already-known list");
		}
		do
		{
			try
			{			
				int id;
				synchronized (this)
				{
					// The increment is guarded so the two workers of this sheet never register the
					// same tracker id.
					id = sm_ids++;
				}
				img = getAppletContext().getImage(new URL(strUrl));
				m_mediaTracker.addImage(img,id);
				m_mediaTracker.waitForID(id);
				// statusID with true starts loading if it has not begun; any status but COMPLETE,
				// such as ERRORED or ABORTED, discards the image so the loop tries again.
				if (MediaTracker.COMPLETE != m_mediaTracker.statusID(id,true))
					img = null;
			}
			catch (Throwable ex)
			{
				if (m_iDebug > 0)
					System.out.println("CSItem got exception getting image " + strUrl + ":" + "\n" + ex.getMessage());
					
			}
		}
		while(null == img && --tries>0);
		if (null == img && m_iDebug > 0)
			System.out.println("Contact sheet failed to load image: " + strUrl);

		if (null != img)
		{
			synchronized (this)
			{
				if (m_iDebug > 2)
					System.out.println("CSItem putting image " + strUrl + " into already-known list");
				m_imageList.put(strUrl,img); 
			}
		}
		
		return img;
	}
	/**
	 * Redraws only the loaded item's cell, and only when that cell overlaps the visible height. An
	 * item no longer in m_vecItems, as after Empty, is skipped.
	 */
	public synchronized void imageLoaded(CSItem item)
	{
		// Get position using Rectangle of this item
		int iIndex = m_vecItems.indexOf(item);
		
		if (-1 != iIndex)
		{
			int iScrollPosition = m_scrollPosition;
			Rectangle rc = getPosition(iIndex);
			Dimension size = size();
			// With no size nothing can be drawn yet, so a full redraw is flagged for a later
			// paint.
			if (0 == size.width || 0 == size.height)
			{
				m_bNeedToUpdateBackBuffer = true;
				repaint(500);
			}
			// Converts to on-screen coordinates: at scroll position -80 a cell at y 124 appears at
			// 44 and is drawn, while one at y 44 lands at -36 and, being 36 tall, ends at 0 and is
			// skipped.
			rc.y += iScrollPosition;
			if (rc.y < size.height && rc.y+rc.height > 0)
				paintBackBuffer(rc);
		}
		// otherwise the item is off the screen -- ignore it
	}
	/**
	 * Scrolls by moving the buffer's existing pixels and redrawing only the strip that was
	 * uncovered, then asks for a screen repaint.
	 */
	public synchronized void adjustmentValueChanged(AdjustmentEvent e)
	{
		int iPrev = m_scrollPosition;
		m_scrollPosition = -e.getAdjustable().getValue();
		if (0 != m_scrollPosition - iPrev)
		{
			Dimension d = size();
			Graphics g = getBackBuffer().getGraphics();
			// Scrolling down 20 pixels gives diff -20: rows from 20 down are copied up by 20 and
			// the bottom 20 rows are redrawn; scrolling up gives a positive diff and the top strip
			// is redrawn instead.
			int diff = m_scrollPosition-iPrev;
			if (d.height > 0 && d.width > 0)
			{
				g.copyArea(0,diff>0?0:-diff,d.width-m_sbSize.width,d.height-Math.abs(diff),0,diff);
					if (diff>0)
						paintBackBuffer(new Rectangle(0,0,d.width-m_sbSize.width,diff));
					else
						paintBackBuffer(new Rectangle(0,d.height+diff,d.width-m_sbSize.width,-diff));
			}
			g.dispose();
			repaint();
		}
	}
	/**
	 * Tracks the cell under the pointer for zoom; bPainted records that a zoom already shown on
	 * the previous cell has to be undone.
	 */
	protected void processMouseMotionEvent(MouseEvent e)
	{
		int iPrev = m_iZoomedItem;
		boolean bPainted = false;
		if (e.getID() == MouseEvent.MOUSE_MOVED)
		{
			Point pt = e.getPoint();
			int i;
			for (i=0;i<m_vecItems.size();++i)
			{
				Rectangle rc=getPosition(i);
				rc.translate(0,m_scrollPosition);
				if (rc.contains(pt))
				{
					m_iZoomedItem = i;
					if (m_iZoomedItem != iPrev && m_zoomTimer.hasTripped())
						bPainted = true;
					m_ptZoomPoint = new Point(pt.x,pt.y);
					m_ptZoomPoint.x -= rc.x;
					m_ptZoomPoint.y -= rc.y;
					// A first hover, or movement within the same cell before the zoom appears,
					// restarts the one-second wait, so the zoom shows only once the pointer rests.
					// Otherwise the cell is redrawn at once, which keeps a shown zoom following
					// the pointer.
					if (-1 == iPrev || (m_iZoomedItem == iPrev && !m_zoomTimer.hasTripped()))
						m_zoomTimer.reset(this,rc);
					else
					{
						paintBackBuffer(rc);
					}
					break;
				}
			}
			if (i == m_vecItems.size())
			{
				if (m_iZoomedItem != -1 && m_zoomTimer.hasTripped())
					bPainted = true;
				m_iZoomedItem = -1;
				// Leaving every cell disarms the timer, so the next hover waits the full second
				// again.
				m_zoomTimer.reset(null,null);
			}
		}
		else if (e.getID() == MouseEvent.MOUSE_EXITED)
		{
			if (m_iZoomedItem != -1 && m_zoomTimer.hasTripped())
				bPainted = true;
			m_iZoomedItem = -1;
			m_zoomTimer.reset(null,null);
		}
		// repaint the previously zoomed item unzoomed
		if (m_iZoomedItem != iPrev && -1 != iPrev && bPainted)
		{
			Rectangle rc=getPosition(iPrev);
			rc.translate(0,m_scrollPosition);
			paintBackBuffer(rc);
		}
	}
	/**
	 * Handles clicks and the pointer leaving the applet; only a left-button press changes
	 * selection.
	 */
	protected void processMouseEvent(MouseEvent e)
	{
		if (0 != (e.getModifiers() & InputEvent.BUTTON1_MASK))
		{
			if (e.getID() == MouseEvent.MOUSE_PRESSED)
			{
				Point pt = e.getPoint();
				int i;
				for (i=0;i<m_vecItems.size();++i)
				{
					Rectangle rc=getPosition(i);
					rc.translate(0,m_scrollPosition);
					CSItem item = (CSItem)m_vecItems.elementAt(i);
					if (rc.contains(pt))
					{
						item.m_bSelected = !item.m_bSelected;
						m_bChanged = true;
						if (m_iDebug > 1)
							System.out.println("Contact sheet item selected: " + item.m_strUrl );
						if (!m_bMutualExclude)
						{
							// Without mutual exclusion only the clicked cell, widened by half the
							// spacing, is redrawn, and the search stops at the first hit.
							paintBackBuffer(new Rectangle(rc.x,rc.y,rc.width+m_sizeSpacing.width/2,rc.height+m_sizeSpacing.height/2));
							break;
						}
					}
					else if (m_bMutualExclude)
						item.m_bSelected = false;
				}
				// Reached when the loop ran past the last item, which with mutual exclusion
				// happens on every click; any zoom is then cancelled and that cell redrawn plain.
				if (i==m_vecItems.size() && -1!=m_iZoomedItem)
				{
					Rectangle rc = getPosition(m_iZoomedItem);
					rc.translate(0,m_scrollPosition);
					m_iZoomedItem = -1;
					paintBackBuffer(rc);
				}
			}
		}
		else
		{
			// Events without the left button come here, including the exit event, which cancels
			// any zoom.
			if (e.getID() == MouseEvent.MOUSE_EXITED)
			{
				if (-1 != m_iZoomedItem)
				{
					Rectangle rc = getPosition(m_iZoomedItem);
					rc.translate(0,m_scrollPosition);
					m_iZoomedItem = -1;
					paintBackBuffer(rc);
				}
			}
			else
			{
				if (m_iDebug >1)
					System.out.println("Mouse event " + e.toString());
			}
		}
		if (m_bChanged && m_bMutualExclude)
			paintBackBuffer();
	}
	/**
	 * Reads the applet parameters, then builds items from FileList. Empty comes first because
	 * creating an item queues it, which needs a request queue. Colours go through Integer.decode,
	 * so hex forms such as 0xFFFFFF or #FFFFFF are accepted; a malformed number throws out of
	 * init.
	 */
	public void init()
	{
		Empty();

		String szProp;
		// set up our background colors

		if ( null != ( szProp = getParameter ( "BGCOLOR" ) ))
			m_colorBG = new Color(Integer.decode(szProp).intValue());
		
		if ( null != ( szProp = getParameter ( "ImgWidth" ) ))
			m_sizeImages.width = Integer.parseInt(szProp);

		if ( null != ( szProp = getParameter ( "Debug" ) ))
			m_iDebug = Integer.parseInt(szProp);
		
		if ( null != ( szProp = getParameter ( "ImgBorderWidth" ) ))
			m_sizeImageBorder.width = Integer.parseInt(szProp);
		if ( null != ( szProp = getParameter ( "ImgBorderHeight" ) ))
			m_sizeImageBorder.height = Integer.parseInt(szProp);
		if ( null != ( szProp = getParameter ( "ImgBorderColor" ) ))
			m_colorImageBorder = new Color(Integer.decode(szProp).intValue());
		
		if ( null != ( szProp = getParameter ( "ImgSpacingWidth" ) ))
			m_sizeSpacing.width = Integer.parseInt(szProp);
		if ( null != ( szProp = getParameter ( "ImgSpacingHeight" ) ))
			m_sizeSpacing.height = Integer.parseInt(szProp);

		if ( null != ( szProp = getParameter ( "ImgHeight" ) ))
			m_sizeImages.height = Integer.parseInt(szProp);

		if ( null != ( szProp = getParameter ( "Zoom" ) ))
			m_bZoomEnabled = (0 != Integer.parseInt(szProp));
		
		if (( szProp=getParameter( "BaseUrl" ) ) != null )
			m_strBaseUrl = szProp;
		
		// BaseUrl and the image size are read before this point because addImage uses both when it
		// builds each item's URL.
		if (( szProp=getParameter( "FileList" )) != null )
		{
			String strItems = szProp;
			// A value still starting or ending with *** is taken as an unfilled page placeholder,
			// and no items are added.
			if (strItems.startsWith("***") || strItems.endsWith("***"))
			{
				System.out.println("Got unreplaced string: " + strItems);
				return;
			}
			boolean bFinished = false;
			
			// Splits on commas and drops spaces after each comma, so a.jpg, b.jpg gives a.jpg and
			// b.jpg; spaces before a comma are kept, and a trailing comma adds nothing.
			while (strItems.length()>0 && !bFinished )
			{
				int index = strItems.indexOf(',');
				if (-1 == index)
				{
					index = strItems.length();
					bFinished = true;
				}
				String item = strItems.substring(0,index);
					
				addImage(m_strBaseUrl,item,null);

				if (bFinished)
					break;
				strItems = strItems.substring(index+1);
				while (strItems.startsWith(" "))
					strItems = strItems.substring(1);
			}
		}
	}
	public void start()
	{
		// stop drops the request queue; a restart needs a new one for added items.
		if (null == m_reqQueue)
			m_reqQueue = new RequestQueue();
		// Zoom needs motion events, which are enabled here only if Zoom was set before start;
		// SetAllowZoom can switch them later.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		if (m_bZoomEnabled)
		{
			enableEvents(AWTEvent.KEY_EVENT_MASK);
			enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
	}
	/**
	 * Lays cells out row by row in as many columns as fit beside the scrollbar, with at least one.
	 * With defaults, a 200 pixel applet and a 16 pixel scrollbar: usable width 180, cell 40, so 4
	 * columns; index 5 is column 1, row 1, giving x 44, y 44, size 36x36. The result is in content
	 * coordinates; callers add m_scrollPosition. A zero cell width or no usable width gives an
	 * empty rectangle at the origin.
	 */
	private Rectangle getPosition(int index)
	{
		int iCellWidth = m_sizeImages.width + m_sizeSpacing.width + m_sizeImageBorder.width*2;
		int iCellHeight = m_sizeImages.height + m_sizeSpacing.height + m_sizeImageBorder.height*2;
		int iWidth = size().width-m_sizeSpacing.width - m_scrollBar.size().width;
		
		if ( 0 == iCellWidth || 0 >= iWidth)
			return new Rectangle(0,0,0,0);
		else
		{
			int iColumns = iWidth / iCellWidth;
			if ( 0 == iColumns ) iColumns = 1;
	
			int xpos = index % iColumns;
			int ypos = index / iColumns;
	
			return new Rectangle( m_sizeSpacing.width + ( xpos * iCellWidth ),
						  m_sizeSpacing.height + ( ypos * iCellHeight ),
						  iCellWidth - m_sizeSpacing.width,iCellHeight - m_sizeSpacing.height);
		}
	}
	
	/**
	 * Skips the inherited update, which clears the component before painting and would make the
	 * grid flicker.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	/**
	 * Copies the back buffer to the screen, redrawing it fully first when flagged; without a
	 * buffer it only fills the background.
	 */
	public synchronized void paint(Graphics g)
	{
		Image img = getBackBuffer();
		if (m_bNeedToUpdateBackBuffer)
			paintBackBuffer();
		
		if(null != img)
			g.drawImage(img,0,0,this);
		else
		{
			Dimension d=size();
			g.setColor(m_colorBG);
			g.fillRect(0,0,d.width,d.height);
		}
	}
	
	/**
	 * Passes the clip bounds of a fresh Graphics as the area; when those are null, the other
	 * overload covers the full component size.
	 */
	public synchronized void paintBackBuffer()
	{
		Image img = getBackBuffer();
		if (null == img)
		{
			m_bNeedToUpdateBackBuffer = true;
			return;
		}
		Graphics g = img.getGraphics();
		if (null == g)
			m_bNeedToUpdateBackBuffer = true;
		else
			paintBackBuffer(g.getClipBounds());
	}

	/**
	 * Fills the area with background, then redraws every cell that intersects it, in on-screen
	 * coordinates. A cell shows the selection image when selected and one exists, else the loaded
	 * image, else a grey box with Loading... or, when m_iImageError is set, a red cross.
	 */
	public synchronized void paintBackBuffer(Rectangle rcArea)
	{
		Image img = getBackBuffer();
		if (null==img)
		{
			m_bNeedToUpdateBackBuffer = true;
			return;
		}
		Graphics g = img.getGraphics();
		if (null == g)
		{
			m_bNeedToUpdateBackBuffer = true;
			System.out.println("ContactSheet::paintBackBuffer with null gfx!!!");
			return;
		}
		
		Dimension size = size();

		// paint the background of the area
		if ( null == rcArea )
			rcArea = new Rectangle(0,0,size.width,size.height);		
		g.setColor(m_colorBG);
		g.fillRect(rcArea.x,rcArea.y,rcArea.width,rcArea.height);


		g.setColor(Color.lightGray);
				
		boolean bImageDrawn = true;
		FontMetrics fm = g.getFontMetrics();
		int iScrollPosition = m_scrollPosition;
		
		for (int i=0;i<m_vecItems.size();++i)
		{
			Rectangle rc=getPosition(i);
			rc.translate(0,iScrollPosition);
			if( null != rcArea && rcArea.intersection(rc).isEmpty())
				continue;	// no intersection with clip area
			
			CSItem item = (CSItem)m_vecItems.elementAt(i);
			Image imgItem;
			if (item.m_bSelected && null != item.m_imageSelected)
				imgItem = item.m_imageSelected;
			else
				imgItem = item.m_image;

			boolean bPainted = false;

			if (null != imgItem)
			{
				int iImageWidth = imgItem.getWidth(this);
				int iImageHeight = imgItem.getHeight(this);

				int iPictureXPos = rc.x + (rc.width - iImageWidth)/2;
				int iPictureYPos = rc.y + (rc.height - iImageHeight)/2;
	
				// Zoom shows only for the hovered cell once the timer has tripped; the stretched
				// image then fills the whole cell and the title is not drawn.
				if (m_iZoomedItem == i && m_bZoomEnabled && m_zoomTimer.hasTripped())
				{
					// Code to show picture zoomed
					bPainted = true;
					// The source is half the configured image size, centred on the pointer mapped
					// into image pixels. Example: 32x32 image, 36x36 cell, pointer at 18,18: x is
					// 18*32/36-8 = 8, so pixels 8 to 24 are stretched over the cell, about
					// doubling them.
					Rectangle rcSource = new Rectangle(m_ptZoomPoint.x*iImageWidth/rc.width - iImageWidth/4,
													   m_ptZoomPoint.y*iImageHeight/rc.height-iImageHeight/4,
													   m_sizeImages.width/2,m_sizeImages.height/2);
					// These checks keep the source inside the image, or centre it when it is
					// larger than the image.
					if (rcSource.x < 0) rcSource.setLocation(0,rcSource.y);
					if (rcSource.x+rcSource.width > iImageWidth) rcSource.setLocation(iImageWidth-rcSource.width,rcSource.y);
					if (rcSource.width > iImageWidth) rcSource.setLocation((iImageWidth-rcSource.width)/2,rcSource.y);
					if (rcSource.y < 0) rcSource.setLocation(rcSource.x,0);
					if (rcSource.y+rcSource.height > iImageHeight) rcSource.setLocation(rcSource.x,iImageHeight-rcSource.height);
					if (rcSource.height > iImageHeight) rcSource.setLocation(rcSource.x,(iImageHeight-rcSource.height)/2);
					boolean b = g.drawImage(imgItem,rc.x,rc.y,rc.x+rc.width,rc.y+rc.height,rcSource.x,rcSource.y,
													rcSource.x+rcSource.width,rcSource.y+rcSource.height,
													m_colorImageBorder,this);
					if (!b)
					{
						bImageDrawn = false;
					}
				}
				else
				{
					// Code to show picture not zoomed
					g.setColor(m_colorImageBorder);
					// With no border the box is flat; otherwise it is drawn raised.
					if (m_sizeImageBorder.width == 0 && m_sizeImageBorder.height == 0)
						g.fillRect(rc.x,rc.y,rc.width,rc.height);
					else
						g.fill3DRect(rc.x,rc.y,rc.width,rc.height,true);
					boolean b=g.drawImage ( imgItem,iPictureXPos,iPictureYPos,this );
					if (!b)
					{
						bImageDrawn = false;
	
					}
				}
			}
			else
			{
				// Just draw a blank grey box
				g.setColor(m_colorImageBorder);
				if (m_sizeImageBorder.width == 0 && m_sizeImageBorder.height == 0)
					g.fillRect(rc.x,rc.y,rc.width,rc.height);
				else
					g.fill3DRect(rc.x,rc.y,rc.width,rc.height,true);
				// Error 0 means the load is still pending.
				if (item.m_iImageError == 0)
				{
					String strMsg = "Loading...";
					g.setColor(Color.black);
					g.drawString(strMsg,
										rc.x + (rc.width-fm.stringWidth(strMsg))/2,
										rc.y + (rc.height-fm.getDescent()-fm.getAscent())/2);
				}
				else
				{
					// cross out image
					g.setColor(Color.red);
					g.drawLine(rc.x,rc.y,rc.x+rc.width,rc.y+rc.height);
					g.drawLine(rc.x+rc.width,rc.y,rc.x,rc.y+rc.height);
				}
				
			}
			if (m_bShowNames && !bPainted && null != fm)
			{

				String strTitle = item.m_strTitle;
				int strlen=strTitle.length();

				// shorten the title to fit in the image
				while(fm.stringWidth(strTitle) > m_sizeImages.width)
					strTitle = strTitle.substring(0,strTitle.length()-1);
				if (strTitle.length()<strlen)	// label clipped to fit in image?
					strTitle = strTitle.substring(0,Math.max(0,strTitle.length()-3)) + "...";
				
				// draw the title
				// Center the text horizontally but put at bottom vertically
				int x=rc.x + (rc.width-fm.stringWidth(strTitle))/2;
				// The baseline sits just above the bottom border, so the label rests on the cell's
				// lower edge.
				int y=rc.y + rc.height-fm.getDescent() - m_sizeImageBorder.height;
				
				// fill a box behind the text
				g.setColor(m_colorImageBorder);
				g.fillRect(x,y-fm.getAscent(),fm.stringWidth(strTitle),fm.getHeight());
				g.setColor(Color.black);
				g.drawString(strTitle,x,y);
			}

			// The double yellow outline is drawn last so it sits over both the image and the
			// label.
			if ((item.m_bSelected && m_bShowSelections))
			{
				// draw a highlight around the currently selected image
				g.setColor(Color.yellow);
				g.drawRect(rc.x,rc.y,rc.width,rc.height);
				g.drawRect(rc.x+1,rc.y+1,rc.width-2,rc.height-2);
				g.setColor(Color.lightGray);
			}
		}
		g.dispose();
		
		m_bNeedToUpdateBackBuffer = false;
		// An item added since the last draw may have extended the grid, so the scrollbar range is
		// refitted once.
		if (m_bImageAdded)
		{
			m_bImageAdded = false;
			fixScrollBar();
		}
		repaint(300,rcArea.x,rcArea.y,rcArea.width,rcArea.height);  // trigger repaint instead of just calling from here

	}

	public void stop()
	{
		m_reqQueue = null;
		disableEvents(500L);
	}
	/**
	 * Interrupting the zoom timer ends its loop through the exception thrown by its sleep.
	 */
	public void destroy()
	{
		m_zoomTimer.interrupt();
	}
	/**
	 * Fits the scrollbar to the grid: the maximum is the bottom of the last cell plus spacing, the
	 * visible amount and block step are the applet height, and the unit step is a fifth of a cell.
	 * Example: 10 items in 4 columns with default sizes end on row 2, so the maximum is 4+80+36+4
	 * = 124 and the unit step 7.
	 */
	protected void fixScrollBar()
	{
		Rectangle r = getPosition(m_vecItems.size()-1);
		Dimension size = size();
		if (size.height==0 || size.width==0)
		{
			// With no size the range cannot be known, so a DelayedFixups thread retries once the
			// applet is laid out.
			new DelayedFixups(this);
			return;
		}
		int iMaximum = r.y + r.height + m_sizeSpacing.height;
		
		if (iMaximum != m_scrollBar.getMaximum()) 
		{
			if (m_iDebug > 1)
				System.out.println("Setting scrollbar max to " + iMaximum);
			m_scrollBar.setMaximum(iMaximum);
		}
		if (size.height != m_scrollBar.getVisibleAmount() && size.height > 0) 
		{
			if (m_iDebug > 1)
				System.out.println("Setting scrollbar vis amt to " + size.height);
			m_scrollBar.setVisibleAmount(size.height);
		}
		if (size.height != m_scrollBar.getBlockIncrement()) 
		{
			if (m_iDebug > 1)
				System.out.println("Setting scrollbar blk inc to " + size.height);
			m_scrollBar.setBlockIncrement(size.height);
		}
		if ((r.height/5) != m_scrollBar.getUnitIncrement()) 
		{
			if (m_iDebug > 1)
				System.out.println("Setting scrollbar unit inc to " + size.height/5);
			
			m_scrollBar.setUnitIncrement(r.height/5);
		}
		// A position out of step with the scrollbar, or past the end of the content, sends the
		// view back to the top rather than clamping it.
		if ((-m_scrollPosition != m_scrollBar.getValue()) || (-m_scrollPosition > iMaximum - size.height) ) 
		{
			if (m_iDebug > 1)
				System.out.println("Setting scrollbar value to 0");
			m_scrollBar.setValue(0);
			m_scrollPosition = 0;
		}
		
	}
	private int addImage(String strBaseUrl, String strLocalName, String strLabel)
	{
		m_bImageAdded = true;
		m_bNeedToUpdateBackBuffer = true;
		if (!strBaseUrl.toLowerCase().startsWith("http://") && !strBaseUrl.toLowerCase().startsWith("https://"))
		{
			// relative URL, make absolute
			String strCurrentUrl = getDocumentBase().toExternalForm();
			if ( -1 != strCurrentUrl.indexOf('?') )
				strCurrentUrl = strCurrentUrl.substring(0,strCurrentUrl.indexOf('?'));
			strCurrentUrl = strCurrentUrl.substring(0,strCurrentUrl.lastIndexOf('/')+1);
			strBaseUrl = strCurrentUrl + strBaseUrl;
		}

		// The size query is fixed per item here, so items added before SetImageSize keep
		// requesting their old size.
		String strSize = "&width=" + m_sizeImages.width +"&height=" + m_sizeImages.height;
		m_vecItems.addElement(new CSItem(strBaseUrl,strLocalName,strSize,strLabel));

		Rectangle rc = getPosition(m_vecItems.size()-1);
		rc.translate(0,m_scrollPosition);

		paintBackBuffer(rc);
		fixScrollBar();

		return m_vecItems.size()-1;
	}
	/**
	 * Affects only items added afterwards.
	 */
	public void SetBaseURL(String strBaseUrl)
	{
		m_strBaseUrl = strBaseUrl;
	}
	/**
	 * Takes effect on the next click; current selections stay as they are.
	 */
	public void SetMutualExclude(boolean b)
	{
		m_bMutualExclude = b;
	}
	public void SetShowSelections(boolean b)
	{
		// Redraws only when the value changes; SetShowNames does the same.
		if (b != m_bShowSelections)
		{
			m_bShowSelections = b;
			paintBackBuffer();
		}
	}
	public int NumItems()
	{
		return m_vecItems.size();
	}
	public void SetShowNames(boolean b)
	{
		if (b != m_bShowNames)
		{
			m_bShowNames = b;
			paintBackBuffer();
		}
	}
	/**
	 * The int overloads treat any non-zero value as true.
	 */
	public void SetMutualExclude(int i)
	{
		SetMutualExclude(i!=0);
	}
	public void SetShowSelections(int i)
	{
		SetShowSelections(i!=0);
	}
	public void SetShowNames(int i)
	{
		SetShowNames(i!=0);
	}
	public void AddItem(String strLocalName)
	{
		// Exceptions, such as from a null base URL, are logged and swallowed here, unlike
		// AddItemWithTitle and the two-argument AddItem.
		try
		{
			addImage(m_strBaseUrl,strLocalName,null);
		}
		catch (Throwable e)
		{
			System.out.println("ContactSheet::AddItem got exception " + e.getMessage());
		}
	}
	public void AddItemWithTitle(String strLocalName,String strLabel)
	{
		addImage(m_strBaseUrl,strLocalName,strLabel);
	}
	public void AddItem(String strLocalName,String strLocalSelectionImage)
	{
		// The selection image is attached after addImage returns the new item's index.
		SetSelectionImage(addImage(m_strBaseUrl,strLocalName,null),strLocalSelectionImage);
	}
	public void UnselectAll()
	{
		for (int i=0;i<m_vecItems.size();++i)
		{
			CSItem item = (CSItem)m_vecItems.elementAt(i);
			item.m_bSelected = false;
		}
		paintBackBuffer();
	}
	public void SelectAll()
	{
		for (int i=0;i<m_vecItems.size();++i)
		{
			CSItem item = (CSItem)m_vecItems.elementAt(i);
			item.m_bSelected = true;
		}
		paintBackBuffer();
	}
	/**
	 * Drops queued requests and starts a fresh queue, so later items go to new workers; loads
	 * already in progress still finish, and imageLoaded skips their items since the list is now
	 * empty.
	 */
	public void Empty()
	{
		if (null != m_reqQueue)
			m_reqQueue.clear();
		m_reqQueue = new RequestQueue();
		m_vecItems.removeAllElements();
		paintBackBuffer();
	}
	public int NumSelected()
	{
		int iNum = 0;
		for (int i=0;i<m_vecItems.size();++i)
		{
			CSItem item = (CSItem)m_vecItems.elementAt(i);
			if (item.m_bSelected)
				++iNum;
		}
		return iNum;
	}
	public String GetItemName(int iIndex)
	{
		String strItem = null;
		// elementAt throws for an index outside the list; the null check covers only a null
		// element.
		CSItem item = (CSItem)m_vecItems.elementAt(iIndex);
		if ( null != item )
			strItem = item.m_strName;
		return strItem;
	}
	/**
	 * Returns the name of the iIndex-th selected item, counting from 0 in list order, or null when
	 * fewer are selected. Example: with items 1 and 3 selected, GetSelected(1) names item 3 and
	 * GetSelectedIndex(1) returns 3.
	 */
	public String GetSelected(int iIndex)
	{
		int iNum = 0;
		for (int i=0;i<m_vecItems.size();++i)
		{
			CSItem item = (CSItem)m_vecItems.elementAt(i);
			if (item.m_bSelected)
			{
				if ( iNum == iIndex )
					return item.m_strName;
				++iNum;
			}
		}
		return null;
	}
	public int GetSelectedIndex(int iIndex)
	{
		int iNum = 0;
		for (int i=0;i<m_vecItems.size();++i)
		{
			CSItem item = (CSItem)m_vecItems.elementAt(i);
			if (item.m_bSelected)
			{
				if ( iNum == iIndex )
					return i;
				++iNum;
			}
		}
		return -1;
	}
	public void SetSelectionImage(int index, String strLocalSelectionImage)
	{
		// resolve the image relative to the document's directory
		String strCurrentUrl = getDocumentBase().toExternalForm();
		if ( -1 != strCurrentUrl.indexOf('?') )
			strCurrentUrl = strCurrentUrl.substring(0,strCurrentUrl.indexOf('?'));
		strCurrentUrl = strCurrentUrl.substring(0,strCurrentUrl.lastIndexOf('/')+1);
		
		CSItem item = (CSItem)m_vecItems.elementAt(index);
		if ( null != item )
			item.setSelImage(strCurrentUrl + strLocalSelectionImage);
	}
	public void SetImageSize(int x, int y)
	{
		// Redraws the grid with the new cell size straight away.
		m_sizeImages = new Dimension(x,y);
		paintBackBuffer();
	}

	public void SetAllowZoom(int i)
	{
		SetAllowZoom(i!=0);
	}
	/**
	 * Also enables or disables mouse motion events, which processMouseMotionEvent needs for hover
	 * tracking.
	 */
	public void SetAllowZoom(boolean b)
	{
		m_bZoomEnabled = b;
		if (m_bZoomEnabled)
		{
			enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		else
		{
			disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
	}
	/// Repaints immediately with the component's current graphics
	public int forceRepaint()
	{
		// Returns 1 when drawn, and 0 when the applet has no Graphics, as before it is displayed.
		Graphics g = getGraphics();
		if (null != g)
		{
			update(g);
			return 1;
		}
		if (m_iDebug > 0)
			System.out.println("forceRepaint could not repaint: null Graphics!");
		return 0;
	}
	
	private Hashtable m_imageList;
}
