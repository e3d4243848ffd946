package plugin.asat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

import jp.priritor.asat.sdk.AsatConnector;
import jp.priritor.asat.utils.AdStoreDeviceManager;

/**
 * Implements the Lua interface for the ASAT plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 *
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new TrackWrapper(),
			new EventWrapper(),
			new DeleteDeviceWrapper(),
			new GetUserIdWrapper(),
		};
		// require() passes the module name as argument 1. register() creates the library under
		// that name and pushes it, and that is the single value returned.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
	}

	@Override
	public void onStarted(CoronaRuntime runtime)
	{
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
	{

	}
	
	private int track(LuaState L) 
	{
		// With no activity, this call does nothing.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity!=null)
		{
			// Options are read from the table on top of the stack. Each getField pushes the field
			// above it, so the pop(1) after each read puts the table back at index -1 for the next
			// lookup.
			if(L.isTable(-1))
			{
				L.getField(-1, "android");
				if(L.isString(-1))
				{
					final String accessCode = L.checkString(-1);
					if(accessCode != null)
					{
						AdStoreDeviceManager.getInstance(activity.getApplicationContext()).setAccessCode(accessCode);
					}
				}
				L.pop(1);
				L.getField(-1, "sandbox");
				// A missing or non-boolean sandbox field leaves the environment as it was. The
				// same goes for audienceOne below.
				if(L.isBoolean(-1))
				{
					if(L.checkBoolean(-1))
					{
						AsatConnector.setEnvironment(activity.getApplicationContext(), "sandbox");
					}
					else
					{
						AsatConnector.setEnvironment(activity.getApplicationContext(), "production");
					}
				}
				L.pop(1);
				L.getField(-1, "audienceOne");
				if(L.isBoolean(-1))
				{
					if(L.checkBoolean(-1))
					{
						AsatConnector.setAudienceOneNotice(activity.getApplicationContext(), true);
					}
					else
					{
						AsatConnector.setAudienceOneNotice(activity.getApplicationContext(), false);
					}
				}
			}
			// Tracking runs whether or not an options table was passed.
			AsatConnector.trackOnUiThread(activity);
		}
		return 0;
	}
	
	private int event(LuaState L)
	{
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)
		{
			if(L.isTable(-1))
			{
				double eventPrice = 0;
				final String eventKey;
				String currencyCode = null;
				Map<String, String> map = null;
				L.getField(-1, "eventKey");
				eventKey = L.checkString(-1);
				L.pop(1);
				// currencyCode is read only when eventPrice is a number. A currency without a
				// price is ignored and the call falls back to the priceless overload.
				L.getField(-1, "eventPrice");
				if(L.isNumber(-1))
				{
					eventPrice = L.checkNumber(-1);
					L.pop(1);
					L.getField(-1, "currencyCode");
					currencyCode = L.checkString(-1);
				}
				// This pops either eventPrice or currencyCode, whichever is on top, so the table
				// is back at -1 in both cases.
				L.pop(1);
				L.getField(-1, "eventData");
				if(L.isTable(-1))
				{
					// Copy the key/value pairs of the eventData table.
					map = new HashMap<String, String>();
					// A nil key starts the traversal. next() pops the key and pushes the next key
					// and value. Popping only the value leaves the key for the following next()
					// call. The key is read from a copy, as converting a numeric key in place would
					// break the traversal.
					L.pushNil();
					while(L.next(-2))
					{
						L.pushValue(-2);
						String key = L.checkString(-1);
						L.pop(1);
						String value = L.checkString(-1);
						map.put(key, value);
						L.pop(1);
					}
				}
				if(currencyCode!=null)
				{
					AsatConnector.eventOnUiThread(activity, eventKey, currencyCode, eventPrice, 1, map);
				}
				else
				{
					AsatConnector.eventOnUiThread(activity, eventKey, 1, map);
				}
			}
			else
			{
				// Without a table, argument 1 must be the event key string. checkString raises a
				// Lua error for anything else.
				final String eventKey = L.checkString(1);
				AsatConnector.eventOnUiThread(activity, eventKey, 1);
			}
		}
		return 0;
	}
	
	private int deleteDevice(LuaState L)
	{
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)
		{
			AsatConnector.deleteDeviceOnUiThread(activity);
		}
		return 0;
	}
	
	private int getUserId(LuaState L)
	{
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)
		{
			String uuid = AsatConnector.getUserId(activity);
			L.pushString(uuid);
		}
		else
		{
			L.pushNil();
		}
		return 1;
	}
	
	private class TrackWrapper implements NamedJavaFunction
	{
		@Override 
		public String getName()
		{
			return "track";
		}

		@Override
		public int invoke(LuaState L)
		{
			return track(L);
		}
	}

	private class EventWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "event";
		}

		@Override
		public int invoke(LuaState L)
		{
			return event(L);
		}
	}
	
	private class DeleteDeviceWrapper implements NamedJavaFunction
	{
		@Override 
		public String getName()
		{
			return "deleteDevice";
		}

		@Override
		public int invoke(LuaState L)
		{
			return deleteDevice(L);
		}
	}
	
	private class GetUserIdWrapper implements NamedJavaFunction
	{
		@Override 
		public String getName()
		{
			return "getUserId";
		}

		@Override
		public int invoke(LuaState L)
		{
			return getUserId(L);
		}
	}
}
