import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ProgressBarApp and TextStatusApp on a served page, driven as the page script drives them.
 */
public class StatusAppletsTest extends AppletPageTest
{
	@Test
	public void progressBarFillsHalf() throws Exception
	{
		ProgressBarApp bar = (ProgressBarApp)open("<applet code=ProgressBarApp name=progress width=200 height=40>"
			+ "<param name=BARCOLOR value=0xFF0000></applet>").get("progress");
		bar.setPercentComplete(50);
		BufferedImage img = paint(bar);
		// Row 5 lies inside the bar and above the centred text.
		int iRed = 0;
		for (int x = 0; x < 200; ++x)
		{
			if (0xFF0000 == (img.getRGB(x, 5) & 0xFFFFFF))
			{
				assertTrue("bar colour at " + x, x < 100);
				++iRed;
			}
		}
		assertTrue("bar width " + iRed, iRed > 85);
	}

	@Test
	public void textAlignsRight() throws Exception
	{
		TextStatusApp status = (TextStatusApp)open("<applet code=TextStatusApp name=status width=200 height=60>"
			+ "<param name=ALIGN value=right></applet>").get("status");
		status.setText("Hi\nA longer line");
		BufferedImage img = paint(status);
		FontMetrics fm = status.getFontMetrics(status.getFont());
		for (int iLine = 0; iLine < 2; ++iLine)
		{
			int iBaseY = 5 + fm.getAscent() + iLine*fm.getHeight();
			int[] ink = ink(img, iBaseY - fm.getAscent(), iBaseY);
			assertTrue("line " + iLine + " ends at " + ink[2], ink[2] < 195 && ink[2] >= 191);
		}
	}

	/**
	 * The first baseline sits below the top border when the box is tall enough, and the line is
	 * centred in a box lower than border plus line.
	 */
	@Test
	public void textKeepsTopMargin() throws Exception
	{
		TextStatusApp status = (TextStatusApp)open("<applet code=TextStatusApp name=status width=200 height=60>"
			+ "</applet>").get("status");
		status.setText("H");
		int[] tall = ink(paint(status), 0, 60);
		assertTrue("ink starts at " + tall[0], tall[0] >= 5);

		FontMetrics fm = status.getFontMetrics(status.getFont());
		int iLow = fm.getHeight() + 4;
		status.setSize(200, iLow);
		int[] low = ink(paint(status), 0, iLow);
		assertEquals(tall[1] - 5 + (iLow - fm.getHeight())/2, low[1]);
	}

	/**
	 * The first and last rows and the last column of dark pixels in rows y0 to y1.
	 */
	static int[] ink(BufferedImage img, int y0, int y1)
	{
		int[] ink = {-1, -1, -1};
		for (int y = y0; y < y1; ++y)
		{
			for (int x = 0; x < img.getWidth(); ++x)
			{
				if ((img.getRGB(x, y) & 0xFF) < 0x80)
				{
					if (-1 == ink[0])
						ink[0] = y;
					ink[1] = y;
					ink[2] = Math.max(ink[2], x);
				}
			}
		}
		return ink;
	}
}
