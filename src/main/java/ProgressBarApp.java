import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * ProgressBar
 */
public class ProgressBarApp extends Applet
   {
   /**
    * ProgressBarApp()
    */
   public ProgressBarApp()
      {
      m_percent = 0;
      }

   /**
    * init()
    */
   public void init()
      {
      // Get the background color from parameter object available from
      // the browser. //
      //
      String strParam = this.getParameter("BGCOLOR");
      if (null != strParam)
         {
         // Integer.decode accepts forms such as "0xFF0000", "#FF0000" or decimal, and throws
         // NumberFormatException on anything else.
         m_colorBackground = new Color(Integer.decode(strParam).intValue());
         setBackground(m_colorBackground);
         }

      // Get the bar color from parameter object available from
      // the browser. If it is not found, use blue. //
      //
      strParam = this.getParameter("BARCOLOR");
      if (null != strParam)
         {
         m_colorBar = new Color(Integer.decode(strParam).intValue());
         }

      // Get the text color from parameter object available from
      // the browser. If it is not found, use black. //
      //
      strParam = this.getParameter("TEXTCOLOR");
      if (null != strParam)
         {
         m_colorText = new Color(Integer.decode(strParam).intValue());
         }

      }

   /**
    * start()
    */
   public void start()
      {
      }

   /**
    * stop()
    */
   public void stop()
      {
      }

   /**
    * paint()
    */
   public void paint(Graphics g)
      {
      // Get the size of the canvas
      // //
      Dimension dim = size();

      // Preset the colors
      // //
      g.setColor(m_colorBackground);
      // These two sunken rectangles, one pixel apart, form a two-pixel frame, which is why the bar
      // starts at 2.
      g.draw3DRect(0, 0, dim.width, dim.height, false);
      g.draw3DRect(1, 1, dim.width-2, dim.height-2, false);

      // Draw the bar in the bar color
      // //
      g.setColor(m_colorBar);
      // The width is multiplied before dividing by 100 so integer math keeps precision: 200 pixels
      // at 50 percent gives 100, minus 4 for the two-pixel frame on each side.
      g.draw3DRect(2, 2, dim.width * m_percent / 100 - 4, dim.height - 4, true);
      g.fill3DRect(3, 3, dim.width * m_percent / 100 - 6, dim.height - 6, true);

      // Set the text color
      // //
      g.setColor(m_colorText);

      // Put out the text
      // //
      FontMetrics fm = g.getFontMetrics();
      String str = m_percent + "% Complete";
      int iLength = fm.stringWidth(str);
      // This centers the text both ways. The top of the text sits at (height - font height)/2, and
      // the ascent moves that down to the baseline.
      g.drawString(str, (dim.width - iLength)/2, (dim.height - fm.getHeight())/2 + fm.getAscent());
      }

   /**
    * Set percent complete
    */
   public void setPercentComplete(int percent)
      {
      // Repaints only when the value actually changes.
      if (m_percent != percent)
         {
         m_percent = percent;
         repaint();
         }
      }

   /**
    * Attributes
    */
   int         m_percent;
   Color       m_colorBackground = new Color(0x808080);   // Default for background (gray)
   /**
    * 0x808080|0x0000c0 gives 0x8080C0.
    */
   Color       m_colorBar        = new Color(0x808080|0x0000c0);   // Default for bar (blue)
   Color       m_colorText       = Color.black;           // Default for text is black
   }
