/*
 * Drives MainActivity through the Flutter messenger. The constructor starts the activity, listens
 * on the state channel and records each state. call sends a method call, then settle pumps
 * Robolectric until the app is quiet. While it pumps, settle also plays the system's part: it
 * answers the VPN consent request and starts each service the app asked for, keeping their
 * controllers so close can destroy them. Each test needs a new DartSide, because its fields build
 * a new activity.
 */
package app.wum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.wum.proxy.leaf.LeafProxyService;

import com.blankj.utilcode.util.Utils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.proxism.proxi.leaf.Leaf;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import vpn.BaseVpnService;

/**
 * Plays the hosts' part for MainActivity under Robolectric, for the start example and the tests:
 * the Dart side on the channels, and Android starting the services that the app asks for.
 */
class DartSide {
  /**
   * listen throws unless the activity has registered a stream handler under exactly this name.
   */
  static final String STATE = "app.wum.channel/vpn/state";

  {
    // utilcodex's own provider does this on a device; here each test has a new Application.
    Utils.init(RuntimeEnvironment.getApplication());
  }

  /**
   * Field initializers run after the instance initializer above, so Utils is ready before setup()
   * creates and resumes the activity.
   */
  final ActivityController<MainActivity> activityController =
      Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = activityController.get();
  final BinaryMessenger messenger =
      activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
  /**
   * Every state event in arrival order; settle compares its size between rounds to tell whether
   * states are still changing.
   */
  final List<Object> states = new ArrayList<>();
  /**
   * One controller per started service, in start order. startService uses size()+1 as the start
   * id, so the ids are 1, 2, 3 and so on.
   */
  final List<ServiceController<LeafProxyService>> services = new ArrayList<>();
  /** How the user answers the system's VPN consent dialog. */
  boolean grantVpn = true;

  DartSide(boolean print) {
    messenger.listen(STATE, event -> {
      states.add(event);
      if (print) System.out.println("  state " + event);
    });
  }

  /** Sends one call as Dart would and waits until it is answered and the app has settled. */
  Answer call(String channel, String method, Object arguments) {
    Answer answer = new Answer();
    // The channel name is prefixed here, so call("vpn", ...) reaches app.wum.channel/vpn.
    messenger.invokeMethod("app.wum.channel/" + channel, new MethodCall(method, arguments), answer);
    settle(answer);
    return answer;
  }

  /**
   * Answers the VPN consent dialog, starts each service that the app asked for, gives background
   * threads a moment and idles the main looper, until no state is changing and the answer is in
   * (or 2 seconds have passed without one), 10 seconds at most.
   */
  void settle(Answer answer) {
    long start = System.currentTimeMillis();
    int steadyRounds = 0;
    // Ends after three quiet rounds in a row, or after 10 seconds even if the app never settles.
    while (steadyRounds < 3 && System.currentTimeMillis() < start + 10000) {
      // Snapshot taken before this round's work; any state added during the round resets the
      // steady count.
      int seen = states.size();
      ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
      if (consent != null) {
        // Granting makes later VpnService.prepare calls return null, so establish sees the app as
        // prepared.
        if (grantVpn) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent,
            grantVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      }
      Intent intent;
      while ((intent = shadowOf(activity).getNextStartedService()) != null) {
        startService(intent);
        // A started service counts as a change, because -1 never equals the list size.
        seen = -1;
      }
      try {
        // Gives work on other threads time to act before the main looper is drained.
        Thread.sleep(30);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
      BaseVpnService service = BaseVpnService.getInstance();
      // A null state or a transition counts as changing. So does STARTED while the core is not yet
      // running, since Leaf.run may not have begun.
      boolean changing = service != null && (service.getState() == null
          || service.getState() == BaseVpnService.ServiceState.STARTING
          || service.getState() == BaseVpnService.ServiceState.STOPPING
          || (service.getState() == BaseVpnService.ServiceState.STARTED && !Leaf.isRunning()));
      // A missing answer holds the loop back only for the first 2 seconds; after that the loop can
      // end without it.
      boolean waiting = answer != null && !answer.answered
          && System.currentTimeMillis() < start + 2000;
      // With no new state, no started service, no transition and the answer in, three rounds end
      // the loop, about 90 ms of sleep plus the idling.
      steadyRounds = !waiting && !changing && seen == states.size() ? steadyRounds + 1 : 0;
    }
  }

  /** Starts the service as Android does for an intent. */
  void startService(Intent intent) {
    // create then startCommand runs onCreate and onStartCommand with flags 0; the second service
    // started gets start id 2.
    services.add(Robolectric.buildService(LeafProxyService.class, intent).create()
        .startCommand(0, services.size() + 1));
  }

  /** Ends what the app left running: services, the core and the activity. */
  void close() {
    for (ServiceController<LeafProxyService> service : services) {
      service.destroy();
    }
    // Wakes any core still blocked in run, even one that no service stopped.
    Leaf.stop();
    // A test may already have destroyed the activity, and it is not destroyed twice.
    if (!activity.isDestroyed()) activityController.pause().stop().destroy();
  }

  /** Records the answer to one call, as the Dart side would receive it. */
  static class Answer implements MethodChannel.Result {
    /**
     * volatile so settle sees an answer written on another thread.
     */
    volatile boolean answered;
    Object value;
    String errorCode;
    String errorMessage;
    boolean notImplemented;

    @Override
    public void success(Object result) {
      value = result;
      answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
      errorCode = code;
      errorMessage = message;
      answered = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      answered = true;
    }

    @Override
    public String toString() {
      // Order matters: an unanswered call reads as no answer, whatever the other fields hold.
      if (!answered) return "no answer";
      if (notImplemented) return "not implemented";
      if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
      // Byte arrays show their length and at most their first 8 bytes; a 3-byte array prints all
      // 3.
      if (value instanceof byte[]) {
        byte[] bytes = (byte[]) value;
        return "success " + bytes.length + " bytes "
            + Arrays.toString(Arrays.copyOf(bytes, Math.min(8, bytes.length)));
      }
      return "success " + value;
    }
  }
}
