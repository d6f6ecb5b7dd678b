/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.payment.model;

public class PayInfo {
    private String cpOrderId;
    private String productCode;
    private String productName;
    private int price;
    private int productCount;
    private String cpExtra;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public static class Builder {
        private final PayInfo payInfo = new PayInfo();

        public Builder setCpOrderId(String cpOrderId) {
            payInfo.cpOrderId = cpOrderId;
            return this;
        }

        public Builder setProductCode(String productCode) {
            payInfo.productCode = productCode;
            return this;
        }

        public Builder setProductName(String productName) {
            payInfo.productName = productName;
            return this;
        }

        public Builder setPrice(int price) {
            payInfo.price = price;
            return this;
        }

        public Builder setProductCount(int productCount) {
            payInfo.productCount = productCount;
            return this;
        }

        public Builder setCpExtra(String cpExtra) {
            payInfo.cpExtra = cpExtra;
            return this;
        }

        public PayInfo build() {
            return payInfo;
        }
    }
}
