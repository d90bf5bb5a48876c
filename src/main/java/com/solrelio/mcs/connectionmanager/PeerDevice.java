/*
 * Holds one peer's name, connection method ID, address, settings string and favorite and
 * authorized flags. Identity rests only on connection method ID and address: equals, hashCode and
 * compareTo all use those two, so devices that differ only in name or settings count as the same.
 * toString and fromString carry the four strings joined by semicolons, leaving out both flags.
 * isEmpty reports a device with no name, method ID or address, which the no-argument constructor
 * produces.
 */
package com.solrelio.mcs.connectionmanager;

import java.io.Serializable;
import java.util.Objects;

public class PeerDevice implements Comparable<PeerDevice>, Serializable
{
    private static final long serialVersionUID = 4188889306561077570L;

	/** Name of the device. */
    private String m_name;
    
    /** ID of the connection method. */
    private String m_connMethodID;
    
    /** Address of the device. */
    private String m_address;
    
    /** Internal connection settings if needed. */
    private String m_settings;
    
    /** Internal flag indicating whether this device is saved as a "favorite" */
    private boolean m_isFavorite;
    
    private boolean m_isAuthorized;
    
    /** The serialization separator. */
    private static final String sc_Separator = ";";
    
    public PeerDevice() 
    {
        super();
        m_isFavorite = false;
        m_isAuthorized = false;
    }
    
    /**
     * Copies all six fields from the given device; a null argument throws NullPointerException on
     * the first field read.
     */
    public PeerDevice(PeerDevice _peerDevice)
    {
        m_name = _peerDevice.m_name;
        m_connMethodID = _peerDevice.m_connMethodID;
        m_address = _peerDevice.m_address;
        m_settings = _peerDevice.m_settings;
        m_isFavorite = _peerDevice.m_isFavorite;
        m_isAuthorized = _peerDevice.m_isAuthorized;
    }
    
    public PeerDevice(String m_name, String m_connMethodID, String m_address) 
    {
        super();
        this.m_name = m_name;
        this.m_connMethodID = m_connMethodID;
        this.m_address = m_address;
        m_isFavorite = false;
        m_isAuthorized = false;
    }

    @Override
    public boolean equals(Object o)
    {
        // A null or non-PeerDevice argument fails the instanceof test and gives false. Because
        // compareTo and hashCode use the same two fields, equal devices always share a hash code.
        return o instanceof PeerDevice && compareTo((PeerDevice)o) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_connMethodID, m_address);
    }
    
    @Override 
    public int compareTo(PeerDevice _r)
    {
        // Any device sorts after null.
        if(_r == null)
        {
            return 1;
        }
        
        // Orders by connection method ID first and falls back to address only on a tie. For
        // example, ("bt", "A") against ("bt", "B") ties on the method ID, then "A" before "B"
        // gives a negative result.
        int result = compareStrings(m_connMethodID, _r.m_connMethodID);
        
        if(result == 0)
        {
            result = compareStrings(m_address, _r.m_address);
        }
        
        return result;
    }
    
    public String getName() 
    {
        return m_name;
    }
    
    public void setName(String m_name) 
    {
        this.m_name = m_name;
    }
    
    public String getConnectionMethodID() 
    {
        return m_connMethodID;
    }
    
    public void setConnMethodID(String m_connMethodID) 
    {
        this.m_connMethodID = m_connMethodID;
    }
    
    public String getAddress() 
    {
        return m_address;
    }
    
    public void setAddress(String m_address) 
    {
        this.m_address = m_address;
    }

    public String getSettings() {
        return m_settings;
    }

    public void setSettings(String m_settings) {
        this.m_settings = m_settings;
    }

    public boolean isFavorite()
    {
        return m_isFavorite;
    }

    public void setFavorite(boolean _isFavorite)
    {
        m_isFavorite = _isFavorite;
    }

    public boolean isAuthorized()
    {
        return m_isAuthorized;
    }

    public void setAuthorized(boolean _isAuthorized)
    {
        m_isAuthorized = _isAuthorized;
    }

    @Override
    public String toString() 
    {
        // Null fields print as the text "null". For example, name "Car", method "bt", address "00"
        // and null settings give "Car;bt;00;null", which fromString reads back with settings equal
        // to the string "null".
        return m_name + sc_Separator + m_connMethodID + sc_Separator + 
                m_address + sc_Separator + m_settings;
    }

    /**
     * Initialize the device from a string
     * @param _strPeerDevice The string that contains the peer device information
     * @return true if the string was parsed, false otherwise
     */
    public boolean fromString(String _strPeerDevice) 
    {
        // A null argument throws NullPointerException; empty input returns false and leaves the
        // fields untouched.
        if (_strPeerDevice.length() == 0)
            return false;

        // split drops trailing empty strings, so "a;b;c;" yields three parts and is rejected, and
        // a field containing ';' also changes the count. On rejection no field is changed.
        String[] arrParams = _strPeerDevice.split(sc_Separator);
        if (arrParams.length != 4)
            return false;

        m_name = arrParams[0];
        m_connMethodID = arrParams[1];
        m_address = arrParams[2];
        m_settings = arrParams[3];
        return true;
    }

    /**
     * Null sorts before any non-null string, and two nulls are equal. The result is from _l's
     * side: negative means _l is smaller.
     */
    private int compareStrings(String _l, String _r)
    {
        if( _l == null && _r == null)
        {
            return 0;
        }
        
        if( _l == null && _r != null)
        {
            return -1;
        }
        
        if(_r == null)
        {
            return 1;
        }
        
        return _l.compareTo(_r);
    }
    
    public boolean isEmpty()
    {
        // Settings and both flags are ignored, so a device holding only settings still counts as
        // empty.
        return (m_name == null || m_name.isEmpty())
                && (m_connMethodID == null || m_connMethodID.isEmpty())
                && (m_address == null || m_address.isEmpty());
    }
}
