/*
 * Runs the plug-in once from Lua, as a Corona app would, and prints what happened; it checks
 * nothing. Both chunks run on one LuaState, and asat is a global rather than a local, so the
 * second chunk uses the module that the first one required and tracked with.
 */
package plugin.asat;

import android.app.Application;

import com.adstapi.ApiServer;
import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import jp.priritor.asat.AsatTestRunner;
import jp.priritor.asat.sdk.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The plug-in's start: does Corona's part (a CoronaActivity, then Lua through the JNLua stand-in)
 * and prints what the script printed, each request that the API server stand-in decrypted with its
 * answer, and each browser Intent.
 */
@RunWith(AsatTestRunner.class)
public class CoronaPluginExample {

  @Test
  public void run() throws Exception {
    Sdk.fresh();
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(CoronaActivity.class).setup();
    LuaState L = new LuaState();
    L.load("asat = require \"plugin.asat\"\n"
            + "asat.track{ android = \"YOUR_ASAT_ACCESS_CODE\", sandbox = true, audienceOne = false }\n",
            "main.lua");
    L.call(0, 0);
    // Waits for the browser Intent that the track call opens before the events run.
    Sdk.printBrowser(Sdk.awaitBrowser(app));
    L.load("asat.event(\"tutorial\")\n"
            + "asat.event{ eventKey = \"purchase\", eventPrice = 120, currencyCode = \"JPY\","
            + " eventData = { item = \"sword\" } }\n"
            + "print(\"[lua] userId: \" .. asat.getUserId())\n"
            + "asat.deleteDevice()\n", "main.lua");
    L.call(0, 0);
    Sdk.printBrowser(Sdk.awaitBrowser(app));
    // Three requests are expected: the track and the two events. The result of await is not
    // checked, so after a timeout whatever has arrived is printed.
    ApiServer.await(3, 10000);
    for (ApiServer.Request request : ApiServer.requests) {
      System.out.println("[corona] request: " + request);
    }
  }
}
