package com.garnovo.postspeak;

/** Application resource IDs. */
public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131623982;
    public static int ai_review_api_key = 2131623963;
    public static int ai_review_api_url = 2131623964;
    public static int ai_review_byok = 2131623965;
    public static int ai_review_byok_desc = 2131623966;
    public static int ai_review_credits_desc = 2131623967;
    public static int ai_review_credits_title = 2131623968;
    public static int ai_review_desc = 2131623969;
    public static int ai_review_get_credits = 2131623970;
    public static int ai_review_model_name = 2131623971;
    public static int ai_review_official = 2131623972;
    public static int ai_review_official_desc = 2131623973;
    public static int ai_review_region_asia = 2131623974;
    public static int ai_review_region_global = 2131623975;
    public static int ai_review_save_settings = 2131623976;
    public static int ai_review_test_connection = 2131623977;
    public static int ai_review_test_success = 2131623978;
    public static int ai_review_testing = 2131623979;
    public static int ai_review_title = 2131623980;
    public static int dialog_close = 2131624012;
    public static int dialog_credits_balance = 2131624014;
    public static int dialog_current_account = 2131624015;
    public static int dialog_code_input_label = 2131624013;
    public static int dialog_email_input_label = 2131624016;
    public static int dialog_email_login = 2131624017;
    public static int dialog_get_code = 2131624018;
    public static int dialog_get_code_countdown = 2131624019;
    public static int dialog_login_confirm = 2131624020;
    public static int dialog_logout = 2131624021;
    public static int dialog_membership_free = 2131624022;
    public static int dialog_membership_lifetime = 2131624023;
    public static int dialog_need_login_first = 2131624024;
    public static int dialog_redeem_button = 2131624025;
    public static int dialog_redeem_card_key_label = 2131624026;
    public static int dialog_redeem_success = 2131624027;
    public static int dialog_redeem_title = 2131624028;
    public static int dialog_redeeming = 2131624029;
    public static int dialog_user_account = 2131624030;
    public static int history_delete_confirm_msg = 2131624032;
    public static int history_delete_confirm_title = 2131624033;
    public static int history_delete_take = 2131624034;
    public static int history_empty_subtitle = 2131624035;
    public static int history_empty_title = 2131624036;
    public static int history_notices = 2131624037;
    public static int history_re_speak_badge = 2131624038;
    public static int history_take_detail = 2131624039;
    public static int history_takes_count = 2131624040;
    public static int history_takes_count_single = 2131624041;
    public static int history_title = 2131624042;
    public static int history_transcript = 2131624043;
    public static int home_better = 2131624044;
    public static int home_first_take_badge = 2131624045;
    public static int home_latest_notice = 2131624046;
    public static int home_no_sessions_subtitle = 2131624047;
    public static int home_no_sessions_title = 2131624048;
    public static int home_original = 2131624049;
    public static int home_ready_badge = 2131624050;
    public static int home_recent_sessions = 2131624051;
    public static int home_see_all = 2131624052;
    public static int home_speak_freely = 2131624053;
    public static int home_start_first_take = 2131624054;
    public static int home_start_hint = 2131624055;
    public static int home_start_speaking = 2131624056;
    public static int home_tagline = 2131624057;
    public static int home_tap_to_re_speak = 2131624058;
    public static int lang_pref_desc = 2131624061;
    public static int lang_pref_native = 2131624062;
    public static int lang_pref_native_sub = 2131624063;
    public static int lang_pref_select_native = 2131624064;
    public static int lang_pref_select_target = 2131624065;
    public static int lang_pref_target = 2131624066;
    public static int lang_pref_target_sub = 2131624067;
    public static int lang_pref_title = 2131624068;
    public static int notice_better_label = 2131624128;
    public static int notice_detail_title = 2131624129;
    public static int notice_examples_label = 2131624130;
    public static int notice_explanation_label = 2131624131;
    public static int notice_original_label = 2131624132;
    public static int notice_play_snippet = 2131624133;
    public static int notice_re_speak_btn = 2131624134;
    public static int notice_section_header = 2131624135;
    public static int onboarding_btn_confirm = 2131624136;
    public static int onboarding_btn_continue = 2131624137;
    public static int onboarding_btn_first_take = 2131624138;
    public static int onboarding_btn_get_started = 2131624139;
    public static int onboarding_how_1_sub = 2131624140;
    public static int onboarding_how_1_title = 2131624141;
    public static int onboarding_how_2_sub = 2131624142;
    public static int onboarding_how_2_title = 2131624143;
    public static int onboarding_how_3_sub = 2131624144;
    public static int onboarding_how_3_title = 2131624145;
    public static int onboarding_how_title = 2131624146;
    public static int onboarding_native_title = 2131624147;
    public static int onboarding_preparing_sub = 2131624148;
    public static int onboarding_preparing_title = 2131624149;
    public static int onboarding_ready_sub = 2131624150;
    public static int onboarding_ready_title = 2131624151;
    public static int onboarding_target_title = 2131624152;
    public static int onboarding_welcome_tagline = 2131624153;
    public static int onboarding_welcome_title = 2131624154;
    public static int privacy_clear_takes = 2131624155;
    public static int privacy_clear_takes_sub = 2131624156;
    public static int privacy_confirm_delete_msg = 2131624157;
    public static int privacy_confirm_delete_title = 2131624158;
    public static int privacy_danger_section = 2131624159;
    public static int privacy_delete_all = 2131624160;
    public static int privacy_on_device_sub = 2131624161;
    public static int privacy_on_device_title = 2131624162;
    public static int privacy_reset_topics = 2131624163;
    public static int privacy_reset_topics_sub = 2131624164;
    public static int privacy_storage_section = 2131624165;
    public static int privacy_takes_count = 2131624166;
    public static int privacy_title = 2131624167;
    public static int record_done = 2131624170;
    public static int record_no_notices = 2131624171;
    public static int record_notices_found = 2131624172;
    public static int record_prompt_hint = 2131624173;
    public static int record_result_title = 2131624174;
    public static int record_retry = 2131624175;
    public static int record_reviewing_subtitle = 2131624176;
    public static int record_reviewing_title = 2131624177;
    public static int record_tap_to_finish = 2131624178;
    public static int record_tap_to_speak = 2131624179;
    public static int record_title = 2131624180;
    public static int respeak_original = 2131624181;
    public static int respeak_polished = 2131624182;
    public static int respeak_save = 2131624183;
    public static int respeak_start_rec = 2131624184;
    public static int respeak_stop_rec = 2131624185;
    public static int respeak_subtitle = 2131624186;
    public static int respeak_title = 2131624187;
    public static int settings_account_login = 2131624190;
    public static int settings_account_login_hint = 2131624191;
    public static int settings_app_language = 2131624192;
    public static int settings_app_language_desc = 2131624193;
    public static int settings_app_language_dialog_title = 2131624194;
    public static int settings_check_update_failed = 2131624195;
    public static int settings_checking_update = 2131624196;
    public static int settings_current_version = 2131624197;
    public static int settings_data_privacy = 2131624198;
    public static int settings_data_privacy_sub = 2131624199;
    public static int settings_free_member = 2131624200;
    public static int settings_google_play_pro = 2131624201;
    public static int settings_google_play_pro_hint = 2131624202;
    public static int settings_google_play_pro_unlocked = 2131624203;
    public static int settings_google_play_pro_unlocked_hint = 2131624204;
    public static int settings_is_latest = 2131624205;
    public static int settings_lang_en = 2131624206;
    public static int settings_lang_system_default = 2131624207;
    public static int settings_lang_zh_hans = 2131624208;
    public static int settings_languages = 2131624209;
    public static int settings_lifetime_member = 2131624210;
    public static int settings_official_website = 2131624211;
    public static int settings_provider_byok = 2131624212;
    public static int settings_provider_official_asia = 2131624213;
    public static int settings_provider_official_global = 2131624214;
    public static int settings_redeem_card = 2131624215;
    public static int settings_redeem_card_hint = 2131624216;
    public static int settings_review_provider = 2131624217;
    public static int settings_section_about = 2131624218;
    public static int settings_section_general = 2131624219;
    public static int settings_section_software = 2131624220;
    public static int settings_software_update = 2131624221;
    public static int settings_subtitle = 2131624222;
    public static int settings_title = 2131624223;
    public static int tab_history = 2131624230;
    public static int tab_home = 2131624231;
    public static int tab_settings = 2131624232;
    public static int tab_topics = 2131624233;
    public static int topics_add_title = 2131624237;
    public static int topics_add_topic = 2131624238;
    public static int topics_available = 2131624239;
    public static int topics_cancel = 2131624240;
    public static int topics_custom_section = 2131624241;
    public static int topics_hint = 2131624242;
    public static int topics_not_for_me = 2131624243;
    public static int topics_refresh = 2131624244;
    public static int topics_save = 2131624245;
    public static int topics_subtitle = 2131624246;
    public static int topics_title = 2131624247;
    public static int topics_topic_prompt_label = 2131624248;
    public static int topics_topic_title_label = 2131624249;

    private string() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820545;
    public static int locales_config = 2131820546;

    private xml() {}
  }
}
