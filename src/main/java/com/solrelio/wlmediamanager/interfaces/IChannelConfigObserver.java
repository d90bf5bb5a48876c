/*
 * Carries channel configuration callbacks across process boundaries using the Android Binder
 * pattern. A client holding a remote binder calls through Proxy, which writes the config into a
 * Parcel and sends it as a one-way transaction. Stub receives that transaction in onTransact,
 * rebuilds the config and calls the implementer's onChannelConfigurationReceived. Both sides must
 * agree on DESCRIPTOR as the interface token and on a leading int flag marking whether a config
 * follows.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrelio.wlmediamanager.WLAudioChannelConfig;

public interface IChannelConfigObserver extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IChannelConfigObserver
	{
		private static final String DESCRIPTOR = "com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			// Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
			// asInterface in the same process returns the stub itself instead of a Proxy.
			this.attachInterface( this, DESCRIPTOR );

		}

		/**
	 * Cast an IBinder object into an com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver interface, generating
	 * a proxy if needed.
		 */
		public static IChannelConfigObserver asInterface( IBinder obj )
		{
			if( ( obj == null ) )
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
			if( ( ( iin != null ) && ( iin instanceof IChannelConfigObserver ) ) )
			{
				return ( (IChannelConfigObserver)iin );
			}
			return new Proxy( obj );
		}

		@Override 
		public IBinder asBinder()
		{
			return this;
		}

		@Override 
		public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
		{
			switch( code )
			{
			case INTERFACE_TRANSACTION:
				reply.writeString( DESCRIPTOR );
				return true;
			case TRANSACTION_onChannelConfigurationReceived:
				// Rejects a parcel whose interface token differs from the one the proxy writes
				// before the payload.
				data.enforceInterface( DESCRIPTOR );
				WLAudioChannelConfig _channelConfig = null;
				// The int written by the proxy decides the case: 0 delivers null, and any nonzero
				// value means a serialized config follows.
				if( ( 0 != data.readInt() ) )
				{
					_channelConfig = com.solrelio.wlmediamanager.WLAudioChannelConfig.CREATOR.createFromParcel( data );
				}
				else
				{
					_channelConfig = null;
				}
				this.onChannelConfigurationReceived( _channelConfig );
				return true;
			}
			// Codes other than the two handled here fall back to Binder's default handling.
			return super.onTransact( code, data, reply, flags );
		}

		private static class Proxy implements IChannelConfigObserver
		{
			private IBinder mRemote;

			Proxy( IBinder remote )
			{
				mRemote = remote;
			}

			@Override 
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override 
			public void onChannelConfigurationReceived( WLAudioChannelConfig channelConfig ) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken( "com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver" );
					if( ( channelConfig != null ) )
					{
						_data.writeInt( 1 );
						channelConfig.writeToParcel( _data, 0 );
					}
					else
					{
						_data.writeInt( 0 );
					}
					// One-way with no reply parcel, so the caller does not wait for the observer
					// and gets nothing back from it.
					mRemote.transact( Stub.TRANSACTION_onChannelConfigurationReceived, _data, null, IBinder.FLAG_ONEWAY );
				}
				finally
				{
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_onChannelConfigurationReceived = ( IBinder.FIRST_CALL_TRANSACTION + 0 );
	}

	public void onChannelConfigurationReceived( WLAudioChannelConfig channelConfig ) throws RemoteException;
}
