/*
 * Registers one receiver for device-found and discovery-finished broadcasts as soon as it is
 * constructed. During discovery, the receiver requests bonding with any unbonded device whose name
 * starts with "DS88". doDiscovery starts a fresh scan and getBondedDevices lists the adapter's
 * paired devices. onDestroy must be called to unregister the receiver from the same context it was
 * registered on.
 */
package com.torrolor.flutter_heart_listener.bluetoothssp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Set;

public class BluetoothDevices {

	private static final String TAG = "BluetoothDevices";
	private final BluetoothAdapter mBluetoothAdapter;

	private final Context mContext;

	public BluetoothDevices(Context mContext){
		this.mContext = mContext;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		setup();
	}

	private void setup(){
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered twice, once per filter; the single unregisterReceiver in
		// onDestroy removes both registrations.
		mContext.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);

	}

	/**
	 * Unregisters the receiver that setup registered.
	 */
	public void onDestroy(){
		mContext.unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d(TAG, "find BluetoothDevice: " + device.getName());
				// Bonding is requested only for a named device with the DS88 prefix that is not
				// already bonded, so a device reported twice during a scan is not bonded twice
				// once pairing completes.
				if(device != null && device.getName() != null && device.getName().startsWith("DS88")
						&& device.getBondState() != BluetoothDevice.BOND_BONDED){
					device.createBond();
				}
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				Log.d(TAG, "ACTION_DISCOVERY_FINISHED");
			}
		}
	};

	public Set<BluetoothDevice> getBondedDevices(){
		return mBluetoothAdapter.getBondedDevices();
	}

	public void doDiscovery(){
		// A scan already running is cancelled first, so each call restarts discovery rather than
		// leaving the old scan in place.
		if(mBluetoothAdapter.isDiscovering()){
			mBluetoothAdapter.cancelDiscovery();
		}
		Log.d(TAG, "startDiscovery");
		mBluetoothAdapter.startDiscovery();
	}

}
