/*
 * Holds one purchase order: the game fills its fields through chained setters and passes it to
 * onPay, and the same object returns through onPayFinished.
 */
package com.welvolor.android.bean;

/**
 * 支付订单
 */
public class BRSdkPay {
    /**
     * The game's own order id, chosen by the caller.
     */
    private String cpOrderId;
    private String productId;
    private String productName;
    /**
     * A string rather than a number, e.g. "6.00" in the example.
     */
    private String amount;
    private String extra;
    private String orderId;

    public String getCpOrderId() { return cpOrderId; }
    public BRSdkPay setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; return this; }
    public String getProductId() { return productId; }
    public BRSdkPay setProductId(String productId) { this.productId = productId; return this; }
    public String getProductName() { return productName; }
    public BRSdkPay setProductName(String productName) { this.productName = productName; return this; }
    public String getAmount() { return amount; }
    public BRSdkPay setAmount(String amount) { this.amount = amount; return this; }
    public String getExtra() { return extra; }
    public BRSdkPay setExtra(String extra) { this.extra = extra; return this; }
    /** The order id the server gave this order, set when the order is created. */
    public String getOrderId() { return orderId; }
    /**
     * The only setter that returns void, so it cannot be chained like the others.
     */
    public void setOrderId(String orderId) { this.orderId = orderId; }
}
