/*
 * Declares the drawing surface a session renders into. AbstractSession.getSize reads its width and
 * height and returns a zero size while no screen is set. The other methods cover pixels, depth,
 * color model, origin, cursor position and hotspot, dirty tracking, rectangle copying, listeners
 * and a start, stop and release lifecycle.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.PixelFormat;

import java.awt.image.ColorModel;

public interface Screen
{
    void addListener( EventSink eventSink );
    
    void removeListener( EventSink eventSink );
    
    void start();
    
    void stop();
    
    void setSize( int width, int height );
    
    void clear();
    
    int getWidth();
    
    int getHeight();
    
    Object getPixels();
    
    int getDepth();
    
    void setOrigin( int x, int y );
    
    ColorModel getColorModel();
    
    void flip();
    
    int getPixel( int offset );
    
    void writePixels( int[] pixels );
    
    void setDepth( int depth );
    
    void setCursorPosition( int x, int y );
    
    void setHotspot( int x, int y );
    
    int getStride();
    
    void setMode( int mode );
    
    void setDirty( boolean dirty );
    
    boolean hasDirtyRegion();
    
    void repaint();
    
    void update();
    
    int copyRect( int x, int y, int width, int height, int offsetX, int offsetY );
    
    int sumLookup( short[] pixels );
    
    PixelFormat getDirtyRect();
    
    PixelFormat getCursorBounds();
    
    void setName( String name );
    
    int getCount();
    
    void release();
}
