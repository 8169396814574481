// Stand-in for Google Play billing, part 2: a Robolectric shadow of BillingClient.Builder whose build() returns
// a StandInBillingClient with the listener given to setListener, in place of the real client (which finds no
// Play Store billing service here). A Robolectric run uses it with
//   @Config(shadows = ShadowBillingClientBuilder.class,
//           instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
// (or the same two keys in robolectric.properties). Instrument only the Builder: instrumenting the whole
// com.android.billingclient package fails in Robolectric's bytecode rewriter (ASM) on billing 4.0.0.
// Needs org.robolectric:annotations on the class path that compiles stubs/.
package standin.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new StandInBillingClient(listener);
    }
}
