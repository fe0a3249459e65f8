// Stand-in for Vungle's AdConfig (play options; null plays with the defaults).
package com.vungle.warren;

public class AdConfig {
}
