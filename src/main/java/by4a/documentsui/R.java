package by4a.documentsui;

public final class R {
    public static final class drawable {
        public static final int ic_action_menu = 2131034112;
        public static final int ic_partial_overflow = 2131034122;
    }

    public static final class id {
        public static final int button = 2131099650;
        public static final int container_directory = 2131099651;
        public static final int container_roots = 2131099652;
        public static final int content_parent = 2131099653;
        public static final int drawer_layout = 2131099655;
        public static final int grid = 2131099657;
        public static final int mnuDocsUiInvert = 2131099659;
        public static final int mnuDocsUiSelAll = 2131099660;
        public static final int mnuDocsUiSelNone = 2131099661;
        public static final int mnuDocsUiSelRange = 2131099662;
        public static final int toolbar = 2131099668;
        public static final int txtSelCount = 2131099669;
    }

    public static final class layout {
        public static final int docsui = 2131230720;
        public static final int docsui_am_title = 2131230721;
    }

    public static final class menu {
        public static final int docsui_sel = 2131296256;
    }

    public static final class string {
        public static final int drawer_close = 2131361796;
        public static final int drawer_open = 2131361797;
    }
}
