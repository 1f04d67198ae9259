package com.meta.mm.protocol;

/**
 * This interface holds common codes that is used for packets exchange (General codes,
 * commands codes, response codes etc.)
 */
public interface Protocol {

    /**
     * Codes for button event packets.
     */
    interface ButtonEvent {

        /**
         * Button codes are single bits, so several can be combined with | into one value.
         */
        public static final int VOLUME_UP = 0x01;

        public static final int VOLUME_DOWN = 0x02;

        public static final int TOGGLE = 0x04;

        public static final int NEXT = 0x08;

        public static final int REJECT = 0x20;
        public static final int PREVIOUS = 0x40;

        public static final byte CODE_0X0 = 0x01;
        public static final byte CODE_0X1 = 0x02;
        public static final byte CODE_0X2 = 0x04;
        public static final byte CODE_0X3 = 0x08;
        public static final byte CODE_0X4 = 0x10;
        public static final byte CODE_0X5 = 0x20;
        public static final byte CODE_0X6 = 0x40;
        /**
         * 0x80 does not fit a signed byte, so the cast is required and the stored value is -128.
         */
        public static final byte CODE_0X7 = (byte) 0x80;
    }
}
