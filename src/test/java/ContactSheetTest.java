import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ContactSheet on a served page, called as the page script calls it.
 */
public class ContactSheetTest extends AppletPageTest
{
	/**
	 * Opens a sheet with the default 32x32 images, spacing 4 and border 2: cells 36 wide on a
	 * 40-pixel pitch, all of a few items in the first row of a 300-wide sheet.
	 */
	ContactSheet open(int width, String strFileList, String strZoom, String... images) throws Exception
	{
		return (ContactSheet)open("<applet code=ContactSheet.class name=sheet width=" + width + " height=100>"
			+ "<param name=BaseUrl value=\"thumb?name=\"><param name=FileList value=\"" + strFileList + "\">"
			+ "<param name=Zoom value=" + strZoom + "></applet>", images).get("sheet");
	}

	static void mouse(ContactSheet sheet, int id, int index)
	{
		sheet.dispatchEvent(new MouseEvent(sheet, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
			22 + 40*index, 22, 1, false, MouseEvent.BUTTON1));
	}

	static boolean loaded(ContactSheet sheet)
	{
		for (int i = 0; i < sheet.NumItems(); ++i)
		{
			ContactSheet.CSItem item = (ContactSheet.CSItem)sheet.m_vecItems.elementAt(i);
			if (null == item.m_image && 0 == item.m_iImageError)
				return false;
		}
		return true;
	}

	@Test
	public void loadsFileList() throws Exception
	{
		ContactSheet sheet = open(300, "a.png, b.png,missing.png", "0", "a.png", "b.png");
		assertEquals(3, sheet.NumItems());
		assertEquals("a.png", sheet.GetItemName(0));
		assertEquals("b.png", sheet.GetItemName(1));
		assertEquals("missing.png", sheet.GetItemName(2));
		waitFor(() -> loaded(sheet));
		for (int i = 0; i < 2; ++i)
		{
			ContactSheet.CSItem item = (ContactSheet.CSItem)sheet.m_vecItems.elementAt(i);
			assertNotNull(item.m_image);
			assertEquals(0, item.m_iImageError);
			// The server scales the 40- and 50-wide images to fit 32 x 32.
			assertEquals(32, item.m_image.getWidth(null));
		}
		assertEquals(-2, ((ContactSheet.CSItem)sheet.m_vecItems.elementAt(2)).m_iImageError);
	}

	@Test
	public void clickSelection() throws Exception
	{
		ContactSheet sheet = open(300, "a.png, b.png, c.png", "0", "a.png", "b.png", "c.png");
		mouse(sheet, MouseEvent.MOUSE_PRESSED, 0);
		assertEquals(1, sheet.NumSelected());
		assertTrue(sheet.changed());
		assertFalse(sheet.changed());
		mouse(sheet, MouseEvent.MOUSE_PRESSED, 2);
		assertEquals("c.png", sheet.GetSelected(1));
		assertEquals(2, sheet.GetSelectedIndex(1));
		assertNull(sheet.GetSelected(2));
		assertEquals(-1, sheet.GetSelectedIndex(2));
		mouse(sheet, MouseEvent.MOUSE_PRESSED, 0);
		assertEquals("c.png", sheet.GetSelected(0));
		assertEquals(2, sheet.GetSelectedIndex(0));

		sheet.SetMutualExclude(1);
		mouse(sheet, MouseEvent.MOUSE_PRESSED, 1);
		assertEquals(1, sheet.NumSelected());
		assertEquals("b.png", sheet.GetSelected(0));
	}

	@Test
	public void scriptCalls() throws Exception
	{
		ContactSheet sheet = open(300, "a.png, b.png", "0", "a.png", "b.png");
		sheet.SelectAll();
		assertEquals(2, sheet.NumSelected());
		sheet.UnselectAll();
		assertEquals(0, sheet.NumSelected());

		sheet.AddItem("photo.one.png");
		sheet.AddItemWithTitle("b.png", "Second b");
		assertEquals(4, sheet.NumItems());
		assertEquals("photo.one", ((ContactSheet.CSItem)sheet.m_vecItems.elementAt(2)).m_strTitle);
		assertEquals("Second b", ((ContactSheet.CSItem)sheet.m_vecItems.elementAt(3)).m_strTitle);
		// Names trimmed to fewer than three characters still paint.
		sheet.SetImageSize(8, 32);
		sheet.SetShowNames(1);

		// After a restart items are still added, and a secure base URL is taken as absolute.
		sheet.stop();
		sheet.start();
		sheet.SetBaseURL("https://localhost:1/thumb?name=");
		sheet.AddItem("c.png");
		assertEquals(5, sheet.NumItems());
		assertEquals("https://localhost:1/thumb?name=c.png&width=8&height=32",
			((ContactSheet.CSItem)sheet.m_vecItems.elementAt(4)).m_strUrl);

		sheet.Empty();
		assertEquals(0, sheet.NumItems());
	}

	@Test
	public void hoverZoom() throws Exception
	{
		ContactSheet sheet = open(300, "a.png, b.png", "1", "a.png", "b.png");
		// Lets the load workers go idle and end, as their last full redraw would show a zoom too.
		waitFor(() -> loaded(sheet));
		Thread.sleep(1500);
		mouse(sheet, MouseEvent.MOUSE_MOVED, 1);
		assertEquals(1, sheet.m_iZoomedItem);
		assertFalse(sheet.m_zoomTimer.hasTripped());
		waitFor(() -> sheet.m_zoomTimer.hasTripped());
		assertEquals(1, sheet.m_iZoomedItem);
		// With the mouse at rest, the zoomed image fills the cell up to its top border.
		waitFor(() -> 0x5080C0 == (paint(sheet).getRGB(62, 6) & 0xFFFFFF));
	}

	/**
	 * Six items in four columns of a 200-wide sheet: the last cell ends at 80, the maximum is 84.
	 */
	@Test
	public void scrollBarMaximum() throws Exception
	{
		ContactSheet sheet = open(200, "a.png, a.png, a.png, a.png, a.png, a.png", "0", "a.png");
		assertEquals(84, sheet.m_scrollBar.getMaximum());
	}
}
