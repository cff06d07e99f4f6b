/*
 * Looks up product display names through reflection. Each getter loads one class by name and calls
 * a static method on it that takes one boolean. If any step fails, the getter falls back to
 * RES.getString with a key. The class name, method names and fallback keys all come from
 * encodedStrings, built at class load by decodeChars followed by decodeString.
 */
package com.valtarex.vm;

import java.lang.reflect.Method;

import com.valtarex.lib.process.PlatformInfo;

public class BrandNaming
{
    /**
     * Built before encodedStrings because static initializers run in text order. The system
     * property's value, or the given default when it is absent, is passed to
     * PlatformInfo.getInstance.
     */
    static final PlatformInfo RES = PlatformInfo.getInstance(System.getProperties().getProperty(
            decodeString(decodeChars("")), 
            decodeString(decodeChars(""))));

    /**
     * Index 1 holds the class name. Indices 2, 3 and 5 hold method names, and 0, 4 and 6 hold the
     * fallback keys for getServerName, getApplianceName and getDsrIqName.
     */
    private static final String[] encodedStrings = new String[]
    {
           decodeString(decodeChars("")),  
           decodeString(decodeChars("")),  
           decodeString(decodeChars("")),  
           decodeString(decodeChars("")),  
           decodeString(decodeChars("")),  
           decodeString(decodeChars("")),  
           decodeString(decodeChars(""))   
    };
    
    public static String getDsrIqName(boolean bUc)
    {
        String szName = "";

        try
        {
            // Every failure is caught below and replaced by the fallback string: a missing class
            // or method, a throwing call, or a result that is not a String.
            Class brandingClass = Class.forName(encodedStrings[1]);

            Class[] argTypes = new Class[] { boolean.class };

            Method getDsrIqName = brandingClass.getMethod(encodedStrings[5],
                    argTypes);

            // invoke unboxes the Boolean for the boolean parameter. The null target works only for
            // a static method; otherwise invoke throws and the fallback is used.
            Object[] objArgs = new Object[] { new Boolean(bUc) };
            szName = (String) getDsrIqName.invoke(null, objArgs);

        } catch (Exception ex)
        {
            
            szName = RES.getString(encodedStrings[6]);
        }

        return szName;
    }
    
    public static String getServerName(boolean bUc)
    {
        String szName = "";

        try
        {
            Class brandingClass = Class.forName(encodedStrings[1]);

            Class[] argTypes = new Class[] { boolean.class };

            Method getServerName = brandingClass.getMethod(encodedStrings[2],
                    argTypes);

            Object[] objArgs = new Object[] { new Boolean(bUc) };
            szName = (String) getServerName.invoke(null, objArgs);

        } catch (Exception ex)
        {
            
            szName = RES.getString(encodedStrings[0]);
        }

        return szName;
    }
    
    public static String getApplianceName(boolean bUc)
    {
        String szName = "";

        try
        {
            Class brandingClass = Class.forName(encodedStrings[1]);

            Class[] argTypes = new Class[] { boolean.class };

            Method getApplianceName = brandingClass.getMethod(encodedStrings[3],
                    argTypes);

            Object[] objArgs = new Object[] { new Boolean(bUc) };
            szName = (String) getApplianceName.invoke(null, objArgs);

        } catch (Exception ex)
        {
            
            szName = RES.getString(encodedStrings[4]);
        }

        return szName;
    }

    // Single-character strings get their only character XOR-ed; longer ones are left as they are.
    private static char[] decodeChars(String str)
    {
        char[] chars = str.toCharArray();
        int len = chars.length;
        
        // Length 0 returns the empty array, and length 1 XORs its character with 0x4f.
        // decodeString then applies 0x07 at index 0, so a one-character string gets a combined XOR
        // of 0x48.
        if(len < 2)
        {
            if (len == 0)
            {
                return chars;
            }
            else
            {
                chars[0] ^= 0x4f;
                return chars;
            }
        }
        
        return chars;
    }
    
    // Each character is XOR-ed with a key that repeats every five positions.
    private static String decodeString(char[] array)
    {
        // The key comes from i % 5 and each index is visited exactly once, so the inner loop of at
        // most five steps does not change the output.
        for(int i = 0, len = array.length; i < len;)
        {
            for(int j = 0; j < 5 && i < len; j++)
            {
                
                byte key;
                
                switch(i % 5)
                {
                    case 0 : key = 0x07; break;
                    case 1 : key = 0x53; break;
                    case 2 : key = 0x39; break;
                    case 3 : key = 0x7a; break;
                    default : key = 0x4f; break;
                }
                
                array[i] ^= key;
                i++;
            }
        }
        
        // Interned so that equal names share one String instance.
        return new String(array).intern();
    }
}
