/*
 * Event names for the navigation drawer: one for opening it and one for each item click, with
 * click values shaped drawer_<item>_button_click.
 */
package ixlevel.analytics.firebase;

public final class DrawerConstants {
  /**
   * Opening is logged separately from item clicks, so opens that are not followed by a click can
   * still be counted.
   */
  public static final String DRAWER_EVENT_OPEN = "drawer_open";

  public static final String DRAWER_EVENT_RECORD_CLICK
      = "drawer_record_button_click";
  public static final String DRAWER_EVENT_MERGE_CLICK
      = "drawer_merge_button_click";
  public static final String DRAWER_EVENT_MIX_CLICK
      = "drawer_mix_button_click";
  public static final String DRAWER_EVENT_SETTINGS_CLICK
      = "drawer_settings_button_click";
  public static final String DRAWER_EVENT_FEEDBACK_CLICK
      = "drawer_feedback_button_click";
  public static final String DRAWER_EVENT_RATE_US_CLICK
      = "drawer_rate_us_button_click";
  public static final String DRAWER_EVENT_SHARE_CLICK
      = "drawer_share_button_click";
  public static final String DRAWER_EVENT_PREMIUM_CLICK
      = "drawer_premium_button_click";
}
