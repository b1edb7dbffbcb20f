import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * TextStatus
 */
public class TextStatusApp extends Applet
   {
   public static final int ALIGN_LEFT = -1;
   public static final int ALIGN_CENTER = 0;
   public static final int ALIGN_RIGHT = +1;

   /**
    * TextStatusApp()
    */
   public TextStatusApp()
      {
      // The width is the left and right text margin. The height is used for the first baseline.
      m_border       = new Dimension(5,5);
      m_colorText    = Color.black;
      m_colorBackground = new Color(0x808080);
      }

   /**
    * init()
    */
   public void init()
      {
      // Get the background color from parameter object available from
      // the browser. If it is not found, use gray. //
      //
      String strParam = this.getParameter("BGCOLOR");
      if (null != strParam)
         {
         m_colorBackground = new Color(Integer.decode(strParam).intValue());
         setBackground(m_colorBackground);
         }

      // Get the text color from parameter object available from
      // the browser. If it is not found, use black. //
      //
      strParam = this.getParameter("TEXTCOLOR");
      if (null != strParam)
         {
         m_colorText = new Color(Integer.decode(strParam).intValue());
         }

      // Get the alignment from parameter object available from
      // the browser. If it is not found, use left alignment. //
      //
      strParam = this.getParameter("ALIGN");
      if (null != strParam)
         {
         // Any value other than CENTER or RIGHT, in any letter case, falls back to left alignment.
         if (strParam.equalsIgnoreCase("CENTER"))
            m_iAlignment = ALIGN_CENTER;
         else if (strParam.equalsIgnoreCase("RIGHT"))
            m_iAlignment = ALIGN_RIGHT;
         else
            m_iAlignment = ALIGN_LEFT;
         }

      // Get the font size from parameter object available from
      // the browser. If it is not found, use the default font. //
      //
      strParam = this.getParameter("FONTSIZE");
      if (null != strParam)
         {
         Graphics g = this.getGraphics();
         // Keeps the current font's name and only changes the size, in plain style.
         m_font = new Font(g.getFont().getName(), Font.PLAIN, Integer.decode(strParam).intValue());
         g.dispose();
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
      // m_font stays null when FONTSIZE is absent, so the default font is used.
      if (null != m_font)
         g.setFont(m_font);

      FontMetrics fm = g.getFontMetrics();
      int iMargin;

      // Get the size of the canvas
      // //
      Dimension dim = size();

      // Default margin in X
      iMargin = m_border.width;

      // Set the Y position of the first baseline, splitting any extra
      // line height evenly above and below the text.
      // //
      int iBaseY = m_border.height + fm.getAscent();
      if (dim.height < m_border.height + fm.getHeight())
         {
         int iExtraSpace = (dim.height - fm.getHeight())/2;
         if (iExtraSpace < 0) iExtraSpace = 0;
         iBaseY = iExtraSpace + fm.getAscent();
         }

      String str = m_text;

      // Draw
      // //
      g.setColor(m_colorText);

      // Abort if there is no text to draw
      // //
      if (null == m_text)
         return;

      // Put out the text line by line
      // //
      do
         {
         // Find the next newline character
         // //
         int iNewLine = str.indexOf('\n');

         // If we could not find one, use the string length
         // //
         if (-1 == iNewLine)
            iNewLine = str.length();

         // This is the substring that contains only this line
         // //
         String strSub = str.substring(0, iNewLine);

         // We can throw away the original string up until past the next new line
         // //
         if (iNewLine == str.length())
            str = str.substring(iNewLine);
         else
            str = str.substring(iNewLine+1);

         // Compute the alignment
         // //
         if (ALIGN_LEFT == m_iAlignment)
            iMargin = m_border.width;

         else if (ALIGN_CENTER == m_iAlignment)
            iMargin = (dim.width - fm.stringWidth(strSub))/2;

         else if (ALIGN_RIGHT == m_iAlignment)
            iMargin = dim.width - m_border.width - fm.stringWidth(strSub);

         // Display the text
         // //
         g.drawString(strSub, iMargin, iBaseY);

         // Next line
         // //
         iBaseY +=  fm.getHeight();
         }
      while (str.length() > 0);
      }

   /**
    * Set text
    */
   public void setText(String str)
      {
      // str must not be null. Because m_text starts out null, the first non-null call always
      // repaints.
      if (!str.equals(m_text))
         {
         m_text = str;
         repaint();
         }
      }

   // Attributes
   // //
   String      m_text;           // Text
   Dimension   m_border;         // Border 'margin' around text
   Color       m_colorBackground;      // Default for background (gray)
   Color       m_colorText;            // Default for text is black
   int         m_iAlignment = ALIGN_LEFT;   // -1=left(default),0=center,1=right
   Font        m_font = null;
   }
