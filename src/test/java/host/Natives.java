/*
 * Each shadow replaces the named app class's static native callbacks with a recorder once a test
 * lists it in @Config(shadows), so tests assert on plain strings. All shadows append to the one
 * static calls list, which tests clear in @Before and read after draining the looper.
 */
package host;

import com.brivoro.InstantWar.InstantWar;
import com.brivoro.InstantWar.PlayAdManager;
import com.brivoro.InstantWar.interfaces.IAPManager;
import com.brivoro.InstantWar.interfaces.SNSManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The native game's side of the JNI callbacks: shadows that record each call as
 * "name arg1 arg2 ..." (arrays as Arrays.toString).
 */
public final class Natives {
    /**
     * Shared by every shadow and never cleared here, so each test clears it first.
     */
    public static final List<String> calls = new ArrayList<>();

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            // Object arrays print through Arrays.toString, byte arrays are decoded with the
            // platform charset, all else by toString, null as null: record("x", 5L, new String[]
            // {"a", "b"}) gives "x 5 [a, b]".
            call.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg)
                    : arg instanceof byte[] ? new String((byte[]) arg) : arg);
        }
        calls.add(call.toString());
    }

    @Implements(InstantWar.class)
    public static class Game extends ShadowActivity {
        @Implementation
        protected static void onImagePicked(long instance, int width, int height, int[] pixels) {
            record("onImagePicked", instance, width, height, pixels);
        }

        @Implementation
        protected static void onImagePicked2(long instance, byte[] data, int sz) {
            record("onImagePicked2", instance, data, sz);
        }
    }

    @Implements(IAPManager.class)
    public static class Billing {
        @Implementation
        protected static void onItemListReceived(String[] priceList) {
            // Cast to Object so the array stays one argument instead of being spread as the
            // varargs, giving "onItemListReceived [gems, $1.99]", or "onItemListReceived null" for
            // a null list.
            record("onItemListReceived", (Object) priceList);
        }

        @Implementation
        protected static void onProductBuySuccess(String sku, String orderId, String token) {
            record("onProductBuySuccess", sku, orderId, token);
        }

        @Implementation
        protected static void onProductBuyFailed(String sku) {
            record("onProductBuyFailed", sku);
        }
    }

    @Implements(SNSManager.class)
    public static class SignIn {
        @Implementation
        protected static void onSNSLoginSuccess(long context) {
            record("onSNSLoginSuccess", context);
        }

        @Implementation
        protected static void onSNSLoginFailed(long context, String error) {
            record("onSNSLoginFailed", context, error);
        }

        @Implementation
        protected static void onSNSFriendsSet(long context, String[] friends) {
            // friends is the second argument, so it stays one element without a cast.
            record("onSNSFriendsSet", context, friends);
        }
    }

    @Implements(PlayAdManager.class)
    public static class Ads {
        @Implementation
        protected static void onVideoUserAction(long managerInstance) {
            record("onVideoUserAction", managerInstance);
        }

        @Implementation
        protected static void onVideoEnded(long managerInstance) {
            record("onVideoEnded", managerInstance);
        }

        @Implementation
        protected static void onVideoReward(long managerInstance) {
            record("onVideoReward", managerInstance);
        }

        @Implementation
        protected static void onVideoStarted(long managerInstance) {
            record("onVideoStarted", managerInstance);
        }
    }
}
