/*
 * Collects the fields of one record through a chained Builder that writes straight into a single
 * UtsModel, and build hands back that same object. The device id is the only value the Builder's
 * constructor requires. Any build step left out leaves its field null, or 0 for time.
 */
package com.zalrazo.battery.model;

/**
 * A statistics record for one device, made with Builder.
 */
public class UtsModel {
    private String deviceId;
    private String category;
    private String title;
    private String contentLabel;
    private long time;
    private String otherFour;
    private String otherFive;

    public static class Builder {
        /**
         * Every build step returns this same Builder, and build returns the same model each time.
         * Calling build twice gives one shared object, and later build steps change a record
         * already handed out.
         */
        private UtsModel model = new UtsModel();

        public Builder(String deviceId) {
            model.deviceId = deviceId;
        }

        public Builder buildCategory(String category) {
            model.category = category;
            return this;
        }

        public Builder buildTitle(String title) {
            model.title = title;
            return this;
        }

        public Builder buildContentLabel(String contentLabel) {
            model.contentLabel = contentLabel;
            return this;
        }

        /**
         * Stamps the record with the current time in milliseconds.
         */
        public Builder buildTime() {
            model.time = System.currentTimeMillis();
            return this;
        }

        public Builder buildOtherFour(String otherFour) {
            model.otherFour = otherFour;
            return this;
        }

        public Builder buildOtherFive(String otherFive) {
            model.otherFive = otherFive;
            return this;
        }

        public UtsModel build() {
            return model;
        }
    }
}
