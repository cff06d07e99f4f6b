package com.valtarex.kvm.client;

import com.valtarex.kvm.render.listener.SessionListener;
import com.valtarex.kvm.client.codec.Decoder;
import com.valtarex.kvm.comm.ssl.Dimension2;
import com.valtarex.kvm.comm.ssl.EncoderFactory;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * <p>
 * Base session that keeps the connection, the screen, the input handlers,
 * the registered listeners and a map of properties.
 * </p>
 */
public abstract class AbstractSession implements Viewer
{
    protected Connection connection;
    protected Screen screen;
    protected Vector listeners = new Vector();
    protected PropertyChangeSupport changeSupport;
    protected boolean closed = false;
    protected Dimension2 encoder = EncoderFactory.create();
    protected int depth;
    protected OutputStream output;
    public static boolean debugEnabled;
    protected HashMap properties = new HashMap();
    protected SessionHandler sink;
    protected MouseForwarder mouseHandler;
    protected KeyHandler keyHandler;
    protected Decoder decoder;
    protected boolean ready;
    protected boolean focused;
    // 0 = new, 1 = a frame was sent, 2 = opened
    protected int state = 0;
    protected ArrayList items = new ArrayList();
    protected Cursor2 channel;
    protected PointerHandler pointerHandler;
    public static int updating;
    private final static String[] strings;


    static
    {
        String[] strs = new String[4];


        char[] chars = "".toCharArray();

        for( int i = 0; i < chars.length; i++ )
        {
            switch( i % 5 )
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 22);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 119);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 125);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 11);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 95);
            }
        }
        strs[0] = new String( chars ).intern();


        chars = "".toCharArray();

        for( int i = 0; i < chars.length; i++ )
        {
            switch( i % 5 )
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 22);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 119);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 125);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 11);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 95);
            }
        }
        strs[1] = new String( chars ).intern();


        chars = "".toCharArray();

        for( int i = 0; i < chars.length; i++ )
        {
            switch( i % 5 )
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 22);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 119);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 125);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 11);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 95);
            }
        }
        strs[2] = new String( chars ).intern();


        chars = "".toCharArray();

        for( int i = 0; i < chars.length; i++ )
        {
            switch( i % 5 )
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 22);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 119);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 125);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 11);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 95);
            }
        }
        strs[3] = new String( chars ).intern();

        strings = strs;
        debugEnabled = false;
    }

    /**
     * <p>
     * Constructs the session and sets its initial properties, taking one of them from a
     * system property when that is present.
     * </p>
     */
    public AbstractSession()
    {
        this.changeSupport = new PropertyChangeSupport( this );

        Boolean debug = Boolean.FALSE;

        setProperty( strings[3], debug );

        String d = System.getProperties().getProperty( strings[2] );
        if( d != null )
        {
            debug = Boolean.valueOf( d.trim() );

            setProperty( strings[1], debug );
        }
    }


    /**
     * <p>
     * Adds a SessionListener to local Vector member.
     * </p>
     * 
     * @param aListener SessionListener to be added to the Vector member.
     */
    public void addListener( SessionListener aListener )
    {

        if (!this.listeners.contains( aListener ))
        {
            this.changeSupport.addPropertyChangeListener( aListener );
            this.listeners.addElement( aListener );
            if( updating == 0 )
            {
                return;
            }
        }
        getEncoder().log( strings[0] );
    }


    /**
     * <p>
     * Removes a SessionListener from the local Vector member.
     * </p>
     * 
     * @param aListener SessionListener to be removed from the Vector member.
     */
    public void removeListener( SessionListener aListener )
    {
        this.listeners.remove( aListener );

        this.changeSupport.removePropertyChangeListener( aListener );
    }


    public Callback getItem( int index )
    {
        return (Callback)items.get( index );
    }


    /**
     * <p>
     * Marks the session as opened, hands the pointer handler and the channel to the input
     * handlers and notifies the listeners, passing this session.
     * </p>
     */
    public void notifyOpened()
    {
        int i = updating;

        this.state = 2;


        if( this.mouseHandler != null )
        {
            this.mouseHandler.setPointerHandler( getPointerHandler() );
        }

        if( this.keyHandler != null )
        {
            this.keyHandler.setTarget( getChannel() );
        }


        for( int j = 0; j < this.listeners.size(); j++ )
        {
            ((SessionListener)this.listeners.elementAt( j )).viewChanged(
                this );
            if( i != 0 )
            {
                break;
            }
        }
    }


    /**
     * <p>
     * Sends out a notification of session closure to all registered SessionListeners, including
     * a reference to this session.
     * </p>
     */
    public void notifyClosed()
    {
        int i = updating;
        for( int j = 0; j < this.listeners.size(); j++ )
        {
            ((SessionListener)this.listeners.elementAt( j )).viewDetached(
                this );
            if( i != 0 )
            {
                break;
            }
        }
    }


    /**
     * <p>
     * Informs the registered SessionListeners that the SessionHandler has been replaced.
     * </p>
     * 
     * @param oldSink The old SessionHandler.
     * @param newSink The SessionHandler to replace the old one.
     */
    public void notifySinkChanged( SessionHandler oldSink, SessionHandler newSink )
    {
        int i = updating;
        for( int j = 0; j < this.listeners.size(); j++ )
        {
            ((SessionListener)this.listeners.elementAt( j )).viewSwapped( this,
                oldSink, newSink );
            if( i != 0 )
            {
                break;
            }
        }
    }


    public void flush() throws IOException
    {}


    public void reset()
    {
        this.screen = null;

        this.connection = null;
    }


    public Connection getConnection()
    {
        return this.connection;
    }


    public Screen getScreen()
    {
        return this.screen;
    }


    public abstract void open() throws IOException;


    public void refresh()
    {
        this.connection.startReading();
    }


    public void send( Frame2 frame )
    {
        this.connection.addFrame( frame );
        if( this.state == 0 )
        {
            this.state = 1;
        }
        notifyFrame( frame );
    }


    public Cursor2 getChannel()
    {
        return this.channel;
    }


    public PointerHandler getPointerHandler()
    {
        return this.pointerHandler;
    }


    public void notifyFrame( Frame2 frame )
    {
        int i = updating;
        for( int j = 0; j < this.listeners.size(); j++ )
        {
            ((SessionListener)this.listeners.elementAt( j )).viewAttached( this,
                frame );
            if( i != 0 )
            {
                break;
            }
        }
    }


    /**
     * <p>
     * Sets the SessionHandler of this session, passes this session to it and notifies the
     * listeners of the change.
     * </p>
     * 
     * @param sh SessionHandler to replace old SessionHandler with.
     */
    public void setSink( SessionHandler sh )
    {
        SessionHandler oldSink = this.sink;
        this.sink = sh;
        this.sink.setView( this );


        notifySinkChanged( oldSink, sh );
    }


    /**
     * <p>
     * Gets the SessionHandler that is associated with this session.
     * </p>
     * 
     * @return SessionHandler of this session.
     */
    public SessionHandler getSink()
    {
        return this.sink;
    }


    /**
     * <p>
     * Gets the MouseForwarder associated with this session.
     * </p>
     * 
     * @return MouseForwarder associated with this session.
     */
    public MouseForwarder getMouseHandler()
    {
        return this.mouseHandler;
    }


    public void setProperty( String key, Object value )
    {
        Object oldValue = this.properties.get( key );
        this.properties.put( key, value );

        firePropertyChange( key, oldValue, value );
    }


    public void setPropertyQuietly( String key, Object value )
    {
        this.properties.put( key, value );
    }


    public Object getProperty( String key )
    {
        return this.properties.get( key );
    }


    public String getPropertyString( String key )
    {
        Object v = this.properties.get( key );
        if( v == null )
        {
            return null;
        }
        else
        {
            return v.toString();
        }
    }


    public Integer getIntProperty( String key, Integer defaultValue )
    {
        Object v = this.properties.get( key );
        if( v == null )
        {
            return defaultValue;
        }
        else if( v instanceof Integer )
        {
            return (Integer)v;
        }
        else
        {
            return Integer.valueOf( v.toString().trim() );
        }
    }


    public void firePropertyChange( String propertyName, Object oldValue, Object newValue )
    {
        this.changeSupport.firePropertyChange( propertyName, oldValue, newValue );
    }


    public Dimension2 getEncoder()
    {
        return this.encoder;
    }


    /**
     * <p>
     * Gets the size of the session's screen, or an empty size while it has none.
     * </p>
     */
    public Dimension2 getSize()
    {
        return this.screen == null ? new Dimension2( 0, 0 )
            : new Dimension2( this.screen.getWidth(), this.screen.getHeight() );
    }


    public void setFocused( boolean focused )
    {
        this.focused = focused;
    }
}
