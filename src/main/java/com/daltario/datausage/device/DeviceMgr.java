package com.daltario.datausage.device;

import android.os.Build;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves model names to Device objects. Exact names are tried first, then the longest matching
 * prefix, then the fallback.
 */
public class DeviceMgr
{
	private final static String TAG = "3gw.DeviceMgr";
	
	private static DeviceMgr singleton = null;
	
	/**
	 * Synchronised so the device tables are built only once.
	 */
	public static synchronized DeviceMgr getInstance()
	{
		if (singleton == null)
			singleton = new DeviceMgr (Devices.getSupportedDevices());
		
		return singleton;
	}
	
	private Device [] devices;
	private Map<String, Device> modelNameToDeviceMap;
	private Map<String, Device> rootModelNameToDeviceMap;
	private List<String> rootModelNameList;
	private Device hostDevice;
	
	
	private DeviceMgr (Device [] devices)
	{
		assert devices != null;
		
		this.devices = devices;
		// Must run before the lookup below, which reads the maps this call fills.
		processDeviceModelNames();
		hostDevice = getDeviceFromModelName (Build.MODEL);
	}

	/**
	 * Returns the device with specified model name.
	 * If in the list of supported devices there is a device with the same model name, 
	 * then that device is returned. Otherwise the device of the longest matching root model
	 * is returned, falling back to the default device, whose root model name is "".
	 * @param modelName model name of device to be returned
	 * @return the found device
	 */
	public Device getDeviceFromModelName (String modelName)
	{		
		Device result = null;
		
		// For example, "SAMSUNG GT-5520X" becomes "SAMSUNGGT5520X".
		modelName = getKeyForModelName (modelName);
		result = modelNameToDeviceMap.get (modelName);
		if (result == null)
		{
			// The list is sorted in descending order, so longer prefixes sharing a start are tried
			// first. The empty root matches anything and comes last.
			for (String rootModel : rootModelNameList)
			{
				if (modelName.startsWith (rootModel))
				{
					result = rootModelNameToDeviceMap.get (rootModel);
					break;
				}
			}
		}
		if (result == null)
			result = rootModelNameToDeviceMap.get (DefaultDevice.MODEL_NAME);
		
		return result;
	}

	/**
	 * Returns the results of invoking {@link #getDeviceFromModelName(String)} method
	 * on the current model name obtained via {@link android.os.Build#MODEL}.
	 * @return the matched Device, if present in hardcoded list, an instance of DefaultDevice if not
	 */
	public Device getHostDevice ()
	{
		return hostDevice;
	}

	/**
	 * Converts model name so that it is processed by {@link #getDeviceFromModelName(String)} method.
	 * The rule is simple: eliminate all spaces and hyphens if any and convert to uppercase.
	 * For example, if your device model is SAMSUNG GT-5520X and it is expected to be identified when 
	 * {@link #getDeviceFromModelName(String)} is invoked with any of the following params:
	 * 		SAMSUNGGT-5520X, SAMSUNG GT-5520X, saMSunggt-5520x
	 * then specify "samsunggt-5520x" in the list of model names of your <code>XXXDevice</code> wrapper class.
	 * @param modelName The model name of the device
	 * @return the converted model name
	 */
	private String getKeyForModelName (String modelName)
	{
		// Hyphens are dropped as well as spaces, so "HTC-X710a*" becomes "HTCX710A*". Underscores
		// stay.
		return modelName.replaceAll ("[ \\-]", "").toUpperCase();
	}

	private void processDeviceModelNames ()
	{
		modelNameToDeviceMap = new HashMap<String, Device>();
		rootModelNameToDeviceMap = new HashMap<String, Device>();
		rootModelNameList = new ArrayList<String>();
		
		boolean foundDefaultRootModel = false;
		for (final Device device : devices)
		{
			for (String modelName : device.getModelNames())
			{
				assert modelName.length() > 0;
				
				modelName = getKeyForModelName (modelName);
				// A name made only of spaces and hyphens would normalise to empty.
				assert modelName.length() > 0;
				
				Device conflictDevice = null;
				if (modelName.endsWith (DefaultDevice.MODEL_ROOT_NAME))
				{
					// Strips the "*", so "XT103*" gives root "XT103". A bare "*" gives "", the
					// default root.
					String rootModel = modelName.substring (0, modelName.length() - 1);
					if (rootModel.length() == 0)
						foundDefaultRootModel = true;
					if (rootModelNameToDeviceMap.containsKey (rootModel))
					{
						conflictDevice = rootModelNameToDeviceMap.get (rootModel);
					}
					else
					{
						rootModelNameToDeviceMap.put (rootModel, device);
						rootModelNameList.add (rootModel);
					}
				}
				else // non-root model
				{
					if (modelNameToDeviceMap.containsKey (modelName))
						conflictDevice = modelNameToDeviceMap.get (modelName);
					else
						modelNameToDeviceMap.put (modelName, device);
				}
				
				// The same normalised name in two entries aborts startup, even within one device,
				// instead of letting one entry win.
				if (conflictDevice != null)
				{
					throw new G3WatchdogException (
							TAG, "Duplicate model name \"%s\" for device %s (already used in %s)",
							modelName, device.getCommercialName(), conflictDevice.getCommercialName());
				}
			}
		}
		// If no supplied device declares "*", a new DefaultDevice becomes the empty root, so every
		// lookup finds a device.
		if (!foundDefaultRootModel)
		{
			rootModelNameToDeviceMap.put (DefaultDevice.MODEL_NAME, new DefaultDevice());
			rootModelNameList.add (DefaultDevice.MODEL_NAME);
		}
		
		// sort roots array by decreasing alphabetical order, 
		// so if e.g. the model name of the host is SAMSUNG GT-2384, and there are two root models
		// SAMSUNG GT-238* and SAMSUNG GT-23*, the first matched root will be SAMSUNG GT-238*
		Collections.sort (rootModelNameList, new Comparator<String>()
		{
			@Override
			public int compare (String lhs, String rhs)
			{
				// invert the order
				return -(lhs.compareTo (rhs));
			}
		});
	}
}
