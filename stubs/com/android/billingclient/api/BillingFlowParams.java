// Stand-in for Play Billing Library's com.android.billingclient.api.BillingFlowParams.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        /**
         * Sku, type and old skus are all dropped here, unlike in Play Billing, which carries them
         * into the flow.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
