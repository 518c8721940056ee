/*
 * Holds one customer-service message in public mutable fields, with a Type enum whose constants
 * carry the numbers 0 for send and 1 for receive.
 */
package com.welvolor.android.data;

/**
 * 客服消息
 */
public class BRMessage {
    /**
     * 消息方向
     */
    public enum Type {
        send(0), receive(1);

        /**
         * The number each direction stands for, e.g. receive has 1.
         */
        public final int type;

        Type(int type) {
            this.type = type;
        }
    }

    public boolean fromUser;
    public String content;
    public String extras;
    public String msgType;
    public long datetime;
    public int type;
}
