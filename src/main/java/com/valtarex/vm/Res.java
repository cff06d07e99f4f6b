package com.valtarex.vm;

import com.valtarex.lib.process.PlatformInfo;

//! The simple window's resources; a key it does not hold is given back
class Res
{
    /**
     * Resources are looked up under this class's full name.
     */
    private static final PlatformInfo RES = PlatformInfo.getInstance(Res.class.getName());

    static String getString(String key)
    {
        return RES.getString(key);
    }
}
