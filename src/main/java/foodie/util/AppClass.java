/*
 * Application class that adds nothing to AnalyticsApplication.
 */
package foodie.util;

import foodie.mock.foodie4mock.AnalyticsApplication;

public class AppClass extends AnalyticsApplication{
}
