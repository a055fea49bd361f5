// Stand-in for RongCloud's push configuration (no registry serves the push SDK).
package io.rong.push.pushconfig;

public class PushConfig {

    private boolean enableHWPush;
    private String miAppId;
    private String miAppKey;

    public boolean isEnableHWPush() {
        return enableHWPush;
    }

    public String getMiAppId() {
        return miAppId;
    }

    public String getMiAppKey() {
        return miAppKey;
    }

    @Override
    public String toString() {
        return "PushConfig{enableHWPush=" + enableHWPush + ", miAppId=" + miAppId + ", miAppKey=" + miAppKey + "}";
    }

    public static class Builder {
        private final PushConfig config = new PushConfig();

        public Builder enableHWPush(boolean enable) {
            config.enableHWPush = enable;
            return this;
        }

        public Builder enableMiPush(String appId, String appKey) {
            config.miAppId = appId;
            config.miAppKey = appKey;
            return this;
        }

        public PushConfig build() {
            return config;
        }
    }
}
