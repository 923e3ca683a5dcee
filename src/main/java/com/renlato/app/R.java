package com.renlato.app;

/**
 * Recursos de la app.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int gris_texto = 2130837519;
    public static int hueso = 2130837520;
    public static int terracota = 2130837523;
    public static int terracota_boton = 2130837524;
    public static int tinta = 2130837525;
    public static int verde = 2130837526;
  }

  public static final class drawable {
    private drawable() {}
    public static int bg_button_outline = 2130968576;
    public static int bg_button_primary = 2130968577;
    public static int bg_divider = 2130968578;
    public static int bg_isotipo_circle = 2130968579;
    public static int ic_isotipo = 2130968609;
    public static int ic_launcher_foreground = 2130968610;
    public static int ic_notification = 2130968611;
    public static int ic_shortcut_server = 2130968612;
  }

  public static final class id {
    private id() {}
    public static int change_server_button = 2131034155;
    public static int connect_button = 2131034157;
    public static int contact_button = 2131034158;
    public static int error_panel = 2131034162;
    public static int error_text = 2131034163;
    public static int load_progress = 2131034174;
    public static int progress = 2131034180;
    public static int retry_button = 2131034181;
    public static int secondary_actions = 2131034184;
    public static int url_input = 2131034204;
    public static int web_view = 2131034207;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131165184;
    public static int activity_server = 2131165185;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131361793;
    public static int battery_guide = 2131361794;
    public static int battery_open_settings = 2131361795;
    public static int battery_title = 2131361796;
    public static int cancel = 2131361804;
    public static int change_server = 2131361805;
    public static int contact_url = 2131361824;
    public static int download_done = 2131361825;
    public static int download_failed = 2131361826;
    public static int download_started = 2131361827;
    public static int error_message = 2131361828;
    public static int gcm_defaultSenderId = 2131361830;
    public static int google_api_key = 2131361831;
    public static int google_app_id = 2131361832;
    public static int google_crash_reporting_api_key = 2131361833;
    public static int google_storage_bucket = 2131361834;
    public static int project_id = 2131361835;
    public static int push_channel_description = 2131361836;
    public static int push_channel_name = 2131361837;
    public static int push_default_body = 2131361838;
    public static int push_permission_accept = 2131361839;
    public static int push_permission_explanation = 2131361840;
    public static int push_permission_title = 2131361841;
    public static int retry = 2131361842;
    public static int server_connect = 2131361843;
    public static int server_contact = 2131361844;
    public static int server_error_invalid = 2131361845;
    public static int server_hint = 2131361846;
    public static int server_no_system_body = 2131361847;
    public static int server_no_system_title = 2131361848;
    public static int server_not_odoo = 2131361849;
    public static int server_open_anyway = 2131361850;
    public static int server_subtitle = 2131361851;
    public static int server_title = 2131361852;
    public static int understood = 2131361854;
    public static int update_available = 2131361855;
    public static int update_download = 2131361856;
    public static int update_later = 2131361857;
    public static int update_open_failed = 2131361858;
    public static int update_required = 2131361859;
    public static int update_title = 2131361860;
    public static int webview_old_message = 2131361861;
    public static int webview_old_title = 2131361862;
  }

  public static final class style {
    private style() {}
    public static int Theme_Balmaseda = 2131427340;
    public static int Theme_Balmaseda_Splash = 2131427341;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131558400;
    public static int shortcuts = 2131558401;
  }
}
