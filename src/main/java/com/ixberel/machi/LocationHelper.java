/*
 * Tracks the device position through the network provider only. startUpdatingLocation registers
 * for updates and saves the last known fix straight away. onLocationChanged saves each new fix to
 * preferences, sends it to the server and then notifies the delegate. stopUpdatingLocation
 * unregisters. setDelegate must be called before any update arrives, because onLocationChanged
 * calls the delegate without a null check.
 */
package com.ixberel.machi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;

public final class LocationHelper implements LocationListener {

	private final Context mContext;

	// flag for network status
	boolean isNetworkEnabled = false;

	Location location; // location
	double latitude = 0; // latitude
	double longitude = 0; // longitude

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000; // 1000 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 5; // 5 minutes

	// Declaring a Location Manager
	protected LocationManager locationManager;

	public LocationHelper(Context context) {
		this.mContext = context;
	}


	public interface LocationHelperDelegate {
		public void didUpdateLocation();
	}

	private LocationHelperDelegate delegate = null;
	public void setDelegate(LocationHelperDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void startUpdatingLocation() {

		try {
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);

			// When the network provider is off, nothing is registered and the stored coordinates
			// keep their old values.
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (isNetworkEnabled) {
				
				// Updates arrive at most every five minutes, and only after a move of 1000 m or
				// more.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					
					saveLocation();
				}
			}

		} catch (Exception e) {
			// Any failure during registration is only logged, so the caller cannot tell that it
			// failed.
			Singleton.log("GET LOCATION EXCEPTION: "+e.toString());
		}
	}

	public void stopUpdatingLocation() {	
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

		// Nulling the manager makes a second stop call do nothing.
		locationManager = null;
	}
	
	private void saveLocation() {
		// The doubles are narrowed to float for preferences, so the stored coordinates keep about
		// seven significant digits.
		Singleton.preferenceEditor.putFloat("latitude", (float)latitude);
		Singleton.preferenceEditor.putFloat("longitude", (float)longitude);
		Singleton.preferenceEditor.commit();	
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		saveLocation();
		
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("latitude", location.getLatitude());
		dict.put("longitude", location.getLongitude());
		
		// The server result is ignored; the delegate is notified whether or not the update
		// succeeded.
		ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {

			@Override
			public void onResult(boolean success, HashMap<String, Object> data) {
				
			}	
		});
		
		delegate.didUpdateLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
