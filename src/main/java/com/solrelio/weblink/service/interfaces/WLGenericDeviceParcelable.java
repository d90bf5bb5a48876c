/*
 * Carries a discovered device's name and address between processes as two strings in a Parcel, and
 * builds it back from one.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by a discovery (Wi-Fi P2P): its name and its address.
 */
public class WLGenericDeviceParcelable implements Parcelable {
    private final String m_name;
    private final String m_address;

    public WLGenericDeviceParcelable(String name, String address) {
        m_name = name;
        m_address = address;
    }

    public String getName() {
        return m_name;
    }

    public String getAddress() {
        return m_address;
    }

    @Override
    public int describeContents() {
        // The parcel holds only strings, so there are no special contents such as file descriptors
        // to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match what createFromParcel reads: name first, then address.
        dest.writeString(m_name);
        dest.writeString(m_address);
    }

    public static final Creator<WLGenericDeviceParcelable> CREATOR = new Creator<WLGenericDeviceParcelable>() {
        @Override
        public WLGenericDeviceParcelable createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString gives the name and
            // the second the address, as writeToParcel wrote them.
            return new WLGenericDeviceParcelable(source.readString(), source.readString());
        }

        @Override
        public WLGenericDeviceParcelable[] newArray(int size) {
            return new WLGenericDeviceParcelable[size];
        }
    };
}
