package com.solrelio.mcs.usbhost.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements logic for discovering AOA (Android Open Accessory) devices. It runs a separate thread
 * in which it scans the attached USB devices, and can put a detected device in accessory mode.
 */
public class AOAListener {
	/**
	 * A filter for "match all" of either the vendor (VID) or product ID (PID) of a device. 
	 */
	public static final int MATCH_ALL = -1;
    private static final String TAG = AOAListener.class.getSimpleName();
    protected static final String ACTION_USB_PERMISSION = "com.solrelio.mcs.USB_PERMISSION";

    /**
     * Vendor request codes of the Android Open Accessory handshake: 51 reads the supported
     * protocol version, 52 sends one identity string, 53 switches the device into accessory mode.
     */
    private final int GET_PROTOCOL_REQUEST         = 51;
    private final int IDENTITY_STRING_REQUEST      = 52;
    private final int START_ACCESSORY_REQUEST      = 53;
    
	/**
	 * Shared seeds for the hashCode of both nested key classes, so equal keys hash alike and
	 * duplicate entries collapse in the HashSets.
	 */
	private static final int PRIME_1 = 17;
	private static final int PRIME_2 = 31;
	
	private static final int APPLE_VENDOR_ID = 0x05ac;
	private UsbManager m_usbManager = null;
	private String m_manufacturer;
	private String m_modelName;
	private String m_description;
	private String m_version;
	private String m_uri;
	private String m_serialNumber;
	
	/**
	 * A notification interface for receiving updates when USB devices are attached or detached
	 */
    public interface IUsbAccessoryNotification {
    	/**
    	 * Called when the list of AOA devices has changed
    	 */
        void onUsbAccessoryUpdate();
    }
    
    private IUsbAccessoryNotification m_usbAccessoryNotificationListener = null;
    private ScanThread m_scanThread = null;
    
    private USBReceiver m_usbReceiver = null;
	private Map<String, UsbDevice> m_detectedDevices = null;
	private Map<String, UsbDevice> m_attachedDevices = null;
	private Map<String, PendingIntent> m_pendingIntents = null;
	private List<UsbDevice> m_ignoredDevices = null;
	private List<UsbDevice> m_failedDevices = null;

	/**
	 * One allowed interface triple for the class filter; any field may be MATCH_ALL, which
	 * matchesConfiguredClassAndProtocol treats as a wildcard.
	 */
	private static class DeviceClass {
		int deviceClass;
		int deviceSubClass;
		int deviceProtocol;
		
		public DeviceClass(int aDeviceClass, int aDeviceSubClass, int aDeviceProtocol) {
			deviceClass = aDeviceClass;
			deviceSubClass = aDeviceSubClass;
			deviceProtocol = aDeviceProtocol;
		}
		
	    @Override
	    public int hashCode() {
	    	int result = PRIME_1;
    		result = result * PRIME_2 + deviceClass;
			result = result * PRIME_2 + deviceSubClass;
			result = result * PRIME_2 + deviceProtocol;
	    	return result;
	    }
	    
	    @Override
	    public boolean equals(Object aOther) {
	        if (this == aOther) {
	            return true;
	        }
	        
	        if (aOther == null) {
	            return false;
	        }
	        
	        if (aOther.getClass() != getClass()) {
	            return false;
	        }
	        
	        final DeviceClass other = (DeviceClass) aOther;
			return (deviceClass == other.deviceClass)
					&& (deviceSubClass == other.deviceSubClass)
					&& (deviceProtocol == other.deviceProtocol);
	    }
		
	}

	/**
	 * One excluded VID/PID pair. Equality covers both fields, so adding the same pair twice keeps
	 * a single entry.
	 */
	private static class DisallowedDevice {
		int vendorID;
		int productID;
		
		public DisallowedDevice(int vendorID, int productID) {
			this.vendorID = vendorID;
			this.productID = productID;
		}
		
	    @Override
	    public int hashCode() {
	    	// For example, (0x05ac, MATCH_ALL) gives (17 * 31 + 1452) * 31 - 1 = 61348.
	    	int result = PRIME_1;
    		result = result * PRIME_2 + vendorID;
			result = result * PRIME_2 + productID;
	    	return result;
	    }
	    
	    @Override
	    public boolean equals(Object aOther) {
	        if (this == aOther) {
	            return true;
	        }
	        
	        if (aOther == null) {
	            return false;
	        }
	        
	        if (aOther.getClass() != getClass()) {
	            return false;
	        }
	        
	        final DisallowedDevice other = (DisallowedDevice) aOther;
			return (vendorID == other.vendorID)
					&& (productID == other.productID);
	    }
		
	}
    private Set<DeviceClass> m_allowedList = new HashSet<DeviceClass>();
    private Set<DisallowedDevice> m_disallowedList = new HashSet<DisallowedDevice>();
	
	/**
	 * The ordinals 0 to 5 are sent as the string index of the identity request, so reordering
	 * these constants changes which field the device receives.
	 */
	private enum EIdentityStringID
	{
		MANUFACTURER_STRING_ID,
		MODEL_STRING_ID,
		DESCRIPTION_STRING_ID,
		VERSION_STRING_ID, 
		URI_STRING_ID, 
		SERIAL_STRING_ID
	};

	/**
	 * Creates a new instance of the class
	 * @param aContext The context to be used
	 * @param manufacturer Value for the manufacturer parameter when switching to AOA mode
	 * @param modelName Value for the modelName parameter when switching to AOA mode
	 * @param description Value for the description parameter when switching to AOA mode
	 * @param version Value for the version parameter when switching to AOA mode
	 * @param uri Value for the uri parameter when switching to AOA mode
	 * @param serialNumber Value for the serialNumber parameter when switching to AOA mode
	 */
	public AOAListener(Context aContext, String manufacturer, String modelName, 
			String description, String version, String uri, String serialNumber) {
		m_usbManager = (UsbManager) aContext.getSystemService(Context.USB_SERVICE);
		m_usbReceiver = new USBReceiver();
		
		m_manufacturer = manufacturer;
		m_modelName = modelName;
		m_description = description;
		m_version = version;
		m_uri = uri;
		m_serialNumber = serialNumber;
		
		m_detectedDevices = new HashMap<String, UsbDevice>();
		m_pendingIntents = new HashMap<String, PendingIntent>();
		m_attachedDevices = new HashMap<String, UsbDevice>();
		m_ignoredDevices = new ArrayList<UsbDevice>();
		m_failedDevices  = new ArrayList<UsbDevice>();
		
		
		// Every product of this vendor is excluded from the start; disallowDevice can only add
		// further exclusions.
		disallowDevice(APPLE_VENDOR_ID, MATCH_ALL);
	}
	
    /**
     * Register a BroadcastReceiver for the USB broadcast events
     * @param context The context to be used
     */
    public void registerUsbReceiver(Context context) {
        // Only permission results arrive by broadcast; attach and detach are found by the polling
        // scan thread instead.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(m_usbReceiver, filter);
    }

    /**
     * Unregister the BroadcastReceiver for the USB broadcast events
     * @param context The context to be used
     */
    public void unregisterUsbReceiver(Context context) {
        context.unregisterReceiver(m_usbReceiver);
    }

    /**
     * Register a listener for the USB events
     * @param listener
     */
    public void registerUsbAccessoryNotificationListener(IUsbAccessoryNotification listener) {
        m_usbAccessoryNotificationListener = listener;
    }

    /**
     * Unregister a listener for the USB events
     * @param listener
     */
    public void unregisterUsbAccessoryNotificationListener(IUsbAccessoryNotification listener) {
        // Clears the listener only when the caller passes the instance that is registered, so a
        // stale caller cannot remove a newer listener.
        if (m_usbAccessoryNotificationListener == listener) {
            m_usbAccessoryNotificationListener = null;
        }
    }


    /**
     * Start the scan thread. Check its status. If it's not running, start it
     * @return True if the scan has been requested,
     * 		   False if it is already running and nothing is done.
     */
    public boolean startServerScan() {
        // A thread that has already finished does not block a new start, so scanning can be
        // restarted after stopServerScan.
        if (m_scanThread != null && m_scanThread.isAlive()) {
        	MCSLogger.log(TAG, "startServerScan: thread already running, taking no action.");
            return false;
        }

        m_scanThread = new ScanThread();
        m_scanThread.start();
        return true;
    }
    
    /**
     * Stops the scan thread. If it's not running does nothing.
     */
    public void stopServerScan() {
        // Does not wait for the thread to end; it may still finish its current pass after this
        // returns.
        if (m_scanThread != null) {
            m_scanThread.interrupt();
            m_scanThread = null;
        } else {
        	MCSLogger.log(TAG, "stopServerScan: thread already stopped, taking no action.");
        }
    }
    
	public void addDeviceClass(int aDeviceClass, int aDeviceSubClass, int aDeviceProtocol) {
		m_allowedList.add(new DeviceClass(aDeviceClass, aDeviceSubClass, aDeviceProtocol));
	}
	
	/**
	 * Allows the exclusion of certain devices from consideration as AOA devices.
	 * For example, this can be used to exclude all iPhones, or all Apple devices
	 * @param aVendorID The VID of the device to be excluded.
	 * @param aProductID The PID of the device to be excluded.
	 * If any value is MATCH_ALL (-1), the corresponding field is not considered when matching.
	 */
	public void disallowDevice(int aVendorID, int aProductID) {
		m_disallowedList.add(new DisallowedDevice(aVendorID, aProductID));
	}
	
	/** 
	 * Checks whether permission to access an USB device has been requested
	 * and issues a permission request for the specified USB address.
	 * @param aContext The context to be used
	 * @param anAddress The address of the USB device for which the request will be made
	 */
	public void requestPermission(Context aContext, UsbAddress anAddress) {
		// Keyed by the address string so that a device gets at most one outstanding request until
		// USBReceiver removes the entry.
		synchronized(this) {
			String key = String.valueOf(anAddress.toString());
			if (!m_pendingIntents.containsKey(key)
					&& !anAddress.getManager().hasPermission(anAddress.getDevice())) {
				Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
				// Restricts the broadcast to this package, which is where USBReceiver is
				// registered.
				permissionIntent.setPackage(aContext.getPackageName());
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
				// device; the device itself comes back in EXTRA_DEVICE.
				PendingIntent intent = PendingIntent.getBroadcast(aContext, 0,
						permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				m_usbManager.requestPermission(anAddress.getDevice(), intent);
				m_pendingIntents.put(key, intent);
			}
		}
        
	}
	
	/**
	 * Checks if a permission request has been issued for the specified USB address
	 * @param anAddress The address of the USB device to be checked
	 * @return True if a permission request has been issued,
	 *         False otherwise
	 */
	public synchronized boolean isPermissionRequested(UsbAddress anAddress) {
		return m_pendingIntents.containsKey(anAddress.toString());
	}
	
	/**
	 * Checks if the USB address has been rejected, i.e. if it's ignored
	 * @param anAddress The USB address to be checked
	 * @return True if the USB address is ignored,
	 *         False otherwise
	 */
	public synchronized boolean isRejected(UsbAddress anAddress) {
		// A device stays rejected until the scan thread sees it detached or is restarted.
		return m_ignoredDevices.contains(anAddress.getDevice());
	}
	
	/**
	 * Try to configure the USB device as AOA device (put it in AOA accessory mode)
	 * @param anAddress The address of the USB device.
	 * @return True on success,
	 * 		   False on failure.
	 */
	public boolean configureUsbDevice(UsbAddress anAddress) {
   		UsbManager usbManager = anAddress.getManager();
   		
        UsbDevice usbDevice = anAddress.getDevice();
        
        // A device whose handshake failed once is not retried until it is unplugged, because the
        // scan thread drops it from this list only on detach.
        synchronized (this) {
            if (m_failedDevices.contains(usbDevice)) {
            	//don't even try to connect
            	MCSLogger.log(TAG, "ignoring previously failed device");
	            return false;
            }
        }
        
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
        	MCSLogger.log(MCSLogger.eWarning, TAG, "Open USB device failed!");
	        return false;
        }
        
        
        if (setupAOAConnection(connection)) {
        	MCSLogger.log(TAG, "AOASetup success");
        	// The connection is closed on both outcomes; after a successful start the device
        	// re-enumerates in accessory mode and is found again by the scan.
        	connection.close();
        	return true;
        } else {
        	MCSLogger.log(MCSLogger.eWarning, TAG, "AOASetup failure!");
            synchronized (this) {
                m_failedDevices.add(usbDevice);
            }
           	connection.close();
           	return false;
        }
	}
	
	/**
	 * An empty allowed list accepts every device. Otherwise a device passes if any one of its
	 * interfaces matches any allowed entry, so a device with no interfaces is rejected.
	 */
	boolean matchesConfiguredClassAndProtocol(UsbDevice aDevice) {
		if (m_allowedList.isEmpty()) {
			return true;
		}
		// These IDs are accepted whatever allowed classes are configured.
		if (aDevice.getVendorId() == UsbAddress.AOA_VENDOR_ID && (aDevice.getProductId() == UsbAddress.AOA_ADB_PRODUCT_ID || aDevice.getProductId() == UsbAddress.AOA_PRODUCT_ID)) {
			// a device already in AOA mode.
			return true;
		}
		for (int interfaceIndex = 0; interfaceIndex < aDevice.getInterfaceCount(); interfaceIndex++) {
			
			UsbInterface usbInterface = aDevice.getInterface(interfaceIndex);
			int deviceClass = usbInterface.getInterfaceClass();
			int deviceSubClass = usbInterface.getInterfaceSubclass();
			int deviceProtocol = usbInterface.getInterfaceProtocol();

			for (DeviceClass deviceClassInstance : m_allowedList) {
				if ((deviceClassInstance.deviceClass == deviceClass || 
					 deviceClassInstance.deviceClass ==  MATCH_ALL) && 
					(deviceClassInstance.deviceSubClass == deviceSubClass || 
					 deviceClassInstance.deviceSubClass == MATCH_ALL) && 
					(deviceClassInstance.deviceProtocol == deviceProtocol || 
					 deviceClassInstance.deviceProtocol == MATCH_ALL)) {
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * A matching vendor excludes the device if the product matches or is MATCH_ALL; a MATCH_ALL
	 * vendor excludes it only on an exact product match.
	 */
	boolean isDisallowed(UsbDevice aDevice) {
		boolean result = false;
		for (DisallowedDevice forbiddenDeviceInstance : m_disallowedList) {
			if (forbiddenDeviceInstance.vendorID == aDevice.getVendorId()) {
				if (forbiddenDeviceInstance.productID == aDevice.getProductId() ||
					forbiddenDeviceInstance.productID == MATCH_ALL) {
					result = true;
					break;
				}
			} else if (forbiddenDeviceInstance.vendorID == MATCH_ALL &&
					   forbiddenDeviceInstance.productID == aDevice.getProductId()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The order is fixed: version check, then all six identity strings, then the start request.
	 * Any failure stops the sequence before the device is switched.
	 */
	private boolean setupAOAConnection(UsbDeviceConnection aConnection) {
		int aoaVersion = checkForAOAProtocol(aConnection);
        if (aoaVersion <= 0) {
        	// not supported
            return false;
        }

        if (!sendIdentityString(aConnection, EIdentityStringID.MANUFACTURER_STRING_ID.ordinal(), m_manufacturer)) {
            return false;
        }
        if (!sendIdentityString(aConnection, EIdentityStringID.MODEL_STRING_ID.ordinal(), m_modelName)) {
            return false;
        }
        if (!sendIdentityString(aConnection, EIdentityStringID.DESCRIPTION_STRING_ID.ordinal(), m_description)) {
            return false;
        }
        if (!sendIdentityString(aConnection, EIdentityStringID.VERSION_STRING_ID.ordinal(), m_version)) {
            return false;
        }
        if (!sendIdentityString(aConnection, EIdentityStringID.URI_STRING_ID.ordinal(), m_uri)) {
            return false;
        }
        if (!sendIdentityString(aConnection, EIdentityStringID.SERIAL_STRING_ID.ordinal(), m_serialNumber)) {
            return false;
        }

        MCSLogger.log(TAG, "Accessory Identification sent successfully!");

        // Must come last, since the device then leaves the bus and reappears in accessory mode.
        if (!startDeviceInAOAMode(aConnection)) {
            return false;
        }

        return true;
	}

              
	private int checkForAOAProtocol(UsbDeviceConnection aConnection) {
		byte response[] = new byte[2];

		int result = 0;

		// Asks for 2 bytes. A result of 0 or below means the request failed and is returned
		// unchanged, so the caller treats it as unsupported.
		result = aConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN,
				GET_PROTOCOL_REQUEST, 0, 0, response, 2, 0);

		if (result <= 0) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"USB device does not support AOA protocol " + result);
			return result;
		} else {
			// Little-endian 16-bit value: bytes {2, 0} give version 2.
			result = (response[1] << 8) | response[0];

			MCSLogger.log(TAG, "Found Android Device. AOA Protocol Version: " + result);
		}
		return result;
	}

	private boolean sendIdentityString(UsbDeviceConnection aConnection, int aStringID, String aString) {
		int result = 0;
		// A null identity string throws here, before any transfer is made.
		byte stringBytes[] = aString.getBytes();

		result = aConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
				 IDENTITY_STRING_REQUEST, 0, aStringID, stringBytes, stringBytes.length,
				 0);

		// Only a negative result counts as failure; a short write is accepted.
		if (result < 0) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"Error sending string: " + aString + ", response: " + result);
			return false;
		}

		return true;
	}

	private boolean startDeviceInAOAMode(UsbDeviceConnection aConnection) {
		int result = 0;
		result = aConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
				START_ACCESSORY_REQUEST, 0, 0, null, 0, 0);
		if (result < 0) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"Error send start AOA mode request " + result);
			return false;
		}

		return true;
	}
    
	
	/** 
	 * A thread which checks periodically for attached USB devices 
	 * and takes care of the AOA enumeration 
	 */
	public class ScanThread extends Thread
	{
		/**
		 * Volatile because it is written by the caller of interrupt and read by the scan loop.
		 */
		private volatile boolean m_stopRequested = false;

		public ScanThread() {
			super();
			
			setName(TAG + "_" + ScanThread.class.getSimpleName());
			m_stopRequested = false;
		}
		
		@Override
		public void run() {
			// Each new scan thread starts from empty state, so devices detected under an earlier
			// thread are reported again.
			synchronized (AOAListener.this) {
				m_detectedDevices.clear();
				m_attachedDevices.clear();
				m_pendingIntents.clear();
				m_ignoredDevices.clear();
				m_failedDevices.clear();
			}
			MCSLogger.log(TAG, "USB scan thread started");
			

			// Polls once a second; each pass filters, detects removals, adds new devices and
			// notifies the listener only when something changed.
			while (!m_stopRequested) {
				HashMap<String, UsbDevice> devList = m_usbManager.getDeviceList(); 
				
				for (Iterator<Map.Entry<String, UsbDevice>> iter = devList.entrySet().iterator(); iter.hasNext(); ) {
				    Map.Entry<String, UsbDevice> entry = iter.next();
				    MCSLogger.log(MCSLogger.eInfo, TAG, String.format(Locale.US, "Detected new device: %s (%04x:%04x)", entry.getKey(), entry.getValue().getVendorId(), entry.getValue().getProductId()));
				    
				    for (int interfaceIndex = 0; interfaceIndex < entry.getValue().getInterfaceCount(); interfaceIndex++) {
				    	UsbInterface usbInterface = entry.getValue().getInterface(interfaceIndex);
				    	int deviceClass = usbInterface.getInterfaceClass();
				    	int deviceSubClass = usbInterface.getInterfaceSubclass();
				    	int deviceProtocol = usbInterface.getInterfaceProtocol();
				    	
						 MCSLogger.log(MCSLogger.eInfo, TAG, 
								 	String.format(Locale.US, "%s - Interface %d, Class: %02x, Subclass: %02x, Protocol: %02x", 
								 	entry.getKey(), interfaceIndex, deviceClass, deviceSubClass, deviceProtocol));
				    	
				    }
				    
				    // Filtered devices are removed from this pass's list, so they are never
				    // detected, and a detected device that starts failing the filter is handled
				    // like a detach.
				    if (isDisallowed(entry.getValue())) {
				    	MCSLogger.log(MCSLogger.eInfo, TAG, "Rejecting Apple device!");
				    	iter.remove();
				    } else if (!matchesConfiguredClassAndProtocol(entry.getValue())) {
						MCSLogger.log(MCSLogger.eInfo, TAG, String.format(Locale.US, "Ignored device %s due to class mismatch!", entry.getKey()));
						iter.remove();
				    }
				}  
				
				boolean changesDetected = false;
				synchronized (AOAListener.this) {
					// A detected device missing from the filtered list counts as detached, and its
					// permission, rejection and failure state is dropped so that reattaching
					// starts fresh.
					for (Iterator<Map.Entry<String, UsbDevice>> iter = m_detectedDevices.entrySet().iterator(); iter.hasNext(); ) {
						Map.Entry<String, UsbDevice> entry = iter.next();
						
						// detect disconnected devices
						if (!devList.containsKey(entry.getKey())) {
							changesDetected = true;
							iter.remove();
							m_attachedDevices.remove(entry.getKey());
							m_ignoredDevices.remove(entry.getValue());
							m_failedDevices.remove(entry.getValue());
						}
					}
				}

				// After this, devList holds only devices not seen before.
				synchronized (AOAListener.this) {
					// exclude the already detected devices so the 
                    // listener will be notified only for the new ones
                    for (Map.Entry<String, UsbDevice> entry : m_detectedDevices.entrySet()) {

                    	devList.remove(entry.getKey());
                    }
                }
                
				// Notifies when there are new devices, removed devices, or both.
				if (devList.size() > 0 || changesDetected) {
					// new or removed devices detected - notify about the status
					synchronized (AOAListener.this) {
						m_detectedDevices.putAll(devList);
					}
					// Called outside the lock, so the listener may call back into synchronized
					// methods such as getUSBDevices.
					if (m_usbAccessoryNotificationListener != null) {
						m_usbAccessoryNotificationListener.onUsbAccessoryUpdate();
					}
				}
                
                try {
                    // An interrupt during the sleep ends the loop through the stop flag.
                    Thread.sleep(1000);
                }
                catch(InterruptedException e) {
                	m_stopRequested = true;
                }
			}
			MCSLogger.log(TAG, "Thread FINISH!");
		}
		
		/**
		 * Sets the flag before interrupting, so the loop also ends when the interrupt arrives
		 * outside the sleep.
		 */
		@Override
		public void interrupt() {
			m_stopRequested = true;
			super.interrupt();
		}
	}
	
    /**
     * Records each permission answer for a detected device and notifies the listener on both grant
     * and denial.
     */
    private final class USBReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MCSLogger.log(TAG, "Received permission result!");
            String action = intent.getAction();

            if (action.equals(ACTION_USB_PERMISSION)) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "Permission result without device!");
                    return;
                }
                synchronized(AOAListener.this) {
                    // The pending request is removed by device name, while requestPermission
                    // stores it under the address string, so the two must produce the same key.
                    String key = String.valueOf(device.getDeviceName());
                    // Results for devices that are not currently detected are dropped, for example
                    // after a detach or a scan restart.
                    if (!m_detectedDevices.containsKey(key)) {
                        MCSLogger.log(MCSLogger.eWarning, TAG, "Permission result for unknown device " + key);
                        return;
                    }
                    m_attachedDevices.put(key, device);
                    m_pendingIntents.remove(key);
                }

                if (ACTION_USB_PERMISSION.equals(action)) {
                	// Granted only if the broadcast says so and the manager confirms it.
                	boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                			&& m_usbManager.hasPermission(device);
                	MCSLogger.log(TAG, "permission action for dev=" + device + " received " + permission);
                	if (!permission) {
                		synchronized(AOAListener.this) {
                			// A denied device is kept as rejected until it is detached.
                			m_ignoredDevices.add(device);
                		}
                	}
                	if (m_usbAccessoryNotificationListener != null) {
                		m_usbAccessoryNotificationListener.onUsbAccessoryUpdate();
                	}
                }
            }
        }
    }

	/**
	 * Returns a list of the detected USB addresses
	 * @return A list of the detected USB addresses
	 */
	public List<UsbAddress> getUSBDevices() {
		List<UsbAddress> result = new ArrayList<UsbAddress>();
		// Returns a snapshot taken under the lock; later scans do not change the returned list.
		synchronized(this) {
			for (Map.Entry<String, UsbDevice> entry : m_detectedDevices.entrySet()) {
				result.add(new UsbAddress(m_usbManager, entry.getKey(), entry.getValue()));
			}
		}
		return result;
	}
}
