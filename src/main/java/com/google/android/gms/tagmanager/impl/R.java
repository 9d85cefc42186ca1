package com.google.android.gms.tagmanager.impl;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int tagmanager_preview_dialog_button = 2131755483;
        public static final int tagmanager_preview_dialog_message = 2131755484;
        public static final int tagmanager_preview_dialog_title = 2131755485;

        private string() {
        }
    }
}
