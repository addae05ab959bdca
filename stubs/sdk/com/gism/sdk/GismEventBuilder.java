/*
 * Stand-in for the Gism ad SDK's events (an ad SDK, not rebuilt here).
 */
package com.gism.sdk;

public class GismEventBuilder {

    /** 一个待上报的事件 */
    public static class GismEvent {
        final String description;

        GismEvent(String description) {
            this.description = description;
        }
    }

    public static PayEventBuilder onPayEvent() {
        return new PayEventBuilder();
    }

    public static RegisterEventBuilder onRegisterEvent() {
        return new RegisterEventBuilder();
    }

    public static class PayEventBuilder {
        private boolean success;
        private int amount;

        public PayEventBuilder isPaySuccess(boolean success) {
            this.success = success;
            return this;
        }

        public PayEventBuilder payAmount(int amount) {
            this.amount = amount;
            return this;
        }

        public GismEvent build() {
            return new GismEvent("pay(" + success + "," + amount + ")");
        }
    }

    public static class RegisterEventBuilder {
        private boolean success;
        private String type;

        public RegisterEventBuilder isRegisterSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public RegisterEventBuilder registerType(String type) {
            this.type = type;
            return this;
        }

        public GismEvent build() {
            return new GismEvent("register(" + success + "," + type + ")");
        }
    }
}
