package resources;

/**
 * Application resources for displaying localized text messages.
 *
 */
public abstract class StringIds {

    /**
     * Reference for the string resource named search_menu_title
     */
    public static int search_menu_title = 2131755178;
    /**
     * Reference for the string resource named abc_action_bar_home_description
     */
    public static int abc_action_bar_home_description = 2131755008;
    /**
     * Reference for the string resource named abc_action_bar_up_description
     */
    public static int abc_action_bar_up_description = 2131755009;
    /**
     * Reference for the string resource named abc_action_menu_overflow_description
     */
    public static int abc_action_menu_overflow_description = 2131755010;
    /**
     * Reference for the string resource named abc_action_mode_done
     */
    public static int abc_action_mode_done = 2131755011;
    /**
     * Reference for the string resource named abc_activity_chooser_view_see_all
     */
    public static int abc_activity_chooser_view_see_all = 2131755012;
    /**
     * Reference for the string resource named abc_activitychooserview_choose_application
     */
    public static int abc_activitychooserview_choose_application = 2131755013;
    /**
     * Reference for the string resource named abc_capital_off
     */
    public static int abc_capital_off = 2131755014;
    /**
     * Reference for the string resource named abc_capital_on
     */
    public static int abc_capital_on = 2131755015;
    /**
     * Reference for the string resource named abc_menu_alt_shortcut_label
     */
    public static int abc_menu_alt_shortcut_label = 2131755016;
    /**
     * Reference for the string resource named abc_menu_ctrl_shortcut_label
     */
    public static int abc_menu_ctrl_shortcut_label = 2131755017;
    /**
     * Reference for the string resource named abc_menu_delete_shortcut_label
     */
    public static int abc_menu_delete_shortcut_label = 2131755018;
    /**
     * Reference for the string resource named abc_menu_enter_shortcut_label
     */
    public static int abc_menu_enter_shortcut_label = 2131755019;
    /**
     * Reference for the string resource named abc_menu_function_shortcut_label
     */
    public static int abc_menu_function_shortcut_label = 2131755020;
    /**
     * Reference for the string resource named abc_menu_meta_shortcut_label
     */
    public static int abc_menu_meta_shortcut_label = 2131755021;
    /**
     * Reference for the string resource named abc_menu_shift_shortcut_label
     */
    public static int abc_menu_shift_shortcut_label = 2131755022;
    /**
     * Reference for the string resource named abc_menu_space_shortcut_label
     */
    public static int abc_menu_space_shortcut_label = 2131755023;
    /**
     * Reference for the string resource named abc_menu_sym_shortcut_label
     */
    public static int abc_menu_sym_shortcut_label = 2131755024;
    /**
     * Reference for the string resource named abc_prepend_shortcut_label
     */
    public static int abc_prepend_shortcut_label = 2131755025;
    /**
     * Reference for the string resource named abc_search_hint
     */
    public static int abc_search_hint = 2131755026;
    /**
     * Reference for the string resource named abc_searchview_description_clear
     */
    public static int abc_searchview_description_clear = 2131755027;
    /**
     * Reference for the string resource named abc_searchview_description_query
     */
    public static int abc_searchview_description_query = 2131755028;
    /**
     * Reference for the string resource named abc_searchview_description_search
     */
    public static int abc_searchview_description_search = 2131755029;
    /**
     * Reference for the string resource named abc_searchview_description_submit
     */
    public static int abc_searchview_description_submit = 2131755030;
    /**
     * Reference for the string resource named abc_searchview_description_voice
     */
    public static int abc_searchview_description_voice = 2131755031;
    /**
     * Reference for the string resource named abc_shareactionprovider_share_with
     */
    public static int abc_shareactionprovider_share_with = 2131755032;
    /**
     * Reference for the string resource named abc_shareactionprovider_share_with_application
     */
    public static int abc_shareactionprovider_share_with_application = 2131755033;
    /**
     * Reference for the string resource named abc_toolbar_collapse_description
     */
    public static int abc_toolbar_collapse_description = 2131755034;

}
