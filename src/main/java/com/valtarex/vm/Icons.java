/*
 * Holds seven icons in a static array indexed by the ICON_* constants. The first getIcon or
 * getImageIcon call loads every image from a class-path resource named in keys and blocks on a
 * MediaTracker until each has finished. After that, a flag lets later calls return the cached
 * icons directly. A resource bundle is also looked up at class initialization, and RES is left
 * null when the bundle is missing.
 */
package com.valtarex.vm;

import java.awt.Container;
import java.awt.MediaTracker;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

   /**
    * This class loads and tracks the compoment icons.
    *
    *****************************************************************************/
    public class Icons
    {
        /**
         * The slots do not follow this order; for example ICON_FLOPPY takes keys[4]. Reordering
         * these entries swaps which image each icon slot gets.
         */
        private static final String keys[] = new String[] {
                keyedCharsToString(toKeyedChars("")),
                keyedCharsToString(toKeyedChars("")),
                keyedCharsToString(toKeyedChars("")),
                keyedCharsToString(toKeyedChars("")),
                keyedCharsToString(toKeyedChars("")),
                keyedCharsToString(toKeyedChars("")),
                keyedCharsToString(toKeyedChars(""))
        };

    private static ResourceBundle RES;
    /**
     * Catching MissingResourceException lets class initialization finish with RES set to null
     * instead of failing.
     */
    static
    {
        try
        {
            RES = ResourceBundle.getBundle(keyedCharsToString(
            toKeyedChars("")));
        }
        catch (MissingResourceException e)
        {
            RES = null;
        }
    }

        /**
         * The size of 7 matches the ICON_* indices 0 to 6 and the number of entries in keys.
         */
        private static ImageIcon[]  m_aIcons = new ImageIcon[7];
        /**
         * Set only after every image has been waited on, so the load runs again on each call until
         * one load completes.
         */
        private static boolean m_bIconsLoaded = false;

        public static final int ICON_FLOPPY                    = 0;
        public static final int ICON_CDDRIVE                   = 1;
        public static final int ICON_REMOVEABLEDISK            = 2;
        public static final int ICON_ISOMEDIA                  = 3;
        public static final int ICON_VM                        = 4;
        public static final int ICON_CLEAR                     = 5;
        public static final int ICON_LOCK                      = 6;

        /*=========================================================================
        *    method:    loadIcons
        *===========================================================================*/
        private static void loadIcons()
        {
            // Each slot is filled from its own resource, and every slot is overwritten each time
            // loadIcons runs.
            m_aIcons[ICON_FLOPPY]        = new ImageIcon(Icons.class.getResource(keys[4]));
            m_aIcons[ICON_CDDRIVE]       = new ImageIcon(Icons.class.getResource(keys[3]));
            m_aIcons[ICON_REMOVEABLEDISK]= new ImageIcon(Icons.class.getResource(keys[5]));
            m_aIcons[ICON_ISOMEDIA]      = new ImageIcon(Icons.class.getResource(keys[2]));
            m_aIcons[ICON_VM]            = new ImageIcon(Icons.class.getResource(keys[1]));
            m_aIcons[ICON_CLEAR]         = new ImageIcon(Icons.class.getResource(keys[0]));
            m_aIcons[ICON_LOCK]          = new ImageIcon(Icons.class.getResource(keys[6]));

            // wait for all icons to finish loading.
            // This one has a temporary dummy container...
            MediaTracker tracker = new MediaTracker(new Container());
            for (int i = 0; i < m_aIcons.length; i++)
            {
                    // Each image is registered under an ID equal to its slot index, so the next
                    // loop can wait for each one separately.
                    tracker.addImage(m_aIcons[i].getImage(), i);
            }

            for (int i = 0; i < m_aIcons.length; i++)
            {
                    try
                    {
                    // Blocks until image i finishes loading or fails. An interrupt ends only this
                    // wait, and the loop moves on to the next image.
                    tracker.waitForID(i);
                    }
                    catch (InterruptedException e)
                    {
                    }
            }

            m_bIconsLoaded = true;
        }

        /*=========================================================================
        *    method:    getIcon
        *===========================================================================*/
        public static final Icon getIcon(int id)
        {
            // Loads everything on first use. An id outside 0 to 6 throws
            // ArrayIndexOutOfBoundsException.
            if (!m_bIconsLoaded)
            {
                loadIcons();
            }
            return m_aIcons[id];
        }

        /*=========================================================================
        *    method:    getImageIcon
        *===========================================================================*/
        public static final ImageIcon getImageIcon(int id)
        {
            // Same lazy load as getIcon, but returns the ImageIcon type so callers can reach its
            // image.
            if (!m_bIconsLoaded)
            {
                loadIcons();
            }
            return m_aIcons[id];
        }

        /*=========================================================================
        *    method:    getIconCount
        *===========================================================================*/
        public static final int getIconCount()
        {
            // Always 7 and does not trigger loading.
            return m_aIcons.length;
        }

      /*=========================================================================
      *    method:    toKeyedChars
      *===========================================================================*/
      private static char[] toKeyedChars(String inString)
      {
          char[] chars = inString.toCharArray();
  
          // single-character strings carry an extra key on their first character
          if (chars.length == 1)
          {
              // This class uses 0x52 where DSPath uses 0x12, so the two helper pairs do not
              // produce the same results from the same input.
              chars[0] = (char) (chars[0] ^ 0x52);
          }
  
          return chars;
      }

    ////////////////////////////////////////////////////////////////////////////
        private static String keyedCharsToString(char ac[])
        {
            // each character is XORed with a key that repeats every five positions
            for (int i = 0; i < ac.length; i++)
            {
                int key;
                // Positions 0 to 4 use keys 28, 94, 1, 9 and 82. Example: index 6 gives 6 % 5 = 1
                // and key 94.
                switch (i % 5)
                {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 9;
                        break;
                    default:
                        key = 82;
                        break;
                }
                ac[i] ^= (char) key;
            }

            return (new String(ac)).intern();
        }
    }
