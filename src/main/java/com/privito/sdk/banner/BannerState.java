/*
 * Load states of a banner. isShowable is true only for LOADED, IMPRESSION and CLICK, so a banner
 * still in INITIAL or LOADING is never reported as showable.
 */
package com.privito.sdk.banner;

public enum  BannerState {
    INITIAL {
        @Override
        public boolean isShowable() {
            return false;
        }
    },
    LOADING {
        @Override
        public boolean isShowable() {
            return false;
        }
    },
    LOADED {
        @Override
        public boolean isShowable() {
            return true;
        }
    },
    IMPRESSION {
        @Override
        public boolean isShowable() {
            return true;
        }
    },
    CLICK {
        @Override
        public boolean isShowable() {
            return true;
        }
    };

    public abstract boolean isShowable();
}
